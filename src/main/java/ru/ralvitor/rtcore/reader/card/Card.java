/*
 * Serialises what handles do to one card. connect, reconnect and disconnect keep a connection
 * count and an exclusive flag; lock and unlock bracket a transaction around an open Transmitter
 * that transmit uses. Changes of connections, share mode or presence go to the Notifier as
 * ReaderStateEvents, and a RESET_CARD disposition powers the card up again. After close, guarded
 * calls throw RemovedCardException.
 */
package ru.ralvitor.rtcore.reader.card;

import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AbstractPcscReader;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.PhysicalReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;

/**
 * The card in a reader: the handles' connections and share mode, the transaction lock (a
 * Transmitter is open while it is held), the ATR. Powered up when built, closed when removed.
 */
public class Card {
    public static class Builder {
        private final PcscReader mReader;
        private final PhysicalReader mPhysicalReader;
        private final AbstractPcscReader.Notifier mNotifier;

        public Builder(PcscReader reader, PhysicalReader physicalReader,
                       AbstractPcscReader.Notifier notifier) {
            mReader = reader;
            mPhysicalReader = physicalReader;
            mNotifier = notifier;
        }

        /**
         * The constructor powers the card up, so a PcscException from powerOn surfaces here.
         */
        public Card build() throws PcscException {
            return new Card(this);
        }
    }

    private final PcscReader mReader;
    private final PhysicalReader mPhysicalReader;
    private final AbstractPcscReader.Notifier mNotifier;
    private Atr mAtr;
    private int mConnections;
    private boolean mExclusive, mLocked, mClosed;
    private PhysicalReader.Transmitter mTransmitter;

    private Card(Builder builder) throws PcscException {
        mReader = builder.mReader;
        mPhysicalReader = builder.mPhysicalReader;
        mNotifier = builder.mNotifier;
        mAtr = mPhysicalReader.powerOn();
    }

    public synchronized void connect(Handle.ShareMode shareMode) throws PcscException {
        throwIfRemoved();
        // Example: with one shared connection an EXCLUSIVE request fails; with an exclusive one
        // any request fails; with none, either mode succeeds.
        if (mExclusive || (shareMode == Handle.ShareMode.EXCLUSIVE && mConnections > 0)) {
            throw new PcscException("Sharing violation", PcscException.SCARD_E_SHARING_VIOLATION);
        }
        ++mConnections;
        // The check above means this becomes true only when the new connection is the only one.
        mExclusive = shareMode == Handle.ShareMode.EXCLUSIVE;
        notifyStateChanged();
    }

    /** The caller keeps its connection; its share mode may change and the card may be reset. */
    public synchronized void reconnect(Handle.Disposition disposition, Handle.ShareMode shareMode)
            throws PcscException {
        throwIfRemoved();
        // The count includes the caller, so more than one connection means another handle holds
        // the card. The share mode changes before the disposition runs.
        if (shareMode == Handle.ShareMode.EXCLUSIVE && mConnections > 1) {
            throw new PcscException("Sharing violation", PcscException.SCARD_E_SHARING_VIOLATION);
        }
        mExclusive = shareMode == Handle.ShareMode.EXCLUSIVE;
        dispose(disposition);
        notifyStateChanged();
    }

    public synchronized void disconnect(Handle.Disposition disposition) throws PcscException {
        throwIfRemoved();
        --mConnections;
        mExclusive = false; // an exclusive connection was the only one
        dispose(disposition);
        notifyStateChanged();
    }

    /** Waits while another handle's transaction holds the card; nesting is counted by handles. */
    public synchronized void lock() throws PcscException {
        // Closing also ends the wait, so waiters then fail in throwIfRemoved instead of blocking.
        while (mLocked && !mClosed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new PcscException("Interrupted", PcscException.SCARD_E_CANCELLED);
            }
        }
        throwIfRemoved();
        // The Transmitter opens before the flag is set, so a failing openTransmitter leaves the
        // card unlocked.
        mTransmitter = mPhysicalReader.openTransmitter();
        mLocked = true;
    }

    public synchronized void unlock(Handle.Disposition disposition) throws PcscException {
        throwIfRemoved();
        mLocked = false;
        // Woken waiters still need this monitor, which is held until unlock returns, so none of
        // them sees the old Transmitter.
        notifyAll();
        mTransmitter.close();
        mTransmitter = null;
        dispose(disposition);
    }

    /** Runs inside the caller's transaction; the exchange itself holds no lock of the card. */
    public ByteBuffer transmit(Apdu apdu) throws PcscException {
        final PhysicalReader.Transmitter transmitter;
        synchronized (this) {
            throwIfRemoved();
            // The Transmitter is read under the lock but used outside it, so a long exchange does
            // not block getState or the state notifications.
            transmitter = mTransmitter;
        }
        return transmitter.transmit(apdu);
    }

    public synchronized Atr getAtr() throws PcscException {
        throwIfRemoved();
        return mAtr;
    }

    /** SCARD_STATE_PRESENT 0x20, with EXCLUSIVE 0x80 or INUSE 0x100; removed: 9, as no card. */
    public synchronized int getState() {
        if (mClosed) {
            return 9;
        }
        return mExclusive ? 0x20 | 0x80 : mConnections > 0 ? 0x20 | 0x100 : 0x20;
    }

    public String getReaderNamePrefix() {
        return mPhysicalReader.getReaderNamePrefix();
    }

    public synchronized void close() throws PcscException {
        // The flag is set first, so woken lock waiters fail and the state reported next is the
        // removed value.
        mClosed = true;
        notifyAll();
        notifyStateChanged();
        if (mTransmitter != null) {
            mTransmitter.close();
        }
    }

    private void dispose(Handle.Disposition disposition) throws PcscException {
        // Only RESET_CARD acts; any other disposition leaves the card and its ATR as they are.
        if (disposition.value == Handle.Disposition.Type.RESET_CARD) {
            mAtr = mPhysicalReader.powerOn();
            mNotifier.notifyReset(disposition.sourceHandle);
        }
    }

    private void notifyStateChanged() {
        mNotifier.notifyStateChanged(new ReaderStateEvent(mReader, getState()));
    }

    private void throwIfRemoved() throws RemovedCardException {
        if (mClosed) {
            throw new RemovedCardException("Card was removed");
        }
    }
}
