/*
 * Reduces the JVM's os.name to the tokens "win", "linux" or "mac" that the other classes compare
 * against, and returns "" for any other system. It reports the architecture as "64" or "32".
 */
package com.calnolix.jana.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class gets information about the operating system.
 */
public class OSUtil {

    static final Logger logger = LoggerFactory.getLogger(OSUtil.class);

    private OSUtil() {
        throw new IllegalStateException("OSUtil class");
    }

    public static String getOS() {
        String osName = System.getProperty("os.name");
        String os = "";
        // Prefixes are case-sensitive, so "Windows 10" gives "win", "Mac OS X" gives "mac", and
        // any other name gives "".
        if (osName.startsWith("Windows")) {
            os = "win";
        } else if (osName.startsWith("Linux")) {
            os = "linux";
        } else if (osName.startsWith("Mac")) {
            os = "mac";
        }

        if (os.isEmpty()) {
            logger.debug("Can't detect operating system");
        }
        return os;
    }

    public static String getArch() {
        String arch = "";
        String os = getOS();

        if (os.equals("win")) {
            String arch64 = System.getenv("PROCESSOR_ARCHITECTURE");
            String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
            // PROCESSOR_ARCHITEW6432 is set for a 32-bit process on 64-bit Windows. A process
            // seeing "x86" with that variable set to "AMD64" still reports "64", so the result
            // reflects the system rather than the JVM.
            arch = arch64.endsWith("64") || (wow64Arch != null && wow64Arch.endsWith("64")) ? "64" : "32";
        } else {
            String arch64 = System.getProperty("os.arch");
            // Every other OS, unknown ones included, uses os.arch. "amd64" and "aarch64" give
            // "64", while "x86" gives "32".
            arch = arch64.contains("64") ? "64" : "32";
        }
        if (arch.isEmpty()) {
            logger.debug("Can't detect operating system arhitecture");
        }
        return arch;
    }
}
