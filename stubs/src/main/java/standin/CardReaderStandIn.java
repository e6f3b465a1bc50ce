// Stand-in for a PC/SC smart-card reader (javax.smartcardio), a device this machine lacks: a security
// Provider whose TerminalFactory type "StandIn" lists one reader holding one in-memory contactless
// card (a UID and 48 blocks of 4 bytes, kept while the process runs). The card is on the reader while
// the file named by the system property standin.card exists (create it to place the card, delete it to
// take it away); its UID is standin.card.uid (hex, default 9319f9db). The card answers the reader
// commands of the PC/SC contactless storage-card set: FF CA 00 00 (get UID), FF B0 00 <block> <n>
// (read n bytes from a block on), FF D6 00 <block> <n> <data> (write them), with status 9000, 6300
// (outside the card's memory), 6A81, 6D00 or 6E00 (command not supported).
// stubs/cardreader.security registers the provider; TerminalFactory.getDefault() picks it by type:
//   java -Djava.security.properties=stubs/cardreader.security
//        -Djavax.smartcardio.TerminalFactory.DefaultType=StandIn -Dstandin.card=<file> ...
package standin;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardReaderStandIn extends Provider {

    public static final String TYPE = "StandIn";

    private static final int BLOCK_SIZE = 4;
    private static final byte[] MEMORY = new byte[48 * BLOCK_SIZE];
    private static final CardTerminal TERMINAL = new Terminal();

    public CardReaderStandIn() {
        super("CardReaderStandIn", "1.0", "stand-in smart-card reader with an in-memory card");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    static boolean cardPresent() {
        String file = System.getProperty("standin.card");
        return file != null && Files.exists(Path.of(file));
    }

    public static final class Factory extends TerminalFactorySpi {

        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state) {
                    // Only State.ALL is served; the javax.smartcardio CardTerminals also filters
                    // by CARD_PRESENT, CARD_ABSENT and the insertion and removal states, which
                    // here throw UnsupportedOperationException.
                    if (state != State.ALL) {
                        throw new UnsupportedOperationException("only State.ALL is listed");
                    }
                    return List.of(TERMINAL);
                }

                @Override
                public boolean waitForChange(long timeout) {
                    // Throws at once, where the library's method blocks until a reader or card
                    // changes or the timeout runs out; callers must poll isCardPresent instead.
                    throw new UnsupportedOperationException("waitForChange");
                }
            };
        }
    }

    private static final class Terminal extends CardTerminal {

        @Override
        public String getName() {
            return "StandIn Reader 0";
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // The protocol argument is ignored: any name, even one the library would reject, gives
            // a card that reports T=1.
            if (!cardPresent()) {
                throw new CardNotPresentException("no card on " + getName());
            }
            return new StandInCard();
        }

        @Override
        public boolean isCardPresent() {
            return cardPresent();
        }

        @Override
        public boolean waitForCardPresent(long timeout) throws CardException {
            return waitFor(true, timeout);
        }

        @Override
        public boolean waitForCardAbsent(long timeout) throws CardException {
            return waitFor(false, timeout);
        }

        /** Polls the card file; a timeout of 0 waits for ever. */
        private boolean waitFor(boolean present, long timeout) throws CardException {
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout < 0");
            }
            long end = System.currentTimeMillis() + timeout;
            while (cardPresent() != present) {
                if (timeout != 0 && System.currentTimeMillis() >= end) {
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new CardException("interrupted", e);
                }
            }
            return true;
        }
    }

    private static final class StandInCard extends Card {

        private final CardChannel channel = new Channel(this);

        @Override
        public ATR getATR() {
            // A fixed ATR, the same on every connect.
            return new ATR(new byte[] { 0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01 });
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("logical channels not supported");
        }

        /**
         * No exclusive access is taken: in the library beginExclusive locks out other connections,
         * but here they can still transmit, serialised only per command by the lock on MEMORY.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("control commands not supported");
        }

        /**
         * Ignores reset and leaves this card and its channel usable, unlike the library, where
         * calls that reach the card after disconnect throw IllegalStateException.
         */
        @Override
        public void disconnect(boolean reset) {
        }
    }

    private static final class Channel extends CardChannel {

        private final Card card;

        Channel(Card card) {
            this.card = card;
        }

        @Override
        public Card getCard() {
            return card;
        }

        @Override
        public int getChannelNumber() {
            return 0;
        }

        @Override
        public ResponseAPDU transmit(CommandAPDU command) throws CardException {
            if (!cardPresent()) {
                throw new CardNotPresentException("card removed");
            }
            if (command.getCLA() != 0xFF) {
                return status(0x6E00);
            }
            int offset = (command.getP1() << 8 | command.getP2()) * BLOCK_SIZE;
            synchronized (MEMORY) {
                switch (command.getINS()) {
                case 0xCA:
                    if (command.getP1() != 0) {
                        return status(0x6A81);
                    }
                    return respond(HexFormat.of().parseHex(System.getProperty("standin.card.uid", "9319f9db")));
                case 0xB0:
                    if (offset + command.getNe() > MEMORY.length) {
                        return status(0x6300);
                    }
                    return respond(Arrays.copyOfRange(MEMORY, offset, offset + command.getNe()));
                case 0xD6:
                    byte[] data = command.getData();
                    if (offset + data.length > MEMORY.length) {
                        return status(0x6300);
                    }
                    System.arraycopy(data, 0, MEMORY, offset, data.length);
                    return status(0x9000);
                default:
                    return status(0x6D00);
                }
            }
        }

        @Override
        public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
            byte[] bytes = new byte[command.remaining()];
            command.get(bytes);
            byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
            response.put(answer);
            return answer.length;
        }

        @Override
        public void close() {
            throw new IllegalStateException("the basic channel cannot be closed");
        }

        private static ResponseAPDU respond(byte[] data) {
            byte[] answer = Arrays.copyOf(data, data.length + 2);
            answer[data.length] = (byte) 0x90;
            return new ResponseAPDU(answer);
        }

        private static ResponseAPDU status(int sw) {
            return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
        }
    }
}
