/*
 * Checks how FileUtil keeps the ATR$path lines of the user settings file, by seeding the file
 * directly and reading its lines back. removeSettings deletes the file before each test, so no
 * test sees lines another test left.
 */
package com.calnolix.jana.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules of the user settings file (under the test's user.home, see pom.xml). */
class FileUtilTest {

    private final Path settings = Paths.get(FileUtil.getLibraryConfigFilePath());

    @BeforeEach
    void removeSettings() throws Exception {
        Files.deleteIfExists(settings);
    }

    @Test
    void writesShortProgramFilesNamesWithForwardSlashes() throws Exception {
        FileUtil.writeUserSettingsLibPath("3B01$C:\\Program Files (x86)\\Card\\p11.dll", "3B01");
        FileUtil.writeUserSettingsLibPath("3B02$C:\\Program Files\\Card\\p11.dll", "3B02");
        // Each Program Files folder is shortened, the (x86) one to PROGRA~2 and the other to
        // PROGRA~1. Backslashes turn into slashes, and the second ATR's line follows the first.
        assertEquals(List.of("3B01$C:/PROGRA~2/Card/p11.dll", "3B02$C:/PROGRA~1/Card/p11.dll"), Files.readAllLines(settings));
    }

    @Test
    void replacesTheLineOfTheSameAtrAndDropsShortAndNullLines() throws Exception {
        Files.createDirectories(settings.getParent());
        Files.write(settings, List.of("3B9", "3B02$null", "3B03$/other.so", "3B01$/old.so"));
        FileUtil.writeUserSettingsLibPath("3B01$/new.so", "3B01");
        // 3B9 and 3B02$null are dropped, and the old 3B01 line gives way to the new one, placed
        // last.
        assertEquals(List.of("3B03$/other.so", "3B01$/new.so"), Files.readAllLines(settings));
        // An empty path and the localized driver-not-found message are both refused, and the file
        // is left as it was.
        assertFalse(FileUtil.writeUserSettingsLibPath("", "3B01"));
        assertFalse(FileUtil.writeUserSettingsLibPath(LangUtil.setLang().getString("errDriverNotFoundSelectPath"), "3B01"));
        assertEquals(List.of("3B03$/other.so", "3B01$/new.so"), Files.readAllLines(settings));
    }

    @Test
    void readsBetweenTheFirstAndSecondDollarOfTheLastLineOfTheAtr() throws Exception {
        Files.createDirectories(settings.getParent());
        Files.write(settings, List.of("3B01$/first.so", "3B02$/other.so", "3B01$/last.so$more"));
        // The last of the two 3B01 lines wins, cut at its second dollar; an unknown ATR gives an
        // empty string, not null.
        assertEquals("/last.so", FileUtil.readUserSettingsLibPath("3B01"));
        assertEquals("", FileUtil.readUserSettingsLibPath("3B04"));
    }

    @Test
    void deletesTheFileWhenNoLineIsLeft() throws Exception {
        FileUtil.writeUserSettingsLibPath("3B01$/card.so", "3B01");
        FileUtil.deleteUserSettingsLibPath("3B01");
        assertFalse(Files.exists(settings));
    }
}
