/*
 * Checks that findLibrariesByAtr finds a module path in cards.ini only for an ATR as long as the
 * listed one, whatever its case. Each underscore of the listed ATR matches any one character.
 */
package com.calnolix.jana.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The ATR match of cards.ini, which the library lookup rests on. */
class LibraryUtilTest {

    @Test
    void matchesAnAtrOfEqualLengthIgnoringCaseWithUnderscoreForAnyCharacter() {
        // smartcard.1.atr=3BD518008131FE7D8073C82110__
        assertEquals("/usr/lib/softhsm/libsofthsm2.so", LibraryUtil.findLibrariesByAtr("3bd518008131fe7d8073c82110f0"));
        // An ATR that is two characters short, two too long, or that differs in one digit (11 for
        // 10) each gives null.
        assertNull(LibraryUtil.findLibrariesByAtr("3BD518008131FE7D8073C82110"));
        assertNull(LibraryUtil.findLibrariesByAtr("3BD518008131FE7D8073C82110F000"));
        assertNull(LibraryUtil.findLibrariesByAtr("3BD518008131FE7D8073C82111F0"));
        // smartcard.2.atr=3B7F96000080318065B0__________________
        assertEquals("/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so", LibraryUtil.findLibrariesByAtr("3B7F96000080318065B0850300EF120FFE8290"));
    }
}
