package ru.ralvitor.shared.utility;

import java.nio.ByteBuffer;

public final class Utils {
    private Utils() {
    }

    /**
     * The XOR of the bytes at indices 0 to limit - 1; the buffer's position is left alone.
     */
    public static byte calcLrc(ByteBuffer buffer) {
        byte lrc = 0;
        for (int i = 0; i < buffer.limit(); ++i) {
            lrc ^= buffer.get(i);
        }
        return lrc;
    }
}
