/*
 * Defines the contract for a connection to the card in a PC/SC reader, and every handle is also a
 * listener for reader state. The static factory checks the requested protocol code before it
 * builds the implementation, which connects at once. The nested value types carry the
 * protocol-control data sent and received with an exchange, the disposition to apply when a card
 * is released together with the handle that asked for it, and share modes mapped from integer
 * codes. Callers open a handle with getInstance, may bracket exchanges with beginTransaction and
 * endTransaction, and finish with close.
 */
package ru.ralvitor.rtcore.handle;

import java.nio.ByteBuffer;
import java.util.Objects;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ProtoMismatchException;
import ru.ralvitor.rtcore.exception.pcsc.UnsupportedFeatureException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;

public interface Handle extends PcscReader.StateListener {
    /**
     * Pairs a protocol code with protocol-control data. The one-argument constructor gives an
     * empty buffer, which is the only form HandleImpl.transmit accepts.
     */
    class ScardIoRequest {
        public final int protocol;
        public final ByteBuffer pciData;

        public ScardIoRequest(int protocol) {
            this(protocol, ByteBuffer.allocate(0));
        }

        public ScardIoRequest(int protocol, ByteBuffer pciData) {
            this.protocol = protocol;
            this.pciData = Objects.requireNonNull(pciData);
        }
    }

    class TransmitResult {
        public final ByteBuffer buffer;
        public final ScardIoRequest receivedPci;

        /**
         * Package-private, so results are built only inside this package, and both parts are
         * required to be non-null.
         */
        TransmitResult(ByteBuffer buffer, ScardIoRequest receivedPci) {
            this.buffer = Objects.requireNonNull(buffer);
            this.receivedPci = Objects.requireNonNull(receivedPci);
        }
    }

    class Disposition {
        public enum Type {
            LEAVE_CARD(0), RESET_CARD(1);

            private final int mValue;

            Type(int value) {
                mValue = value;
            }

            /**
             * Searches the constants by their integer code. An unknown code such as 2 throws
             * UnsupportedFeatureException instead of returning null.
             */
            public static Type fromValue(int value) throws UnsupportedFeatureException {
                for (Type type : values()) {
                    if (type.mValue == value) {
                        return type;
                    }
                }

                throw new UnsupportedFeatureException("Unsupported card disposition: " + value);
            }
        }

        public final Type value;
        /**
         * Records which handle asked for this disposition, so the card side can tell the requester
         * apart from other handles on the same reader.
         */
        public final Handle sourceHandle;

        public Disposition(Type type, Handle sourceHandle) {
            this.value = Objects.requireNonNull(type);
            this.sourceHandle = Objects.requireNonNull(sourceHandle);
        }
    }

    enum ShareMode {
        EXCLUSIVE(1), SHARED(2);

        private final int mValue;

        ShareMode(int value) {
            mValue = value;
        }

        /**
         * Uses the same linear lookup as Disposition.Type. Codes 0 or 3, for example, throw
         * UnsupportedFeatureException.
         */
        public static ShareMode fromValue(int value) throws UnsupportedFeatureException {
            for (ShareMode mode : values()) {
                if (mode.mValue == value) {
                    return mode;
                }
            }

            throw new UnsupportedFeatureException("Unsupported card share mode: " + value);
        }
    }

    /**
     * Creates a HandleImpl connected to the card of the given reader.
     */
    static Handle getInstance(
            AllPcscReaderManager allPcscReaderManager, PcscReader reader, int protocol,
            ShareMode shareMode, int preferredProtocols) throws PcscException {

        // The requested protocol must be one of the bits in the mask. Protocol 2 with mask 1 gives
        // 2 & 1 = 0 and throws, while mask 3 passes.
        if ((preferredProtocols & protocol) == 0) {
            throw new ProtoMismatchException(
                    "Protocols mismatch, protocol: " + protocol +
                            ", preferredProtocols: " + preferredProtocols);
        }

        // Even when the mask matches, only codes 1 and 2 are accepted, so protocol 3 with mask 3
        // passes the first check and fails here.
        if (protocol != 1 && protocol != 2) {
            throw new UnsupportedFeatureException("Unsupported card protocol: " + protocol);
        }

        // The constructor connects to the card, so a connect failure surfaces from this factory as
        // a PcscException.
        return new HandleImpl(allPcscReaderManager, reader, protocol, shareMode);
    }

    void close(Disposition.Type disposition) throws PcscException;

    void beginTransaction() throws PcscException;
    void endTransaction(Disposition.Type disposition) throws PcscException;
    TransmitResult transmit(Apdu sendBuffer, ScardIoRequest sendPci) throws PcscException;
    void reconnect(Disposition.Type disposition, ShareMode shareMode, int preferredProtocols) throws PcscException;

    String getName() throws PcscException;
    int getState();
    int getStatus();
    int getProtocol();
    Atr getAtr() throws PcscException;
}
