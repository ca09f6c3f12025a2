/*
 * Contract of one PC/SC reader: its state flags and status, access to its card, and listeners told
 * about state changes and about card resets, each reset naming the handle that caused it.
 */
package ru.ralvitor.rtcore.reader;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.card.Card;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;

public interface PcscReader {
    interface StateListener {
        void onReaderStateChanged(ReaderStateEvent event);

        void onReaderReset(PcscReader reader, Handle sourceHandle);
    }

    void closeResources() throws PcscException;

    /** PC/SC reader-state flags (SCARD_STATE_*), as GetStatusChange reports them. */
    int getState();

    int getStatus();

    Card getCard() throws PcscException;

    boolean hasCard();

    void addStateListener(StateListener listener);

    void removeStateListener(StateListener listener);
}
