/*
 * Lists certificates in the Windows "Windows-MY" keystore and signs data with the private key
 * found by certificate serial number. getCardsAndCertificates and signData share the keystore and
 * alias enumeration fields, which getKeyStoreAliases fills on demand. Each caller walks the
 * enumeration to its end and then resets it to null, so the next call loads the store again.
 * signData splits a Base64, comma-separated payload into items and signs each one. A
 * SignProgressThread reports progress to the caller after each item. Calling setMsCapiAtr
 * beforehand limits the listing to certificates from that card's issuer.
 */
package com.calnolix.jana.base;

import com.calnolix.jana.JanaApplet;
import com.calnolix.jana.JanaSigner;
import com.calnolix.jana.common.CertUtil;
import com.calnolix.jana.common.CommUtil;
import com.calnolix.jana.common.ConfigUtil;
import com.calnolix.jana.common.LangUtil;
import com.calnolix.jana.common.LibraryUtil;
import com.calnolix.jana.common.MiscUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class VilmaBase.
 *
 * Class provides required methods for operating with Windows Keystore.
 *
 */

public class VilmaBase  {

    /**
     * updateProgress checks these names with contains, so a caller string only has to include one
     * of them to get progress messages.
     */
    private static final String APPLICATION_CALLER = "JanaSigner";
    private static final String APPLET_CALLER = "JanaApplet";

    private final ResourceBundle language = LangUtil.setLang();
    private final Properties coreConfig = ConfigUtil.coreConfig();

    private static final String KEYSTORE_TYPE = "Windows-MY";
    private String certificateBase64;
    /**
     * This is an instance field, so each call to getCardsAndCertificates refills and returns the
     * same map object under one fixed key.
     */
    Map<String, Map<String, Map<String, String>>> cardsAndCertificatesMap = new HashMap<>();
    /**
     * The SHA-1 default applies when sigAlgFromKeyLength is not true. A value set from a key's
     * length stays in the field and is used by later calls.
     */
    private String hashAlg = "SHA-1";

    static final Logger logger = LoggerFactory.getLogger(VilmaBase.class);

    /**
     * When this is null, the listing filters by the allowed-issuer list instead of a single card's
     * issuer.
     */
    private String msCapiAtr = null;

    private static final String UTF8_ENCODING = "UTF-8";
    private static final String ISO88591_ENCODING = "ISO-8859-1";
    private static final String PROPERTY_SIG_ALG_FROM_KEY_LENGTH = "sigAlgFromKeyLength";
    private static final String PROPERTY_BATCH_SIGNING = "batchSigning";
    private static final String PROPERTY_BASE64_DATA_TO_SIGN = "base64DataToSign";

    /**
     * The keystore and its alias enumeration are shared by both public entry points. An
     * Enumeration can be walked only once, so callers null ksAliases after walking it.
     */
    private KeyStore ks = null;
    private Enumeration<String> ksAliases = null;

    /**
     * Method returns a message from the language dictionary
     *
     * @param constant is a message key
     *
     * @return String value of message
     */
    public String lang(String constant) {
        return language.getString(constant);
    }

    /**
     * Method sets an ATR value of MS-CAPI card
     *
     * @param atr is a card ATR string
     */
    public void setMsCapiAtr(String atr){
        this.msCapiAtr = atr;
    }

    /**
     * Method gets certificate aliases from Windows keystore
     *
     * @return Enumeration list of Windows keystore aliases
     */
    private Enumeration<String> getKeyStoreAliases() {
        // Failures are only logged, and the method returns whatever ksAliases already holds.
        // Callers ignore the return value and read the field directly.
        try {
            ks = KeyStore.getInstance(KEYSTORE_TYPE);
        } catch (KeyStoreException e) {
            logger.debug("Keystore instance exception",e);
            return ksAliases;
        }
        try {
            // The Windows-MY store takes no input stream or password, so passing nulls loads it
            // from the operating system store.
            ks.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            logger.debug("Keystore load exception",e);
            return ksAliases;
        }
        try {
            ksAliases = ks.aliases();
        } catch (KeyStoreException e) {
            logger.debug("Get keystore aliases exception",e);
        }

        return ksAliases;
    }

    /**
     * Method calls signData method.
     *
     * @param slotId slot of the signing certificate, not used by the Windows keystore
     * @param pkcs11LibPath library path, not used by the Windows keystore
     * @param certSerialNumber signing certificate serial number
     * @param stringDataToSign data to be signed
     * @param caller name of the called application
     *
     * @return string with signed data which consists of original string, signature and public key certificate
     */
    public String sign(int slotId, String pkcs11LibPath, String certSerialNumber, String stringDataToSign, String caller) {
        // The slot and library path are ignored because the Windows keystore finds keys by alias.
        return signData(certSerialNumber, stringDataToSign, caller);
    }

