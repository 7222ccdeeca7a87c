/*
 * Stand-in for the PC/SC card readers that the JDK's SunPCSC provider reaches. It serves the
 * javax.smartcardio TerminalFactory of type PC/SC in SunPCSC's place (see stubs/java.security).
 * Its readers and their cards come from the system property jana.readers:
 * "reader name=card ATR in hex;reader name=card ATR;...", a reader without an ATR holds no card.
 * A real card's PKCS#11 module names its slot after the reader, so a reader for a SoftHSM token
 * takes that slot's description as its name. The cards answer no APDUs.
 */
package stubs.pcsc;

import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class ReaderProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public ReaderProvider() {
        super("JanaReaders", "1.0", "Stand-in card readers of the jana.readers setting");
        put("TerminalFactory.PC/SC", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Readers();
        }
    }

    static class Readers extends CardTerminals {

        @Override
        public List<CardTerminal> list(State state) {
            List<CardTerminal> readers = new ArrayList<>();
            for (String entry : System.getProperty("jana.readers", "").split(";")) {
                if (entry.isEmpty()) {
                    continue;
                }
                int atrStart = entry.lastIndexOf('=');
                Reader reader = atrStart < 0 ? new Reader(entry, "") : new Reader(entry.substring(0, atrStart), entry.substring(atrStart + 1).trim());
                if (state == State.ALL || (state == State.CARD_PRESENT && reader.isCardPresent())
                        || (state == State.CARD_ABSENT && !reader.isCardPresent())) {
                    readers.add(reader);
                }
            }
            return readers;
        }

        /** The readers and cards of the setting never change. */
        @Override
        public boolean waitForChange(long timeout) {
            return false;
        }
    }

    static class Reader extends CardTerminal {

        private final String name;

        private final String atr;

        Reader(String name, String atr) {
            this.name = name;
            this.atr = atr;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardNotPresentException("No card in " + name);
            }
            return new InsertedCard(atr);
        }

        @Override
        public boolean isCardPresent() {
            return !atr.isEmpty();
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }

    static class InsertedCard extends Card {

        private final ATR atr;

        InsertedCard(String atrHex) {
            byte[] bytes = new byte[atrHex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(atrHex.substring(2 * i, 2 * i + 2), 16);
            }
            this.atr = new ATR(bytes);
        }

        @Override
        public ATR getATR() {
            return atr;
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            throw new IllegalStateException("The stand-in card answers no APDUs");
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("The stand-in card answers no APDUs");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("The stand-in card answers no APDUs");
        }

        @Override
        public void disconnect(boolean reset) {
        }
    }
}
