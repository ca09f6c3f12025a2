/*
 * Tests the reader layer on its own. A TestManager holds TestReaders backed by TestDevices, and it
 * reports to an AllPcscReaderManagerImpl; tests drive everything through that aggregate manager
 * and the Handles it opens. Concurrent steps go through later, which sleeps and then runs a Job on
 * a cached pool, so one thread can block in a wait or a transaction while another changes state.
 * The tests cover reader naming and index reuse, getStatusChange answers, timeouts and
 * cancellation by group id, and handle transmit, nested transactions, card resets and share modes.
 */
package ru.ralvitor.rtcore.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;
import static ru.ralvitor.rtcore.handle.Handle.Disposition.Type.LEAVE_CARD;
import static ru.ralvitor.rtcore.handle.Handle.Disposition.Type.RESET_CARD;
import static ru.ralvitor.rtcore.handle.Handle.ShareMode.EXCLUSIVE;
import static ru.ralvitor.rtcore.handle.Handle.ShareMode.SHARED;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.*;

import ru.ralvitor.rtcore.exception.pcsc.NotTransactedException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.ResetCardException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.atr.Atr;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.reader.state.ReaderState;
import ru.ralvitor.rtcore.reader.state.ReaderStateMonitor;

@RunWith(RobolectricTestRunner.class)
public class PcscReadersTest {
    /** Device stand-in: its ATR counts power-ups; it answers an APDU reversed, then 90 00. */
    static class TestDevice implements PhysicalReader, PhysicalReader.Transmitter {
        /**
         * Incremented before use in powerOn, so the first ATR is 3B 01 and the power-up after a
         * reset gives 3B 02, as the handle test checks.
         */
        int mPowerUps;

        @Override
        public Atr powerOn() {
            return new Atr(new byte[]{0x3B, (byte) ++mPowerUps});
        }

        @Override
        public String getReaderNamePrefix() {
            return "Test";
        }

        @Override
        public Transmitter openTransmitter() {
            // The device is its own transmitter, so every handle's APDUs reach transmit below.
            return this;
        }

        @Override
        public void close() {
        }

        @Override
        public ByteBuffer transmit(Apdu apdu) {
            // Reads the APDU bytes by absolute index from the last down to 0, so for 01 02 03 the
            // reply is 03 02 01 90 00; flip then makes the result readable from position 0.
            final ByteBuffer in = apdu.asByteBuffer();
            final ByteBuffer out = ByteBuffer.allocate(in.remaining() + 2);
            for (int i = in.limit() - 1; i >= 0; i--) {
                out.put(in.get(i));
            }
            return out.put((byte) 0x90).put((byte) 0).flip();
        }
    }

    static class TestReader extends AbstractPcscReader<TestDevice> {
        /**
         * Mirrors the listeners registered on the base class, so a test can compare the set before
         * and after a failed open.
         */
        final Set<StateListener> mStateListeners = new HashSet<>();

        TestReader() throws PcscException {
            // Each TestReader has a card from construction on, so the first getStatusChange
            // already reports an ATR.
            injectPhysicalReader(new TestDevice());
            insertCard();
        }

        @Override
        public void addStateListener(StateListener listener) {
            super.addStateListener(listener);
            mStateListeners.add(listener);
        }

        @Override
        public void removeStateListener(StateListener listener) {
            super.removeStateListener(listener);
            mStateListeners.remove(listener);
        }
    }

    static class TestManager extends DefaultPcscReaderManager<TestReader> {
        @Override
        public Handle open(AllPcscReaderManager all, PcscReader reader, Handle.ShareMode shareMode,
                           int protocols) throws PcscException {
            return Handle.getInstance(all, reader, 2, shareMode, protocols);
        }
    }

    interface Job {
        void run() throws Exception;
    }

    /**
     * Name of the PnP notification pseudo-reader; in these tests a wait on it ends when all
     * readers are removed.
     */
    private static final String PNP = "\\\\?PnP?\\Notification";
    private final ExecutorService mPool = Executors.newCachedThreadPool();
    private final AllPcscReaderManagerImpl mAll = new AllPcscReaderManagerImpl();
    private final TestManager mTransport = new TestManager();
    /**
     * Added in the constructor before any other reader, so it takes index 1 and is named Test 1.
     */
    private final TestReader mReader = new TestReader();

    public PcscReadersTest() throws PcscException {
        mTransport.addListener(mAll);
        mTransport.addReader(mReader);
    }

    /**
     * Returns the Future so a test can check whether a blocking call is still waiting and can
     * collect its exception through get.
     */
    private Future<Object> later(int delayMs, Job job) {
        return mPool.submit(() -> {
            Thread.sleep(delayMs);
            job.run();
            return null;
        });
    }

    /**
     * Builds the single-entry map from reader name to the state the caller last knew, in the form
     * getStatusChange takes.
     */
    private static Map<String, Integer> start(String name, int state) {
        return Collections.singletonMap(name, state);
    }