    /*
     * Sign data with the certificate of the given serial number and return the encoded result
     */
    private String signData(String certSerialNumber, String base64DataToSign, String caller) {
        PrivateKey pk = null;
        Signature s = null;
        String errorMsg = lang("errSigningData");
        X509Certificate c;

        logger.debug("Signing Certificate serial number {}", certSerialNumber);
        // The argument is Base64 of UTF-8 text whose items are separated by commas. For example,
        // "a,b" becomes two items, so requestsNumber is 2.
        byte[] encoded = Base64.decodeBase64(base64DataToSign);
        String decoded = null;

        try {
            decoded = new String(encoded, UTF8_ENCODING);
        } catch (UnsupportedEncodingException e) {
            logger.debug("Decoding dataToSign - Unsupported encoding excpetion", e);
            return CommUtil.constructErrorMsg(errorMsg);
        }

        String[] dataToSignArray = decoded.split(",");
        SignProgressThread signProgressThread = new SignProgressThread();
        signProgressThread.requestsNumber = dataToSignArray.length;

        StringBuilder signedStringDataFinal = new StringBuilder();

        final String dataSeparator = "$";
        final String dataFieldsSeparator = ",";

        if (ksAliases == null){
            getKeyStoreAliases();
        }

        // The Signature is created from the keystore's own provider so that it can use the private
        // key objects that provider returns.
        Provider provider = ks.getProvider();

        // Every alias is scanned and serials are compared as decimal strings. If several
        // certificates share the requested serial, the last match sets the key, certificate and
        // algorithm.
        while (ksAliases.hasMoreElements()) {
            String alias = ksAliases.nextElement();
            try {
                c = (X509Certificate) ks.getCertificate(alias);
            } catch (KeyStoreException e) {
                logger.debug("Get certificate from keystore error",e);
                return CommUtil.constructErrorMsg(errorMsg);
            }

            BigInteger serialNumber = c.getSerialNumber();

            if (serialNumber.toString().equals(certSerialNumber)) {
                try {
                    // Keys in this store are fetched without a password.
                    pk = (PrivateKey) ks.getKey(alias, null);
                } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                    logger.debug("Get private key from keystore error",e);
                    return CommUtil.constructErrorMsg(errorMsg);
                }
                try {
                    certificateBase64 = CertUtil.convertToPem(c);
                } catch (CertificateEncodingException e) {
                    logger.debug("Convert certificate to PEM error",e);
                    return CommUtil.constructErrorMsg(errorMsg);
                }

                // When this is true, the hash follows the key size. For example, a 2048-bit RSA
                // key gives SHA-256 and the algorithm SHA256withRSA. Sizes other than 1024, 2048
                // or 4096 bits end the call with errNoHashAlg.
                if (coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
                    hashAlg = CertUtil.getHashAlg(c.getPublicKey());
                    if (hashAlg == null)
                        return CommUtil.constructErrorMsg(lang("errNoHashAlg"));
                    logger.debug("Hash Algorithm {}", hashAlg);
                }
                // The dash is stripped to form a JCA algorithm name, for example "SHA-1" becomes
                // "SHA1withRSA".
                String signAlg = hashAlg.replaceAll("-", "") + "withRSA";
                try {
                    s = Signature.getInstance(signAlg, provider);
                } catch (NoSuchAlgorithmException e) {
                    logger.debug("Signing error - no such algorithm  {}", signAlg, e);
                    return CommUtil.constructErrorMsg(errorMsg);
                }

            }
        }
        // The enumeration is now exhausted, so it is cleared to make the next call reload the
        // aliases.
        ksAliases = null;

        if (pk == null) {
            logger.debug("Signing error - no private key");
            return CommUtil.constructErrorMsg(lang("errNoPrivateKeyWinStore"));
        }
        // The progress thread starts only after a key was found, so the early error returns above
        // do not need to stop it.
        new Thread(signProgressThread).start();

