/*
 * Keeps a per-user text file of library path lines at a location that depends on the operating
 * system: the temp directory on Windows, ~/.ultima on Linux and the home directory on macOS.
 * writeUserSettingsLibPath normalizes the new path and has deleteUserSettingsLibPath rewrite the
 * file without lines that start with the same atr prefix. It then appends the new line through
 * writeToFile, and readUserSettingsLibPath returns the value from the last matching line. The
 * String locator and the Path locator must name the same file, because deleteUserSettingsLibPath
 * reads through one and deletes through the other. The class also marks temporary pkcs11wrapper
 * files in the temp directory for removal at JVM exit.
 */
package com.calnolix.jana.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class load and set path of PKCS#11 library in the user settings file.
 */
public class FileUtil {

    /**
     * Static fields initialize in textual order, so this must stay above USER_LIB_FILE_NAME, which
     * reads the file name from it.
     */
    private static Properties coreConfig = ConfigUtil.coreConfig();
    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    //Get variables
    private static final String USER_HOME = System.getProperty("user.home");
    /**
     * Serves both as the folder for the settings file on Windows and as the folder scanned for
     * wrapper files.
     */
    private static final String TEMP_PATH = System.getProperty("java.io.tmpdir");
    private static final String USER_LIB_FILE_NAME = coreConfig.getProperty("userSettingsLibPathFilename"); // Get name of file from core config

    private static final String LINUX_NAME = "linux";
    private static final String WINDOWS_NAME = "win";
    private static final String MAC_OS_NAME = "mac";

    /**
     * Throwing here also stops instances being made through reflection; every member is static.
     */
    private FileUtil() {
        throw new IllegalStateException("FileUtil class");
    }

    /*
     * Method to get path of the user PKCS11 library config file.
     */
    public static String getLibraryConfigFilePath() {
        // Stays empty when OSUtil.getOS returns anything other than the three known tokens, and
        // callers then get "" as the path. On Linux the result is user.home, then "/.ultima/",
        // then the configured file name.
        String pkcs11LibPathFile = "";
        String fileSeparator = "/";
        String osName = OSUtil.getOS();
        if (osName.equals(WINDOWS_NAME)) {
            pkcs11LibPathFile = TEMP_PATH + fileSeparator + USER_LIB_FILE_NAME;
        } else if (osName.equals(LINUX_NAME)) {
            pkcs11LibPathFile = USER_HOME + "/.ultima/" + USER_LIB_FILE_NAME;
        } else if (osName.equals(MAC_OS_NAME)) {
            pkcs11LibPathFile = USER_HOME + fileSeparator + USER_LIB_FILE_NAME;
        }
        if (pkcs11LibPathFile.isEmpty()) {
            logger.debug("Can't set library config file path");
        }
        return pkcs11LibPathFile;
    }

    /*
     * Method to get path of the user PKCS11 library config file as a Path object
     */
    public static Path getLibraryConfigFilePathOnly() {
        // Stays null for an unknown OS. Each branch must point at the same file as
        // getLibraryConfigFilePath, because deleteUserSettingsLibPath deletes through this Path
        // after reading through that String.
        Path pkcs11LibPathFile = null;
        String osName = OSUtil.getOS();
        if (osName.equals(WINDOWS_NAME)) {
            pkcs11LibPathFile = FileSystems.getDefault().getPath(TEMP_PATH, USER_LIB_FILE_NAME);
        } else if (osName.equals(LINUX_NAME)) {
            pkcs11LibPathFile = FileSystems.getDefault().getPath(USER_HOME, ".ultima" ,USER_LIB_FILE_NAME);
        } else if (osName.equals(MAC_OS_NAME)) {
            pkcs11LibPathFile = FileSystems.getDefault().getPath(USER_HOME, USER_LIB_FILE_NAME);
        }
        return pkcs11LibPathFile;
    }

