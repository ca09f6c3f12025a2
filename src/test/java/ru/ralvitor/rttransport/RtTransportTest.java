/*
 * Exercises RtTransport from the outside through its singleton: manual initialize and finalize,
 * attachment to the process lifecycle, NFC foreground dispatch and tag intents, and close. Readers
 * come either from an SpiCardService registered as the spi system service or from the ISO-DEP tag
 * shadow, and each test records reader events through PcscReaderObserver callbacks. Each of these
 * operations is repeated to show that the repeat returns false. tearDown closes the transport so
 * the next test's getInstance returns a new object.
 */
package ru.ralvitor.rttransport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.jetbrains.annotations.NotNull;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.ralvitor.stubs.ShadowCardIsoDep;
import ru.ralvitor.stubs.SpiCardService;
import ru.ralvitor.stubs.TinyCard;

@RunWith(RobolectricTestRunner.class)
public class RtTransportTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance; after close, getInstance returns a new object, as the last
     * test shows.
     */
    private final RtTransport mTransport = RtTransport.getInstance();
    private final List<String> mEvents = new ArrayList<>();
    private final PcscReaderObserver mObserver = new PcscReaderObserver() {
        @Override
        public void onReaderAdded(@NotNull RtTransport.PcscReader reader) {
            mEvents.add("+" + reader.getName());
        }

        @Override
        public void onReaderRemoved(@NotNull RtTransport.PcscReader reader) {
            mEvents.add("-" + reader.getName());
        }
    };

    @After
    public void tearDown() {
        mTransport.close(mApp);
    }

    /** Waits for the transport threads, running what they post to the main thread. */
    private void awaitEvents(int count) throws InterruptedException {
        // Gives up after 100 tries of 50 ms and then asserts the exact count, so an extra event
        // fails the test as well.
        for (int i = 0; i < 100 && mEvents.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(count, mEvents.size());
    }

    @Test
    public void manualStartHandsReadersToObservers() throws Exception {
        SpiCardService spi = new SpiCardService();
        // Registered before initialize so the transport finds the SPI service under the name spi.
        shadowOf(mApp).setSystemService("spi", spi);
        assertTrue(mTransport.addPcscReaderObserver(mObserver));
        // Adding the same observer again is refused.
        assertFalse(mTransport.addPcscReaderObserver(mObserver));

        assertTrue(mTransport.initialize(mApp));
        assertFalse(mTransport.initialize(mApp));
        // This device has no NFC adapter.
        assertFalse(mTransport.handleNfcIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
        // The card is inserted only after initialize, and the reader it brings is the single event
        // awaited.
        spi.card = new TinyCard(new byte[]{1});
        awaitEvents(1);
        // An observer added after the reader appeared hears it too.
        List<String> late = new ArrayList<>();
        mTransport.addPcscReaderObserver(new PcscReaderObserver() {
            @Override
            public void onReaderAdded(@NotNull RtTransport.PcscReader reader) {
                late.add(reader.getName());
            }

            @Override
            public void onReaderRemoved(@NotNull RtTransport.PcscReader reader) {
            }
        });
        // The late observer's catch-up call is delivered through the main looper, so it is idled
        // before checking.
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of("SpiPcscReader 1"), late);

        // finalize removes the reader, and afterwards initialize works again.
        assertTrue(mTransport.finalize(mApp));
        awaitEvents(2);
        assertEquals(List.of("+SpiPcscReader 1", "-SpiPcscReader 1"), mEvents);
        assertTrue(mTransport.initialize(mApp));
    }

    @Test
    public void processLifecycleDrivesTheTransport() throws Exception {
        SpiCardService spi = new SpiCardService();
        spi.card = new TinyCard(new byte[]{1});
        shadowOf(mApp).setSystemService("spi", spi);
        mTransport.addPcscReaderObserver(mObserver);
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

        // While attached to the lifecycle, manual initialize and finalize both return false; the
        // process ON_START brings the reader in and ON_STOP removes it.
        assertTrue(mTransport.attachToLifecycle(mApp, false));
        assertFalse(mTransport.attachToLifecycle(mApp, false));
        assertFalse(mTransport.initialize(mApp));
        assertFalse(mTransport.finalize(mApp));
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        awaitEvents(1);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        awaitEvents(2);

        assertTrue(mTransport.detachFromLifecycle(mApp));
        assertFalse(mTransport.detachFromLifecycle(mApp));
        assertTrue(mTransport.initialize(mApp));
    }

    @Test
    public void nfcDispatchAndIntents() throws Exception {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
                Tag.createMockTag(new byte[]{7}, new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0L));
        // Dispatch needs an initialized transport: enabling fails before initialize and succeeds
        // once after it.
        assertFalse(mTransport.enableNfcForegroundDispatch(activity));
        assertTrue(mTransport.initialize(mApp));
        assertTrue(mTransport.enableNfcForegroundDispatch(activity));
        assertFalse(mTransport.enableNfcForegroundDispatch(activity));
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(mApp)).getEnabledActivity());
        assertTrue(mTransport.disableNfcForegroundDispatch(activity));
        assertFalse(mTransport.disableNfcForegroundDispatch(activity));

        mTransport.addPcscReaderObserver(mObserver);
        // The ISO-DEP shadow takes its card from this static field; the tag intent then adds an
        // NFC reader.
        ShadowCardIsoDep.cardInField = new TinyCard(new byte[]{7});
        assertTrue(mTransport.handleNfcIntent(tagIntent));
        awaitEvents(1);
        assertEquals("+NfcPcscReader 1", mEvents.get(0));
    }

    @Test
    public void autoNfcFollowsResumedActivities() {
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // With the second argument true, the transport itself enables dispatch for the activity
        // resumed after ON_START and disables it on pause; a manual disable of that activity
        // returns false.
        mTransport.attachToLifecycle(mApp, true);
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_START);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(mApp);
        assertSame(controller.get(), shadowOf(adapter).getEnabledActivity());
        assertFalse(mTransport.disableNfcForegroundDispatch(controller.get()));
        controller.pause();
        assertSame(controller.get(), shadowOf(adapter).getDisabledActivity());
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Test
    public void closeGivesAFreshInstance() {
        mTransport.initialize(mApp);
        mTransport.close(mApp);
        RtTransport fresh = RtTransport.getInstance();
        assertNotSame(mTransport, fresh);
        assertTrue(fresh.initialize(mApp));
        fresh.close(mApp);
    }
}
