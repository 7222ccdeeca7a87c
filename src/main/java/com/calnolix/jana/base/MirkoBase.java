/*
 * Discovers smart cards in the connected readers, finds a PKCS#11 library that can read each card,
 * lists the non-repudiation certificates on it, and signs batches of documents with the private
 * key of a chosen certificate. getCardsAndCertificates walks the readers through CardUtil and
 * calls findLibraries. That method tries stored, ATR-based and configured library paths before
 * asking the user through chooseLibPath, and isPKCS11LibraryValid probes each candidate against
 * the currently selected terminal. Signing runs sign, signData, loadKeystore,
 * getPrivateKeyAndCertChain, then one RSA signature per document while a SignProgressThread
 * reports progress. Cards flagged by LibraryUtil.isMscapiCard are handed to a shared VilmaBase
 * instance and its results are merged in.
 */
package com.calnolix.jana.base;

import com.calnolix.jana.JanaApplet;
import com.calnolix.jana.JanaSigner;
import com.calnolix.jana.common.CardUtil;
import com.calnolix.jana.common.CertUtil;
import com.calnolix.jana.common.CommUtil;
import com.calnolix.jana.common.ConfigUtil;
import com.calnolix.jana.common.FileUtil;
import com.calnolix.jana.common.LangUtil;
import com.calnolix.jana.common.LibraryUtil;
import com.calnolix.jana.common.OSUtil;
import com.calnolix.jana.common.PasswordUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;

/**
 * Instance fields such as pkcsLibPath, session, privateKey, alias, publicKey and the ATR skip list
 * are written by one method and read by the next. For example, getPkcsLibPath returns whatever the
 * last findLibraries or chooseLibPath call left there, and signData relies on
 * getPrivateKeyAndCertChain having set publicKey first.
 */
public class MirkoBase {

    /**
     * These two markers are matched with contains() against the caller string in
     * SignProgressThread.updateProgress to pick which class receives progress messages.
     */
    private static final String APPLICATION_CALLER = "JanaSigner";
    private static final String APPLET_CALLER = "JanaApplet";

    /**
     * Language resources
     */
    private final ResourceBundle language = LangUtil.setLang();

    /**
     * Cards configuration
     */
    private final Properties cardsConfig = ConfigUtil.cardsConfig();

    /**
     * Core configuration
     */
    private final Properties coreConfig = ConfigUtil.coreConfig();

    /**
     * PKCS11 full library path
     */
    private String pkcsLibPath;

    /**
     * Operating system
     */
    private final String os = OSUtil.getOS();

    /**
     * Architecture
     */
    private final String arch = OSUtil.getArch();

    /**
     * Keystore type
     */
    private static final String KEYSTORE_TYPE = "PKCS11";

    /**
     * PKCS11 provider name
     */
    private static final String PKCS_PROVIDER = "SunPKCS11-SmartCard";

    /**
     * PKCS11 provider
     */
    private Provider pkcsProvider;

    /**
     * PKCS11 provider configuration
     */
    private String pkcsConfig;

    /**
     * Private key
     */
    private PrivateKey privateKey;

    /**
     * Encoded X509 certificate
     */
    private String certificateBase64;

    /**
     * Keystore alias of the signing certificate
     */
    private String alias = null;

    /**
     * Variable to store ATR strings to know which readers were skip if any return failure on execution.
     */
    private List<String> atrStringSkipArray = new ArrayList<>();

    /**
     * PKCS11 session
     */
    private Long session;

    /**
     * Hash algorithm
     */
    private String hashAlg = "SHA-1";

    /**
     * Logger
     */
    static final Logger logger = LoggerFactory.getLogger(MirkoBase.class);

    /**
     * Public key
     */
    private PublicKey publicKey;

    /**
     * Returns the localized message for the given key
     *
     * @param lang - message key
     * @return localized message
     */
    public String lang(String lang) {

        // ResourceBundle.getString throws MissingResourceException when the key is absent, so
        // every key passed here must exist in the loaded bundle.
        return language.getString(lang);
    }

    /**
     * UTF-8 is used to re-decode token labels and to encode subject DNs and the request payload.
     */
    private static final String UTF8_ENCODING = "UTF-8";
    /**
     * ISO-8859-1 maps each char 0-255 to exactly one byte, which the label re-decoding and the
     * non-base64 document path depend on.
     */
    private static final String ISO88591_ENCODING = "ISO-8859-1";

    //----------------------------------------------------------------------------------------------------------------

