package ru.ralvitor.spi;

import java.io.IOException;

/**
 * Stand-in for the vendor's SPI reader system service (Context.getSystemService("spi")), which
 * exists only on devices with an SPI reader: the members the app calls, for main code to compile
 * against. The service with its card is served in tests by stubs/android's SpiCardService.
 */
public abstract class SpiManager {
    /** Whether a card is in the SPI reader. */
    public abstract boolean isCardPresent();

    /** Sends an APDU to the card and returns its answer. */
    public abstract byte[] transmit(byte[] apdu) throws IOException;
}