        for (int i = 0; i < dataToSignArray.length; i++) {
            String stringDataToSign = null;
            String signedStringData = null;
            String dataToSign = null;
            String requestId = null;
            // In batch mode each item has the form "requestId$payload". For example, "r7$abc"
            // gives requestId r7 and payload abc, and any further $-separated parts are ignored.
            if (coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                String[] batchDataToSignArray = dataToSignArray[i].split("\\$");
                requestId = batchDataToSignArray[0];
                dataToSign = batchDataToSignArray[1];
            } else  {
                dataToSign = dataToSignArray[i];
            }

            byte[] data = null;
            // The payload is either Base64 to decode or text taken byte for byte as ISO-8859-1.
            if (coreConfig.getProperty(PROPERTY_BASE64_DATA_TO_SIGN).equals("true")) {
                data = Base64.decodeBase64(dataToSign);
            } else {
                try {
                    data = dataToSign.getBytes(ISO88591_ENCODING);
                } catch (UnsupportedEncodingException e) {
                    logger.debug("Data to bytes conversion - Unsupported encoding excpetion", e);
                    signProgressThread.done();
                    return CommUtil.constructErrorMsg(errorMsg);
                }
            }

            byte[] signedData = null;

            try {
                if (s != null) {
                    // initSign runs again for each item, which resets the Signature so that each
                    // signature covers only that item's bytes.
                    s.initSign(pk);
                } else {
                    logger.debug("Signing error - signature instance is null");
                    signProgressThread.done();
                    return CommUtil.constructErrorMsg(errorMsg);
                }
                s.update(data);

                signedData = s.sign();
            } catch (Exception e) {
                logger.debug("Sign data error {}", e);
                signProgressThread.done();
                return CommUtil.constructErrorMsg(errorMsg);
            }


            // Each output item is "$payload$signatureBase64", with the requestId in front in batch
            // mode, for example "r7$abc$MEUC...". Every item is followed by a comma.
            if (coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                signedStringData = dataSeparator + dataToSign + dataSeparator +
                        DatatypeConverter.printBase64Binary(signedData);
                stringDataToSign = requestId + signedStringData;
            } else  {
                signedStringData = dataSeparator + dataToSign + dataSeparator +
                        DatatypeConverter.printBase64Binary(signedData);
                stringDataToSign = signedStringData;
            }
            signedStringDataFinal.append(stringDataToSign).append(dataFieldsSeparator);

            signProgressThread.updateProgress(i+1, caller);
        }
        // The final text is the items, then the certificate in Base64 with line breaks, then
        // ",SHA-256" or a similar hash name when the hash comes from key length.
        signedStringDataFinal.append(certificateBase64);
        if (coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
            signedStringDataFinal.append(dataFieldsSeparator).append(hashAlg);
        }
        // The result is URL-safe Base64 without padding. The text is turned into bytes with the
        // platform default charset.
        String signedDataBase64 = Base64.encodeBase64URLSafeString(signedStringDataFinal.toString().getBytes());
        // This stops the progress thread's wait loop, so every exit after the thread has started
        // must call done().
        signProgressThread.done();
        logger.debug("Signed Data {}", signedDataBase64);
        return signedDataBase64;
    }

     /**
     * Method only shows a message, as Windows keystore requires no library path.
     * <p>
     * @param atr card ATR string
     * @param dialogMessage message for the library dialog
     * @param libPath library full path
     * @return Boolean signalling call result, always false.
     *
     */
    public boolean chooseLibPath(String atr, String dialogMessage, String libPath) {
        // The Windows keystore needs no PKCS#11 library, so this always shows a notice and reports
        // false.
        MiscUtil.showMessage(lang("msgcChooseLibPathNotAllowed"));
        return false;
    }

    /**
     * Method collects valid non-repudiation certificates from Windows keystore.
     *
     * @return Map variable containing Card description, library path and signing certificates.
     */
    public Map<String, Map<String, Map<String, String>>> getCardsAndCertificates() {
        // The result nests three maps under cardDescription, cardPKCS11LibPath and
        // cardCertificates. Description and library path sit under the single key "0", and
        // certificates are keyed by decimal serial.
        Map<String, String> cardDescriptionMap = new HashMap<>(),
                cardPkcs11LibPathMap = new HashMap<>(),
                cardCertificatesMap = new HashMap<>();

        Map<String, Map<String, String>> cardsInfoMap = new HashMap<>();

        X509Certificate cert;

        if (ksAliases == null) getKeyStoreAliases();

        String cardDescription;
        String certificateAlias;
        while (ksAliases.hasMoreElements()) {
            certificateAlias = ksAliases.nextElement();
            try {
                cert = (X509Certificate) ks.getCertificate(certificateAlias);
            } catch (KeyStoreException e) {
                logger.debug("Get Certificate KeyStore exception", e);
                continue;
            }
            Principal caPrincipalName = cert.getIssuerDN();

            // With a card ATR, only certificates whose lowercase issuer DN contains that card's
            // issuer string are kept, and the card's name becomes the description.
            if (msCapiAtr != null){
                cardDescription = LibraryUtil.msCapiCardGetName(msCapiAtr);
                if (!(caPrincipalName.toString().toLowerCase().contains(LibraryUtil.msCapiCardGetIssuer(msCapiAtr)))){
                        continue;
                    }
            } else {
                // Without an ATR, a non-empty allowed-issuer list keeps a certificate only if some
                // entry is found, case-insensitively, in its issuer DN. An empty list keeps every
                // certificate.
                List<String> issuers = LibraryUtil.msCapiCardAllowedIssuers();
                if (!issuers.isEmpty()) {
                    Boolean remove = false;
                    for (String issuer : issuers) {
                        if (caPrincipalName.toString().toLowerCase().contains(issuer.toLowerCase())){
                            remove = false;
                            break;
                        }
                        else {
                            remove = true;
                        }
                    }
                    if (remove) {
                        continue;
                    }
                }
                cardDescription = "Windows Certificate Store";
            }

            // Expired certificates, certificates with no key-usage extension, and certificates
            // without the non-repudiation bit are skipped.
            boolean[] keyUsage = cert.getKeyUsage();
            BigInteger serialNumber = cert.getSerialNumber();
            // index 1 of key usage is non-repudiation
            if (new Date().after(cert.getNotAfter()) || keyUsage == null || !keyUsage[1])
                continue;
            String principalName = cert.getSubjectDN().toString();

            String certificateCp1250Alias =  null;
            if (msCapiAtr != null) logger.debug("Card description: {}", cardDescription);
            try {
                // The alias bytes are read as ISO-8859-1 and decoded as Windows-1250. If that
                // fails the alias stays null, and the text "null" goes into the label.
                byte[] alias = certificateAlias.getBytes(ISO88591_ENCODING);
                certificateCp1250Alias = new String(alias, "WINDOWS-1250");
            } catch (UnsupportedEncodingException e) {
                logger.debug("Certificate Alias encoding error - Unsupported encoding exception", e);
            }

            try {
                // The label is Base64 of UTF-8 "alias subjectDN (issuerDN)". The decimal serial
                // key is the value signData later compares against.
                cardCertificatesMap.put(serialNumber.toString(), Base64.encodeBase64String((certificateCp1250Alias + ' ' + principalName + " (" + caPrincipalName.toString() + ")").getBytes(UTF8_ENCODING)));
            } catch (UnsupportedEncodingException e) {
                logger.debug("Alias and DN encoding errror", e);
            }
            // The description is encoded with the platform default charset. It and the library
            // path are rewritten with the same values for every kept certificate.
            cardDescriptionMap.put("0", Base64.encodeBase64String(cardDescription.getBytes()));
            cardPkcs11LibPathMap.put("0", "WindowsStore");
            cardsInfoMap.put("cardDescription", cardDescriptionMap);
            cardsInfoMap.put("cardPKCS11LibPath", cardPkcs11LibPathMap);
            cardsInfoMap.put("cardCertificates", cardCertificatesMap);

        }
        // The entry is stored even when no certificate passed the filters, and then the inner map
        // is empty.
        cardsAndCertificatesMap.put("0|0|mscapi|", cardsInfoMap);
        ksAliases = null;
        return cardsAndCertificatesMap;
    }

    /**
     * Method returns PKCS library path, null in this case.
     *
     * @return Library path - always null.
     */
    public String getPkcsLibPath() {
        // The Windows keystore uses no PKCS#11 library, so there is never a path to return.
        return null;
    }


    /**
     * Class characterises a thread that runs while signing is in progress.
     * <p>
     * Its updateProgress() method sends an update signal to browser.
     */
    public class SignProgressThread implements Runnable {
        /**
         * The flag is volatile so that done(), called on the signing thread, is seen by the
         * progress thread's loop.
         */
        private volatile boolean threadDone = false;
        /**
         * signData sets this directly before starting the thread.
         */
        private int requestsNumber;
        private int step = 1;

        /**
         * The function run that starts the thread and waits in 0.05 sec. steps while signing is in progress.
         */
        @Override
        public void run() {

            // The inner loop exits only when threadDone is set, so the thread runs until done() is
            // called. Step and requestsNumber only decide whether the wait is entered at all.
            while (step <= requestsNumber && !threadDone) {
                while (!threadDone) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.debug("Sign Thread Interrupted!",e);
                        // This restores the interrupt status that catching InterruptedException
                        // cleared.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            threadDone = true;
        }

        /**
         * The function that switches off the thread. It is called after signing of all requests is done.
         */
        public void done() {
            threadDone = true;
        }

        /**
         * The function that is used for sending status message to browser.
         * It is called every time after one request from signing batch list is done.
         *
         * @param signStep signing step.
         * @param caller name of the called application
         */
        public void updateProgress (int signStep, String caller) {
            // This sends JSON such as {"updateProgressBar":2} after the second item. A caller name
            // that matches neither application gets no message.
            step = signStep;
             if(caller.contains(APPLICATION_CALLER)) {
                 JanaSigner.sendSuccess("{\"updateProgressBar\":" + step + "}");
             } else if (caller.contains(APPLET_CALLER)) {
                 JanaApplet.sendSuccess("{\"updateProgressBar\":" + step + "}");
             }
        }
    }
}
