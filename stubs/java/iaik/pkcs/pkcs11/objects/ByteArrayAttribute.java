/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): an attribute holding bytes.
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute {

    protected byte[] value;

    public byte[] getByteArrayValue() {
        return value;
    }
}
