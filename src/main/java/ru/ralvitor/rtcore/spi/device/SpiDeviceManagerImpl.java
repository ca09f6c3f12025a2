/*
 * Follows the SPI card by polling on the IO dispatcher. A coroutine launched in the constructor
 * asks isCardPresent every 250 ms and calls the reader manager only when the answer differs from
 * the previous one, so each insertion and removal is reported once. close cancels that coroutine
 * and removes the readers itself.
 */
package ru.ralvitor.rtcore.spi.device;

import android.content.Context;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import ru.ralvitor.rtcore.spi.SpiPcscReaderManager;
import ru.ralvitor.spi.SpiManager;

/**
 * Polls the SPI service for its card off the main thread and tells the reader manager when the
 * card comes and goes.
 */
public class SpiDeviceManagerImpl implements SpiDeviceManager {
    private static final long POLL_INTERVAL_MS = 250;

    private final SpiPcscReaderManager mReaderManager;
    private final Job mJob;

    public SpiDeviceManagerImpl(SpiManager spiManager, SpiPcscReaderManager readerManager,
                                CoroutineScope scope) {
        mReaderManager = readerManager;
        mJob = BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT,
                (job, cont) -> poll(job, spiManager, readerManager));
    }

    private static Unit poll(CoroutineScope job, SpiManager spiManager,
                             SpiPcscReaderManager readerManager) {
        // Starts as absent, so a card already there at launch is reported as inserted on the first
        // pass.
        boolean cardPresent = false;
        try {
            while (CoroutineScopeKt.isActive(job)) {
                if (spiManager.isCardPresent() != cardPresent) {
                    cardPresent = !cardPresent;
                    if (cardPresent) {
                        readerManager.onCardInserted(spiManager);
                    } else {
                        readerManager.onCardRemoved();
                    }
                }
                Thread.sleep(POLL_INTERVAL_MS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching cleared, so the thread's owner still sees
            // it.
            Thread.currentThread().interrupt();
        }
        return Unit.INSTANCE;
    }

    @Override
    public void close(Context context) {
        mJob.cancel(null);
        // The poll loop removes nothing when it ends, so the readers are dropped here.
        mReaderManager.onCardRemoved();
    }
}
