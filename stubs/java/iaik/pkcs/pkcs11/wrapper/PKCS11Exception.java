/*
 * Stand-in for the IAIK PKCS#11 wrapper's exception: carries the JDK wrapper's error, whose
 * message is the name of the PKCS#11 return value, such as CKR_PIN_INCORRECT.
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

    private static final long serialVersionUID = 1L;

    public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
        super(cause.getMessage(), cause);
    }
}
