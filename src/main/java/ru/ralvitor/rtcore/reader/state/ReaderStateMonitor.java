package ru.ralvitor.rtcore.reader.state;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;

/**
 * One getStatusChange wait (timeout in milliseconds), woken by the notifiers it subscribes to.
 * The caller sets its context id in GROUP_ID on its thread first: only a Cancel of that group
 * ends the wait.
 */
public class ReaderStateMonitor implements Observer {
    public static final ThreadLocal<Long> GROUP_ID = new ThreadLocal<>();
    private static final String PNP = "\\\\?PnP?\\Notification";

    private final AllPcscReaderManager mManager;
    private final long mDeadline;
    private final Long mGroupId = GROUP_ID.get();
    private final List<Observable> mNotifiers = new ArrayList<>();
    private boolean mEvent, mPnp, mCancelled;

    public ReaderStateMonitor(AllPcscReaderManager manager, long timeout) {
        mManager = manager;
        mDeadline = System.currentTimeMillis() + timeout;
    }

    public synchronized void subscribe(Observable notifier) {
        notifier.addObserver(this);
        mNotifiers.add(notifier);
    }

    public synchronized void unsubscribeAll() {
        for (Observable notifier : mNotifiers) {
            notifier.deleteObserver(this);
        }
        mNotifiers.clear();
    }

    @Override
    public synchronized void update(Observable notifier, Object arg) {
        if (notifier instanceof CancelNotifier) {
            mCancelled |= arg.equals(mGroupId);
        } else {
            mPnp |= notifier instanceof PnpNotifier;
            mEvent = true;
        }
        notifyAll();
    }

    /**
     * Waits until a watched reader's state differs from its outStates entry in a flag outside
     * ignoredChangeFlags, or the reader list changes; changed entries get SCARD_STATE_CHANGED (2).
     */
    public void waitForEvent(Map<String, ReaderState> outStates, int ignoredChangeFlags)
            throws PcscException {
        final Map<String, PcscReader> readers = new HashMap<>();
        for (ReaderState readerState : outStates.values()) {
            if (!readerState.readerName.equals(PNP) && (readerState.state & 1) == 0) {
                readers.put(readerState.readerName, mManager.getReader(readerState.readerName));
            }
        }

        while (true) {
            boolean changed;
            synchronized (this) {
                if (mCancelled) {
                    throw new PcscException("Cancelled", PcscException.SCARD_E_CANCELLED);
                }
                if (changed = mPnp) {
                    outStates.get(PNP).state |= 2;
                }
                mEvent = false;
            }

            // Read outside the lock: a card tells its changes while holding its own lock.
            for (Map.Entry<String, PcscReader> entry : readers.entrySet()) {
                final ReaderState old = outStates.get(entry.getKey());
                final int state = entry.getValue().getState();
                if (((state ^ old.state) & ~ignoredChangeFlags) != 0) {
                    // Flag 8 (unavailable): no card, no ATR
                    final ByteBuffer atr = (state & 8) != 0 ? ByteBuffer.allocate(0) :
                            entry.getValue().getCard().getAtr().getRawAtr();
                    outStates.put(entry.getKey(), new ReaderState(old.readerName, atr, state | 2));
                    changed = true;
                }
            }
            if (changed) {
                return;
            }

            synchronized (this) {
                final long left = mDeadline - System.currentTimeMillis();
                if (!mEvent && !mCancelled) {
                    if (left <= 0) {
                        throw new PcscException("Timeout", PcscException.SCARD_E_TIMEOUT);
                    }
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new PcscException("Interrupted", PcscException.SCARD_E_CANCELLED);
                    }
                }
            }
        }
    }
}