    /**
     * Find plugged cards and their signing certificates
     *
     * @return Map of cards with it's characteristics
     */
    public Map<String, Map<String, Map<String, String>>> getCardsAndCertificates() {

        // Result keyed by "reader index|slot id|ATR". Each value holds three inner maps:
        // cardDescription, cardPKCS11LibPath and cardCertificates.
        Map<String, Map<String, Map<String, String>>> cards = new HashMap<>();
        // Holds the result of the most recent delegated call for a card flagged by isMscapiCard;
        // it is merged into cards only at the end.
        Map<String, Map<String, Map<String, String>>> vilmaCards = new HashMap<>();
        Map<String, String> cardDescription;
        Map<String, String> cardPKCS11LibPath;
        Map<String, String> cardCertificates;
        Map<String, Map<String, String>> cardInfo = new HashMap<>();

        // The skip list is also read by findLibraries and chooseLibPath, so clearing it here lets
        // every scan prompt again for ATRs skipped in an earlier scan.
        atrStringSkipArray.clear();
        PKCS11 pkcs11 = null;

        // Each index selects one reader via CardUtil.setTerminalCard. isPKCS11LibraryValid later
        // compares slot descriptions with the name of that selected reader.
        int cardsPlugged = CardUtil.getCardsPlugged();
        Boolean mscapi = false;

        for (int i = 0; i < cardsPlugged; i++) {

            // Reset per reader so that a library found for a previous reader is not reused when
            // findLibraries fails for this one.
            pkcs11 = null;
            pkcsLibPath = null;

            CardUtil.setTerminalCard(i);
            if (CardUtil.checkSmartCard()) {
                CardUtil.connectToSmartCard();
                String atrBytesString = CardUtil.getATR();
                // For these cards no PKCS#11 library is searched. The ATR is passed to vilmaBase,
                // its card map is taken as is, and the card is released before moving to the next
                // reader.
                if (LibraryUtil.isMscapiCard(atrBytesString)) {
                    mscapi = true;
                    vilmaBase.setMsCapiAtr(atrBytesString);
                    vilmaCards = vilmaBase.getCardsAndCertificates();
                    CardUtil.resetCard();
                    CardUtil.disconnectSmartCard();
                    continue;
                }
                // An ATR already in the list was either listed from an earlier reader or had no
                // usable library, so a second reader holding an identical card type is not scanned
                // again.
                if (!atrStringSkipArray.contains(atrBytesString)) {
                    if (findLibraries(atrBytesString)) {
                        logger.debug("Final PKCS#11 library {}", pkcsLibPath);
                        try {
                            // Loads the native library and binds its C_GetFunctionList entry
                            // point. A failure leaves pkcs11 null, and then no slot list is read
                            // and no entry is added for this reader.
                            pkcs11 = PKCS11.getInstance(pkcsLibPath, "C_GetFunctionList", null, false);
                        } catch (IOException | PKCS11Exception e) {
                            logger.debug("PKCS11 get instance error {}", pkcsLibPath, e);
                        }
                        long[] slotIDList = null;
                        try {
                            if (pkcs11 != null) {
                                // Passing true asks only for slots that currently hold a token.
                                slotIDList = pkcs11.C_GetSlotList(true);
                            }
                        } catch (PKCS11Exception e) {
                            logger.debug("Get slot list error", e);
                        }
                        int slotID = 0;

                        if (slotIDList != null) {
                            for (int j = 0; j < slotIDList.length; j++) {

                                cardDescription = new HashMap<>();
                                cardPKCS11LibPath = new HashMap<>();
                                cardCertificates = new HashMap<>();
                                cardInfo = new HashMap<>();

                                // PKCS#11 slot ids are longs. They are narrowed to int here, and
                                // that int becomes part of the map key.
                                slotID = Long.valueOf(slotIDList[j]).intValue();
                                CK_TOKEN_INFO tokenInfo = null;
                                try {
                                    tokenInfo = pkcs11.C_GetTokenInfo(slotID);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Get Token info error", e);
                                }
                                StringBuilder card = new StringBuilder();
                                card.append(CardUtil.getTerminalCardName());
                                if (tokenInfo != null && tokenInfo.manufacturerID.length != 0) {
                                    card.append(" ").append((new String(tokenInfo.manufacturerID)).trim());
                                }
                                // For reader index 0 and slot 2 this gives "0|2|" followed by the
                                // ATR string, so several slots of one reader stay distinct keys.
                                String readerAtrId = i + "|" + slotID + "|" + atrBytesString;

                                String label = null;
                                if (tokenInfo != null) {
                                    // The label is a fixed-width char array padded with blanks, so
                                    // trim() removes the padding before the re-decoding below.
                                    label = (new String(tokenInfo.label)).trim();
                                    byte[] bytesLabel = null;
                                    try {
                                        // Turning each char back into one ISO-8859-1 byte and
                                        // decoding those bytes as UTF-8 rebuilds multi-byte
                                        // characters that were stored one byte per char. Plain
                                        // ASCII labels come out unchanged.
                                        bytesLabel = label.getBytes(ISO88591_ENCODING);
                                    } catch (UnsupportedEncodingException e) {
                                        logger.debug("Token label construct error - Unsupported encoding exception", e);
                                    }
                                    try {
                                        label = new String(bytesLabel, UTF8_ENCODING);
                                    } catch (UnsupportedEncodingException e) {
                                        logger.debug("Token label construct error - Unsupported encoding exception", e);
                                    }
                                }

                                // Reader name, then manufacturer if present, then " - " and the
                                // label. When no token info was read, the label part is the text
                                // "null".
                                String cardFullName = card + " - " + label;

                                long[] hObjects;
                                try {
                                    // If no session can be opened, this slot is skipped without
                                    // adding a map entry or marking the ATR as seen.
                                    session = pkcs11.C_OpenSession(slotID, CKF_SERIAL_SESSION, session, null);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Open session error", e);
                                    continue;
                                }
                                // The search template matches every object whose class is
                                // certificate.
                                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
                                attributes[0] = new CK_ATTRIBUTE();
                                attributes[0].type = CKA_CLASS;
                                attributes[0].pValue = CKO_CERTIFICATE;
                                try {
                                    pkcs11.C_FindObjectsInit(session, attributes);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Find Objects init error", e);
                                }
                                hObjects = null;
                                try {
                                    // Returns at most 10 handles, so certificates beyond the tenth
                                    // on a token are never examined.
                                    hObjects = pkcs11.C_FindObjects(session, 10);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Find Objects error", e);
                                }
                                try {
                                    pkcs11.C_FindObjectsFinal(session);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Find Objects final error", e);
                                }
                                if (hObjects != null) {
                                    for (int k = 0; k < hObjects.length; k++) {
                                        CK_ATTRIBUTE[] attributes2 = new CK_ATTRIBUTE[1];
                                        attributes2[0] = new CK_ATTRIBUTE();
                                        attributes2[0].type = CKA_VALUE;

                                        try {
                                            pkcs11.C_GetAttributeValue(session, hObjects[k], attributes2);
                                        } catch (PKCS11Exception e) {
                                            logger.debug("Get Atribute Value error", e);
                                        }
                                        CertificateFactory cf = null;
                                        try {
                                            cf = CertificateFactory.getInstance("X.509");
                                        } catch (CertificateException e) {
                                            logger.debug("Certificate Factory init error", e);
                                        }
                                        // CKA_VALUE of a certificate object holds its DER
                                        // encoding, which CertificateFactory parses as X.509.
                                        ByteArrayInputStream in = new ByteArrayInputStream((byte[]) attributes2[0].pValue);
                                        X509Certificate publicCert = null;
                                        if (cf != null) {
                                            try {
                                                publicCert = (X509Certificate) cf.generateCertificate(in);
                                            } catch (CertificateException e) {
                                                logger.debug("Generate X509 certificate error", e);
                                            }
                                        }
                                        if (publicCert != null) {
                                            // Check if certificate is used for non repudiation
                                            boolean keyUsage = publicCert.getKeyUsage() != null && publicCert.getKeyUsage()[1];

                                            // Get serial number which is needed for signature
                                            BigInteger serial = publicCert.getSerialNumber();

                                            // check if keyusage is signature
                                            if (keyUsage) {
                                                String subjectDN = publicCert.getSubjectDN().toString();
                                                try {
                                                    // Serial number in decimal maps to the base64 UTF-8
                                                    // subject DN. That decimal serial is what callers
                                                    // later pass back to sign and
                                                    // getPrivateKeyAndCertChain.
                                                    cardCertificates.put(serial.toString(), Base64.encodeBase64String(subjectDN.getBytes(UTF8_ENCODING)));
                                                } catch (UnsupportedEncodingException e) {
                                                    logger.debug("Certificate DN encoding error {}", subjectDN, e);
                                                }
                                            }
                                        }
                                    }
                                }
                                try {
                                    pkcs11.C_CloseSession(session);
                                } catch (PKCS11Exception e) {
                                    logger.debug("Close session error", e);
                                }
                                // Each inner map uses the single key "0". The description is
                                // encoded with the platform default charset, unlike the UTF-8 DN
                                // above.
                                cardDescription.put("0", Base64.encodeBase64String(cardFullName.getBytes()));
                                cardPKCS11LibPath.put("0", pkcsLibPath);
                                cardInfo.put("cardDescription", cardDescription);
                                cardInfo.put("cardPKCS11LibPath", cardPKCS11LibPath);
                                cardInfo.put("cardCertificates", cardCertificates);
                                cards.put(readerAtrId, cardInfo);
                                // Marking the ATR after listing a slot is what makes later readers
                                // with the same ATR hit the skip branch.
                                atrStringSkipArray.add(atrBytesString); // cards need to be skipped after
                            }
                        }
                    } else {
                        // No library could be found or chosen, so this ATR is not searched again
                        // during this scan.
                        atrStringSkipArray.add(atrBytesString);
                        continue;
                    }
                } else {
                    continue;
                }
            }
            // Reached after a reader has been processed, and also when checkSmartCard reports no
            // card. The loop skips these calls for readers it leaves via continue.
            CardUtil.resetCard();
            CardUtil.disconnectSmartCard();
        }
        // Delegated entries are added last, so on a key clash they replace PKCS#11 entries.
        if (mscapi) {
            cards.putAll(vilmaCards);
        }
        return cards;
    }

