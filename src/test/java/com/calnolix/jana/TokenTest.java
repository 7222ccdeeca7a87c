/*
 * Checks listing, module lookup and signing on the SoftHSM token through the Jana and Mirko bases
 * and the default one. Each request goes to JanaSigner in its own process. sign builds a signData
 * request for the token's slot, ATR and module. It checks that every frame before the answer is a
 * progress update numbered from 1, then returns the signData text. The tests verify that text
 * against card.p12 or decode it as an error.
 */
package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Cards, certificates and signing through the Jana and Mirko bases, on the SoftHSM token. */
class TokenTest {

	/** The signData answer of signing the items with the certificate, the PIN dialog answered as given. */
	static String sign(String base, String serial, String answers, String... items) throws Exception {
		// A given base is passed with its leading $ and joined directly after the base64 data.
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), answers, "{\"method\":\"signData\",\"params\":\"0|"
				+ Host.slot() + "|" + Host.CARD_ATR + "$" + Host.library() + "$" + serial + "$" + Host.data(items) + base + "\"}");
		// The last two frames are the answer and stderr, so with three items the frames run 1, 2,
		// 3, answer, stderr.
		for (int i = 0; i < frames.size() - 2; i++) {
			assertEquals("{\"updateProgressBar\":" + (i + 1) + "}", frames.get(i), frames.toString());
		}
		return Host.json(frames.get(frames.size() - 2)).get("signData").getAsString();
	}

	@Test
	void listsTheSigningCertificatesOfTheTokenAndStoresItsLibrary() throws Exception {
		Map<String, String> expected = Map.of(Host.serial("card.p12", "sign-one"), "CN=Ana Signer One",
				Host.serial("card.p12", "sign-two"), "CN=Ben Signer Two");
		// Each base, the empty one included, must list the same card, module, subjects and
		// settings line.
		for (String base : new String[] {"Jana", "Mirko", ""}) {
			Path home = Host.newHome();
			List<String> frames = Host.ask(home, Host.tokenReader(Host.CARD_ATR), "",
					"{\"method\":\"getCardsAndCertificates\",\"params\":\"" + base + "\"}");
			assertEquals(1, Host.json(frames.get(0)).getAsJsonObject("getCardsAndCertificates").size(), frames.toString());
			JsonObject card = Host.tokenCard(frames, Host.CARD_ATR);
			// A new home has no settings file, so the module is found among the common paths, and
			// then it is written to the settings file.
			assertEquals(Host.COMMON_PATH, card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());
			assertEquals(expected, Host.certificates(card), base);
			assertTrue(Host.description(card).endsWith("SoftHSM project - Jana Card"), Host.description(card));
			assertEquals(List.of(Host.CARD_ATR + "$" + Host.COMMON_PATH), Files.readAllLines(Host.settings(home)));
		}
	}

	@Test
	void findsTheLibraryInTheUserSettingsFileThenByAtrThenInTheCommonPaths() throws Exception {
		Path home = Host.newHome();
		// The entry points to a symlink, so the reported path shows that the settings file's entry
		// was used exactly as written.
		Path userLibrary = Files.createSymbolicLink(home.resolve("card-module.so"), Path.of(Host.library()));
		Files.createDirectories(Host.settings(home).getParent());
		Files.writeString(Host.settings(home), Host.CARD_ATR + "$" + userLibrary + "\n");
		JsonObject card = Host.tokenCard(Host.ask(home, Host.tokenReader(Host.CARD_ATR), "",
				"{\"method\":\"getCardsAndCertificates\",\"params\":\"Jana\"}"), Host.CARD_ATR);
		assertEquals(userLibrary.toString(), card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());

		// smartcard.1 of cards.ini: 3BD518008131FE7D8073C82110__ in /usr/lib/softhsm/
		String listedAtr = "3BD518008131FE7D8073C82110A5";
		card = Host.tokenCard(Host.ask(Host.newHome(), Host.tokenReader(listedAtr), "",
				"{\"method\":\"getCardsAndCertificates\",\"params\":\"Mirko\"}"), listedAtr);
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());
	}

	@Test
	void signsEachItemWithTheKeyOfTheAskedCertificate() throws Exception {
		// The empty base, Jana and Mirko each sign every item. verifySigned returns the
		// certificate in the answer, and it must be the one asked for.
		assertEquals(Host.certificate("card.p12", "sign-one"),
				Host.verifySigned(sign("", Host.serial("card.p12", "sign-one"), "1234|Confirm", "first", "second"), "first", "second"));
		assertEquals(Host.certificate("card.p12", "sign-two"), Host.verifySigned(sign("$Jana", Host.serial("card.p12", "sign-two"),
				"1234|Confirm", "one", "two", "three"), "one", "two", "three"));
		for (String alias : new String[] {"sign-one", "sign-two"}) {
			assertEquals(Host.certificate("card.p12", alias),
					Host.verifySigned(sign("$Mirko", Host.serial("card.p12", alias), "1234|Confirm", "alpha", "beta"), "alpha", "beta"));
		}
	}

	@Test
	void aWrongPinIsAskedAgainByJanaAndRefusedByMirko() throws Exception {
		// Jana's first PIN is wrong and the second is right. Frame 0 is the single item's progress
		// update and frame 1 is the signed answer.
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), "0000|Confirm;1234|Confirm", "{\"method\":\"signData\",\"params\":\"0|"
				+ Host.slot() + "|" + Host.CARD_ATR + "$" + Host.library() + "$" + Host.serial("card.p12", "sign-one") + "$" + Host.data("item") + "$Jana\"}");
		assertEquals(List.of("dialog: Jana Signer / Enter the PIN of your card", "dialog: Jana Signer / Enter the PIN of your card / Wrong PIN."),
				frames.get(frames.size() - 1).lines().filter(line -> line.startsWith("dialog:")).collect(Collectors.toList()));
		Host.verifySigned(Host.json(frames.get(1)).get("signData").getAsString(), "item");

		// Mirko gets one PIN and answers with the error instead of asking again.
		assertEquals("Wrong PIN.", Host.error(sign("$Mirko", Host.serial("card.p12", "sign-one"), "0000|Confirm", "item")));
	}

	@Test
	void aSerialOnNoCertificateOrASlotWithoutTokenAnswersAnError() throws Exception {
		// One more than a real serial, so no certificate on the token has it.
		String unknown = new BigInteger(Host.serial("card.p12", "sign-one")).add(BigInteger.ONE).toString();
		assertEquals("The private key of the signing certificate was not found.", Host.error(sign("$Jana", unknown, "1234|Confirm", "item")));
		// The two bases report the same missing certificate with different errors.
		assertEquals("No hash algorithm fits the length of the signing key.", Host.error(sign("$Mirko", unknown, "1234|Confirm", "item")));

		// Slot 42 holds no token, so the error comes as the first frame, with no progress update
		// and no PIN dialog answered.
		List<String> frames = Host.ask(Host.newHome(), Host.tokenReader(Host.CARD_ATR), "", "{\"method\":\"signData\",\"params\":\"0|42|"
				+ Host.CARD_ATR + "$" + Host.library() + "$" + Host.serial("card.p12", "sign-one") + "$" + Host.data("item") + "\"}");
		assertEquals("No card is in the chosen slot.", Host.error(Host.json(frames.get(0)).get("signData").getAsString()));
	}
}
