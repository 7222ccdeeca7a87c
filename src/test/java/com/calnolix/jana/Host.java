package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the card that src/test/make-card.sh makes, and runs of the project's programs
 * started as their users start them, with bin/jana-java, in a process of their own.
 */
final class Host {

	static final String CARD_ATR = "3B8F8001804F0CA0000003060300030000000068";

	/** The token's module among the common paths of cards.ini, for the machine's architecture. */
	static final String COMMON_PATH = "/usr/lib/" + (System.getProperty("os.arch").equals("aarch64") ? "aarch64" : "x86_64")
			+ "-linux-gnu/softhsm/libsofthsm2.so";

	private static final Path CARD = Paths.get("target/card").toAbsolutePath();

	private static Properties card;

	private Host() {
	}

	/** The card's slot, reader and module; the card is made once a test run. */
	static synchronized Properties card() throws Exception {
		if (card == null) {
			Process make = new ProcessBuilder("sh", "src/test/make-card.sh", CARD.toString()).redirectOutput(Redirect.DISCARD).start();
			assertEquals(0, make.waitFor());
			card = new Properties();
			try (InputStream in = new FileInputStream(CARD.resolve("card.properties").toFile())) {
				card.load(in);
			}
		}
		return card;
	}

	static String slot() throws Exception {
		return card().getProperty("slot");
	}

	static String library() throws Exception {
		return card().getProperty("module");
	}

	/** The stand-in reader holding the token, by the token slot's name. */
	static String tokenReader(String atr) throws Exception {
		return card().getProperty("reader") + "=" + atr;
	}

	/** A user's home folder of its own, for the user settings file. */
	static Path newHome() throws IOException {
		Files.createDirectories(CARD.getParent());
		return Files.createTempDirectory(CARD.getParent(), "home");
	}

	/** The user settings file of the libraries in that home. */
	static Path settings(Path home) {
		return home.resolve(".ultima/pkcs11libs.txt");
	}

	/**
	 * Runs a main class with the card, the readers (jana.readers setting) and the Windows store,
	 * the person answering dialogs (see Person), and stdin in pieces, 3 s apart; gives what it wrote
	 * on stdout and its stderr. A folder "classes" in the home comes first on the class path (a
	 * test's own config).
	 */
	static String[] run(Path home, String readers, String answers, byte[][] stdin, String... mainAndArgs) throws Exception {
		List<String> command = new ArrayList<>(List.of("bin/jana-java", "-Duser.home=" + home, "-Djana.readers=" + readers,
				"-Djana.windowsStore=" + CARD.resolve("store.p12"), "-Djana.windowsStorePassword=secret", "-Dperson.answers=" + answers,
				"-cp", home.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"), Person.class.getName()));
		command.addAll(List.of(mainAndArgs));
		Path out = Files.createTempFile(CARD.getParent(), "out", ".bin");
		Path err = Files.createTempFile(CARD.getParent(), "err", ".txt");
		ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out.toFile()).redirectError(err.toFile());
		builder.environment().put("SOFTHSM2_CONF", CARD.resolve("softhsm2.conf").toString());
		builder.environment().remove("JDK_JAVA_OPTIONS");
		Process process = builder.start();
		for (int i = 0; i < stdin.length; i++) {
			Thread.sleep(i == 0 ? 0 : 3000);
			process.getOutputStream().write(stdin[i]);
			process.getOutputStream().flush();
		}
		process.getOutputStream().close();
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		process.destroyForcibly();
		assertTrue(ended, "ended in time: " + Files.readString(err));
		return new String[] {new String(Files.readAllBytes(out), StandardCharsets.ISO_8859_1), Files.readString(err)};
	}

	/** Sends one request to JanaSigner as the browser does; gives the reply frames and stderr last. */
	static List<String> ask(Path home, String readers, String answers, String request) throws Exception {
		byte[] json = request.getBytes(StandardCharsets.UTF_8);
		byte[] stdin = ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length).put(json).array();
		String[] outAndErr = run(home, readers, answers, new byte[][] {stdin}, JanaSigner.class.getName());
		ByteBuffer out = ByteBuffer.wrap(outAndErr[0].getBytes(StandardCharsets.ISO_8859_1)).order(ByteOrder.LITTLE_ENDIAN);
		List<String> frames = new ArrayList<>();
		while (out.remaining() >= 4) {
			byte[] frame = new byte[out.getInt()];
			out.get(frame);
			frames.add(new String(frame, StandardCharsets.UTF_8));
		}
		assertEquals(0, out.remaining(), "stdout holds frames alone");
		frames.add(outAndErr[1]);
		return frames;
	}

	/** A JSON object the program sent. */
	static JsonObject json(String text) {
		return JsonParser.parseString(text).getAsJsonObject();
	}

	/** The token's card in a getCardsAndCertificates answer, by the reader's card ATR. */
	static JsonObject tokenCard(List<String> frames, String atr) throws Exception {
		return json(frames.get(0)).getAsJsonObject("getCardsAndCertificates").getAsJsonObject("0|" + slot() + "|" + atr);
	}

	/** A card's certificates in a getCardsAndCertificates answer: serial to decoded subject. */
	static Map<String, String> certificates(JsonObject card) {
		Map<String, String> certificates = new TreeMap<>();
		card.getAsJsonObject("cardCertificates").entrySet().forEach(certificate -> certificates.put(certificate.getKey(),
				new String(Base64.getDecoder().decode(certificate.getValue().getAsString()), StandardCharsets.UTF_8)));
		return certificates;
	}

	/** A card's decoded description in a getCardsAndCertificates answer. */
	static String description(JsonObject card) {
		return new String(Base64.getDecoder().decode(card.getAsJsonObject("cardDescription").get("0").getAsString()), StandardCharsets.UTF_8);
	}

	/** A certificate that make-card put in card.p12 (on the token) or store.p12 (the Windows store). */
	static X509Certificate certificate(String file, String alias) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		card();
		try (InputStream in = new FileInputStream(CARD.resolve(file).toFile())) {
			store.load(in, "secret".toCharArray());
		}
		return (X509Certificate) store.getCertificate(alias);
	}

	static String serial(String file, String alias) throws Exception {
		return certificate(file, alias).getSerialNumber().toString();
	}

	/** The text of an ERROR$ answer. */
	static String error(String answer) {
		assertTrue(answer.startsWith("ERROR$"), answer);
		return new String(Base64.getDecoder().decode(answer.substring(6)), StandardCharsets.UTF_8);
	}

	/** The data to sign: the items joined with commas, in base64. */
	static String data(String... items) {
		return Base64.getEncoder().encodeToString(String.join(",", items).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Checks a signData answer: "$item$signature," per item, the certificate, ",SHA-256", each
	 * signature verifying over the item with the certificate's key. Gives the certificate.
	 */
	static X509Certificate verifySigned(String answer, String... items) throws Exception {
		String[] parts = new String(Base64.getUrlDecoder().decode(answer), StandardCharsets.UTF_8).split(",");
		assertEquals(items.length + 2, parts.length, answer);
		assertEquals("SHA-256", parts[items.length + 1]);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(parts[items.length])));
		for (int i = 0; i < items.length; i++) {
			String[] signed = parts[i].split("\\$");
			assertEquals(items[i], signed[1]);
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(certificate.getPublicKey());
			signature.update(items[i].getBytes(StandardCharsets.ISO_8859_1));
			assertTrue(signature.verify(Base64.getDecoder().decode(signed[2])), "signature of " + items[i]);
		}
		return certificate;
	}
}
