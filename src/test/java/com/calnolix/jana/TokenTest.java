package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cards, certificates and signing through the Jana and Mirko bases, on the SoftHSM token. */
class TokenTest {

	static final String COMMON_PATH = "/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so";

	static String slot;

	static String library;

	static KeyStore card;

	@BeforeAll
	static void makeCard() throws Exception {
		slot = Host.card().getProperty("slot");
		library = Host.card().getProperty("module");
		card = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/card/card.p12")) {
			card.load(in, "secret".toCharArray());
		}
	}

	static String serial(String alias) throws Exception {
		return ((X509Certificate) card.getCertificate(alias)).getSerialNumber().toString();
	}

	/** The cards of a getCardsAndCertificates answer. */
	static JsonObject cards(List<String> frames) {
		return JsonParser.parseString(frames.get(0)).getAsJsonObject().getAsJsonObject("getCardsAndCertificates");
	}

	/** A card's certificates: serial to subject. */
	static Map<String, String> certificates(JsonObject card) {
		Map<String, String> certificates = new TreeMap<>();
		card.getAsJsonObject("cardCertificates").entrySet().forEach(certificate -> certificates.put(certificate.getKey(),
				new String(Base64.getDecoder().decode(certificate.getValue().getAsString()), StandardCharsets.UTF_8)));
		return certificates;
	}

	/** The signData answer of signing the items with the certificate, the PIN dialog answered as given. */
	static String sign(String base, String serial, String answers, String... items) throws Exception {
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), answers, "{\"method\":\"signData\",\"params\":\"0|"
				+ slot + "|" + Host.CARD_ATR + "$" + library + "$" + serial + "$" + Host.data(items) + base + "\"}");
		for (int i = 0; i < frames.size() - 2; i++) {
			assertEquals("{\"updateProgressBar\":" + (i + 1) + "}", frames.get(i), frames.toString());
		}
		return JsonParser.parseString(frames.get(frames.size() - 2)).getAsJsonObject().get("signData").getAsString();
	}

	@Test
	void listsTheSigningCertificatesOfTheTokenAndStoresItsLibrary() throws Exception {
		Map<String, String> expected = new TreeMap<>(Map.of(serial("sign-one"), "CN=Ana Signer One", serial("sign-two"), "CN=Ben Signer Two"));
		for (String base : new String[] {"Jana", "Mirko", ""}) {
			Path home = Host.newHome();
			List<String> frames = Host.ask(home, Host.tokenReader(Host.CARD_ATR), "",
					"{\"method\":\"getCardsAndCertificates\",\"params\":\"" + base + "\"}");
			JsonObject cards = cards(frames);
			assertEquals(1, cards.size(), frames.toString());
			JsonObject card = cards.getAsJsonObject("0|" + slot + "|" + Host.CARD_ATR);
			assertEquals(COMMON_PATH, card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());
			assertEquals(expected, certificates(card), base);
			String description = new String(Base64.getDecoder().decode(card.getAsJsonObject("cardDescription").get("0").getAsString()));
			assertTrue(description.endsWith("SoftHSM project - Jana Card"), description);
			assertEquals(List.of(Host.CARD_ATR + "$" + COMMON_PATH), Files.readAllLines(Host.settings(home)));
		}
	}

	@Test
	void findsTheLibraryInTheUserSettingsFileThenByAtrThenInTheCommonPaths() throws Exception {
		Path home = Host.newHome();
		Path userLibrary = Files.createSymbolicLink(home.resolve("card-module.so"), Path.of(library));
		Files.createDirectories(Host.settings(home).getParent());
		Files.writeString(Host.settings(home), Host.CARD_ATR + "$" + userLibrary + "\n");
		JsonObject card = cards(Host.ask(home, Host.tokenReader(Host.CARD_ATR), "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"Jana\"}"))
				.getAsJsonObject("0|" + slot + "|" + Host.CARD_ATR);
		assertEquals(userLibrary.toString(), card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());

		// smartcard.1 of cards.ini: 3BD518008131FE7D8073C82110__ in /usr/lib/softhsm/
		String listedAtr = "3BD518008131FE7D8073C82110A5";
		card = cards(Host.ask(Host.newHome(), Host.tokenReader(listedAtr), "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"Mirko\"}"))
				.getAsJsonObject("0|" + slot + "|" + listedAtr);
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());
	}

	@Test
	void signsEachItemWithTheKeyOfTheAskedCertificate() throws Exception {
		X509Certificate signer = Host.verifySigned(sign("", serial("sign-one"), "1234|Confirm", "first", "second"), "first", "second");
		assertEquals(card.getCertificate("sign-one"), signer);
		signer = Host.verifySigned(sign("$Jana", serial("sign-two"), "1234|Confirm", "one", "two", "three"), "one", "two", "three");
		assertEquals(card.getCertificate("sign-two"), signer);
		for (String alias : new String[] {"sign-one", "sign-two"}) {
			signer = Host.verifySigned(sign("$Mirko", serial(alias), "1234|Confirm", "alpha", "beta"), "alpha", "beta");
			assertEquals(card.getCertificate(alias), signer);
		}
	}

	@Test
	void aWrongPinIsAskedAgainByJanaAndRefusedByMirko() throws Exception {
		Path home = Host.newHome();
		List<String> frames = Host.ask(home, Host.tokenReader(Host.CARD_ATR), "0000|Confirm;1234|Confirm", "{\"method\":\"signData\",\"params\":\"0|"
				+ slot + "|" + Host.CARD_ATR + "$" + library + "$" + serial("sign-one") + "$" + Host.data("item") + "$Jana\"}");
		assertEquals(List.of("dialog: Jana Signer / Enter the PIN of your card", "dialog: Jana Signer / Enter the PIN of your card / Wrong PIN."),
				frames.get(frames.size() - 1).lines().filter(line -> line.startsWith("dialog:")).collect(Collectors.toList()));
		Host.verifySigned(JsonParser.parseString(frames.get(1)).getAsJsonObject().get("signData").getAsString(), "item");

		assertEquals("Wrong PIN.", Host.error(sign("$Mirko", serial("sign-one"), "0000|Confirm", "item")));
	}

	@Test
	void aSerialOnNoCertificateOrASlotWithoutTokenAnswersAnError() throws Exception {
		String unknown = new BigInteger(serial("sign-one")).add(BigInteger.ONE).toString();
		assertEquals("The private key of the signing certificate was not found.", Host.error(sign("$Jana", unknown, "1234|Confirm", "item")));
		assertEquals("No hash algorithm fits the length of the signing key.", Host.error(sign("$Mirko", unknown, "1234|Confirm", "item")));

		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), "", "{\"method\":\"signData\",\"params\":\"0|42|"
				+ Host.CARD_ATR + "$" + library + "$" + serial("sign-one") + "$" + Host.data("item") + "\"}");
		assertEquals("No card is in the chosen slot.", Host.error(JsonParser.parseString(frames.get(0)).getAsJsonObject().get("signData").getAsString()));
	}
}
