/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): what C_GetTokenInfo tells.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_LOGIN_REQUIRED;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;

/**
 * Only label, manufacturer and two flags; IAIK's TokenInfo also gives serial and model.
 */
public class TokenInfo {

    private final CK_TOKEN_INFO info;

    TokenInfo(CK_TOKEN_INFO info) {
        this.info = info;
    }

    public String getLabel() {
        return new String(info.label);
    }

    public String getManufacturerID() {
        return new String(info.manufacturerID);
    }

    public boolean isLoginRequired() {
        return (info.flags & CKF_LOGIN_REQUIRED) != 0;
    }

    public boolean isProtectedAuthenticationPath() {
        return (info.flags & CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
    }
}
