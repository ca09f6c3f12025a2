/*
 * Keeps a registry of readers reported by several reader managers, under generated names made of a
 * card prefix and an index. It serves lookups, opening and status-change waiting by name.
 * onReaderAdded and onReaderRemoved update the map, post name events to listeners on the main
 * thread and notify the PnP notifier. getStatusChange subscribes a ReaderStateMonitor to the
 * cancel notifier and to per-reader or PnP notifiers, fills outStates with current states, and
 * blocks only when nothing already differs from the caller's states. getStatusChange and cancel
 * are not synchronized, so a waiting call does not hold this object's lock.
 */
package ru.ralvitor.rtcore.reader;

import androidx.collection.ArraySet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.UnknownReaderException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.card.Card;
import ru.ralvitor.rtcore.reader.state.CancelNotifier;
import ru.ralvitor.rtcore.reader.state.PcscReaderNotifier;
import ru.ralvitor.rtcore.reader.state.PnpNotifier;
import ru.ralvitor.rtcore.reader.state.ReaderState;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;
import ru.ralvitor.rtcore.reader.state.ReaderStateMonitor;
import ru.ralvitor.shared.utility.Logger;
import ru.ralvitor.shared.utility.UtilsKt;

public class AllPcscReaderManagerImpl implements AllPcscReaderManager {
    /**
     * ArraySet has no locking of its own; every access happens inside a synchronized method.
     */
    private final Set<AllPcscReaderManager.Listener> mListeners = new ArraySet<>();

    /* Synchronize on access. */
    private final Map<String, ReaderData> mReaderDatas = new HashMap<>();
    /**
     * Shared by all getStatusChange calls; cancel broadcasts a group id through it to every
     * subscribed monitor.
     */
    private final CancelNotifier mCancelNotifier = new CancelNotifier();
    /**
     * Fired on reader arrival and removal, for monitors subscribed to the PnP notification name.
     */
    private final PnpNotifier mPnpNotifier = new PnpNotifier();

    private static class ReaderData implements AutoCloseable {
        final String readerName;
        final PcscReader reader;
        final PcscReaderManager pcscReaderManager;
        /**
         * The smallest free positive number when the entry was created; getAvailableIndex reads it
         * so that freed numbers can be reused.
         */
        final int index;

        ReaderData(PcscReader pcscReader, PcscReaderManager readerManager, int readerIndex)
                throws PcscException {
            index = readerIndex;
            reader = Objects.requireNonNull(pcscReader);
            pcscReaderManager = Objects.requireNonNull(readerManager);
            // The prefix comes from the current card, so construction fails with a PcscException
            // if getCard throws, as AbstractPcscReader does when it holds no card. With prefix "X"
            // and index 2, the name is "X 2".
            readerName = pcscReader.getCard().getReaderNamePrefix() + ' ' + readerIndex;
        }

        @Override
        public void close() throws PcscException {
            // Closes only the reader's card resources; the owning manager is left alone.
            reader.closeResources();
        }
    }

