/*
 * Holds at most one Card per reader and passes its reset and state-change notifications on to
 * registered StateListeners. A subclass first injects its physical reader and then calls
 * insertCard, which builds the card with a notifier tied to this reader's listener set.
 * closeResources detaches the card under the lock and closes it outside the lock. The state,
 * status and card queries read mCard under the same monitor, so each one sees either the current
 * card or null.
 */
package ru.ralvitor.rtcore.reader;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.card.Card;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;

/**
 * Implementation of {@link PcscReader}
 */
public abstract class AbstractPcscReader<R extends PhysicalReader> implements PcscReader {
    public interface Notifier {
        void notifyReset(Handle handle);

        void notifyStateChanged(ReaderStateEvent event);
    }

    /**
     * A copy-on-write set lets the notifier loops iterate while other threads add or remove
     * listeners, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArraySet<StateListener> mListeners = new CopyOnWriteArraySet<>();
    protected R mPhysicalReader;

    private Card mCard;

    protected void injectPhysicalReader(R pcscReader) {
        mPhysicalReader = Objects.requireNonNull(pcscReader);
    }

    protected void insertCard() throws PcscException {
        // The loops read mListeners at the moment of each notification, so listeners added after
        // the card was built still receive its events.
        final Notifier notifier = new Notifier() {
            @Override
            public void notifyReset(Handle cause) {
                for (StateListener listener : mListeners) {
                    listener.onReaderReset(AbstractPcscReader.this, cause);
                }
            }

            @Override
            public void notifyStateChanged(ReaderStateEvent event) {
                for (StateListener listener : mListeners) {
                    listener.onReaderStateChanged(Objects.requireNonNull(event));
                }
            }
        };

        // Needs injectPhysicalReader to have run first, because the builder receives
        // mPhysicalReader.
        mCard = new Card.Builder(this, mPhysicalReader, notifier).build();
    }

    @Override
    public void closeResources() throws PcscException {
        Card cardToClose = null;

        // The card is taken and cleared under the lock, but close runs outside it, so a slow close
        // does not block the synchronized queries. A second call finds null and does nothing.
        synchronized (this) {
            if (mCard != null) {
                cardToClose = mCard;
                mCard = null;
            }
        }

        if (cardToClose != null) {
            cardToClose.close();
        }
    }

    @Override
    public synchronized int getState() {
        final Card card = mCard;
        return (card != null) ? card.getState() : 9;
    }

    @Override
    public synchronized int getStatus() {
        return hasCard() ? 5 : 2;
    }

    @Override
    public synchronized Card getCard() throws PcscException {
        Card card = mCard;
        if (card == null) {
            // Callers can check hasCard first to avoid this exception.
            throw new RemovedCardException("No card in reader");
        }
        return card;
    }

    @Override
    public synchronized boolean hasCard() {
        return mCard != null;
    }

    @Override
    public void addStateListener(StateListener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    @Override
    public void removeStateListener(StateListener listener) {
        mListeners.remove(listener);
    }
}