    /**
     * Find PKCS#11 library for the given ATR
     *
     * @param atr ATR string
     * @return True/False
     */
    public boolean findLibraries(String atr) {
        // Search order is user settings file, ATR lookup, configured common paths, then the
        // dialog. The first path that isPKCS11LibraryValid accepts wins and is left in
        // pkcsLibPath.
        pkcsLibPath = null;

        // check if user defined library is used
        pkcsLibPath = LibraryUtil.findLibrariesByUserFile(atr);
        if (pkcsLibPath != null) {
            if (isPKCS11LibraryValid(pkcsLibPath)) {
                return true;
            } else {
                pkcsLibPath = null;
            }
        }
        // check if library is found by atr
        pkcsLibPath = LibraryUtil.findLibrariesByAtr(atr);
        if (pkcsLibPath != null) {
            if (isPKCS11LibraryValid(pkcsLibPath)) {
                // Stores the pair as "ATR$path", so that findLibrariesByUserFile can be checked
                // first the next time this ATR appears.
                FileUtil.writeUserSettingsLibPath(atr + "$" + pkcsLibPath, atr);
                return true;
            } else {
                pkcsLibPath = null;
            }
        }
        // check common library paths from cards configuration
        String commonLibraryPaths = cardsConfig.getProperty(os + "." + arch + ".common.path");
        String[] paths = commonLibraryPaths.split(",");
        for (int i = 0; i < paths.length; i++) {
            pkcsLibPath = paths[i].trim();
            if (isPKCS11LibraryValid(pkcsLibPath)) {
                FileUtil.writeUserSettingsLibPath(atr + "$" + pkcsLibPath, atr); // store in user settings atr | library file
                return true;
            }
        }
        /**
         * if none of above succeeded prompt user to choose library path manually.
         */
        pkcsLibPath = null;

        // Only ATRs not already given up on in this scan open the manual selection dialog.
        if (!atrStringSkipArray.contains(atr)) {
            return chooseLibPath(atr, null, null);
        }
        return false;
    }

