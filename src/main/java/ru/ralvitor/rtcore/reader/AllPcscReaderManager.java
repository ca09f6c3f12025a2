package ru.ralvitor.rtcore.reader;

import java.util.List;
import java.util.Map;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.state.ReaderState;

/**
 * All readers of all transports under one set of visible names. It hears the transports' reader
 * managers as their Listener.
 */
public interface AllPcscReaderManager extends PcscReaderManager.Listener {
    interface Listener {
        void onReaderAdded(String readerName);

        void onReaderRemoved(String readerName);
    }

    List<String> getReadersNames();

    String getReaderName(PcscReader pcscReader) throws PcscException;

    PcscReader getReader(String readerName) throws PcscException;

    Handle open(String readerName, Handle.ShareMode shareMode, int protocols) throws PcscException;

    void getStatusChange(Map<String, Integer> startStates, Map<String, ReaderState> outStates,
                         int ignoredChangeFlags, long timeout) throws PcscException;

    /** Ends the getStatusChange waits of the given group (the caller's context). */
    void cancel(long groupId);

    boolean addListener(Listener listener);

    void removeListener(Listener listener);
}