    private static boolean allReadersIgnored(Map<String, Integer> startStates) {
        for (Integer state : startStates.values()) {
            // Returns false at the first state whose bit 1 is clear; an empty map yields true.
            if ((state & 1) == 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public synchronized void onReaderAdded(PcscReader pcscReader, PcscReaderManager readerManager) {
        Logger.d(getClass().getName(), () -> "onReaderAdded: " + pcscReader);

        // Registering the same reader twice fails loudly instead of producing a second name for
        // it.
        if (findReaderData(pcscReader).isPresent()) {
            throw new RuntimeException("PcscReader is already present: " + pcscReader);
        }

        final ReaderData readerData;
        try {
            // getAvailableIndex runs under the same lock, so concurrent additions cannot get the
            // same index.
            readerData = new ReaderData(pcscReader, readerManager, getAvailableIndex());
        } catch (PcscException e) {
            throw new RuntimeException(e);
        }

        mReaderDatas.put(readerData.readerName, readerData);

        for (AllPcscReaderManager.Listener readerListener : mListeners) {
            // Callbacks are posted rather than called, so they run later on the main thread, after
            // this lock is released.
            UtilsKt.postToMainThread(() -> readerListener.onReaderAdded(readerData.readerName));
        }

        mPnpNotifier.notifyObservers(new ReaderStateEvent(pcscReader, pcscReader.getState()));
    }

    @Override
    public synchronized void onReaderRemoved(PcscReader pcscReader) {
        Logger.d(getClass().getName(), () -> "onReaderRemoved: " + pcscReader);

        // A reader that is not registered is silently ignored.
        findReaderData(pcscReader).ifPresent(rd -> {
            String readerName = rd.readerName;

            try {
                // A failing close is only logged; the entry is still removed and listeners are
                // still told, so the reader cannot stay registered.
                rd.close();
            } catch (PcscException e) {
                Logger.i(getClass().getName(), e, () -> "Cannot close ReaderData");
            }

            mReaderDatas.remove(readerName);

            for (AllPcscReaderManager.Listener readerListener : mListeners) {
                UtilsKt.postToMainThread(() -> readerListener.onReaderRemoved(readerName));
            }

            mPnpNotifier.notifyObservers(new ReaderStateEvent(pcscReader, pcscReader.getState()));
        });
    }

    @Override
    public synchronized List<String> getReadersNames() {
        // Returns a copy that callers can iterate without the lock; the order follows the HashMap
        // and is unspecified.
        return new ArrayList<>(mReaderDatas.keySet());
    }

    @Override
    public synchronized String getReaderName(PcscReader pcscReader) throws PcscException {
        final Optional<ReaderData> readerDataOrNone = findReaderData(pcscReader);
        if (!readerDataOrNone.isPresent()) {
            // The card prefix is added only when a card is present, so getCard is not called
            // without one.
            throw new UnknownReaderException(
                    "Unknown reader: " + (pcscReader.hasCard()
                            ? pcscReader.getCard().getReaderNamePrefix() + ' ' : "") + pcscReader);
        }

        return readerDataOrNone.get().readerName;
    }

    @Override
    public synchronized PcscReader getReader(String readerName) throws PcscException {
        return requireReaderData(readerName).reader;
    }

    @Override
    public synchronized Handle open(String readerName, Handle.ShareMode shareMode, int protocols)
            throws PcscException {
        final ReaderData readerData = requireReaderData(readerName);

        // Delegates to the manager that reported the reader and passes this registry as the first
        // argument.
        final Handle handle =
                readerData.pcscReaderManager.open(this, readerData.reader, shareMode, protocols);
        Logger.v(getClass().getName(), () -> "opened " + handle);

        return handle;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void getStatusChange(Map<String, Integer> startStates,
                                Map<String, ReaderState> outStates, int ignoredChangeFlags,
                                long timeout) throws PcscException {
        // The finally block unsubscribes the monitor on every path, including an
        // UnknownReaderException from requireReaderData.
        final ReaderStateMonitor monitor = new ReaderStateMonitor(this, timeout);

        try {
            // subscribe to cancel notifications
            monitor.subscribe(mCancelNotifier);

            boolean immediateNotification = false;

            // subscribe to all readers and the \\?PnP?\Notification
            for (Map.Entry<String, Integer> startState : startStates.entrySet()) {
                final String readerName = startState.getKey();
                // drop the changed (2) and unknown (4) flags from the caller's state
                final int startStateFlags = startState.getValue() & ~2 & ~4;

                // A start state with bit 1 set is echoed back as plain 1 with an empty ATR, and
                // that name gets no subscription.
                if ((startStateFlags & 1) != 0) {
                    outStates.put(readerName, new ReaderState(readerName, ByteBuffer.allocate(0),
                                                              1));
                    continue;
                }

                final ReaderState targetState;
                ReaderData readerData = null;

                // The special PnP name has no reader behind it; its target state is 0 with an
                // empty ATR.
                if (readerName.equals("\\\\?PnP?\\Notification")) {
                    monitor.subscribe(mPnpNotifier);
                    targetState = new ReaderState(readerName, ByteBuffer.allocate(0), 0);
                } else {
                    readerData = requireReaderData(readerName);
                    monitor.subscribe(new PcscReaderNotifier(readerData.reader));

                    // If getCard throws, the whole call ends and the finally block unsubscribes
                    // the monitor.
                    final Card card = readerData.reader.getCard();

                    targetState = new ReaderState(readerData.readerName, card.getAtr().getRawAtr(),
                                                  readerData.reader.getState());
                }

                // For example, the caller passes 0x22 and the reader reports 0x20: masking gives
                // 0x20, which is equal, so nothing changes. If the reader instead reports 0x10,
                // the output becomes 0x12 and the call returns without waiting.
                if (startStateFlags != targetState.state) {
                    targetState.state |= 2;
                    immediateNotification = true;
                }

                outStates.put(readerName, targetState);
            }

            // Waits only when every state matched and at least one entry lacks bit 1; an empty
            // startStates map returns at once.
            if (!immediateNotification && !allReadersIgnored(startStates)) {
                //  wait for reader events
                monitor.waitForEvent(outStates, ignoredChangeFlags);
            }
        } finally {
            monitor.unsubscribeAll();
        }
    }

    @Override
    public void cancel(long groupId) {
        // Not synchronized, so it can run while another thread is blocked in getStatusChange;
        // every subscribed monitor receives the group id.
        mCancelNotifier.notifyObservers(groupId);
    }

    private synchronized Optional<ReaderData> findReaderData(PcscReader pcscReader) {
        // Matches readers by equals, not by name, scanning every entry.
        List<ReaderData> readerDatas = new ArrayList<>(mReaderDatas.values());

        for (ReaderData readerData : readerDatas) {
            if (readerData.reader.equals(pcscReader)) {
                return Optional.of(readerData);
            }
        }

        return Optional.empty();
    }

    @Override
    public synchronized boolean addListener(AllPcscReaderManager.Listener listener) {
        // A newly added listener gets an added event for each reader already registered. Adding
        // the same listener again returns false and sends nothing.
        if (mListeners.add(listener)) {
            for (ReaderData rd : mReaderDatas.values()) {
                UtilsKt.postToMainThread(() -> listener.onReaderAdded(rd.readerName));
            }

            return true;
        }
        return false;
    }

    @Override
    public synchronized void removeListener(AllPcscReaderManager.Listener listener) {
        mListeners.remove(listener);
    }

    private synchronized ReaderData requireReaderData(String readerName)
            throws UnknownReaderException {
        final ReaderData readerData = mReaderDatas.get(readerName);
        if (readerData == null) {
            throw new UnknownReaderException("Unknown reader: " + readerName);
        }
        return readerData;
    }

    private synchronized int getAvailableIndex() {
        if (mReaderDatas.isEmpty()) {
            return 1;
        }

        final List<Integer> indices =
                mReaderDatas.values().stream()
                        .mapToInt((ReaderData readerData) -> readerData.index)
                        .boxed().collect(Collectors.toList());
        final int maxIndex = Collections.max(indices);
        int candidate = 1;
        // Yields the smallest unused positive index, or max+1 when 1..max are all taken. For
        // example, indices {1,3} have max 3: 1 is taken, 2 is free, so the result is 2. Indices
        // {1,2} give 3.
        while (candidate != maxIndex + 1 && indices.contains(candidate)) {
            ++candidate;
        }

        return candidate;
    }
}
