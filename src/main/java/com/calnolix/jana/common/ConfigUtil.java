package com.calnolix.jana.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class ConfigUtil.
 *
 * Contains functions for loading application configurational files.
 *
 */
public class ConfigUtil {

    protected static Properties cardsConfig;
    protected static Properties coreConfig;

    static final Logger logger = LoggerFactory.getLogger(ConfigUtil.class);

    private ConfigUtil(){
        throw new IllegalStateException("ConfigUtil class");
    }

    /**
     * Method returns configuration keys and values for core configurational file.
     *
     * @return Properties coreConfig returns core configuration setting
     */
    public static Properties coreConfig (){
        InputStream coreConfigFile = ConfigUtil.class.getResourceAsStream("/com/calnolix/jana/config/core.ini");
        coreConfig = new Properties();
        try {
            coreConfig.load(coreConfigFile);
            coreConfigFile.close();
        } catch (IOException e) {
            logger.debug("Can't read core config file");
        }
        return coreConfig;
    }

    /**
     * Method returns configuration keys and values for cards configurational file.
     *
     * @return Properties cardsConfig returns cards configuration setting
     */
    public static Properties cardsConfig() {
        InputStream cardsConfigFile = ConfigUtil.class.getResourceAsStream("/com/calnolix/jana/config/cards.ini");
        cardsConfig = new Properties();
        try {
            cardsConfig.load(cardsConfigFile);
            cardsConfigFile.close();
        } catch (IOException e) {
            logger.debug("Can't read cards config file");
        }
        return cardsConfig;
    }
}
