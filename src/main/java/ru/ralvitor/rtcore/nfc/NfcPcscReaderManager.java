/*
 * Turns an IsoDep tag from an NFC intent into a PC/SC reader. handleNfcIntent connects on an IO
 * coroutine, adds an NfcPcscReader and polls the connection until the tag leaves or the job stops,
 * then removes that reader. The combined reader manager is registered as listener at construction.
 * close removes every reader still held.
 */
package ru.ralvitor.rtcore.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl;
import ru.ralvitor.rtcore.reader.DefaultPcscReaderManager;
import ru.ralvitor.rtcore.reader.PcscReader;
import ru.ralvitor.rtcore.utils.ContextCloseable;
import ru.ralvitor.shared.utility.Logger;

/**
 * An IsoDep tag from an NFC intent becomes a reader while it stays in the field.
 */
public class NfcPcscReaderManager extends DefaultPcscReaderManager<NfcPcscReader>
        implements ContextCloseable {
    /**
     * Polling period of the presence loop: a departed tag or a cancelled job is noticed within
     * about one sleep of this length.
     */
    private static final long PRESENCE_CHECK_INTERVAL_MS = 250;

    public NfcPcscReaderManager(Context context, NfcAdapter nfcAdapter,
                                AllPcscReaderManagerImpl allPcscReaderManager) {
        addListener(allPcscReaderManager);
    }

    @Override
    public Handle open(AllPcscReaderManager allReadersManager, PcscReader pcscReader,
                       Handle.ShareMode shareMode, int preferredProtocols) throws PcscException {
        return Handle.getInstance(allReadersManager, pcscReader, 2, shareMode, preferredProtocols);
    }

    /** Connects to the intent's IsoDep tag off the main thread and watches it until it is lost. */
    public void handleNfcIntent(CoroutineScope scope, Intent intent) {
        // A missing EXTRA_TAG gives a null tag, and IsoDep.get gives null for a tag without
        // IsoDep; both cases are logged and ignored.
        final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        final IsoDep isoDep = tag != null ? IsoDep.get(tag) : null;
        if (isoDep == null) {
            Logger.d(getClass().getName(), () -> "No IsoDep tag in " + intent);
            return;
        }
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (jobScope, cont) -> {
            // try-with-resources closes the IsoDep however the block ends, including a failed
            // connect.
            try (IsoDep tech = isoDep) {
                tech.connect();
                final NfcPcscReader reader = new NfcPcscReader(tech);
                // The reader is added only after connect succeeds; its constructor has already
                // inserted the card.
                addReader(reader);
                // isConnected() turns false once the tag has left the field.
                while (CoroutineScopeKt.isActive(jobScope) && tech.isConnected()) {
                    Thread.sleep(PRESENCE_CHECK_INTERVAL_MS);
                }
                // The identity match removes only this tag's reader.
                removeReaders(r -> r == reader);
            } catch (Exception e) {
                // Any exception, including an InterruptedException from sleep, is only logged; the
                // coroutine still returns normally.
                Logger.w(getClass().getName(), e, () -> "Can not use NFC tag " + tag);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void close(Context context) {
        removeReaders(reader -> true);
    }
}
