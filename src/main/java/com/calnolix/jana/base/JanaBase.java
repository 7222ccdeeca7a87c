/*
 * Finds PKCS#11 libraries for the smart cards in the readers, lists their signing certificates,
 * and signs data with a chosen certificate's private key. getCardsAndCertificates walks each
 * terminal, resolves a library per ATR through findLibraries and chooseLibPath, and checks each
 * candidate with isPKCS11LibraryValid. That check leaves the module initialized when it succeeds,
 * so the caller can reuse it. Cards whose ATR the library code marks as MSCAPI go to VilmaBase
 * instead. sign decodes a comma-separated request list, logs in, finds the key matching the
 * certificate serial, builds a DigestInfo per request and signs it on the token. The module, slot
 * list, session and library path are fields shared by all these methods, so calls must not
 * overlap.
 */
package com.calnolix.jana.base;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_PRIVATE_KEY;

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

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.CK_MECHANISM;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one PKCS#11 module and one session at a time in fields, so an instance serves one
 * enumeration or signing call at a time.
 */
public class JanaBase {

    // variables
    private ResourceBundle language;
    /**
     * Card configuration; findLibraries reads the comma-separated fallback library list from its
     * "<os>.<arch>.common.path" key.
     */
    private Properties cardsConfig;
    /**
     * Core configuration; the sigAlgFromKeyLength, batchSigning, base64DataToSign and debug keys
     * are read with getProperty(...).equals("true"), so each must be present.
     */
    private Properties coreConfig;

    /**
     * Path of the library currently chosen or being tried; findLibraries, chooseLibPath and
     * isPKCS11LibraryValid all read and overwrite it.
     */
    private String pkcs11LibPath;
    private String os;
    private String arch;

    /**
     * ATRs to leave out of later searches: those already enumerated in this pass and those the
     * user chose to skip in the library dialog.
     */
    private List<String> atrStringSkipArray;
    /**
     * PEM text of the certificate chosen for signing; set by getSigningPrivateKey and appended to
     * the signed output by signData.
     */
    private String signingCertificateBase64;

    static final Logger logger = LoggerFactory.getLogger(JanaBase.class);

    // PKCS11 variables
    private Module pkcs11Module;
    /**
     * Slots that currently hold a token, refreshed from the module before each use.
     */
    private Slot[] slotsWithToken;
    /**
     * Session shared by the enumeration, validation and signing code; only one is open at a time.
     */
    private Session session;
    /**
     * PKCS#11 mechanism code used for signing; the token is checked for it and asked to sign the
     * DER DigestInfo built in signData.
     */
    private static final Long SIGNATURE_MECHANISM = 1L;
    /**
     * Digest algorithm for signing; stays "SHA-1" unless sigAlgFromKeyLength replaces it from the
     * key. The new value is kept for later calls on this instance.
     */
    private String hashAlg = "SHA-1";
    private static final String  UTF8_ENCODING = "UTF-8";
    private static final String  ISO88591_ENCODING = "ISO-8859-1";
    /**
     * Public key of the chosen certificate; set only when sigAlgFromKeyLength is "true", and used
     * to pick the hash algorithm.
     */
    private PublicKey publicKey;

    private static final String PROPERTY_SIG_ALG_FROM_KEY_LENGTH = "sigAlgFromKeyLength";
    private static final String PROPERTY_BATCH_SIGNING = "batchSigning";
    private static final String PROPERTY_BASE64_DATA_TO_SIGN = "base64DataToSign";

    /**
     * Handles cards served by the Windows certificate store instead of a PKCS#11 library; shared
     * by every instance.
     */
    private static final VilmaBase vilmaBase = new VilmaBase();
    private static final String APPLICATION_CALLER = "JanaSigner";
    private static final String APPLET_CALLER = "JanaApplet";

    /**
     * Reads OS and architecture first because findLibraries builds its config key from them.
     */
    public JanaBase() {
        // get OS and ARCH
        os = OSUtil.getOS();
        arch = OSUtil.getArch();

        // get Config files objects
        cardsConfig = ConfigUtil.cardsConfig();
        coreConfig  = ConfigUtil.coreConfig();

        // set language
        this.language = LangUtil.setLang();

        // set atr skip array
        this.atrStringSkipArray = new ArrayList<>();
    }

    // Returns certain string from Language
    public String lang(String str) {
        // Looks up a message key in the bundle chosen by LangUtil.
        return language.getString(str);
    }

