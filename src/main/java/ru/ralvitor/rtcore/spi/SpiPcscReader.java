package ru.ralvitor.rtcore.spi;

import java.io.IOException;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.DeviceReader;
import ru.ralvitor.spi.SpiManager;

/**
 * A reader over the SPI reader's card, being its own physical reader: APDUs go through the SPI
 * service.
 */
class SpiPcscReader extends DeviceReader {
    private final SpiManager mSpiManager;

    SpiPcscReader(SpiManager spiManager) throws PcscException {
        mSpiManager = spiManager;
        injectPhysicalReader(this);
        insertCard();
    }

    @Override
    protected byte[] transceive(byte[] command) throws PcscException {
        try {
            return mSpiManager.transmit(command);
        } catch (IOException e) {
            // SCARD_F_COMM_ERROR
            throw new PcscException("SPI transmit failed: " + e.getMessage(), 0x80100013);
        }
    }
}