    @Test
    public void readersAreNamedByPrefixAndTheFreedIndexIsReused() throws Exception {
        final List<String> heard = new ArrayList<>();
        mAll.addListener(new AllPcscReaderManager.Listener() {
            @Override
            public void onReaderAdded(String readerName) {
                heard.add("+" + readerName);
            }

            @Override
            public void onReaderRemoved(String readerName) {
                heard.add("-" + readerName);
            }
        });
        // With Test 1 taken, the new reader becomes Test 2; removing Test 1 frees index 1, which
        // the third reader then receives instead of 3.
        mTransport.addReader(new TestReader());
        mTransport.removeReaders(reader -> reader == mReader);
        mTransport.addReader(new TestReader());
        // Idling the main looper runs any callbacks posted there before the list is read.
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("+Test 1", "+Test 2", "-Test 1", "+Test 1"), heard);
    }

    @Test
    public void getStatusChangeAnswersAtOnceWaitsTimesOutAndIsCancelled() throws Exception {
        final Map<String, ReaderState> out = new HashMap<>();
        // A known state of 0 differs from the reader's current one, so the call returns at once
        // even with timeout 0, and the ATR is the one from the first power-up.
        mAll.getStatusChange(start("Test 1", 0), out, 0, 0);
        assertEquals(0x20 | 2, out.get("Test 1").state);
        assertEquals(ByteBuffer.wrap(new byte[]{0x3B, 1}), out.get("Test 1").atr);

        // Passing back the reported state 0x20 leaves nothing new to report, so a 50 ms timeout
        // ends in SCARD_E_TIMEOUT.
        final PcscException timeout = assertThrows(PcscException.class,
                () -> mAll.getStatusChange(start("Test 1", 0x20), out, 0, 50));
        assertEquals(PcscException.SCARD_E_TIMEOUT, timeout.getErrorCode());

        // closeResources runs on a pool thread 200 ms later and changes the state while the call
        // waits, so the call returns well before its 5 s timeout.
        later(200, mReader::closeResources);
        mAll.getStatusChange(start("Test 1", 0x20), out, 0, 5000);
        assertEquals(9 | 2, out.get("Test 1").state);

        // Removing every reader ends the PnP wait.
        later(200, () -> mTransport.removeReaders(reader -> true));
        mAll.getStatusChange(start(PNP, 0), out, 0, 5000);
        assertEquals(2, out.get(PNP).state);

        // The wait is tagged with group 7 from the thread that runs it, so cancel(8) leaves it
        // running and only cancel(7) ends it.
        final Future<Object> wait = later(0, () -> {
            ReaderStateMonitor.GROUP_ID.set(7L);
            mAll.getStatusChange(start(PNP, 0), out, 0, 60000);
        });
        Thread.sleep(200);
        mAll.cancel(8);
        Thread.sleep(100);
        assertFalse(wait.isDone());

        // cancel(7) is repeated every 100 ms, up to 50 times, until the wait has finished.
        for (int i = 0; i < 50 && !wait.isDone(); i++) {
            mAll.cancel(7);
            Thread.sleep(100);
        }
        // The wait's PcscException reaches the test wrapped in the ExecutionException thrown by
        // Future.get.
        final ExecutionException e =
                assertThrows(ExecutionException.class, () -> wait.get(5, TimeUnit.SECONDS));
        assertEquals(PcscException.SCARD_E_CANCELLED, ((PcscException) e.getCause()).getErrorCode());
    }

    @Test
    public void handlesTransmitNestTransactionsSeeResetsAndShareExclusively() throws Exception {
        final Handle first = mAll.open("Test 1", SHARED, 2);
        final Handle second = mAll.open("Test 1", SHARED, 2);
        final Apdu apdu = new Apdu(new byte[]{1, 2, 3});
        final Handle.ScardIoRequest pci = new Handle.ScardIoRequest(2);
        assertEquals(ByteBuffer.wrap(new byte[]{3, 2, 1, (byte) 0x90, 0}),
                first.transmit(apdu, pci).buffer);

        // Transactions nest per handle: two begins need two ends, so after the first end first
        // still holds the reader and second's begin stays blocked on the pool thread.
        first.beginTransaction();
        first.beginTransaction();
        first.endTransaction(LEAVE_CARD);
        final Future<Object> secondBegins = later(0, second::beginTransaction);
        Thread.sleep(200);
        assertFalse(secondBegins.isDone());
        first.endTransaction(LEAVE_CARD);
        secondBegins.get(5, TimeUnit.SECONDS);
        // Ending with RESET_CARD resets the card. The handle that did it keeps working, while
        // first gets ResetCardException until it reconnects, and the reconnect's power-up yields
        // ATR 3B 02.
        second.endTransaction(RESET_CARD);
        // second's only transaction has already ended, so another end throws
        // NotTransactedException.
        assertThrows(NotTransactedException.class, () -> second.endTransaction(LEAVE_CARD));

        assertThrows(ResetCardException.class, () -> first.transmit(apdu, pci));
        second.transmit(apdu, pci);
        first.reconnect(LEAVE_CARD, SHARED, 2);
        first.transmit(apdu, pci);
        assertEquals(ByteBuffer.wrap(new byte[]{0x3B, 2}), first.getAtr().getRawAtr());

        // Copied before the refused open so the comparison below is not made against the live set.
        final Set<PcscReader.StateListener> listening = new HashSet<>(mReader.mStateListeners);
        final PcscException refused =
                assertThrows(PcscException.class, () -> mAll.open("Test 1", EXCLUSIVE, 2));
        assertEquals(PcscException.SCARD_E_SHARING_VIOLATION, refused.getErrorCode());
        // A handle that failed to connect does not stay on the reader.
        assertEquals(listening, mReader.mStateListeners);
        first.close(LEAVE_CARD);
        second.close(LEAVE_CARD);
        // Only after both shared handles are closed does an exclusive open succeed; while it is
        // held, a shared open is refused.
        assertEquals(0x20 | 0x80, mAll.open("Test 1", EXCLUSIVE, 2).getState());
        assertThrows(PcscException.class, () -> mAll.open("Test 1", SHARED, 2));
    }
}
