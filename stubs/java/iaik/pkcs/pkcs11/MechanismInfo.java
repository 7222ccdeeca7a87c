/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): what a token can do with a
 * mechanism.
 */
package iaik.pkcs.pkcs11;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKF_SIGN;

public class MechanismInfo {

    private final long flags;

    MechanismInfo(long flags) {
        this.flags = flags;
    }

    public boolean isSign() {
        return (flags & CKF_SIGN) != 0;
    }
}
