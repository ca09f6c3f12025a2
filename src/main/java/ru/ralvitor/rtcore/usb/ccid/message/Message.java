package ru.ralvitor.rtcore.usb.ccid.message;

import java.nio.ByteBuffer;

/**
 * A CCID bulk message: the 10-byte header (type, little-endian data length, slot, sequence and
 * three type-specific bytes), then the data.
 */
public class Message {
    ByteBuffer mBuffer;

    public byte[] getBytes() {
        return mBuffer.array();
    }
}
