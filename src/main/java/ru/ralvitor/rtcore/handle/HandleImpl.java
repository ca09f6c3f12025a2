/*
 * Implements a card handle that keeps its own nesting depth of transactions and a reset flag over
 * the card it shares with other handles on the reader. The constructor registers the handle as a
 * reader listener and then connects. onReaderReset marks the handle as reset when another handle
 * reset the card, which blocks beginTransaction and transmit until reconnect clears the flag.
 * transmit wraps a single exchange in its own transaction when none is open, and close releases
 * any open lock before disconnecting. After close, calls go through the close checker, which
 * throws; getProtocol and toString are the exceptions.
 */
package ru.ralvitor.rtcore.handle;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.NotTransactedException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ProtoMismatchException;
import ru.ralvitor.rtcore.exception.pcsc.RemovedCardException;
import ru.ralvitor.rtcore.exception.pcsc.ResetCardException;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.reader.state.ReaderStateEvent;
import ru.ralvitor.shared.utility.CloseChecker;
import ru.ralvitor.shared.utility.Logger;

class HandleImpl implements Handle {
    private final AllPcscReaderManager mAllPcscReaderManager;
    private final PcscReader mReader;
    private final int mProtocol;
    /**
     * Built once and returned with every TransmitResult, so the received PCI always reports this
     * handle's protocol with empty data.
     */
    private final ScardIoRequest mReceivedPci;
    private final CloseChecker mCloseChecker = new CloseChecker();
    /**
     * Written by the listener callback and read by the transaction and transmit calls. Reconnect
     * clears it.
     */
    private final AtomicBoolean mWasReset = new AtomicBoolean(false);
    /**
     * Depth of nested beginTransaction calls. The card is locked only when the depth goes from 0
     * to 1 and unlocked only when it goes from 1 to 0.
     */
    private int mLockCounter = 0;

    HandleImpl(
            AllPcscReaderManager allPcscReaderManager, PcscReader reader,
            int protocol, ShareMode shareMode) throws PcscException {

        mProtocol = protocol;
        mReceivedPci = new ScardIoRequest(protocol);

        mAllPcscReaderManager = Objects.requireNonNull(allPcscReaderManager);
        mReader = Objects.requireNonNull(reader);
        // The listener is registered before connecting, so reset callbacks are already in place
        // once connect succeeds. A failed connect removes it again.
        mReader.addStateListener(this);

        try {
            // If connect fails, the listener registered just above is removed again, so a handle
            // that failed to connect leaves no callback behind.
            mReader.getCard().connect(shareMode);
        } catch (PcscException | RuntimeException e) {
            mReader.removeStateListener(this);
            throw e;
        }
    }

    @Override
    public void onReaderStateChanged(ReaderStateEvent event) {

    }

    @Override
    public void onReaderReset(PcscReader reader, Handle sourceHandle) {
        // A reset requested by this same handle does not flag it, so a handle that resets the card
        // itself can keep using it.
        if (this != sourceHandle) {
            mWasReset.set(true);
        }
    }

