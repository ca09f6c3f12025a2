package ru.ralvitor.rtcore.reader.state;

import java.nio.ByteBuffer;

/**
 * One reader's entry in a GetStatusChange answer: name, ATR and SCARD_STATE_* flags.
 */
public class ReaderState {
    public final String readerName;
    public final ByteBuffer atr;
    public int state;

    public ReaderState(String readerName, ByteBuffer atr, int state) {
        this.readerName = readerName;
        this.atr = atr;
        this.state = state;
    }
}
