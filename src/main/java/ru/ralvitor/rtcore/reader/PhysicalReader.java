package ru.ralvitor.rtcore.reader;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;

/**
 * The device behind a reader. A Card opens a Transmitter for each transaction.
 */
public interface PhysicalReader {
    interface Transmitter {
        void close() throws PcscException;

        ByteBuffer transmit(Apdu apdu) throws PcscException;
    }

    Transmitter openTransmitter() throws PcscException;

    /** Powers the card up (again, for a reset) and returns its ATR. */
    default Atr powerOn() throws PcscException {
        return new Atr(new byte[0]);
    }

    /** The visible reader name is this prefix, a space and the reader's index. */
    default String getReaderNamePrefix() {
        return getClass().getSimpleName();
    }
}
