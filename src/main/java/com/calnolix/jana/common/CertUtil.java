package com.calnolix.jana.common;

import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class CertUtil.
 *
 * Contains functions for converting certificate in various formats.
 *
 */

public class CertUtil {

    static final Logger logger = LoggerFactory.getLogger(CertUtil.class);

    private CertUtil(){
        throw new IllegalStateException("CertUtil class");
    }

    /**
     * Method converts certificate received from smart card via PKCS driver to PEM format.
     *
     * @param certificate certificate in iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate format
     * @return certificate in String PEM format
     */
    public static String convertToPem(X509PublicKeyCertificate certificate) {
        Base64 base64 = new Base64(64);
        byte[] der = certificate.getValue().getByteArrayValue();
        String pem = new String(base64.encode(der));
        return pem;
    }

    /**
     * Method converts certificate received from Windows keystore.
     *
     * @param certificate certificate in java.security.cert.X509Certificate
     * @return certificate in String PEM format
     * @throws CertificateEncodingException required in software flow
     */
    public static String convertToPem(X509Certificate certificate) throws CertificateEncodingException {
        Base64 base64 = new Base64(64);
        byte[] der = certificate.getEncoded();
        String pem = new String(base64.encode(der));
        return pem;
    }

    /**
     * Method gets public key of received certificate and based on key length sets hash string.
     *
     * @param key public key of certificate in java.security.PublicKey format
     * @return hashAlgorithm name, or null for an unsupported key length
     */
    public static String getHashAlg(PublicKey key) {
        String hashAlgorithm = null;

        switch (getKeyLength(key)) {
            case 1024:
                hashAlgorithm = "SHA-1";
                break;
            case 2048:
                hashAlgorithm = "SHA-256";
                break;
            case 4096:
                hashAlgorithm = "SHA-512";
                break;
            default:
        }
        return hashAlgorithm;
    }

    /**
     * Method gets key length for various key types(RSA, EC, DSA).
     *
     * @param key public key of certificate in java.security.PublicKey format
     * @return int integer value key length in bits
     */
    public static int getKeyLength(PublicKey key) {

        int keyLength = -1;

        if (key instanceof RSAPublicKey) {
            BigInteger modulus = ((RSAPublicKey) key).getModulus();
            keyLength = modulus.bitLength();

        } else if (key instanceof JCEECPublicKey) {
            ECParameterSpec parameterSpec = ((JCEECPublicKey) key).getParameters();

            if (parameterSpec != null) {
                keyLength = parameterSpec.getN().bitLength();
            } else {
                keyLength = 0;
            }
        } else if (key instanceof ECPublicKey) {
            java.security.spec.ECParameterSpec parameterSpec = ((ECPublicKey) key).getParams();

            if (parameterSpec != null) {
                keyLength = parameterSpec.getOrder().bitLength();
            } else {
                keyLength = 0;
            }
        } else if (key instanceof DSAPublicKey) {
            DSAPublicKey pk = (DSAPublicKey) key;
            if (pk.getParams() != null) {
                keyLength = pk.getParams().getP().bitLength();
            } else {
                keyLength = pk.getY().bitLength();
            }
        }

        return keyLength;
    }
}