    /**
     * Stores parameter as a new line in the settings file after removing lines that start with
     * atr. Returns false and writes nothing when parameter is empty or equals the localized
     * errDriverNotFoundSelectPath text. parameter must not be null.
     */
    public static Boolean writeUserSettingsLibPath(String parameter, String atr) {
        // The bundle is needed only to compare the input with the localized
        // errDriverNotFoundSelectPath text, so that message is never stored as a path.
        ResourceBundle language = LangUtil.setLang();
        String pkcs11LibPathFile = getLibraryConfigFilePath();
        String pkcs11NormalizedPath = "";
        logger.debug("Start to write PKCS#11 path in file {}", parameter);
        if (!parameter.isEmpty() && !parameter.equals(language.getString("errDriverNotFoundSelectPath"))) {
            // The x86 case is tested first because "Program Files (x86)" also contains "Program
            // Files". The else branch must not turn it into "PROGRA~1 (x86)".
            if (parameter.contains("Program Files (x86)")) {
                parameter = parameter.replace("Program Files (x86)", "PROGRA~2");
            } else if ((parameter.contains("Program Files")) && (!parameter.contains("(x86)"))) {
                parameter = parameter.replace("Program Files", "PROGRA~1");
            }
            // Example: "C:\Program Files\lib\p.dll" contains "Program Files" but not "(x86)", so
            // it becomes "C:\PROGRA~1\lib\p.dll" and then "C:/PROGRA~1/lib/p.dll". Only this
            // normalized text is written.
            pkcs11NormalizedPath = parameter.replace("\\", "/");
            // Existing lines are cleaned up first, and in either branch the new line is appended
            // at the end. readUserSettingsLibPath takes the last matching line, so the new entry
            // wins.
            if (new File(pkcs11LibPathFile).isFile()) {
                try (Scanner scanner = new Scanner(new FileReader(pkcs11LibPathFile))) {
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        // A short line or one containing "null" is passed as its own prefix, so
                        // every line beginning with that text is dropped as well.
                        if ((line.length() < 5) || (line.contains("null"))) {
                            deleteUserSettingsLibPath(line);
                        } else if (atr == null) {
                            scanner.close();
                            deleteUserSettingsLibPath(atr);
                            break;
                        } else if (line.startsWith(atr)) {
                            scanner.close();
                            deleteUserSettingsLibPath(atr);
                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    logger.debug("Write user settings lib path error. File not found. {}", e);
                }
                writeToFile(pkcs11LibPathFile, pkcs11NormalizedPath);
            } else {
                writeToFile(pkcs11LibPathFile, pkcs11NormalizedPath);
            }
        } else {
            logger.debug("Can't write UserLibPath. Content is empty.", parameter);
            return false;
        }
        return true;
    }

    /**
     * Appends one line and the platform line separator, and creates the file if it is absent. On
     * Linux the ~/.ultima folder is made first because FileWriter does not create parent
     * directories. Write errors are only logged, and the caller is not told.
     */
    public static void writeToFile(String pkcs11LibPathFile, String pkcs11LibPath) {
        if (OSUtil.getOS().equals(LINUX_NAME)) {
            new File(USER_HOME+"/.ultima").mkdirs();
        }
        try (FileWriter fw = new FileWriter(pkcs11LibPathFile, true)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(pkcs11LibPath);
                bw.write(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            logger.debug("File writing error. {}", e);
        }
    }

    /**
     * Rewrites the settings file without the lines starting with atr. A null atr keeps no line.
     * Returns true when there is no file to change, and false when it can't be read or rewritten.
     */
    public static Boolean deleteUserSettingsLibPath(String atr) {
        // Kept lines are collected in memory before the file is deleted. Deleting first and then
        // writing in append mode therefore replaces the old content instead of adding to it.
        String pkcs11LibPathFile = getLibraryConfigFilePath();
        StringBuilder input = new StringBuilder();
        // With no file there is nothing to remove, which counts as success.
        if (!new File(pkcs11LibPathFile).isFile()) {
            return true;
        }
        try (Scanner scanner = new Scanner(new FileReader(pkcs11LibPathFile))) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (atr != null) {
                    if (!line.startsWith(atr)) {
                        input.append(line);
                        input.append(System.getProperty("line.separator"));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            logger.debug("Delete user settings lib path error. Can't find file to read " + pkcs11LibPathFile + " {}", e);
            return false;
        }
        Path oldUserLibPathFile = getLibraryConfigFilePathOnly();
        try {
            // A failed delete is only logged. The append below would then add the kept lines after
            // the old content.
            Files.deleteIfExists(oldUserLibPathFile);
        } catch (IOException e) {
            logger.debug("Can't delete old user file " + oldUserLibPathFile + " {}", e);
        }
        try (FileWriter fw = new FileWriter(pkcs11LibPathFile, true)) {
            try (BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write(input.toString());
            }
        } catch (IOException e) {
            logger.debug("Can't create new settings file " + pkcs11LibPathFile + " {}", e);
            return false;
        } finally {
            // Runs even when the write fails. When every line was removed, the empty file is
            // deleted rather than left behind, and a missing file also reads as length 0.
            if (new File(pkcs11LibPathFile).length() == 0) {
                deleteUserFile();
            }
        }
        return true;
    }

    /**
     * Returns the text between the first and second '$' of the last line starting with atr.
     * Returns "" if no line matches or the file is missing. Example: line "ABC$C:/lib/p11.dll"
     * with atr "ABC" gives "C:/lib/p11.dll". atr must not be null.
     */
    public static String readUserSettingsLibPath(String atr) {
        String pkcs11LibPath = "";
        String pkcs11LibPathFile = getLibraryConfigFilePath();
        try {
            try (Scanner scanner = new Scanner(new FileReader(pkcs11LibPathFile))) {
                String line = null;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    // Each match overwrites the previous one, so the last matching line wins. A
                    // matching line without '$' splits into one element and keeps the value from
                    // any earlier match.
                    if (line.startsWith(atr)) {
                        String array[] = line.split("\\$");
                        if ((array.length) > 1) {
                            pkcs11LibPath = array[1];
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            logger.debug("Read user settings lib path errror. File not found " + pkcs11LibPathFile + " {}", e);
        }
        return pkcs11LibPath;
    }

    /**
     * Returns true also when the file did not exist, since deleteIfExists does not fail on a
     * missing file.
     */
    public static Boolean deleteUserFile() {
        Path oldUserLibPathFile = getLibraryConfigFilePathOnly();
        try {
            Files.deleteIfExists(oldUserLibPathFile);
            return true;
        } catch (IOException e) {
            logger.debug("Delete user settings file error " + oldUserLibPathFile + " {}", e);
            return false;
        }
    }

    /*
     * Method to mark all temporary IAIK wrapper files ("pkcs11wrapper") in the temp directory for deletion on JVM exit.
     */
    public static void deleteIaikWrapperFile() {
        Path dir = Paths.get(TEMP_PATH);
        if (Files.isDirectory(dir)) {
            // The glob matches any name that contains "pkcs11wrapper". Entries are only marked,
            // and they disappear when the JVM exits normally.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(dir, "*pkcs11wrapper*")) {
                for (Path entry : dirStream) {
                    entry.toFile().deleteOnExit();
                }
            } catch (IOException e) {
                logger.debug("Can't delete pkcs11wrapper files on JVM exit {}", e);
            }
        }
    }
}
