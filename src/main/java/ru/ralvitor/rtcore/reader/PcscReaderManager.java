/*
 * Contract of one transport's reader manager: it reports added and removed readers to listeners
 * and opens handles on its own readers for the combined manager.
 */
package ru.ralvitor.rtcore.reader;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;

public interface PcscReaderManager {
    interface Listener {
        void onReaderAdded(PcscReader pcscReader, PcscReaderManager readerManager);

        void onReaderRemoved(PcscReader pcscReader);
    }

    void addListener(Listener listener);

    Handle open(AllPcscReaderManager allPcscReaderManager, PcscReader pcscReader,
                Handle.ShareMode shareMode, int preferredProtocols) throws PcscException;
}
