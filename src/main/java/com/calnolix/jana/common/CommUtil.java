package com.calnolix.jana.common;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class CommUtil.
 *
 * Contains functions for working with communications messages.
 *
 */
public class CommUtil {

    static final Logger logger = LoggerFactory.getLogger(CommUtil.class);

    private CommUtil(){
        throw new IllegalStateException("CommUtil class");
    }

    /**
     * Method for constructing error messages ready for sending to browser or terminal with error prefix.
     *
     * @param errorMsg selected error message
     * @return String errorMsg with added error prefix
     */
    public static String constructErrorMsg(String errorMsg) {
        byte [] errorResult = null;
        try {
            errorResult = errorMsg.getBytes("UTF-8");
        } catch (Exception e) {
             logger.debug("Construct error message error {}",e);
        }
        return "ERROR$"+Base64.encodeBase64String(errorResult);
    }

    /**
     * Method takes bytes as input and returns a converted int value.
     *
     * @param bytes four bytes
     * @return int integer value
     */
    public static int getInt(byte[] bytes) {
        return (bytes[3]<<24)&0xff000000|
                (bytes[2]<<16)&0x00ff0000|
                (bytes[1]<< 8)&0x0000ff00|
                (bytes[0]<< 0)&0x000000ff;
    }

    /**
     * Method takes single integer as input value and returns a byte array.
     *
     * @param integer value
     * @return byte[] bytes four bytes
     */
    public static byte [] getBytes(int integer) {
        byte [] bytes = new byte[4];
        bytes[0] = (byte) (integer & 0xFF);
        bytes[1] = (byte) ((integer >> 8) & 0xFF);
        bytes[2] = (byte) ((integer >> 16) & 0xFF);
        bytes[3] = (byte) ((integer >> 24) & 0xFF);
        return bytes;
    }

    /**
     * Method gets method caller class name.
     *
     * @param caller method caller index
     * @return Class<?> classObject returns caller class
     */
    public static Class<?> getCallerClass(int caller) throws ClassNotFoundException {
        String callerString = Thread.currentThread().getStackTrace()[caller+1].toString().split("\\(")[0];
        return Class.forName(callerString.substring(0,callerString.lastIndexOf('.')));
    }
}
