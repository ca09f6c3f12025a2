/*
 * Holds ATR bytes unchanged: they are copied when built, and each getRawAtr call wraps a fresh
 * copy.
 */
package ru.ralvitor.rtcore.reader.atr;

import java.nio.ByteBuffer;

public class Atr {
    private final byte[] mAtr;

    public Atr(byte[] atr) {
        mAtr = atr.clone();
    }

    public ByteBuffer getRawAtr() {
        return ByteBuffer.wrap(mAtr.clone());
    }
}
