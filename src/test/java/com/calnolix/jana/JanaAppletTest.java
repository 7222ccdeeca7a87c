/*
 * Runs the example page host in a process of its own with a base, a function and its argument, and
 * checks what the page's window printed. page starts PageHost through Host.run, which puts Person
 * in front to answer dialogs. Each printed line is unhide_applet or a javaCall message, and stderr
 * is the last entry. message turns a javaCall line into its JSON.
 */
package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnolix.jana.example.PageHost;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** JanaApplet as the example page hosts it: what the page's window is called with. */
class JanaAppletTest {

	/** The lines the page printed (unhide_applet, then the javaCall messages), stderr last. */
	static List<String> page(Path home, String answers, String base, String... functionAndArgument) throws Exception {
		List<String> command = new ArrayList<>(List.of(PageHost.class.getName(), base));
		command.addAll(List.of(functionAndArgument));
		String[] outAndErr = Host.run(home, Host.tokenReader(Host.CARD_ATR), answers, new byte[0][], command.toArray(new String[0]));
		List<String> lines = new ArrayList<>(outAndErr[0].lines().collect(Collectors.toList()));
		lines.add(outAndErr[1]);
		// Every run must start with unhide_applet; if not, the whole list, stderr included, is the
		// failure text.
		assertEquals("unhide_applet", lines.get(0), lines.toString());
		return lines;
	}

	static JsonObject message(String line) {
		assertTrue(line.startsWith("javaCall "), line);
		return Host.json(line.substring("javaCall ".length()));
	}

	@Test
	void initSendsTheCardsOfThePagesBaseAndAskingSendsThemAgain() throws Exception {
		// Each base name is paired with the start of the token's description it yields: only Jana
		// gives its own card name, while Mirko, an empty base and an unknown name all give the
		// SoftHSM slot text.
		String[][] bases = {{"Jana", "Jana Card"}, {"Mirko", "SoftHSM slot ID"}, {"", "SoftHSM slot ID"}, {"Nonsense", "SoftHSM slot ID"}};
		for (String[] baseAndDescription : bases) {
			List<String> lines = page(Host.newHome(), "", baseAndDescription[0], "getCardsAndCertificates");
			// The cards message sent at init and the one sent on asking must be identical.
			assertEquals(lines.get(1), lines.get(2));
			List<String> frames = List.of(lines.get(1).substring("javaCall ".length()));
			assertTrue(Host.description(Host.tokenCard(frames, Host.CARD_ATR)).startsWith(baseAndDescription[1]), lines.get(1));
			assertEquals(2, Host.certificates(Host.tokenCard(frames, Host.CARD_ATR)).size());
		}
		JsonObject store = message(page(Host.newHome(), "", "Vilma", "getCardsAndCertificates").get(1))
				.getAsJsonObject("getCardsAndCertificates").getAsJsonObject("0|0|mscapi|");
		assertEquals(Map.of(Host.serial("store.p12", "store-one"), "store-one CN=Cid Store One (CN=Jana Test Qualified CA)",
				Host.serial("store.p12", "store-two"), "store-two CN=Dan Store Two (CN=Jana Test Qualified CA)"), Host.certificates(store));
	}

	@Test
	void signsTwoItemsWithTheBaseOfThePage() throws Exception {
		String tokenKey = "0|" + Host.slot() + "|" + Host.CARD_ATR + "$" + Host.library() + "$";
		// Each case gives the base, the key, the file and alias of the expected certificate, and
		// the dialog answers. Only the token cases answer a PIN dialog. The last case sends an
		// mscapi key to the store under the Mirko base.
		String[][] cases = {{"Mirko", tokenKey, "card.p12", "sign-one", "1234|Confirm"}, {"Jana", tokenKey, "card.p12", "sign-two", "1234|Confirm"},
				{"Vilma", "0|0|" + Host.CARD_ATR + "$WindowsStore$", "store.p12", "store-one", ""},
				{"Mirko", "0|0|mscapi|$WindowsStore$", "store.p12", "store-two", ""}};
		for (String[] c : cases) {
			List<String> lines = page(Host.newHome(), c[4], c[0], "signData", c[1] + Host.serial(c[2], c[3]) + "$" + Host.data("one", "two"));
			// After unhide_applet and the init message come one progress message per item, then
			// saveSignedData at index 4.
			assertEquals(List.of("javaCall {\"updateProgressBar\":1}", "javaCall {\"updateProgressBar\":2}"), lines.subList(2, 4));
			assertEquals(Host.certificate(c[2], c[3]), Host.verifySigned(message(lines.get(4)).get("saveSignedData").getAsString(), "one", "two"));
		}
	}

	@Test
	void aLibraryChosenInTheDialogIsStoredAndSentBack() throws Exception {
		Path home = Host.newHome();
		List<String> lines = page(home, Host.library() + "|Confirm", "Jana", "loadChooseLibPathFrame", "0|" + Host.slot() + "|" + Host.CARD_ATR);
		assertEquals("javaCall {\"setUserLibPath\":\"" + Host.library() + "\"}", lines.get(2));
		// The choice is kept as a single ATR$module line in the new home's settings file.
		assertEquals(List.of(Host.CARD_ATR + "$" + Host.library()), Files.readAllLines(Host.settings(home)));
	}

	@Test
	void aWrongPinOrAnUnknownSerialSendsTheBasesError() throws Exception {
		String key = "0|" + Host.slot() + "|" + Host.CARD_ATR + "$" + Host.library() + "$";
		// A wrong PIN under Mirko and an unknown serial under Jana each reach the page as an
		// ERROR$ saveSignedData right after the init message, with no progress message before it.
		List<String> lines = page(Host.newHome(), "0000|Confirm", "Mirko", "signData", key + Host.serial("card.p12", "sign-one") + "$" + Host.data("one"));
		assertEquals("Wrong PIN.", Host.error(message(lines.get(2)).get("saveSignedData").getAsString()));
		lines = page(Host.newHome(), "1234|Confirm", "Jana", "signData", key + "12345$" + Host.data("one"));
		assertEquals("The private key of the signing certificate was not found.", Host.error(message(lines.get(2)).get("saveSignedData").getAsString()));
	}
}
