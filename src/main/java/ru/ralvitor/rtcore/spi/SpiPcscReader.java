package ru.ralvitor.rtcore.spi;

import java.io.IOException;
import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.spi.SpiManager;

/**
 * A reader over the SPI reader's card, being its own physical reader: APDUs go through the SPI
 * service.
 */
class SpiPcscReader extends AbstractPcscReader<SpiPcscReader>
        implements PhysicalReader, PhysicalReader.Transmitter {
    private final SpiManager mSpiManager;

    SpiPcscReader(SpiManager spiManager) throws PcscException {
        mSpiManager = spiManager;
        injectPhysicalReader(this);
        insertCard();
    }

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
        try {
            return ByteBuffer.wrap(mSpiManager.transmit(bytes));
        } catch (IOException e) {
            // SCARD_F_COMM_ERROR
            throw new PcscException("SPI transmit failed: " + e.getMessage(), 0x80100013);
        }
    }
}
