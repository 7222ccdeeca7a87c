/*
 * Host process that serves one request per run over stdin and stdout using length-prefixed UTF-8
 * JSON. main reads the request, maps the method name to one handler and writes at most one framed
 * reply through sendSuccess. Handlers first set the static baseClass from the request, which then
 * picks the Jana, Mirko or Vilma base, defaulting to Jana. After a signing request, main deletes
 * the wrapper file and exits the JVM explicitly.
 */
package com.calnolix.jana;

import com.google.gson.Gson;
import com.calnolix.jana.base.JanaBase;
import com.calnolix.jana.base.MirkoBase;
import com.calnolix.jana.base.VilmaBase;
import com.calnolix.jana.common.CardUtil;
import com.calnolix.jana.common.CommUtil;
import com.calnolix.jana.common.ConfigUtil;
import com.calnolix.jana.common.FileUtil;
import com.calnolix.jana.common.LangUtil;
import com.calnolix.jana.common.MiscUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JanaSigner {

	/**
	 * Caller tag passed to each base's sign call, so the base can tell this host from the applet.
	 */
	private static final String APPLICATION_CALLER = "JanaSigner";

	private static final JanaBase janaBase = new JanaBase();
	private static final String JANA_BASE_NAME = "Jana";
	private static final MirkoBase mirkoBase = new MirkoBase();
	private static final String MIRKO_BASE_NAME = "Mirko";
	private static final VilmaBase vilmaBase = new VilmaBase();
	private static final String VILMA_BASE_NAME = "Vilma";

	private static final Logger logger = LoggerFactory.getLogger(JanaSigner.class);

	/**
	 * Core configuration; only applicationVersion is read in this class.
	 */
	private static final Properties coreConfig = ConfigUtil.coreConfig();

	private static final ResourceBundle lang = LangUtil.setLang();

	private static Gson gson = new Gson();

	/** User selected new PKCS11 library path. */
	private static String newPKCS11LibraryPath = "";

	/** Default base class if method call does not specify base class. */
	private static final String DEFAULT_BASE_CLASS = JANA_BASE_NAME;

	/** Jana Signer host base eg. Jana, Mirko, Vilma. */
	private static String baseClass = DEFAULT_BASE_CLASS;

	/**
	 * Entry point: reads one length-prefixed request from stdin and writes the
	 * response to stdout.
	 *
	 * @param args
	 */
	public static void main(String[] args) {
		// These stay null if reading or parsing fails, which sends control to the unknown-method
		// branch.
		String requestJson = null;
		String method = null;
		String params = null;

		PropertyConfigurator
				.configure(Thread.currentThread().getContextClassLoader().getResource("com/calnolix/jana/config/log4j.properties"));

		logger.debug("Jana Application");
		logger.debug("Java version: " + System.getProperty("java.version"));
		logger.debug("Main method entry");

		try {
			// A 4-byte length header comes first and is converted by CommUtil.getInt; the body of
			// exactly that many bytes follows. For example, a header meaning 25 makes the next
			// read fill a 25-byte buffer.
			byte[] byteArray = new byte[4];
			System.in.readNBytes(byteArray, 0, byteArray.length);
			int size = CommUtil.getInt(byteArray);

			logger.debug(String.format("The message size from Chrome is %d", size));
			byte[] bytes = new byte[size];
			System.in.readNBytes(bytes, 0, size);

			requestJson = new String(bytes, "UTF-8");

		} catch (Exception e) {
			logger.debug("Get Terminal list error", e);
			// On a read failure this error is written, and because requestJson stays null, the
			// unknown-method branch later writes a second error as well.
			sendError("getCardsAndCertificates", janaBase.lang("errTerminalListGet"));
		}

		if (requestJson != null && !requestJson.trim().isEmpty()) {
			// Gson fills the method and params fields from the JSON object.
			Request request = gson.fromJson(requestJson.trim(), Request.class);
			method = request.getMethod();
			params = request.getParams();
		}

		logger.debug("Request Method {} - Request params {}", method, params);

		/**
		 * If baseClass signs then it will be set to true otherwise set to false.
		 */
		Boolean isSigned = false;

		if (method != null) {
			String responseJson = null;
			// For getCardsAndCertificates, params carries the base name itself, while the other
			// handlers parse their own formats.
			switch (method) {
			case "getCardsAndCertificates":
				responseJson = getCardsAndCertificates(params);
				break;
			case "getAppVersion":
				responseJson = getAppVersion();
				break;
			case "loadChooseLibPathFrame":
				responseJson = loadChooseLibPathFrame(params);
				break;
			case "signData":
				responseJson = signData(params);
				isSigned = true;
				break;
			// An unrecognised method name gets the version reply rather than an error.
			default:
				responseJson = getAppVersion();
				break;
			}
			// Null means the handler already wrote an error, so no second reply is sent.
			if (responseJson != null) {
				sendSuccess(responseJson);
			}
		} else {
			logger.debug("Method unknown");
			sendError("getCardsAndCertificates", lang.getString("errTerminalListGet"));
		}

		// Only the signing path deletes the wrapper file and calls System.exit; other requests end
		// by returning from main.
		if (isSigned) {
			FileUtil.deleteIaikWrapperFile();

			System.exit(0);
		}

	}

	/**
	 * Set base class from the request and check valid.
	 *
	 * @param baseClass
	 */
	private static void setBaseClass(String baseClass) {
		// Null, empty or unsupported names select "Jana", while the applet's default is "Mirko".
		if (baseClass != null && !baseClass.isEmpty()) {
			if (!MiscUtil.isBaseClassSupported(baseClass)) {
				JanaSigner.baseClass = DEFAULT_BASE_CLASS;
			} else {
				JanaSigner.baseClass = baseClass;
			}
		} else {
			JanaSigner.baseClass = DEFAULT_BASE_CLASS;
		}
		logger.debug("Jana App Base: {}", JanaSigner.baseClass);
	}

	/**
	 * Get App Version and return JSON.
	 */
	private static String getAppVersion() {
		Map<String, Object> resultObj = new HashMap<>();
		// If the property is missing, the value is null.
		resultObj.put("getAppVersion", coreConfig.getProperty("applicationVersion"));
		return gson.toJson(resultObj);
	}

	/**
	 * Get JSON of major card & cert info. Supports baseClass of Jana, Mirko and
	 * Vilma.
	 *
	 * @param baseClass
	 *
	 * @return
	 */
	private static String getCardsAndCertificates(String baseClass) {
		setBaseClass(baseClass);

		Map<String, Map<String, Map<String, String>>> resultObj = null;
		try {
			switch (JanaSigner.baseClass) {
			case MIRKO_BASE_NAME:
				resultObj = mirkoBase.getCardsAndCertificates();
				break;
			case JANA_BASE_NAME:
				resultObj = janaBase.getCardsAndCertificates();
				break;
			case VILMA_BASE_NAME:
				resultObj = vilmaBase.getCardsAndCertificates();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			logger.debug("Card info error", e);
			sendError("getCardsAndCertificates", lang.getString("errCardInfoGet"));
			// The error is already written, so null tells main to send nothing more.
			return null;
		}

		Map<String, Object> results = new HashMap<>();
		results.put("getCardsAndCertificates", resultObj);
		return gson.toJson(results);
	}

	/**
	 * Load Choose PKCS11 Library Path dialog.
	 *
	 * @param params
	 */
	private static String loadChooseLibPathFrame(String params) {
		setNewPKCS11LibPath(params, null);

		Map<String, Object> results = new HashMap<>();
		// Reports the static path, which still holds an earlier value if both dialogs failed.
		results.put("loadChooseLibPathFrame", newPKCS11LibraryPath);

		return gson.toJson(results);
	}

	/**
	 * Set new PKCS11 Provider Library Path.
	 *
	 * @param params
	 * @param errMsg
	 */
	private static void setNewPKCS11LibPath(String params, String errMsg) {
		// Same pipe format as the applet, plus an optional field 3 naming the base. For
		// "0|x|A|Mirko" the terminal is 0 and the base is Mirko; with "0|x|A" the base falls back
		// to Jana.
		String[] paramArray = params.split("\\|");
		int terminalIndex = Integer.parseInt(paramArray[0]);
		String atr = paramArray[2];
		if (paramArray.length > 3) {
			setBaseClass(paramArray[3]);
		} else {
			setBaseClass(null);
		}

		// Refreshes the terminal list before selecting by index; a failure is logged and ignored.
		try {
			CardUtil.getTerminalList();
		} catch (Exception e) {
			logger.debug("Setting New PKCS11 Library Path Error", e);
		}

		CardUtil.setTerminalCard(terminalIndex);

		String convertedErrMsg = null;
		if (errMsg == null) {
			convertedErrMsg = lang.getString("msgChooseCryptoDevicePath");
		}

		switch (JanaSigner.baseClass) {
		case MIRKO_BASE_NAME:
			mirkoBase.chooseLibPath(atr, convertedErrMsg, null);
			break;
		case JANA_BASE_NAME:
			janaBase.chooseLibPath(atr, convertedErrMsg, null);
			break;
		case VILMA_BASE_NAME:
			vilmaBase.chooseLibPath(atr, convertedErrMsg, null);
			break;
		default:
			break;
		}

		String pkcs11LibPath = null;
		switch (JanaSigner.baseClass) {
		case MIRKO_BASE_NAME:
			pkcs11LibPath = mirkoBase.getPkcsLibPath();
			break;
		case JANA_BASE_NAME:
			pkcs11LibPath = janaBase.getPkcsLibPath();
			break;
		case VILMA_BASE_NAME:
			pkcs11LibPath = vilmaBase.getPkcsLibPath();
			break;
		default:
			break;
		}

		// On a null path the dialog is retried with the wrong-driver message; for Vilma the retry
		// runs, but its result is not recorded.
		if (pkcs11LibPath != null) {
			newPKCS11LibraryPath = pkcs11LibPath;
		} else {
			errMsg = lang.getString("msgDriverWrongDialog");
			switch (JanaSigner.baseClass) {
			case MIRKO_BASE_NAME:
				if (mirkoBase.chooseLibPath(atr, errMsg, null)) {
					newPKCS11LibraryPath = mirkoBase.getPkcsLibPath();
				}
				break;
			case JANA_BASE_NAME:
				if (janaBase.chooseLibPath(atr, errMsg, null)) {
					newPKCS11LibraryPath = janaBase.getPkcsLibPath();
				}
				break;
			case VILMA_BASE_NAME:
				vilmaBase.chooseLibPath(atr, errMsg, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Sign data and return the result as JSON.
	 *
	 * @param params
	 */
	private static String signData(String params) { // Sign digest

		// Same '$' format as the applet, plus an optional fifth field naming the base.
		String[] paramsArray = params.split("\\$");
		String keyDetailsStr = paramsArray[0];
		String pkcs11LibPath = paramsArray[1];
		String serialNumber = paramsArray[2];
		String data = paramsArray[3];

		String[] keyArray = keyDetailsStr.split("\\|");
		int slotNo = Integer.parseInt(keyArray[1]);
		String atr = keyArray[2];

		if (paramsArray.length > 4) {
			setBaseClass(paramsArray[4]);
		} else {
			setBaseClass(null);
		}

		// Checked after setBaseClass, so an "mscapi" ATR overrides any requested base.
		if (atr.contains("mscapi")) {
			JanaSigner.baseClass = VILMA_BASE_NAME;
		}

		String finalSignedDocument = null;

		switch (JanaSigner.baseClass) {
		case MIRKO_BASE_NAME:
			finalSignedDocument = mirkoBase
					.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLICATION_CALLER);
			break;
		case JANA_BASE_NAME:
			finalSignedDocument = janaBase
					.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLICATION_CALLER);
			break;
		case VILMA_BASE_NAME:
			finalSignedDocument = vilmaBase
					.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLICATION_CALLER);
			break;
		default:
			break;
		}

		Map<String, Object> results = new HashMap<>();
		// The result is returned under "signData", not the applet's "saveSignedData".
		results.put("signData", finalSignedDocument);

		return gson.toJson(results);
	}

	/**
	 * Request to communicate with Jana.JS.
	 */
	public class Request {

		/**
		 * Request method name.
		 */
		private String method;

		/**
		 * Request params to pass to method.
		 */
		private String params;

		public Request() {
		}

		public Request(String method, String params) {
			this.method = method;
			this.params = params;
		}

		public String getMethod() {
			return method;
		}

		public void setMethod(String method) {
			this.method = method;
		}

		public String getParams() {
			return params;
		}

		public void setParams(String params) {
			this.params = params;
		}

	}

	/**
	 * Send data back to chrome.
	 *
	 * @param response
	 */
	public static void sendSuccess(String response) {
		logger.debug("Response {}", response);

		try {
			// Length prefix must count the encoded bytes, not the characters.
			byte[] responseBytes = response.getBytes("UTF-8");
			// Writes the 4-byte header from the UTF-8 byte count, then the body, and flushes so
			// the reader receives the message at once.
			System.out.write(CommUtil.getBytes(responseBytes.length));
			System.out.write(responseBytes);
			System.out.flush();
		} catch (Exception e) {
			// Write failures are only logged, because no other channel is available to report
			// them.
			logger.debug("Send response to Browser error {}", e);
		}
	}

	/**
	 * Send failure JSON back to JS.
	 *
	 * @param res
	 * @param message
	 */
	private static void sendError(String res, String message) {
		// Errors use the same framed stdout channel, with the message wrapped by CommUtil and
		// keyed by res.
		String responseJson = CommUtil.constructErrorMsg(message);
		Map<String, Object> response = new HashMap<>();
		response.put(res, responseJson);
		sendSuccess(gson.toJson(response));
	}
}
