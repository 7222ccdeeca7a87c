/*
 * Stand-in for the Windows certificate store (the JDK's SunMSCAPI provider, Windows only): the
 * key store Windows-MY reads the PKCS12 file named by the system property jana.windowsStore, with
 * the password jana.windowsStorePassword, since the Windows store hands out its keys without one.
 * Its SHA1withRSA, SHA256withRSA and SHA512withRSA signatures hand the work on to the JDK's
 * SunRsaSign. Registered by stubs/java.security.
 */
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

public class WindowsStoreProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public WindowsStoreProvider() {
        super("JanaWindowsStore", "1.0", "Stand-in Windows certificate store over a PKCS12 file");
        // SunMSCAPI also registers a Windows-ROOT store and more signatures, such as SHA384withRSA
        // and NONEwithRSA; this stub offers only these four services.
        put("KeyStore.Windows-MY", Store.class.getName());
        put("Signature.SHA1withRSA", Sha1WithRsa.class.getName());
        put("Signature.SHA256withRSA", Sha256WithRsa.class.getName());
        put("Signature.SHA512withRSA", Sha512WithRsa.class.getName());
    }

    private static char[] storePassword() {
        return System.getProperty("jana.windowsStorePassword", "").toCharArray();
    }

    public static class Store extends KeyStoreSpi {

        /** A look-up in the loaded file; the file throws KeyStoreException only before loading. */
        private interface Read<T> {
            T from(KeyStore file) throws KeyStoreException;
        }

        private final KeyStore file;

        public Store() throws KeyStoreException {
            file = KeyStore.getInstance("PKCS12");
        }

        private <T> T read(Read<T> read) {
            try {
                return read.from(file);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Reads the store's file; the stream and password of the caller are not used. */
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
            // With jana.windowsStore unset, FileInputStream gets null and throws
            // NullPointerException, whereas SunMSCAPI reads the Windows store and needs no file.
            try (InputStream in = new FileInputStream(System.getProperty("jana.windowsStore"))) {
                file.load(in, storePassword());
            }
        }

        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return file.getKey(alias, storePassword());
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return read(file -> file.getCertificate(alias));
        }

        @Override
        public Enumeration<String> engineAliases() {
            return read(KeyStore::aliases);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return read(file -> file.getCertificateChain(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // This gives the date kept in the PKCS12 file, whereas SunMSCAPI, having no such date
            // in the Windows store, returns the current time.
            return read(file -> file.getCreationDate(alias));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return read(file -> file.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return read(KeyStore::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return read(file -> file.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return read(file -> file.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return read(file -> file.getCertificateAlias(cert));
        }

        /** The stand-in store is read only, as the project uses it. */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The stand-in Windows store is read only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The stand-in Windows store is read only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The stand-in Windows store is read only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            // SunMSCAPI removes the entry from the Windows store itself; this stub refuses.
            throw new KeyStoreException("The stand-in Windows store is read only");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            // SunMSCAPI accepts a null stream here and writes nothing, as its entries already live
            // in Windows; this stub throws for every stream.
            throw new IOException("The stand-in Windows store is read only");
        }
    }

    /** An RSA signature of the store, made by the JDK's SunRsaSign. */
    public abstract static class RsaSignature extends SignatureSpi {

        private final Signature jdk;

        protected RsaSignature(String algorithm) {
            try {
                jdk = Signature.getInstance(algorithm, "SunRsaSign");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            jdk.initSign(privateKey);
        }

        @Override
        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            jdk.initVerify(publicKey);
        }

        @Override
        protected void engineUpdate(byte b) throws SignatureException {
            jdk.update(b);
        }

        @Override
        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            jdk.update(b, off, len);
        }

        @Override
        protected byte[] engineSign() throws SignatureException {
            return jdk.sign();
        }

        @Override
        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return jdk.verify(sigBytes);
        }

        @Override
        @Deprecated
        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException("No parameters");
        }

        @Override
        @Deprecated
        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException("No parameters");
        }
    }

    public static class Sha1WithRsa extends RsaSignature {
        public Sha1WithRsa() {
            super("SHA1withRSA");
        }
    }

    public static class Sha256WithRsa extends RsaSignature {
        public Sha256WithRsa() {
            super("SHA256withRSA");
        }
    }

    public static class Sha512WithRsa extends RsaSignature {
        public Sha512WithRsa() {
            super("SHA512withRSA");
        }
    }
}
