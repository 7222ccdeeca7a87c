/*
 * Drives JanaSigner's library dialog with Person's answers, then checks the answer frame, the
 * dialogs seen and the user settings file. choose sends loadChooseLibPathFrame for the token's
 * slot and ATR with a base appended. dialogs keeps the dialog: lines that Person printed on
 * stderr, which is the last frame.
 */
package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Choosing the PKCS#11 library in the dialog, and the user settings file that keeps it. */
class LibraryChoiceTest {

	static List<String> choose(Path home, String base, String answers) throws Exception {
		return Host.ask(home, Host.tokenReader(Host.CARD_ATR), answers,
				"{\"method\":\"loadChooseLibPathFrame\",\"params\":\"0|" + Host.slot() + "|" + Host.CARD_ATR + "|" + base + "\"}");
	}

	static List<String> dialogs(List<String> frames) {
		return frames.get(frames.size() - 1).lines().filter(line -> line.startsWith("dialog:")).collect(Collectors.toList());
	}

	@Test
	void aLibraryTypedInTheDialogReplacesTheCardsLineInTheSettingsAndIsAnswered() throws Exception {
		for (String base : new String[] {"Jana", "Mirko"}) {
			Path home = Host.newHome();
			Files.createDirectories(Host.settings(home).getParent());
			// The card's line points at an old module, and a second ATR's line must survive the
			// choice.
			Files.writeString(Host.settings(home), Host.CARD_ATR + "$/old/module.so\n3B00$/other/module.so\n");
			List<String> frames = choose(home, base, Host.library() + "|Confirm");
			assertEquals("{\"loadChooseLibPathFrame\":\"" + Host.library() + "\"}", frames.get(0));
			String dialog = dialogs(frames).get(0);
			for (String shown : new String[] {"Choose the PKCS#11 library of your card", Host.card().getProperty("reader"), "ATR: " + Host.CARD_ATR}) {
				assertTrue(dialog.contains(shown), dialog);
			}
			// The card's old line is dropped, and its new line comes after the other card's line.
			assertEquals(List.of("3B00$/other/module.so", Host.CARD_ATR + "$" + Host.library()), Files.readAllLines(Host.settings(home)));
		}
	}

	@Test
	void theBrowseButtonPutsTheFileChosenAmongLibrariesInThePathField() throws Exception {
		// The unlabelled button opens a file chooser, where the module is typed and opened. An
		// empty text then leaves the filled field as it is, and Confirm takes it.
		List<String> frames = choose(Host.newHome(), "Jana", "|;" + Host.library() + "|Open;|Confirm");
		assertEquals("{\"loadChooseLibPathFrame\":\"" + Host.library() + "\"}", frames.get(0));
		assertTrue(dialogs(frames).get(1).startsWith("dialog: Open / filter Driver Files (*.so)"), dialogs(frames).toString());
	}

	@Test
	void theDialogComesBackAfterAPathThatIsNoLibraryOrCancelAndALibraryChosenThereIsTaken() throws Exception {
		String[][] cases = {{"Jana", "/etc/hostname"}, {"Mirko", "/no/such/module.so"}};
		for (String[] baseAndPath : cases) {
			Path home = Host.newHome();
			// A path that is not a usable module, then two Cancels: the answer is empty and no
			// settings file is written.
			List<String> frames = choose(home, baseAndPath[0], baseAndPath[1] + "|Confirm;|Cancel;|Cancel");
			assertEquals("{\"loadChooseLibPathFrame\":\"\"}", frames.get(0));
			String again = dialogs(frames).get(1);
			// The second dialog repeats the rejected path together with an error text.
			assertTrue(again.contains("The chosen file is not a PKCS#11 library that finds a certificate on your card.") && again.contains(baseAndPath[1]), again);
			assertFalse(Files.exists(Host.settings(home)));

			frames = choose(home, baseAndPath[0], baseAndPath[1] + "|Confirm;" + Host.library() + "|Confirm;|Cancel");
			assertEquals("{\"loadChooseLibPathFrame\":\"" + Host.library() + "\"}", frames.get(0));
			// Once a module is confirmed, the spare Cancel goes unused because only two dialogs
			// showed.
			assertEquals(2, dialogs(frames).size(), dialogs(frames).toString());
			assertEquals(List.of(Host.CARD_ATR + "$" + Host.library()), Files.readAllLines(Host.settings(home)));

			// A Cancel on a fresh home brings the dialog back, and a module confirmed there is the
			// answer.
			frames = choose(Host.newHome(), baseAndPath[0], "|Cancel;" + Host.library() + "|Confirm");
			assertEquals("{\"loadChooseLibPathFrame\":\"" + Host.library() + "\"}", frames.get(0), dialogs(frames).toString());
		}
	}

	@Test
	void aCardWhoseLibraryIsNotFoundGetsItInTheDialogAndKeepsIt() throws Exception {
		Path home = Host.newHome();
		Path cardsIni = home.resolve("classes/com/calnolix/jana/config/cards.ini");
		Files.createDirectories(cardsIni.getParent());
		// This cards.ini sits under home/classes, which Host.run puts first on the class path. The
		// token's common path is taken out of it, so no module is found for the card.
		Files.writeString(cardsIni, Files.readString(Path.of("src/main/resources/com/calnolix/jana/config/cards.ini"))
				.replace(Host.COMMON_PATH + ",", ""));
		for (String answers : new String[] {Host.library() + "|Confirm", ""}) {
			List<String> frames = Host.ask(home, Host.tokenReader(Host.CARD_ATR), answers, "{\"method\":\"getCardsAndCertificates\",\"params\":\"Mirko\"}");
			// The first run shows one dialog to pick the module. The second run, with the same
			// home, shows none because the settings file now names the module.
			assertEquals(answers.isEmpty() ? 0 : 1, dialogs(frames).size());
			JsonObject card = Host.tokenCard(frames, Host.CARD_ATR);
			assertEquals(Host.library(), card.getAsJsonObject("cardPKCS11LibPath").get("0").getAsString());
			assertEquals(2, card.getAsJsonObject("cardCertificates").size());
			assertEquals(List.of(Host.CARD_ATR + "$" + Host.library()), Files.readAllLines(Host.settings(home)));
		}
	}
}
