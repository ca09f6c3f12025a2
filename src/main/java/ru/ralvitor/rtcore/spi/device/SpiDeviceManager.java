package ru.ralvitor.rtcore.spi.device;

import ru.ralvitor.rtcore.utils.ContextCloseable;

/**
 * Follows the card of the SPI reader until closed.
 */
public interface SpiDeviceManager extends ContextCloseable {
}
