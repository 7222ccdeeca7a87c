/*
 * Stand-in for the IAIK PKCS#11 wrapper's attribute template entry (see PKCS11 in this package).
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {

    public long type;

    public Object pValue;
}
