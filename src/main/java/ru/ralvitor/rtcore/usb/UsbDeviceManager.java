package ru.ralvitor.rtcore.usb;

import ru.ralvitor.rtcore.utils.ContextCloseable;

/**
 * Follows the USB devices attached to the host; closing stops it and removes their readers.
 */
public interface UsbDeviceManager extends ContextCloseable {
}
