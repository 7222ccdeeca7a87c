/*
 * Stand-in for the IAIK PKCS#11 wrapper's mechanism structure (see PKCS11 in this package).
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_MECHANISM {

    public long mechanism;

    public Object pParameter;
}
