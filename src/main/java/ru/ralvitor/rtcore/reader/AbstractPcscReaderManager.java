package ru.ralvitor.rtcore.reader;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for PCSC readers managers. It does not own any reader, it only notify listeners.
 */
public abstract class AbstractPcscReaderManager implements PcscReaderManager {
    /**
     * Copy-on-write set, so listeners may change during a notification loop.
     */
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();

    @Override
    public void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    /**
     * Should be called by derived class whenever a new reader was added.
     *
     * @param pcscReader Added {@link PcscReader}
     */
    protected final void notifyReaderAdded(PcscReader pcscReader) {
        // The null check sits inside the loop, so a null reader throws only when listeners exist.
        // Only the added callback gets this manager as its source.
        for (PcscReaderManager.Listener listener : mListeners) {
            listener.onReaderAdded(Objects.requireNonNull(pcscReader), this);
        }
    }

    /**
     * Should be called by derived class whenever a reader was removed.
     *
     * @param pcscReader Removed {@link PcscReader}
     */
    protected final void notifyReaderRemoved(PcscReader pcscReader) {
        for (PcscReaderManager.Listener listener : mListeners) {
            listener.onReaderRemoved(Objects.requireNonNull(pcscReader));
        }
    }
}