    /**
     * Check whether the PKCS#11 library finds objects in the slot of the current terminal
     *
     * @param libPath String
     * @return True/False
     */
    public boolean isPKCS11LibraryValid(String libPath) {

        // Clears the shared session before probing. getCardsAndCertificates opens its own session
        // afterwards and so passes this cleared value on.
        session = null;
        PKCS11 pkcs11 = null;
        int slotID = 0;

        // A missing file is rejected before the native loader is touched.
        if (!new File(libPath).isFile()) {
            logger.debug("File does not exists {}", libPath);
            return false;
        }
        try {
            pkcs11 = PKCS11.getInstance(libPath, "C_GetFunctionList", null, false);
        } catch (IOException | PKCS11Exception e) {
            logger.debug("PKCS#11 validation - PKCS11 get instance error", e);
        }
        long[] slots = null;
        try {
            if (pkcs11 != null) {
                slots = pkcs11.C_GetSlotList(true);
            }
        } catch (PKCS11Exception e) {
            logger.debug("PKCS#11 validation - Get slot list error", e);
        }
        if (slots != null) {
            for (int i = 0; i < slots.length; i++) {
                try {
                    CK_SLOT_INFO si = pkcs11.C_GetSlotInfo(slots[i]);
                    StringBuilder cardDesc = new StringBuilder(new String(si.slotDescription).trim());
                    // Only the slot whose description equals the name of the reader selected by
                    // CardUtil.setTerminalCard is probed. A library that lists only other readers
                    // is therefore not accepted.
                    if (cardDesc.toString().equals(CardUtil.getTerminalCardName())) {
                        slotID = Long.valueOf(slots[i]).intValue();
                    } else {
                        continue;
                    }
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation - Slot description error", e);
                }
                try {
                    // A session failure moves on to the next matching slot instead of rejecting
                    // the library.
                    session = pkcs11.C_OpenSession(slotID, CKF_SERIAL_SESSION, session, null);
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation - Open session error", e);
                    continue;
                }
                long[] hObjects;
                CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
                attributes[0] = new CK_ATTRIBUTE();
                attributes[0].type = CKA_CLASS;
                attributes[0].pValue = CKO_CERTIFICATE;
                try {
                    pkcs11.C_FindObjectsInit(session, attributes);
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation -Find objects init error", e);
                }
                hObjects = null;
                try {
                    hObjects = pkcs11.C_FindObjects(session, 10);
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation -Find objects error", e);
                }
                try {
                    pkcs11.C_FindObjectsFinal(session);
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation -Find objects final error", e);
                }
                try {
                    pkcs11.C_CloseSession(session);
                } catch (PKCS11Exception e) {
                    logger.debug("PKCS#11 validation - Close session error", e);
                }
                // The library counts as valid once one slot of this reader shows at least one
                // certificate object. An empty token fails the check even if the library loads.
                if (hObjects != null && hObjects.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This method chooses PKCS#11 library path manually
     *
     * @param atr           ATR string
     * @param headerMessage header Message for showing to user
     * @param path          path to preselect in the dialog
     * @return True/False
     */
    public boolean chooseLibPath(String atr, String headerMessage, String path) {

        // MSCAPI cards are handled through the Windows certificate store
        if (LibraryUtil.isMscapiCard(atr)) {
            // A marker value instead of a file path. Library selection for these cards is handed
            // to vilmaBase, and true is returned whatever that call does.
            pkcsLibPath = "WindowsCertificateStore";
            vilmaBase.chooseLibPath(atr, headerMessage, path);
            return true;
        }

        // A null header means the first prompt. Retries pass their own message, such as the
        // wrong-driver text.
        if (headerMessage == null) {
            headerMessage = lang("msgChooseCryptoDevicePath");
        }

        // Index 0 holds a status code and index 1 the chosen path. Only status 0 carries a path to
        // use.
        Object[] chosenFilePath = LibraryUtil.loadChooseLibPathFrame(atr, headerMessage, path);
        if ((Integer) chosenFilePath[0] == 0) {
            pkcsLibPath = (String) chosenFilePath[1];

            // Replaces the folder names with Windows 8.3 short names, so "C:\Program Files
            // (x86)\x\lib.dll" becomes "C:\PROGRA~2\x\lib.dll" and the path has no spaces.
            if (pkcsLibPath.contains("Program Files (x86)")) {
                pkcsLibPath = pkcsLibPath.replace("Program Files (x86)", "PROGRA~2");
            }
            if (pkcsLibPath.contains("Program Files") && !pkcsLibPath.contains("(x86)")) {
                pkcsLibPath = pkcsLibPath.replace("Program Files", "PROGRA~1");
            }

            // An empty selection reopens the dialog. That nested call's result is not used, and
            // the empty path then fails the validity check below.
            if (pkcsLibPath.equals("") && !atrStringSkipArray.contains(atr)) {
                chooseLibPath(atr, lang("msgChooseCryptoDevicePath"), null);
            }

            // A library that passes the check is stored for this ATR in the same "ATR$path" form
            // as findLibraries uses.
            if (isPKCS11LibraryValid(pkcsLibPath)) {
                // store in user settings atr | library file
                FileUtil.writeUserSettingsLibPath(atr + "$" + pkcsLibPath, atr);
                return true;
            }
            // An invalid choice reopens the dialog with an error header and the rejected path
            // preselected. The recursion ends when a valid library is chosen or the dialog returns
            // a status other than 0.
            if (chooseLibPath(atr, lang("msgDriverWrongDialog"), pkcsLibPath)) {
                return true;
            }
            pkcsLibPath = null;
            return false;
        } else if ((Integer) chosenFilePath[0] == 1) {
            atrStringSkipArray.add(atr);
            return false;
        } else {
            return false;
        }
    }

    /**
     * Bundles the key, its certificate chain and the PEM text of the certificate found by
     * getPrivateKeyAndCertChain, so signData can read all three after one lookup.
     */
    static class PrivateKeyAndCertChain {

        private PrivateKey mPrivateKey;
        private Certificate[] mCertificationChain;
        private String mEncodedCertificate;
    }

    /**
     * <p>
     * We need to load keystore when we need to  load key and certificate to perform sign
     * operation. This method loads the keystore to perform above mentioned task.
     *
     * @param pkcsLibPath PKCS#11 provider configuration
     * @return KeyStore Loaded keystore
     */
    public KeyStore loadKeystore(String pkcsLibPath) throws GeneralSecurityException {

        try {
            // The provider is rebuilt only when none is registered or the configuration string
            // differs from the last one. Repeated signing with the same card reuses the registered
            // provider.
            if (Security.getProvider(PKCS_PROVIDER) == null || !pkcsLibPath.equals(pkcsConfig)) {
                Security.removeProvider(PKCS_PROVIDER);
                pkcsConfig = pkcsLibPath;
                // The parameter holds configuration text from LibraryUtil.getPkcsConfigString, not
                // a file name. With the "--" prefix, SunPKCS11.configure reads the argument as
                // inline configuration content.
                pkcsProvider = Security.getProvider("SunPKCS11").configure("--" + pkcsLibPath);
                Security.addProvider(pkcsProvider);
            }
        } catch (ProviderException e) {
            logger.debug("Provider not registered", e);
            throw new KeyStoreException(lang("errProviderNotRegistered"));
        }
        KeyStore.Builder builder;
        try {
            // The PIN is not passed in. CallbackHandlerProtection makes the keystore ask
            // PasswordUtil for it when getKeyStore logs in to the token.
            builder = KeyStore.Builder.newInstance(
                    KEYSTORE_TYPE,
                    pkcsProvider,
                    new KeyStore.CallbackHandlerProtection(new PasswordUtil(null, null)));
        } catch (Exception e) {
            logger.debug("Keystore new instance error", e);
            throw new KeyStoreException(lang("errKeystoreInit"));
        }
        try {
            // Any failure while opening the keystore is reported to the caller as a wrong PIN
            // message.
            return builder.getKeyStore();
        } catch (Exception e) {
            logger.debug("PIN incorrect ", e);
            throw new KeyStoreException(lang("errWrongPin"));
        }
    }

    /**
     * <p>
     * Load the private key and certificate for specified serial number.
     *
     * @param keyStore     {@link KeyStore}
     * @param serialNumber signing certificate serial number
     * @return PrivateKeyAndCertChain an instance {@link PrivateKeyAndCertChain}
     */

    private PrivateKeyAndCertChain getPrivateKeyAndCertChain(KeyStore keyStore, String serialNumber)
            throws GeneralSecurityException {

        Certificate[] certificationChain;
        // Walks every alias. The alias field keeps the last one read, so the key loaded below
        // belongs to the first matching alias, or to the final alias if none matched.
        Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
            // check if key usage is for signing
            boolean keyUsage = certificate.getKeyUsage() != null && certificate.getKeyUsage()[1];
            // Encode and cache certificate
            certificateBase64 = CertUtil.convertToPem(certificate);

            // serialNumber is the decimal string produced by getCardsAndCertificates. new
            // BigInteger throws NumberFormatException for non-numeric input, and signData turns
            // that into errGetPrivateKey.
            if (certificate.getSerialNumber().compareTo(new BigInteger(serialNumber)) == 0 && keyUsage) {
                // publicKey is only refreshed when key-length based algorithm choice is enabled,
                // because only then does signData read it.
                if (coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
                    publicKey = certificate.getPublicKey();
                }
                break;
            }
        }
        PrivateKeyAndCertChain result = new PrivateKeyAndCertChain();
        // A null password works because the token was already unlocked through the callback
        // handler when the keystore was built.
        privateKey = (PrivateKey) keyStore.getKey(alias, null);
        certificationChain = keyStore.getCertificateChain(alias);
        result.mPrivateKey = privateKey;
        result.mCertificationChain = certificationChain;
        result.mEncodedCertificate = certificateBase64;

        return result;
    }

    /**
     * <p>
     * Sign the provided data using specified serial number of a certificate.
     *
     * @param slotId       slot id as received from {@link #getCardsAndCertificates()} method
     * @param pkcs11LibPath PKCS#11 library path as received from {@link #getCardsAndCertificates()} method
     * @param serialNumber signing certificate serial number
     * @param dataToSign   base64 encoded data for signing
     * @return String signed documents with their signatures followed by the signing certificate, in URL-safe base64 encoding
     */
    public String sign(int slotId, String pkcs11LibPath, String serialNumber, String dataToSign, String appletOrJavaApp) {

        // Turns the library path and slot into the provider configuration text, so a certificate
        // listed under a given slot is looked up on that slot's token.
        String pkcs11Config = LibraryUtil.getPkcsConfigString(pkcs11LibPath, slotId);
        return signData(pkcs11Config, serialNumber, dataToSign, appletOrJavaApp);
    }

    /**
     * Property names in the core configuration. Each is compared with "true" and enables one
     * behaviour in signData and getPrivateKeyAndCertChain.
     */
    private static final String PROPERTY_SIG_ALG_FROM_KEY_LENGTH = "sigAlgFromKeyLength";
    private static final String PROPERTY_BATCH_SIGNING = "batchSigning";
    private static final String PROPERTY_BASE64_DATA_TO_SIGN = "base64DataToSign";


    /**
     * <p>
     * Sign the provided data using specified serial number of a certificate.
     *
     * @param pkcs11Config - java PKCS#11 configuration as returned by {@link LibraryUtil#getPkcsConfigString(String, int)} method.
     * @param serialNumber signing certificate serial number
     * @param dataToSign   base64 encoded data for signing
     * @return String signed documents with their signatures followed by the signing certificate, in URL-safe base64 encoding
     */
    private String signData(String pkcs11Config, String serialNumber, String dataToSign, String appletOrJavaApp) {

        // Every failure is returned as a CommUtil error message, never thrown. Callers must tell
        // success from failure by the content of the returned string.
        byte[] bytes;
        Signature signature = null;
        KeyStore keyStore = null;
        byte[] signed = null;

        logger.debug("PKCS#11 config stream {}", pkcs11Config);
        logger.debug("Signing Certificate serial number {}", serialNumber);

        try {
            // KeyStoreException already carries a localized message from loadKeystore, so it is
            // passed through. Other errors get the generic keystore message.
            keyStore = loadKeystore(pkcs11Config);
        } catch (KeyStoreException error) {
            return CommUtil.constructErrorMsg(error.getMessage());
        } catch (Exception e) {
            logger.debug("Keystore init error", e);
            return CommUtil.constructErrorMsg(lang("errKeystoreInit"));
        }
        try {
            PrivateKeyAndCertChain pvtKeyAndChain = getPrivateKeyAndCertChain(keyStore, serialNumber);
            privateKey = pvtKeyAndChain.mPrivateKey;
            certificateBase64 = pvtKeyAndChain.mEncodedCertificate;

        } catch (Exception e) {
            logger.debug("Error private key access", e);
            return CommUtil.constructErrorMsg(lang("errGetPrivateKey"));
        }

        // get hash algorithm or find hash algorithm which should be as in property
        if (coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
            // Without the key-length option the hashAlg field keeps its previous value, initially
            // "SHA-1". With it, a null result from CertUtil.getHashAlg aborts the signing.
            hashAlg = CertUtil.getHashAlg(publicKey);
            if (hashAlg == null) {
                return CommUtil.constructErrorMsg(lang("errNoHashAlg"));
            }
            logger.debug("Hash Algorithm {}", hashAlg);
        }
        StringBuilder signedMsgResponse;
        SignProgressThread signProgressThread = new SignProgressThread();
        try {

            // The request is base64 of a comma-separated list. For example, "id1$docA,id2$docB"
            // with batch signing on yields two requests.
            bytes = Base64.decodeBase64(dataToSign);
            String concatRequest = new String(bytes, "UTF-8");
            String[] dataToSignArr = concatRequest.split(",");
            int requests = dataToSignArr.length;
            signProgressThread.requestsNumber = requests;

            Provider p = keyStore.getProvider();
            // Strips the dash to form the JCA name, so "SHA-256" becomes "SHA256withRSA" and the
            // default "SHA-1" becomes "SHA1withRSA". The token's own provider is used so the key
            // never leaves it.
            signature = Signature.getInstance(hashAlg.replace("-", "") + "withRSA", p);
            signature.initSign(privateKey);

            Thread signThread = new Thread(signProgressThread);
            // The progress thread only sleeps until done() is called. The progress messages
            // themselves are sent from this loop through updateProgress.
            signThread.start();

            signedMsgResponse = new StringBuilder();
            String separatorDollar = "$";
            String separatorComma = ",";

            byte[] data;

            for (int i = 0; i < requests; i++) {

                data = null;
                String batchDocId = null;
                String docToSign = null;

                // In batch mode each entry must be "id$document". An entry without "$" makes index
                // 1 fail, and the whole call returns errSigningData.
                if (coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                    String[] singleDataToSign = dataToSignArr[i].split("\\$");
                    batchDocId = singleDataToSign[0];
                    docToSign = singleDataToSign[1];
                } else {
                    docToSign = dataToSignArr[i];
                }
                // Documents are either base64 decoded or taken as raw ISO-8859-1 bytes. In both
                // cases the response echoes the document text exactly as received.
                if (coreConfig.getProperty(PROPERTY_BASE64_DATA_TO_SIGN).equals("true")) {
                    data = Base64.decodeBase64(docToSign);
                } else {
                    data = docToSign.getBytes(ISO88591_ENCODING);
                }

                signature.update(data);
                // sign() resets the Signature to its initialized state, so each document is signed
                // on its own with the same key.
                signed = signature.sign();
                if (coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                    signedMsgResponse.append(batchDocId);
                }
                // Each entry becomes "id$document$signature,". Without batch mode the id is
                // omitted, which gives "$docA$sig,".
                signedMsgResponse.append(separatorDollar);
                signedMsgResponse.append(docToSign);
                signedMsgResponse.append(separatorDollar);
                signedMsgResponse.append(DatatypeConverter.printBase64Binary(signed));
                signedMsgResponse.append(separatorComma);
                signProgressThread.updateProgress(i + 1, appletOrJavaApp);
            }

            // The PEM certificate follows the last comma. With the key-length option, ",SHA-256"
            // or another algorithm name follows it.
            signedMsgResponse.append(certificateBase64);

            if (coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
                signedMsgResponse.append(separatorComma);
                signedMsgResponse.append(hashAlg);
            }

            // The whole response is encoded once more as URL-safe base64 without padding, using
            // the platform default charset for the bytes.
            signedMsgResponse = new StringBuilder(Base64.encodeBase64URLSafeString(signedMsgResponse.toString().getBytes()));
            // Lets the progress thread's run() leave its sleep loop.
            signProgressThread.done();

        } catch (Exception e) {
            logger.debug("Sign data error", e);
            // Also stops the progress thread on failure, so it does not keep sleeping after the
            // error is returned.
            signProgressThread.done();
            return CommUtil.constructErrorMsg(lang("errSigningData"));
        }
        logger.debug("Signed Data {}", signedMsgResponse);
        return signedMsgResponse.toString();
    }

    /**
     * Shared by every MirkoBase instance. Both card listing and library choice for cards flagged
     * by isMscapiCard go through it.
     */
    private static final VilmaBase vilmaBase = new VilmaBase();

    /**
     * Returns the library left by the last findLibraries or chooseLibPath call. It is null when
     * none was found, and the marker value for cards handed to vilmaBase.
     */
    public String getPkcsLibPath() {

        return this.pkcsLibPath;
    }

    /**
     * Inner class for Sign Progress thread
     */
    public class SignProgressThread implements Runnable {

        /**
         * threadDone is volatile because done() is called from the signing thread while run()
         * polls it on the progress thread.
         */
        private volatile boolean threadDone = false;
        private int requestsNumber;
        private int step = 1;

        @Override
        public void run() {
            // Polls every 50 ms until done() is called. The step count does not end the loop on
            // its own.
            while (step <= requestsNumber && !threadDone) {
                while (!threadDone) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        logger.debug("Sign Thread Interrupted!", e);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Marks the worker finished even if it returned because an interrupt set the flag.
            threadDone = true;
        }

        public void done() {
            threadDone = true;
        }

        /**
         * Sends {"updateProgressBar":n} after the n-th document, for example 1, 2 and 3 for three
         * documents. A caller string containing neither marker gets no messages.
         */
        public void updateProgress(int step, String appletOrJavaApp) {
            this.step = step;

            if (appletOrJavaApp.contains(APPLICATION_CALLER)) {
                JanaSigner.sendSuccess("{\"updateProgressBar\":" + step + "}");
            } else if (appletOrJavaApp.contains(APPLET_CALLER)) {
                JanaApplet.sendSuccess("{\"updateProgressBar\":" + step + "}");
            }
        }
    }

    // Trust managers backed by the default trust store
    protected static TrustManager[] getTrustManagers() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initializing with a null KeyStore makes the factory use the JVM default trust store.
            // Any setup failure is raised as an unchecked IllegalStateException.
            factory.init((KeyStore) null);
            return factory.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Trust manager init error", e);
        }
    }
}
