/*
 * Browser applet that connects page JavaScript to smart card listing, PKCS11 library selection and
 * signing. On init it captures the page window, reads the page's chosen base name and pushes a
 * card and certificate listing to the page. Afterwards the page calls jsCall with one of three
 * allowed method names, which are invoked by reflection on a new JanaApplet instance. Each
 * operation re-reads the base name and dispatches to the shared static Jana, Mirko or Vilma base
 * object. Replies go back as JSON through the page's javaCall function, using the static window
 * that init sets.
 */
package com.calnolix.jana;

import com.google.gson.Gson;
import com.calnolix.jana.base.JanaBase;
import com.calnolix.jana.base.MirkoBase;
import com.calnolix.jana.base.VilmaBase;
import com.calnolix.jana.common.CardUtil;
import com.calnolix.jana.common.CommUtil;
import com.calnolix.jana.common.LangUtil;
import com.calnolix.jana.common.MiscUtil;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JApplet;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JanaApplet extends JApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Passed to each base's sign call as the caller tag; JanaSigner passes its own tag instead.
	 */
	private static final String APPLET_CALLER = "JanaApplet";

	/**
	 * The three base objects are static, so every applet instance, including those jsCall creates,
	 * shares them and any state they hold.
	 */
	private static final JanaBase janaBase = new JanaBase();
	private static final String JANA_BASE_NAME = "Jana";
	private static final MirkoBase mirkoBase = new MirkoBase();
	private static final String MIRKO_BASE_NAME = "Mirko";
	private static final VilmaBase vilmaBase = new VilmaBase();
	private static final String VILMA_BASE_NAME = "Vilma";

	private static final ResourceBundle lang = LangUtil.setLang();

	private static Gson gson = new Gson();

	private static final Logger logger = LoggerFactory.getLogger(JanaApplet.class);

	/**
	 * Static so that the static sendSuccess and the instances created by jsCall reach the window
	 * captured in init.
	 */
	private static JSObject window;

	/** Methods the page's script may call through jsCall. */
	private static final List<String> PAGE_METHODS = Arrays.asList("getCardsAndCertificates", "loadChooseLibPathFrame", "signData");

	/** User selected new PKCS11 library path. */
	private String newPKCS11LibraryPath = "";

	/** Default base class if method call does not specify base class. */
	private static final String DEFAULT_BASE_CLASS = MIRKO_BASE_NAME;

	/** Jana Applet host base eg. Jana, Mirko, Vilma. */
	private transient String baseClass = DEFAULT_BASE_CLASS;

	/**
	 * Initialise the applet and send card and certificate info to JS.
	 */
	@Override
	public void init() {

		// Logging is configured from a classpath resource before any logger output is produced.
		PropertyConfigurator
				.configure(Thread.currentThread().getContextClassLoader().getResource("com/calnolix/jana/config/log4j.properties"));

		// Must run before getBaseClass and any send, because both use this window.
		window = JSObject.getWindow(this);

		window.call("unhide_applet", null);

		// Get Jana App Base.
		this.baseClass = this.getBaseClass();

		logger.debug("Jana Applet");
		logger.debug("Java version: " + System.getProperty("java.version"));

		// Sends the first listing unasked, so the page receives card data as soon as the applet
		// starts.
		getCardsAndCertificates();

	}

	/**
	 * Call Jana Applet method.
	 *
	 * @param function
	 *                  Function/method name to call.
	 * @param arguments
	 *                  Parameters to pass to function method being called.
	 */
	public void jsCall(final String function, final String arguments) {
		// Reflection runs inside doPrivileged, so the applet's own permissions apply rather than
		// those of the calling script; the returned "" is discarded.
		AccessController.doPrivileged(new PrivilegedAction<Object>() {

			@Override
			public Object run() {
				try {
					// Allow-list check: a name outside PAGE_METHODS returns without invoking
					// anything or replying.
					if (!PAGE_METHODS.contains(function)) {
						return "";
					}
					// A new instance is created for each call, so instance fields such as
					// newPKCS11LibraryPath are set on that instance and not on the applet the page
					// holds.
					Class c = Class.forName("com.calnolix.jana.JanaApplet");
					Object o = c.newInstance();

					// With null arguments only a declared no-arg method can match; among the
					// allowed names that is getCardsAndCertificates, and the others raise
					// NoSuchMethodException, which is logged.
					if (arguments == null) {
						Class[] paramTypes = {};
						Method method
								= c.getDeclaredMethod(function, paramTypes);
						method.invoke(o, (Object[]) new String[] {});
					} else {
						// getMethod finds the public one-String overloads loadChooseLibPathFrame
						// and signData.
						c.getMethod(function, String.class).invoke(o, arguments);
					}

				} catch (Exception e) {
					// Any failure, including exceptions thrown inside the invoked method, is only
					// logged, and the page gets no reply.
					logger.debug("Method call error", e);
				}
				return "";
			}
		});
	}

	/**
	 * Get then check Jana Applet App base is supported otherwise return
	 * default {@link #DEFAULT_BASE_CLASS}.
	 *
	 * @return String of host Jana Applet App base.
	 */
	private String getBaseClass() {
		// Falls back to a fresh window lookup when the static window has not been set yet.
		JSObject win = window;
		if (win == null) {
			win = JSObject.getWindow(this);
		}
		String baseClassName = (String) win.call("getBaseClass");

		// Null, empty or unsupported names all fall back to "Mirko"; for example, a page returning
		// "" yields "Mirko".
		if (baseClassName == null || baseClassName.isEmpty()) {
			baseClassName = DEFAULT_BASE_CLASS;
		} else {
			if (!MiscUtil.isBaseClassSupported(baseClassName)) {
				baseClassName = DEFAULT_BASE_CLASS;
			}
		}
		logger.debug("Jana App Base: {}", baseClassName);
		return baseClassName;
	}

	/**
	 * Get major card and certificate info and send to Jana JS.
	 */
	public void getCardsAndCertificates() {
		// Re-read on every call, so the page can switch base between requests.
		this.baseClass = this.getBaseClass();

		// Stays empty if no case matches, giving {"getCardsAndCertificates":{}}.
		Map<String, Map<String, Map<String, String>>> resultObj = new HashMap<>();
		try {
			switch (this.baseClass) {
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

			Map<String, Object> results = new HashMap<>();
			results.put("getCardsAndCertificates", resultObj);
			sendSuccess(gson.toJson(results));

		} catch (Exception e) {
			// Any exception from the base becomes a localized error reply under the same key.
			sendError("getCardsAndCertificates", lang.getString("errCardInfoGet"));
		}

	}

	/**
	 * Load Choose PKCS11 Library Path dialog.
	 *
	 * @param params
	 */
	public void loadChooseLibPathFrame(String params) {
		this.setNewPKCS11LibPath(params, null);

		Map<String, Object> results = new HashMap<>();
		// The reply key is "setUserLibPath", whereas JanaSigner replies under
		// "loadChooseLibPathFrame".
		results.put("setUserLibPath", this.newPKCS11LibraryPath);
		sendSuccess(gson.toJson(results));
	}

	/**
	 * Set new PKCS11 Provider Library Path.
	 *
	 * @param params
	 * @param errMsg
	 */
	public void setNewPKCS11LibPath(String params, String errMsg) {
		this.baseClass = this.getBaseClass();

		// Params are pipe-separated: field 0 is the terminal index and field 2 the ATR; field 1 is
		// not read. For "1|a|b" the terminal is 1 and the ATR is "b". Too few fields or a
		// non-numeric index throws, and jsCall logs it.
		String[] paramArray = params.split("\\|");
		int terminalIndex = Integer.parseInt(paramArray[0]);
		String atr = paramArray[2];

		try {
			// Refreshes the terminal list before selecting by index; a failure here is logged and
			// selection still proceeds.
			CardUtil.getTerminalList();
		} catch (Exception e) {
			logger.debug("Setting New PKCS11 Library Path Error", e);
		}

		CardUtil.setTerminalCard(terminalIndex);

		// The default prompt is used when errMsg is null.
		String convertedErrMsg = null;
		if (errMsg == null) {
			convertedErrMsg = lang.getString("msgChooseCryptoDevicePath");
		}

		switch (this.baseClass) {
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

		// Reads back whatever path the dialog left in the base.
		String pkcs11LibPath = null;
		switch (this.baseClass) {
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

		// A null path triggers one retry with the wrong-driver message, for Mirko and Jana only;
		// if the retry fails, the field keeps its previous value.
		if (pkcs11LibPath != null) {
			this.newPKCS11LibraryPath = pkcs11LibPath;
		} else {
			errMsg = lang.getString("msgDriverWrongDialog");
			switch (this.baseClass) {
			case MIRKO_BASE_NAME:
				if (mirkoBase.chooseLibPath(atr, errMsg, null)) {
					this.newPKCS11LibraryPath = mirkoBase.getPkcsLibPath();
				}
				break;
			case JANA_BASE_NAME:
				if (janaBase.chooseLibPath(atr, errMsg, null)) {
					this.newPKCS11LibraryPath = janaBase.getPkcsLibPath();
				}
				break;
			case VILMA_BASE_NAME:
			default:
				break;
			}
		}

	}

	/**
	 * Sign data and send to Jana JS.
	 *
	 * @param params
	 */
	public void signData(String params) { // Sign digest
		this.baseClass = this.getBaseClass();

		// Params are '$'-separated as key details, library path, serial number and data; the key
		// details are pipe-separated with the slot at index 1 and the ATR at index 2. For
		// "k|2|A$lib$sn$d" the slot is 2 and the ATR is "A".
		String[] paramsArray = params.split("\\$");
		String keyDetailsStr = paramsArray[0];
		String pkcs11LibPath = paramsArray[1];
		String serialNumber = paramsArray[2];
		String data = paramsArray[3];

		String[] keyArray = keyDetailsStr.split("\\|");
		int slotNo = Integer.parseInt(keyArray[1]);
		String atr = keyArray[2];

		// An ATR containing "mscapi" forces the Vilma base, whatever the page returned.
		if (atr.contains("mscapi")) {
			this.baseClass = VILMA_BASE_NAME;
		}

		String finalSignedDocument = null;

		switch (this.baseClass) {
		case MIRKO_BASE_NAME:
			finalSignedDocument
					= mirkoBase.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLET_CALLER);
			break;
		case JANA_BASE_NAME:
			finalSignedDocument
					= janaBase.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLET_CALLER);
			break;
		case VILMA_BASE_NAME:
			finalSignedDocument
					= vilmaBase.sign(slotNo, pkcs11LibPath, serialNumber, data, APPLET_CALLER);
			break;
		default:
			break;
		}

		Map<String, Object> resultObj = new HashMap<>();
		// The signed result is returned under "saveSignedData".
		resultObj.put("saveSignedData", finalSignedDocument);
		sendSuccess(gson.toJson(resultObj));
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
	 * Send failure JSON back to JS.
	 *
	 * @param res
	 * @param message
	 */
	public void sendError(String res, String message) {
		// The String from constructErrorMsg is stored as a string value, so Gson writes it quoted
		// inside the outer object keyed by res.
		String responseJson = CommUtil.constructErrorMsg(message);
		Map<String, Object> response = new HashMap<>();
		response.put(res, responseJson);

		try {
			Object[] msg = {gson.toJson(response)};
			// The page's javaCall receives the JSON as its single argument; a JSException is only
			// logged.
			window.call("javaCall", msg);
		} catch (JSException e) {
			logger.debug("Send error message to JS Error", e);

		}
	}

	/**
	 * Send success JSON to JS.
	 *
	 * @param response
	 */
	public static void sendSuccess(String response) {
		try {
			Object[] msg = {response};
			window.call("javaCall", msg);
		} catch (JSException e) {
			logger.debug("Send success message to JS Error", e);

		}
	}
}
