/*
 * Runs JanaSigner on its own, with no readers given, and checks framed answers that need no card:
 * its version, the error for an unreadable request, and a request split across two writes.
 */
package com.calnolix.jana;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** JanaSigner's own answers: the version, the error of a request it can't read, and reading a request. */
class JanaSignerTest {

	@Test
	void answersItsVersionAlsoToAnUnknownMethod() throws Exception {
		Path home = Host.newHome();
		assertEquals("{\"getAppVersion\":\"1.0.0\"}", Host.ask(home, "", "", "{\"method\":\"getAppVersion\"}").get(0));
		// An unknown method is answered with the version too, and the run writes nothing to
		// stderr.
		assertEquals(List.of("{\"getAppVersion\":\"1.0.0\"}", ""), Host.ask(home, "", "", "{\"method\":\"nonsense\"}"));
	}

	@Test
	void aRequestWithoutMethodOrLengthAnswersTheReaderListError() throws Exception {
		String frame = Host.ask(Host.newHome(), "", "", "{\"params\":\"Jana\"}").get(0);
		assertEquals("The list of card readers could not be read.", Host.error(JsonParser.parseString(frame)
				.getAsJsonObject().get("getCardsAndCertificates").getAsString()));

		// Empty stdin and a length prefix of four 0xFF bytes, which little-endian reads as -1,
		// must both get the same error frame as a request with no method.
		for (byte[] stdin : new byte[][] {new byte[0], new byte[] {-1, -1, -1, -1}}) {
			String out = Host.run(Host.newHome(), "", "", new byte[][] {stdin}, JanaSigner.class.getName())[0];
			assertEquals(frame, new String(out.substring(4, 4 + out.charAt(0)).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
	}

	@Test
	void readsARequestThatArrivesInTwoPieces() throws Exception {
		byte[] json = "{\"method\":\"getAppVersion\"}".getBytes(StandardCharsets.UTF_8);
		// The 26-byte request goes out as its 4-byte length plus its first 10 bytes, and Host.run
		// writes the other 16 bytes 3 s later.
		byte[] first = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length).put(json, 0, 10).array();
		String out = Host.run(Host.newHome(), "", "", new byte[][] {first, Arrays.copyOfRange(json, 10, json.length)}, JanaSigner.class.getName())[0];
		assertEquals("{\"getAppVersion\":\"1.0.0\"}", out.substring(4));
	}
}
