/*
 * Stand-in for the IAIK PKCS#11 wrapper API (see wrapper/PKCS11): a certificate object of a
 * token. Only its value, which CertUtil reads, is kept.
 */
package iaik.pkcs.pkcs11.objects;

public class X509PublicKeyCertificate {

    protected ByteArrayAttribute value = new ByteArrayAttribute();

    public ByteArrayAttribute getValue() {
        return value;
    }
}
