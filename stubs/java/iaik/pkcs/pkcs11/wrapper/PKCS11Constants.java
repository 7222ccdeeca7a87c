/*
 * Stand-in for the IAIK PKCS#11 wrapper's constants: the ones this project and the stand-in use,
 * taken from the JDK's wrapper.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * Only twelve constants; IAIK's PKCS11Constants defines far more PKCS#11 constants, as literal
 * numbers.
 */
public interface PKCS11Constants {

    long CKA_CLASS = sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
    long CKA_ID = sun.security.pkcs11.wrapper.PKCS11Constants.CKA_ID;
    long CKA_VALUE = sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
    long CKO_CERTIFICATE = sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
    long CKO_PRIVATE_KEY = sun.security.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

    long CKF_SERIAL_SESSION = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
    long CKF_RW_SESSION = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
    long CKF_LOGIN_REQUIRED = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_LOGIN_REQUIRED;
    long CKF_PROTECTED_AUTHENTICATION_PATH = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH;
    long CKF_SIGN = sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SIGN;
    long CKU_SO = sun.security.pkcs11.wrapper.PKCS11Constants.CKU_SO;
    long CKU_USER = sun.security.pkcs11.wrapper.PKCS11Constants.CKU_USER;
}
