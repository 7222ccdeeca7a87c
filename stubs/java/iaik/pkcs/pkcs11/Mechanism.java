/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a mechanism, by its code.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.parameters.Parameters;

public class Mechanism {

    private final long mechanismCode;

    private Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return mechanismCode;
    }

    /** No caller sets parameters, so a mechanism has none. */
    public Parameters getParameters() {
        return null;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Mechanism && ((Mechanism) other).mechanismCode == mechanismCode;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mechanismCode);
    }
}