    // Returns all smart cards and certificates connected to card holder
    public Map<String, Map<String, Map<String, String>>> getCardsAndCertificates() {
        // Result keyed by "terminalIndex|slotId|atr", e.g. terminal 0, slot 3 gives "0|3|" + atr.
        // Each value maps "cardDescription", "cardPKCS11LibPath" and "cardCertificates" to a map;
        // certificate maps go from serial number to Base64 subject DN.
        Map<String, Map<String, Map<String, String>>> cards = new HashMap<>();
        // Entries from VilmaBase for MSCAPI cards, merged into the result after every terminal has
        // been visited.
        Map<String, Map<String, Map<String, String>>> msCapiCardCertificates = new HashMap<>();
        Map<String, Map<String, String>> card;
        Map<String, String> cardDescription;
        Map<String, String> cardLibPath;
        Map<String, String> cardCertificates;

        // Clears skip entries from an earlier call so every plugged card is examined again.
        atrStringSkipArray.clear();

        Token[] tokens = null;
        // Set when any terminal held an MSCAPI card, which decides whether msCapiCardCertificates
        // is merged at the end.
        Boolean mscapiCard = false;
        // get how many cards are plugged
        int cardsPlugged = CardUtil.getCardsPlugged();
        // foreach card try to get atr and certificates
        for (int i = 0; i < cardsPlugged; i++) {
            // reset global paths
            pkcs11LibPath = null;
            tokens = null;
            // Cleared so that the module left initialized by a successful isPKCS11LibraryValid in
            // findLibraries is the one used below. A null here means it is initialized fresh from
            // pkcs11LibPath.
            pkcs11Module = null;

            // activate card terminal
            CardUtil.setTerminalCard(i);
            // check for smart card in terminal
            if(CardUtil.checkSmartCard()) {

                // connect to smart card
                CardUtil.connectToSmartCard();

                String atr = CardUtil.getATR();

                // MSCAPI cards are enumerated by VilmaBase and never reach the PKCS#11 code; the
                // card is reset and disconnected here because continue skips the reset at the end
                // of the loop.
                if(LibraryUtil.isMscapiCard(atr)) {
                    mscapiCard = true;
                    vilmaBase.setMsCapiAtr(atr);
                    msCapiCardCertificates = vilmaBase.getCardsAndCertificates();

                    // reset smart card before disconnect
                    CardUtil.resetCard();
                    CardUtil.disconnectSmartCard();
                    continue;
                }

                // ATR for current smart card already checked
                if(this.atrStringSkipArray.contains(atr)) {
                    // A later terminal with the same ATR was already listed through the same
                    // library, so its slots would be reported twice.
                    continue;
                }

                // find correct library
                if(!findLibraries(atr)) {
                    continue;
                }

                logger.debug("Final PKCS#11 library {}", pkcs11LibPath);

                try {
                    // init pkcs11library
                    if(pkcs11Module == null) {
                        // Usually skipped, because findLibraries ends in isPKCS11LibraryValid,
                        // which leaves the module initialized when it accepts a library.
                        pkcs11ModuleInit(pkcs11LibPath);
                    }

                    // get a list of the slots with token
                    slotsWithToken = pkcs11Module.getSlotList(true);

                    // get tokens
                    tokens = new Token[slotsWithToken.length];
                    for(int j = 0; j < slotsWithToken.length; j++) {
                        card = new HashMap<>();
                        cardDescription = new HashMap<>();
                        cardLibPath = new HashMap<>();
                        cardCertificates = new HashMap<>();

                        // get token
                        tokens[j] = slotsWithToken[j].getToken();

                        // get token info
                        TokenInfo tokenInfo = tokens[j].getTokenInfo();

                        // get card label
                        StringBuilder cardLabel = new StringBuilder();
                        cardLabel.append(tokenInfo.getLabel().trim());
                        cardLabel.append(tokenInfo.getManufacturerID().trim());

                        // prepare data for json
                        String slotId = i +"|" + tokens[j].getSlot().getSlotID() + "|" + atr;
                        // With label "Card" and manufacturer "Maker", cardLabel is "CardMaker" and
                        // cardTypeName is "CardMaker - Card".
                        String cardName = tokenInfo.getLabel().trim();
                        String cardTypeName = cardLabel + " - " + cardName;

                        // open token session
                        session = openUnauthorizedSession(tokens[j], false);

                        // get certificates
                        CK_ATTRIBUTE[] certTemplate = new CK_ATTRIBUTE[1];
                        certTemplate[0] = new CK_ATTRIBUTE();
                        certTemplate[0].type = CKA_CLASS;
                        certTemplate[0].pValue = CKO_CERTIFICATE;

                        pkcs11Module.getPKCS11Module().C_FindObjectsInit(session.getSessionHandle(), certTemplate,true);
                        // At most 10 handles are read from this search, so only the first ten
                        // certificate objects on a token are listed.
                        long[] certObjects = pkcs11Module.getPKCS11Module().C_FindObjects(session.getSessionHandle(),10);
                        session.findObjectsFinal();

                        // certificates found
                        if(certObjects.length != 0) {
                            for(int ic = 0; ic < certObjects.length; ic++) {
                                CK_ATTRIBUTE[] attr = new CK_ATTRIBUTE[1];
                                attr[0] = new CK_ATTRIBUTE();
                                attr[0].type = CKA_VALUE;

                                pkcs11Module.getPKCS11Module().C_GetAttributeValue(session.getSessionHandle(), certObjects[ic], attr, true);
                                X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[]) attr[0].pValue));

                                // get certificate key usage
                                boolean certSignUsage = x509Certificate.getKeyUsage() != null && x509Certificate.getKeyUsage()[1];
                                BigInteger certSerial = x509Certificate.getSerialNumber();

                                if(certSignUsage) {
                                    String subj = x509Certificate.getSubjectDN().toString();
                                    // The subject is Base64-encoded from its UTF-8 bytes so
                                    // non-ASCII names survive the JSON transport.
                                    cardCertificates.put(certSerial.toString(), Base64.encodeBase64String(subj.getBytes(UTF8_ENCODING)));
                                }
                            }

                            // close session
                            closeSession(session);

                            // set description and lib path
                            cardDescription.put("0", Base64.encodeBase64String(cardTypeName.getBytes()));
                            // The slot is reported only when it holds at least one certificate
                            // object, even if none of them has nonRepudiation and cardCertificates
                            // stays empty.
                            cardLibPath.put("0", pkcs11LibPath);

                            // add to separate objects
                            card.put("cardDescription", cardDescription);
                            card.put("cardPKCS11LibPath", cardLibPath);
                            card.put("cardCertificates", cardCertificates);

                            // final json array
                            cards.put(slotId, card);

                            // ATR to skip for next search
                            atrStringSkipArray.add(atr);
                        }
                    }

                    // Finalizing here and again in finally is harmless because finalizeModule
                    // nulls the module after the first call.
                    finalizeModule();
                } catch (TokenException e) {
                    logger.debug("PKCS11 module init error Token Excpetion {}", pkcs11LibPath, e);
                } catch (Exception e) {
                    logger.debug("PKCS11 module init error {}", pkcs11LibPath, e);
                } finally {
                    try {
                        // Runs after both success and failure so the library is unloaded before
                        // the next terminal may load a different one.
                        finalizeModule();
                    } catch (TokenException e) {
                        logger.debug("PKCS library error. Cannot finalize module {}", pkcs11LibPath, e);
                    }
                }
            }
            // reset smart card before disconnect
            CardUtil.resetCard();
            CardUtil.disconnectSmartCard();
        }
        // add mscapi certificates
        if(mscapiCard) {
            cards.putAll(msCapiCardCertificates);
        }
        return cards;
    }

    /**
     * Asks the user for a library path for an ATR and stores it in the user settings once it
     * validates. Returns false when the user skips the ATR or closes the dialog; a skip also adds
     * the ATR to the skip list.
     */
    public boolean chooseLibPath(String atr, String dialogMessage, String libPath) {
        // MSCAPI card
        if(LibraryUtil.isMscapiCard(atr)) {
            // set global paths
            pkcs11LibPath = "WindowsCertificateStore";
            vilmaBase.chooseLibPath(atr, dialogMessage, libPath);
            return true;
        }

        if(dialogMessage == null) {
            dialogMessage = lang("msgChooseCryptoDevicePath");
        }

        Object[] chooseFrameData = LibraryUtil.loadChooseLibPathFrame(atr, dialogMessage, libPath);
        // Dialog result code 0 means a path was chosen and the path is at index 1. Code 1 means
        // skip this ATR; any other code is treated as cancel.
        if((int)chooseFrameData[0] == 0) {
            pkcs11LibPath = (String)chooseFrameData[1];

            // use short path names for Program Files folders
            if(pkcs11LibPath.contains("Program Files (x86)")) {
                // E.g. "C:\Program Files (x86)\lib.dll" becomes "C:\PROGRA~2\lib.dll"; the (x86)
                // form is replaced first so the next rule cannot match inside it.
                pkcs11LibPath = pkcs11LibPath.replace("Program Files (x86)", "PROGRA~2");
            }
            // E.g. "C:\Program Files\lib.dll" becomes "C:\PROGRA~1\lib.dll".
            if(pkcs11LibPath.contains("Program Files") && !pkcs11LibPath.contains("(x86)")) {
                pkcs11LibPath = pkcs11LibPath.replace("Program Files", "PROGRA~1");
            }

            // if not chosen path and atr not skipped
            if(pkcs11LibPath.equals("") && !atrStringSkipArray.contains(atr)) {
                // choose PKCS11 library path
                chooseLibPath(atr, lang("msgChooseCryptoDevicePath"), null);
            }

            // The saved entry has the form atr + "$" + path, the same format findLibraries stores.
            if(isPKCS11LibraryValid(pkcs11LibPath, atr)) {
                // save PKCS11 library path to user settings
                FileUtil.writeUserSettingsLibPath(atr + "$" + pkcs11LibPath, atr);
                return true;
            } else {
                // Reopens the dialog with a wrong-driver message and the rejected path filled in;
                // recursion repeats until a valid path, a skip or a cancel.
                if(chooseLibPath(atr, lang("msgDriverWrongDialog"), pkcs11LibPath)) {
                    return true;
                }
                pkcs11LibPath = null;
                return false;
            }
        } else if((int)chooseFrameData[0] == 1) {
            // skip this ATR in further searches
            atrStringSkipArray.add(atr);
            return false;
        } else {
            return false;
        }
    }

    public boolean findLibraries(String atr) {
        // Sources are tried in a fixed order: the user's saved path, the built-in ATR list, the
        // common paths from cardsConfig, then the dialog. The first library that validates wins
        // and is saved for the ATR, except the saved path itself, which is not written again.
        pkcs11LibPath = null;

        // check if atr is saved by user in config file
        pkcs11LibPath = LibraryUtil.findLibrariesByUserFile(atr);
        // isPKCS11LibraryValid initializes the module from the field just set, so the field must
        // hold the candidate before each check.
        if(isPKCS11LibraryValid(pkcs11LibPath, atr)) {
            return true;
        } else {
            pkcs11LibPath = null;
        }

        // if we have it in our list
        pkcs11LibPath = LibraryUtil.findLibrariesByAtr(atr);
        if(isPKCS11LibraryValid(pkcs11LibPath, atr)) {
            // save PKCS11 library path to user settings
            FileUtil.writeUserSettingsLibPath(atr + "$" + pkcs11LibPath, atr);
            return true;
        } else {
            pkcs11LibPath = null;
        }

        // check all other paths listed in cards config
        String[] availablePkcs11LibraryPathsArray = cardsConfig.getProperty(os + "." + arch + ".common.path").split(",");
        // Each entry is trimmed, so "a.dll, b.dll" tries "a.dll" and then "b.dll".
        for(int i = 0; i < availablePkcs11LibraryPathsArray.length; i++) {
            // A library that validates is one that shows certificates on its first token, so a
            // common library shared by several card types can be accepted for an ATR.
            pkcs11LibPath = availablePkcs11LibraryPathsArray[i].trim();
            if(isPKCS11LibraryValid(pkcs11LibPath, atr)) {
                // save PKCS11 library path to user settings
                FileUtil.writeUserSettingsLibPath(atr + "$" + pkcs11LibPath, atr);
                return true;
            }
        }
        pkcs11LibPath = null;

        // if atr is not skipped
        if(!this.atrStringSkipArray.contains(atr)) {
            // An ATR the user skipped earlier in this pass gets no dialog.
            return chooseLibPath(atr, null, null);
        }
        return false;
    }

    // signs with signing certificate
    public String sign(int slotId, String pkcs11LibPath, String serialNumber, String data, String caller) {
        // Wraps signData and returns null when it throws a checked exception; failures that
        // signData catches come back as an error message string instead.
        try {
            return signData(slotId, pkcs11LibPath, serialNumber, data, caller);
        } catch (IOException | TokenException | UnsupportedCallbackException e) {
            logger.debug("Sign data error", e);
        }
        return null;
    }

    /**
     * Builds the low-level mechanism from the wrapper object and starts a sign operation on the
     * shared session with the given private key handle. It must run before every session.sign,
     * because a single-part PKCS#11 sign ends the active operation.
     */
    public void signInit(Mechanism mechanism, Long signingKeyHandle) throws TokenException {
        // The mechanism parameters are passed only when the mechanism has any; otherwise
        // pParameter is null.
        CK_MECHANISM pkcs11Mechanism = new CK_MECHANISM();
        pkcs11Mechanism.mechanism = mechanism.getMechanismCode();
        Parameters signingParameters = mechanism.getParameters();
        pkcs11Mechanism.pParameter = (signingParameters != null) ? signingParameters.getPKCS11ParamsObject() : null;

        pkcs11Module.getPKCS11Module().C_SignInit(session.getSessionHandle(), pkcs11Mechanism, signingKeyHandle.longValue(), true);
    }

    // private
    private String signData(int slotId, String pkcs11LibPath, String serialNumber, String data, String caller) throws IOException, TokenException, UnsupportedCallbackException, PKCS11Exception {
        // Always loads the library from the path passed in, not one left over from enumeration.
        pkcs11Module = null;

        logger.debug("PKCS#11 lib path", pkcs11LibPath);
        logger.debug("Signing Certificate serial number", serialNumber);

        // init pkcs11library
        if(pkcs11Module == null) {
            pkcs11ModuleInit(pkcs11LibPath);
        }

        // get a list of the slots with token
        slotsWithToken = pkcs11Module.getSlotList(true);
        Slot currentSlot = null;
        // Matches the slot ID taken from the "terminal|slot|atr" key; if IDs repeat, the last
        // match is kept.
        for(int i = 0; i < slotsWithToken.length; i++) {
            if(slotsWithToken[i].getSlotID() == slotId) {
                currentSlot = slotsWithToken[i];
            }
        }
        // The module is finalized here because this return comes before the try whose finally
        // would do it.
        if(currentSlot == null) {
            finalizeModule();
            return CommUtil.constructErrorMsg(lang("errNoToken"));
        }

        // get token of the selected slot
        Token signToken = currentSlot.getToken();

        // Reports progress to the client while requests are signed; it is stopped through done()
        // in both the success path and finally.
        SignProgressThread signProgressThread = new SignProgressThread();
        try {
            byte[] dataBytes = Base64.decodeBase64(data);

            // The decoded text is split on commas into requests, e.g. "a,b" gives two requests;
            // each request must therefore contain no comma.
            String[] requestsArr = new String(dataBytes, UTF8_ENCODING).split(",");

            // The outer class sets the private field directly; run uses it as its upper bound.
            signProgressThread.requestsNumber = requestsArr.length;
            new Thread(signProgressThread).start();

            StringBuilder requestsSigned = new StringBuilder();
            final String sep = "$";
            final String sep2 = ",";

            // open session
            try {
                // Prompts for the PIN unless the reader has its own PIN pad; a wrong PIN prompts
                // again.
                session = openAuthorizedSession(signToken, false, null);
            } catch (TokenException e) {
               logger.debug("Open Sig Session error", e);
               return CommUtil.constructErrorMsg(lang("errSigningData"));
            }

            // 0 means no certificate with that serial and the nonRepudiation bit, or no private
            // key with its CKA_ID.
            Long sigKeyLong = getSigningPrivateKey(session, serialNumber);
            if(sigKeyLong == 0L) {
                return CommUtil.constructErrorMsg(lang("errSigningDataPrivateKeyNotSet"));
            }

            // get hash algorithm from key length
            if(coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")){
                // Replaces the default "SHA-1" with the algorithm CertUtil derives from the key; a
                // null result aborts signing.
                hashAlg = CertUtil.getHashAlg(publicKey);
                if(hashAlg == null) {
                    return CommUtil.constructErrorMsg(lang("errNoHashAlg"));
                }
                logger.debug("Hash Algorithm {}",hashAlg);
            }

            for(int i = 0; i < requestsArr.length; i++) {

                // Checked once per request, before the per-request signInit.
                if(!isRSASigningSupported(signToken)) {
                    return CommUtil.constructErrorMsg(lang("errSigningDataPrivateKeyNotSupportRSA"));
                } else {
                    signInit(Mechanism.get(SIGNATURE_MECHANISM), sigKeyLong);
                }

                String dataToSign = null;
                String senderData = null;

                if(coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                    // In batch mode each request is "sender$data", e.g. "s1$abc" gives sender "s1"
                    // and data "abc". A request without "$" throws and ends in the errSigningData
                    // message.
                    String[] batchData = requestsArr[i].split("\\$");
                    senderData = batchData[0];
                    dataToSign = batchData[1];
                } else {
                    dataToSign = requestsArr[i];
                }

                byte[] dataToSignBytes = null;
                // The bytes signed are either the Base64-decoded data or its ISO-8859-1 bytes,
                // depending on base64DataToSign; the echoed text in the output stays as received.
                if(coreConfig.getProperty(PROPERTY_BASE64_DATA_TO_SIGN).equals("true")) {
                    dataToSignBytes = Base64.decodeBase64(dataToSign);
                } else {
                    dataToSignBytes = dataToSign.getBytes(ISO88591_ENCODING);
                }

                byte[] signature = null;

                // calculate data hash
                MessageDigest messageDigest = MessageDigest.getInstance(hashAlg);
                // The hash is computed here in Java; the token only signs the encoded DigestInfo.
                byte[] digest = messageDigest.digest(dataToSignBytes);

                // find sign algorithm
                DefaultSignatureAlgorithmIdentifierFinder sigAlgFinder = new DefaultSignatureAlgorithmIdentifierFinder();
                // The hash name drops its hyphen to form the signature name, e.g. "SHA-256" gives
                // "SHA256WithRSAEncryption"; the digest identifier is derived back from it.
                AlgorithmIdentifier sigAlgId = sigAlgFinder.find(hashAlg.replace("-", "") +"WithRSAEncryption");
                DefaultDigestAlgorithmIdentifierFinder digestAlgorithmIdentifierFinder = new DefaultDigestAlgorithmIdentifierFinder();
                AlgorithmIdentifier digAlgId = digestAlgorithmIdentifierFinder.find(sigAlgId);
                // DER DigestInfo wraps the digest with its algorithm identifier, the input a raw
                // RSA PKCS#1 v1.5 signature expects.
                DigestInfo digestInfo = new DigestInfo(digAlgId, digest);
                byte[] encodedDigest = digestInfo.getEncoded();

                // sign data
                signature = session.sign(encodedDigest);

                // if data comes from batch
                if(coreConfig.getProperty(PROPERTY_BATCH_SIGNING).equals("true")) {
                    // The sender is prepended only in batch mode; otherwise each entry starts with
                    // the separator.
                    requestsSigned.append(senderData);
                }
                // Each request adds "[sender]$data$base64Signature,", e.g. two non-batch requests
                // give "$a$S1,$b$S2," before the certificate.
                requestsSigned.append(sep);
                requestsSigned.append(dataToSign);
                requestsSigned.append(sep);
                requestsSigned.append(DatatypeConverter.printBase64Binary(signature));
                requestsSigned.append(sep2);

                // update progress bar
                int progress = i + 1;
                signProgressThread.updateProgress(progress, caller);
            }

            // The signing certificate in PEM follows the last comma, then ",hashAlg" when the
            // algorithm came from the key length.
            requestsSigned.append(signingCertificateBase64);
            if(coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")){
                requestsSigned.append(sep2);
                requestsSigned.append(hashAlg);
            }

            // The whole result is URL-safe Base64 without padding, e.g. "ab" becomes "YWI".
            data = Base64.encodeBase64URLSafeString(requestsSigned.toString().getBytes());

            signProgressThread.done();

        } catch(Exception e) {
            logger.debug("Sign data error", e);
            return CommUtil.constructErrorMsg(lang("errSigningData"));
        } finally {
            // Runs on every return inside the try, including early error returns, so the progress
            // thread stops and the session and module are released.
            signProgressThread.done();
            closeSession(session);
            finalizeModule();
        }
        logger.debug("Signed Data {}", data);
        return data;
    }

    /**
     * Keeps a background thread alive until signing finishes and sends progress updates to the
     * client that started the signing.
     */
    public class SignProgressThread implements Runnable {

        /**
         * volatile so that done(), called from the signing thread, stops the loop in run.
         */
        private volatile boolean threadDone = false;
        private int requestsNumber;
        private int step = 1;

        @Override
        public void run() {
            // The inner loop returns only once threadDone is true, so the thread lives until
            // done() is called, sleeping 50 ms between checks.
            while (step <= requestsNumber && !threadDone) {

                while (!threadDone) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ex) {
                        logger.debug("Signing thread Interrupted!", ex);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            threadDone = true;
        }

        public void done() {
            threadDone = true;
        }

        public void updateProgress(int progress, String caller) {
            // Progress counts signed requests starting at 1, e.g. after the second request the
            // client gets {"updateProgressBar":2}.
            step = progress;
            // The caller name picks the channel; a caller matching neither name gets no update.
            if(caller.contains(APPLICATION_CALLER)){
                // notify client
                JanaSigner.sendSuccess("{\"updateProgressBar\":" + progress + "}");
            }  else if(caller.contains(APPLET_CALLER)){
                // notify client
                JanaApplet.sendSuccess("{\"updateProgressBar\":" + progress + "}");
            }
        }
    }

    // checks if available PKCS11 library is valid
    public boolean isPKCS11LibraryValid(String pkcs11LibPath, String atr) {
        // A library is valid when the file exists, the module loads, a slot holds a token, and the
        // first such token lists at least one certificate object. When valid, the module stays
        // initialized for the caller; when not, it is finalized.
        boolean isValid = true;

        try {
            // check if file exists
            if(!new File(pkcs11LibPath).isFile()) {
                // A missing file skips loading altogether.
                logger.debug("File does not exists {}",pkcs11LibPath);
                isValid = false;
            }

            // File exists -> check for tokens
            if(isValid) {
                // init pkcs11library, not one kept from an earlier check of another file
                finalizeModule();
                // Finalizing first guarantees that the module is loaded from this path and not
                // left over from an earlier candidate.
                if(pkcs11Module == null) {
                    // Loads from the field, which every caller here sets to the checked path
                    // before calling.
                    pkcs11ModuleInit(this.pkcs11LibPath);
                }

                // get a list of the slots with token
                slotsWithToken = pkcs11Module.getSlotList(true);

                // Only the first slot holding a token is tested; further slots do not affect the
                // result.
                if(slotsWithToken.length < 1) {
                    isValid = false;
                } else {
                    // get first token
                    Token[] tokens = new Token[slotsWithToken.length];
                    if(tokens.length > 0) {
                        tokens[0] = slotsWithToken[0].getToken();

                        // open and close session
                        session = openUnauthorizedSession(tokens[0], false);

                        // get certificates
                        CK_ATTRIBUTE[] certTemplate = new CK_ATTRIBUTE[1];
                        certTemplate[0] = new CK_ATTRIBUTE();
                        certTemplate[0].type = CKA_CLASS;
                        certTemplate[0].pValue = CKO_CERTIFICATE;

                        pkcs11Module.getPKCS11Module().C_FindObjectsInit(session.getSessionHandle(), certTemplate,true);
                        long[] certObjects = pkcs11Module.getPKCS11Module().C_FindObjects(session.getSessionHandle(),10);
                        session.findObjectsFinal();

                        // The session is closed directly while the module stays loaded for a
                        // caller that accepts this library.
                        session.closeSession();

                        // certificates found
                        if(certObjects.length == 0) {
                            isValid = false;
                        } else {
                            isValid = true;
                        }
                    } else {
                        isValid = false;
                    }
                }
            }
        } catch (Exception e) {
            isValid = false;
            logger.debug("PKCS11 is not valid {}", pkcs11LibPath, e);
        } finally {
            // Only a rejected library is unloaded; a valid one stays loaded for the caller.
            if(!isValid) {
                try {
                    finalizeModule();
                } catch (TokenException e) {
                    logger.debug("PKCS library error. Cannot finalize module {}", pkcs11LibPath, e);
                }
            }
        }
        return isValid;
    }

    /**
     * Replaces any module reference held in the field; callers finalize the previous one first
     * when it matters.
     */
    private void pkcs11ModuleInit(String pkcs11LibPath) throws IOException, TokenException {
        pkcs11Module = Module.getInstance(pkcs11LibPath);
        // null requests default initialization arguments.
        pkcs11Module.initialize(null);
    }

    /**
     * Safe to call repeatedly; the null check makes later calls do nothing until another init.
     */
    private void finalizeModule() throws TokenException {
        if(pkcs11Module != null) {
            pkcs11Module.finalize(null);
            // Clearing the field signals the callers' "pkcs11Module == null" checks that a fresh
            // init is needed.
            pkcs11Module = null;
        }
    }

    /**
     * The mechanism must be listed by the token and its info must report sign capability.
     */
    private boolean isRSASigningSupported(Token token) throws TokenException {
        // check if token support RSA signing
        if(!Arrays.asList(token.getMechanismList()).contains(Mechanism.get(SIGNATURE_MECHANISM))) {
            return false;
        } else {
            if(!token.getMechanismInfo(Mechanism.get(SIGNATURE_MECHANISM)).isSign()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens a serial session and logs the user in when the token requires it; lang carries a
     * message for the PIN prompt, null on the first attempt.
     */
    private Session openAuthorizedSession(Token token, boolean readWrite, String lang) throws TokenException, IOException, UnsupportedCallbackException, PKCS11Exception {
        if(token != null) {
            TokenInfo tokenInfo = token.getTokenInfo();

            // The first argument requests a serial session; readWrite is false at every call here.
            Session session = token.openSession(true, readWrite, null,null);

            // Tokens that need no login get the session without a PIN.
            if (tokenInfo.isLoginRequired()) {
                // if PinPad reader ask for PIN on PinPad
                if(tokenInfo.isProtectedAuthenticationPath()) {
                    // A null PIN with a protected authentication path lets the reader's PIN pad
                    // collect the PIN.
                    session.login(true, null);
                } else {
                    // The lang argument is shown in the PIN prompt, so a retry tells the user the
                    // PIN was wrong.
                    PasswordUtil passwordUtil = new PasswordUtil(null, lang);
                    passwordUtil.handle(new Callback[]{new PasswordCallback("password", false)});
                    char[] userPIN = passwordUtil.getPassword();
                    try {
                        session.login(true, userPIN);
                    } catch (Exception e) {
                        // Only an incorrect PIN retries; other login failures leave the session
                        // returned without login.
                        if(e.getMessage().equals("CKR_PIN_INCORRECT")) {
                            session.closeSession();
                            // Each retry closes the failed session and starts over with the
                            // wrong-PIN message, with no limit on attempts from this code.
                            return openAuthorizedSession(token, readWrite, lang("errWrongPin"));
                        }
                    }
                }
            }
            // opened session
            return session;

        }
        // Error during opening session
        throw new NullPointerException("Argument \"token\" must not be null.");
    }

    /**
     * Opens a serial session without logging in, enough to search public objects such as
     * certificates.
     */
    private Session openUnauthorizedSession(Token token, boolean readWrite) throws TokenException {
        if(token != null) {
            return token.openSession(true, readWrite, null, null);
        }
        throw new NullPointerException("Argument \"token\" must not be null.");
    }

    /**
     * Finds the certificate whose serial matches and has nonRepudiation, then the private key
     * sharing its CKA_ID. Sets signingCertificateBase64 and, when configured, publicKey, and
     * returns the key handle or 0.
     */
    private Long getSigningPrivateKey(Session session, String serialNumber) {
        // Stays 0 if any step throws, which signData reports as a missing private key.
        Long signPrivateKey = 0L;
        byte[] signatureID = null;
        // Cleared so a failed search cannot reuse the certificate from an earlier call.
        signingCertificateBase64 = null;

        try {
            // get certificates
            CK_ATTRIBUTE[] pkcs11Attrib = new CK_ATTRIBUTE[1];
            pkcs11Attrib[0] = new CK_ATTRIBUTE();
            pkcs11Attrib[0].type = CKA_CLASS;
            pkcs11Attrib[0].pValue = CKO_CERTIFICATE;

            pkcs11Module.getPKCS11Module().C_FindObjectsInit(session.getSessionHandle(), pkcs11Attrib,true);
            // At most ten certificate objects are examined.
            long[] certObjects = pkcs11Module.getPKCS11Module().C_FindObjects(session.getSessionHandle(),10);
            session.findObjectsFinal();

            // certificates found
            for(int i = 0; i < certObjects.length; i++) {
                CK_ATTRIBUTE[] attr = new CK_ATTRIBUTE[1];
                attr[0] = new CK_ATTRIBUTE();
                attr[0].type = CKA_VALUE;

                pkcs11Module.getPKCS11Module().C_GetAttributeValue(session.getSessionHandle(), certObjects[i], attr, true);

                X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream((byte[]) attr[0].pValue));

                // Same serial plus nonRepudiation test as used when listing certificates, so only
                // listed certificates can be chosen.
                boolean certSignUsage = x509Certificate.getKeyUsage() != null && x509Certificate.getKeyUsage()[1]; // nonRepudiation
                BigInteger certSerial = x509Certificate.getSerialNumber();

                // The serial is compared in decimal, the form getCardsAndCertificates used as the
                // key.
                if(certSerial.toString().equals(serialNumber) && certSignUsage) {
                    // set signatureID
                    attr = new CK_ATTRIBUTE[1];
                    attr[0] = new CK_ATTRIBUTE();
                    attr[0].type = CKA_ID;

                    pkcs11Module.getPKCS11Module().C_GetAttributeValue(session.getSessionHandle(), certObjects[i], attr, true);
                    // CKA_ID links the certificate to its private key; if several certificates
                    // match, the last one wins.
                    signatureID = (byte[]) attr[0].pValue;

                    if(coreConfig.getProperty(PROPERTY_SIG_ALG_FROM_KEY_LENGTH).equals("true")) {
                        // get public key
                        publicKey = x509Certificate.getPublicKey();
                    }

                    // get certificate as pem format
                    signingCertificateBase64 = CertUtil.convertToPem(x509Certificate);
                }
            }

            // get Signature private key with CKA_ID attribute
            pkcs11Attrib = new CK_ATTRIBUTE[2];
            // Searches for a private key object with the certificate's CKA_ID.
            pkcs11Attrib[0] = new CK_ATTRIBUTE();
            pkcs11Attrib[0].type = CKA_CLASS;
            pkcs11Attrib[0].pValue = CKO_PRIVATE_KEY;
            pkcs11Attrib[1] = new CK_ATTRIBUTE();
            pkcs11Attrib[1].type = CKA_ID;
            pkcs11Attrib[1].pValue = signatureID;

            pkcs11Module.getPKCS11Module().C_FindObjectsInit(session.getSessionHandle(), pkcs11Attrib, true);
            // Taking element 0 of an empty result throws, and the catch leaves the handle at 0.
            long[] privateKeyObjects = pkcs11Module.getPKCS11Module().C_FindObjects(session.getSessionHandle(), 10);
            session.findObjectsFinal();

            // set private key long
            signPrivateKey = privateKeyObjects[0];

        } catch(Exception e) {
            // Errors are logged only when the debug config key is "true".
            if(coreConfig.getProperty("debug").equals("true")) {
                logger.debug("Getting private key error", e);
            }
        }

        return signPrivateKey;
    }

    // close session
    private void closeSession(Session session) throws TokenException {
        // Tolerates a null session so finally blocks can call it before any session was opened.
        if(session != null) {
            session.closeSession();
        }
    }

    // Returns PKCS#11 library path
    public String getPkcsLibPath() {
        // Holds the path from the latest library search or dialog choice, or null when none
        // validated.
        return pkcs11LibPath;
    }
}
