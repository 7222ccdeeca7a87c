package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Windows certificate store: the Vilma base, and cards whose certificates the store serves. */
class WindowsStoreTest {

	/** atr.mscapi of cards.ini: its certificates are those of "signature card ca". */
	static final String MSCAPI_ATR = "3BFF9600008131804380318065B0850300EF120FFE82900066";

	static KeyStore store;

	@BeforeAll
	static void makeStore() throws Exception {
		Host.card();
		store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/card/store.p12")) {
			store.load(in, "secret".toCharArray());
		}
	}

	static String serial(String alias) throws Exception {
		return ((X509Certificate) store.getCertificate(alias)).getSerialNumber().toString();
	}

	/** The store entry of a getCardsAndCertificates answer. */
	static JsonObject storeCard(List<String> frames) {
		return JsonParser.parseString(frames.get(0)).getAsJsonObject().getAsJsonObject("getCardsAndCertificates").getAsJsonObject("0|0|mscapi|");
	}

	static String description(JsonObject card) {
		return new String(Base64.getDecoder().decode(card.getAsJsonObject("cardDescription").get("0").getAsString()), StandardCharsets.UTF_8);
	}

	@Test
	void listsTheUnexpiredSigningCertificatesOfTheAllowedIssuers() throws Exception {
		JsonObject card = storeCard(Host.ask(Host.newHome(), "", "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"Vilma\"}"));
		assertEquals("Windows Certificate Store", description(card));
		assertEquals(Map.of(serial("store-one"), "store-one CN=Cid Store One (CN=Jana Test Qualified CA)",
				serial("store-two"), "store-two CN=Dan Store Two (CN=Jana Test Qualified CA)"), TokenTest.certificates(card));
	}

	@Test
	void aCardServedByTheStoreListsTheCertificatesOfItsIssuerUnderItsName() throws Exception {
		String readers = Host.tokenReader(Host.CARD_ATR) + ";Store card reader=" + MSCAPI_ATR;
		for (String base : new String[] {"Jana", "Mirko"}) {
			List<String> frames = Host.ask(Host.newHome(), readers, "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"" + base + "\"}");
			assertEquals(2, JsonParser.parseString(frames.get(0)).getAsJsonObject().getAsJsonObject("getCardsAndCertificates").size(), frames.toString());
			JsonObject card = storeCard(frames);
			assertEquals("Qualified Signature Card", description(card));
			assertEquals(Map.of(serial("card-one"), "card-one CN=Hal Card One (CN=Jana Signature Card CA)"), TokenTest.certificates(card));
		}
	}

	@Test
	void signsWithAStoreCertificateForTheVilmaBaseOrAnMscapiAtrField() throws Exception {
		String[] keys = {"0|0|mscapi|$WindowsStore$" + serial("store-one") + "$" + Host.data("one", "two"),
				"0|0|" + Host.CARD_ATR + "$WindowsStore$" + serial("store-two") + "$" + Host.data("one", "two") + "$Vilma"};
		String[] aliases = {"store-one", "store-two"};
		for (int i = 0; i < keys.length; i++) {
			List<String> frames = Host.ask(Host.newHome(), "", "", "{\"method\":\"signData\",\"params\":\"" + keys[i] + "\"}");
			assertEquals(List.of("{\"updateProgressBar\":1}", "{\"updateProgressBar\":2}"), frames.subList(0, 2));
			String answer = JsonParser.parseString(frames.get(2)).getAsJsonObject().get("signData").getAsString();
			assertEquals(store.getCertificate(aliases[i]), Host.verifySigned(answer, "one", "two"));
		}
		List<String> frames = Host.ask(Host.newHome(), "", "", "{\"method\":\"signData\",\"params\":\"0|0|mscapi|$WindowsStore$12345$"
				+ Host.data("one") + "\"}");
		assertEquals("The Windows certificate store has no private key for this certificate.",
				Host.error(JsonParser.parseString(frames.get(0)).getAsJsonObject().get("signData").getAsString()));
	}

	@Test
	void choosingALibraryForTheStoreOnlyTellsItNeedsNone() throws Exception {
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), "|OK;|OK",
				"{\"method\":\"loadChooseLibPathFrame\",\"params\":\"0|0|" + Host.CARD_ATR + "|Vilma\"}");
		assertEquals("{\"loadChooseLibPathFrame\":\"\"}", frames.get(0));
		assertEquals(List.of("dialog: Information / The Windows certificate store needs no library path.",
				"dialog: Information / The Windows certificate store needs no library path."),
				frames.get(1).lines().filter(line -> line.startsWith("dialog:")).collect(Collectors.toList()));
	}
}
