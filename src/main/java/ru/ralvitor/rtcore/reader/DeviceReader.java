package ru.ralvitor.rtcore.reader;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.card.Apdu;

/**
 * A reader that is its own physical reader: each APDU goes to its device as bytes.
 */
public abstract class DeviceReader extends AbstractPcscReader<PhysicalReader>
        implements PhysicalReader, PhysicalReader.Transmitter {
    /** Sends the command to the device and returns its answer. */
    protected abstract byte[] transceive(byte[] command) throws PcscException;

    @Override
    public Transmitter openTransmitter() {
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public ByteBuffer transmit(Apdu apdu) throws PcscException {
        final ByteBuffer command = apdu.asByteBuffer();
        final byte[] bytes = new byte[command.remaining()];
        command.get(bytes);
        return ByteBuffer.wrap(transceive(bytes));
    }
}
