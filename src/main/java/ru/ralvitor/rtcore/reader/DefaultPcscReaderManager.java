package ru.ralvitor.rtcore.reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class for PCSC readers managers which own readers.
 */
public abstract class DefaultPcscReaderManager<TReader extends PcscReader> extends
        AbstractPcscReaderManager {
    /**
     * Single calls are synchronized by the wrapper. Compound steps and iteration lock the set
     * explicitly.
     */
    private final Set<TReader> mReaders = Collections.synchronizedSet(new HashSet<>());

    protected final boolean addReaderHelper(TReader pcscReader) {
        // The lock makes the contains check and the add one atomic step. A null reader passes
        // contains and then throws on add.
        synchronized (mReaders) {
            if (mReaders.contains(pcscReader)) {
                return false;
            }
            mReaders.add(Objects.requireNonNull(pcscReader));
            return true;
        }
    }

    /**
     * The predicate runs while the set is locked. The removed readers are returned so listeners
     * can be notified after the lock is released.
     */
    protected final List<TReader> removeReadersHelper(Predicate<TReader> predicate) {
        final List<TReader> toRemove = new ArrayList<>();
        synchronized (mReaders) {
            Iterator<TReader> it = mReaders.iterator();
            while (it.hasNext()) {
                TReader reader = it.next();
                if (predicate.test(reader)) {
                    it.remove();
                    toRemove.add(reader);
                }
            }
        }
        return toRemove;
    }

    /**
     * Should be called by derived class whenever a new reader was added.
     *
     * @param pcscReader Added {@link PcscReader}
     */
    protected void addReader(TReader pcscReader) {
        // Listeners hear only about a newly added reader. A duplicate add is silent.
        if (addReaderHelper(pcscReader)) {
            notifyReaderAdded(pcscReader);
        }
    }

    /**
     * Should be called by derived class whenever readers should be removed
     *
     * @param predicate a predicate that checks whether a reader should be removed
     */
    protected void removeReaders(Predicate<TReader> predicate) {
        // Notifications run outside the set's lock, one per removed reader.
        for (TReader reader : removeReadersHelper(predicate)) {
            notifyReaderRemoved(reader);
        }
    }
}
