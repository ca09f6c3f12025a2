/*
 * Holds APDU bytes unchanged: they are copied once when built and handed out only as read-only
 * buffers over that copy.
 */
package ru.ralvitor.rtcore.reader.card;

import java.nio.ByteBuffer;

public class Apdu {
    private final byte[] mBytes;

    public Apdu(byte[] bytes) {
        mBytes = bytes.clone();
    }

    public ByteBuffer asByteBuffer() {
        return ByteBuffer.wrap(mBytes).asReadOnlyBuffer();
    }
}
