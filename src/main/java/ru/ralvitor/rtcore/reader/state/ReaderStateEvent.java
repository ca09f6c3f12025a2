/*
 * One reader's state flags at the moment of a change, as Card passes them to its notifier.
 */
package ru.ralvitor.rtcore.reader.state;

import ru.ralvitor.rtcore.reader.PcscReader;

public class ReaderStateEvent {
    public final PcscReader reader;
    public final int state;

    public ReaderStateEvent(PcscReader reader, int state) {
        this.reader = reader;
        this.state = state;
    }
}
