package ru.ralvitor.stubs;

import java.io.IOException;

import ru.ralvitor.spi.SpiManager;

/**
 * Device stand-in: the vendor's SPI service with its reader's slot; the card in it is a TinyCard
 * that tests insert and remove.
 */
public class SpiCardService extends SpiManager {
    public volatile TinyCard card;

    @Override
    public boolean isCardPresent() {
        return card != null;
    }

    @Override
    public byte[] transmit(byte[] apdu) throws IOException {
        final TinyCard inserted = card;
        if (inserted == null) {
            throw new IOException("No card in the SPI reader");
        }
        return inserted.answer(apdu);
    }
}