    @Override
    public void close(Disposition.Type disposition) {
        // Marks the handle closed first, so later calls fail even if the unlock or disconnect
        // below throws.
        mCloseChecker.close();

        mReader.removeStateListener(this);

        // An open transaction is released with LEAVE_CARD whatever disposition the caller asked
        // for. The requested disposition is applied once, by disconnect. The counter is zeroed in
        // finally even if the unlock fails.
        if (mLockCounter > 0) {
            try {
                mReader.getCard().unlock(new Disposition(Disposition.Type.LEAVE_CARD, this));
            } catch (RemovedCardException e) {
                Logger.v(getClass().getName(), () -> e.getMessage());
            } catch (PcscException e) {
                e.printStackTrace();
            } finally {
                mLockCounter = 0;
            }
        }

        try {
            mReader.getCard().disconnect(new Disposition(disposition, this));
        } catch (RemovedCardException e) {
            Logger.v(getClass().getName(), () -> e.getMessage());
        } catch (PcscException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beginTransaction() throws PcscException {
        mCloseChecker.throwIfClosed();

        // Refuses a new transaction once another handle has reset the card, until reconnect clears
        // the flag.
        if (mWasReset.get()) {
            throw new ResetCardException("Card was reset");
        }

        // Only the outermost begin takes the lock. For example, two begins followed by two ends
        // lock the card once and unlock it once.
        if (mLockCounter == 0) {
            mReader.getCard().lock();
        }

        ++mLockCounter;
    }

    @Override
    public void endTransaction(Disposition.Type disposition) throws PcscException {
        mCloseChecker.throwIfClosed();

        // An end without a matching begin throws NotTransactedException and leaves the counter at
        // 0.
        if (mLockCounter <= 0) {
            throw new NotTransactedException("Transaction locks counter is negative");
        }

        --mLockCounter;

        // The disposition matters only for the outermost end. Inner ends ignore it.
        if (mLockCounter == 0) {
            mReader.getCard().unlock(new Disposition(disposition, this));
        }
    }

    @Override
    public TransmitResult transmit(Apdu sendBuffer, ScardIoRequest sendPci) throws PcscException {
        // The PCI is checked before the closed state, so a mismatched PCI is reported even on a
        // closed handle.
        checkSendPci(sendPci);

        mCloseChecker.throwIfClosed();

        if (mWasReset.get()) {
            throw new ResetCardException("Card was reset");
        }

        boolean beganTransaction = false;
        // Inside a caller's transaction the exchange reuses that lock. Otherwise a transaction is
        // opened for this exchange alone.
        if (mLockCounter == 0) {
            beginTransaction();
            beganTransaction = true;
        }
        try {
            return new TransmitResult(mReader.getCard().transmit(sendBuffer), mReceivedPci);
        } finally {
            // The temporary transaction is released with LEAVE_CARD in finally, so the card is
            // unlocked whether or not transmit succeeds.
            if (beganTransaction) {
                endTransaction(Disposition.Type.LEAVE_CARD);
            }

        }
    }

    @Override
    public void reconnect(
            Disposition.Type disposition, ShareMode shareMode,
             int preferredProtocols) throws PcscException {

        mCloseChecker.throwIfClosed();

        // The handle's protocol is fixed at construction, so the new mask must still contain it.
        // Reconnect never changes mProtocol.
        if ((mProtocol & preferredProtocols) == 0) {
            throw new ProtoMismatchException(
                    "Protocols mismatch, mProtocol: " + mProtocol +
                            ", preferredProtocols: " + preferredProtocols);
        }

        mReader.getCard().reconnect(new Disposition(disposition, this), shareMode);
        // The flag is cleared only after the card-level reconnect returns, so a failed reconnect
        // leaves the handle blocked.
        mWasReset.set(false);
    }

    @Override
    public String getName() throws PcscException {
        mCloseChecker.throwIfClosed();

        return mAllPcscReaderManager.getReaderName(mReader);
    }

    @Override
    public int getState() {
        mCloseChecker.throwIfClosed();

        return mReader.getState();
    }

    @Override
    public int getStatus() {
        mCloseChecker.throwIfClosed();

        return mReader.getStatus();
    }

    @Override
    public int getProtocol() {
        return mProtocol;
    }

    @Override
    public Atr getAtr() throws PcscException {
        mCloseChecker.throwIfClosed();

        // getState also checks the closed state. A state with the bit of value 8 set is rejected
        // before the ATR is read.
        int state = getState();
        if ((state & 8) != 0) {
            throw new InvalidHandleException("Invalid state: " + state);
        }

        return mReader.getCard().getAtr();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) +
                " protocol: " + mProtocol + ", reader: " + mReader;
    }

    private void checkSendPci(ScardIoRequest sendPci) throws ProtoMismatchException {
        // The sent PCI must carry exactly this handle's protocol and no data. Protocol 1 on a
        // handle with protocol 2, or any pciData with a limit above 0, throws
        // ProtoMismatchException.
        if (sendPci.protocol != mProtocol || sendPci.pciData.limit() != 0) {
            throw new ProtoMismatchException(
                    "Protocols mismatch, mProtocol: " + mProtocol +
                            ", sendPci.protocol: " + sendPci.protocol);
        }
    }
}
