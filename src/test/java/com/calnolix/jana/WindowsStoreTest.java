/*
 * Exercises the Windows certificate store, which Host.run, and one test here, point at the
 * store.p12 that make-card builds. Most tests go through JanaSigner: the Vilma base lists and
 * signs from the store, and a reader whose ATR cards.ini maps to mscapi gets the store's
 * certificates. One test drives VilmaBase in this JVM to check repeated signing and that no
 * progress thread is left behind.
 */
package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calnolix.jana.base.VilmaBase;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The Windows certificate store: the Vilma base, and cards whose certificates the store serves. */
class WindowsStoreTest {

	/** atr.mscapi of cards.ini: its certificates are those of "signature card ca". */
	static final String MSCAPI_ATR = "3BFF9600008131804380318065B0850300EF120FFE82900066";

	/** The store's entry in a getCardsAndCertificates answer. */
	static JsonObject storeCard(List<String> frames) {
		// The store's entry is keyed 0|0|mscapi| in both the Vilma answers and the mscapi-ATR
		// answers.
		return Host.json(frames.get(0)).getAsJsonObject("getCardsAndCertificates").getAsJsonObject("0|0|mscapi|");
	}

	@Test
	void listsTheUnexpiredSigningCertificatesOfTheAllowedIssuers() throws Exception {
		// No readers are given, so the store is listed without any card present.
		JsonObject card = storeCard(Host.ask(Host.newHome(), "", "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"Vilma\"}"));
		assertEquals("Windows Certificate Store", Host.description(card));
		// The map must hold exactly these two entries, so card-one, which store.p12 also holds
		// under another CA, is left out.
		assertEquals(Map.of(Host.serial("store.p12", "store-one"), "store-one CN=Cid Store One (CN=Jana Test Qualified CA)",
				Host.serial("store.p12", "store-two"), "store-two CN=Dan Store Two (CN=Jana Test Qualified CA)"), Host.certificates(card));
	}

	@Test
	void aCardServedByTheStoreListsTheCertificatesOfItsIssuerUnderItsName() throws Exception {
		// Two readers, the token and one with the mscapi ATR, so the answer holds two cards.
		String readers = Host.tokenReader(Host.CARD_ATR) + ";Store card reader=" + MSCAPI_ATR;
		for (String base : new String[] {"Jana", "Mirko"}) {
			List<String> frames = Host.ask(Host.newHome(), readers, "", "{\"method\":\"getCardsAndCertificates\",\"params\":\"" + base + "\"}");
			assertEquals(2, Host.json(frames.get(0)).getAsJsonObject("getCardsAndCertificates").size(), frames.toString());
			JsonObject card = storeCard(frames);
			assertEquals("Qualified Signature Card", Host.description(card));
			// Only the certificate under the card's issuer is listed, named by alias, subject and
			// issuer.
			assertEquals(Map.of(Host.serial("store.p12", "card-one"), "card-one CN=Hal Card One (CN=Jana Signature Card CA)"), Host.certificates(card));
		}
	}

	@Test
	void signsWithAStoreCertificateForTheVilmaBaseOrAnMscapiAtrField() throws Exception {
		String[] aliases = {"store-one", "store-two"};
		// One key names mscapi with the default base, the other the token's ATR with the Vilma
		// base. Both carry WindowsStore in place of a module path.
		String[] keys = {"0|0|mscapi|$WindowsStore$" + Host.serial("store.p12", aliases[0]) + "$" + Host.data("one", "two"),
				"0|0|" + Host.CARD_ATR + "$WindowsStore$" + Host.serial("store.p12", aliases[1]) + "$" + Host.data("one", "two") + "$Vilma"};
		for (int i = 0; i < keys.length; i++) {
			List<String> frames = Host.ask(Host.newHome(), "", "", "{\"method\":\"signData\",\"params\":\"" + keys[i] + "\"}");
			assertEquals(List.of("{\"updateProgressBar\":1}", "{\"updateProgressBar\":2}"), frames.subList(0, 2));
			assertEquals(Host.certificate("store.p12", aliases[i]), Host.verifySigned(Host.json(frames.get(2)).get("signData").getAsString(), "one", "two"));
		}
		// A serial that matches no store certificate gets an error as the first frame, with no
		// progress update before it.
		List<String> frames = Host.ask(Host.newHome(), "", "", "{\"method\":\"signData\",\"params\":\"0|0|mscapi|$WindowsStore$12345$"
				+ Host.data("one") + "\"}");
		assertEquals("The Windows certificate store has no private key for this certificate.",
				Host.error(Host.json(frames.get(0)).get("signData").getAsString()));
	}

	@Test
	void oneVilmaBaseSignsAgainAndLeavesNoProgressThreadAfterAnError() throws Exception {
		// Builds store.p12 and sets the same store properties that Host.run passes, because
		// VilmaBase runs in this JVM.
		Host.card();
		System.setProperty("jana.windowsStore", "target/card/store.p12");
		System.setProperty("jana.windowsStorePassword", "secret");
		VilmaBase vilma = new VilmaBase();
		// store-one twice checks that the same instance signs again with one certificate, then
		// store-two checks it with another.
		for (String alias : new String[] {"store-one", "store-one", "store-two"}) {
			assertEquals(Host.certificate("store.p12", alias), Host.verifySigned(vilma.sign(0, "WindowsStore", Host.serial("store.p12", alias),
					Host.data("one"), ""), "one"));
		}
		assertEquals("The Windows certificate store has no private key for this certificate.", Host.error(vilma.sign(0, "WindowsStore", "12345", Host.data("one"), "")));
		// The pause gives a progress thread time to end before every thread's stack is searched
		// for it.
		Thread.sleep(500);
		assertFalse(Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().endsWith("SignProgressThread")), "a progress thread still runs");
	}

	@Test
	void choosingALibraryForTheStoreOnlyTellsItNeedsNone() throws Exception {
		// Each OK closes an Information dialog, and the two answers cover the two dialogs that
		// show.
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), "|OK;|OK",
				"{\"method\":\"loadChooseLibPathFrame\",\"params\":\"0|0|" + Host.CARD_ATR + "|Vilma\"}");
		assertEquals("{\"loadChooseLibPathFrame\":\"\"}", frames.get(0));
		assertEquals(List.of("dialog: Information / The Windows certificate store needs no library path.",
				"dialog: Information / The Windows certificate store needs no library path."),
				frames.get(1).lines().filter(line -> line.startsWith("dialog:")).collect(Collectors.toList()));
	}
}
