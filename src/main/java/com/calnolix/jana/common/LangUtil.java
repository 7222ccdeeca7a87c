/*
 * Builds the ResourceBundle of UI messages from the localeLanguage and localeCountry entries of
 * the core config.
 */
package com.calnolix.jana.common;

import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class set localization.
 */
public class LangUtil {

    static final Logger logger = LoggerFactory.getLogger(LangUtil.class);

    private LangUtil() {
        throw new IllegalStateException("LangUtil class");
    }

    /*
     * Method to set applications localization.
     */
    public static ResourceBundle setLang() {
        // The config is read on every call, so each caller gets a bundle for the locale configured
        // at that moment.
        Properties core = ConfigUtil.coreConfig();
        String language = core.getProperty("localeLanguage");
        String country = core.getProperty("localeCountry");
        Locale currentLocale = new Locale(language, country);
        // Lookup falls back from language_country to language to the base bundle, as
        // ResourceBundle does, and throws MissingResourceException if none exists.
        ResourceBundle messages = ResourceBundle.getBundle("com.calnolix.jana/lang/i18n", currentLocale); // location of localization files
        return messages;
    }
}
