/*
 * Tests each reader transport on its own, and every manager reports to one
 * AllPcscReaderManagerImpl. The three devices are a bonded Bluetooth token, an ISO-DEP tag and a
 * card behind the SPI service. Each test waits for one reader, opens it shared and expects
 * SERIAL_ANSWER to getData. Then it takes the device away and expects the reader to go away or the
 * handle to fail.
 */
package ru.ralvitor.rtcore;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.*;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import ru.ralvitor.rtcore.bluetooth.BtPcscReaderManager;
import ru.ralvitor.rtcore.bluetooth.device.BtBondedDeviceManager;
import ru.ralvitor.rtcore.exception.pcsc.*;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.nfc.NfcPcscReaderManager;
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.spi.SpiPcscReaderManager;
import ru.ralvitor.rtcore.spi.device.SpiDeviceManagerImpl;
import ru.ralvitor.spi.SpiManager;
import ru.ralvitor.stubs.*;

@RunWith(RobolectricTestRunner.class)
public class ReaderTransportsTest {
    private static final byte[] SERIAL = {0x12, 0x34, 0x56};
    /**
     * SERIAL's three bytes followed by two more bytes: the answer each test expects from getData.
     */
    private static final ByteBuffer SERIAL_ANSWER =
            ByteBuffer.wrap(new byte[]{0x12, 0x34, 0x56, (byte) 0x90, 0});

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final AllPcscReaderManagerImpl mAll = new AllPcscReaderManagerImpl();
    private final CoroutineScope mScope = CoroutineScopeKt.MainScope();

    @After
    public void tearDown() {
        // Cancels any coroutine the managers launched in this test's scope.
        CoroutineScopeKt.cancel(mScope, null);
    }

    /**
     * Polls every 50 ms for up to 100 tries, about five seconds, without idling the main looper.
     * It then asserts the condition once more, so a timeout fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Handle openTheReader() throws Exception {
        // Exactly one name is expected, since each test feeds a single device into mAll.
        waitFor(() -> mAll.getReadersNames().size() == 1);
        return mAll.open(mAll.getReadersNames().get(0), Handle.ShareMode.SHARED, 2);
    }

    private static ByteBuffer getData(Handle handle) throws PcscException {
        final Apdu getData = new Apdu(new byte[]{0, (byte) 0xCA, 0, 0, 0});
        return handle.transmit(getData, new Handle.ScardIoRequest(2)).buffer;
    }

    private void bluetooth(BluetoothDevice device, String action) {
        mApp.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idles the main looper so receivers that run there handle the broadcast before the test
        // goes on.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bondedTokenIsAReaderUntilItDisconnects() throws Exception {
        final BluetoothAdapter adapter = mApp.getSystemService(BluetoothManager.class).getAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        final BtToken token = new BtToken(
                device.createRfcommSocketToServiceRecord(UUID.randomUUID()), new TinyCard(SERIAL));
        final BtPcscReaderManager readers = new BtPcscReaderManager();
        readers.addListener(mAll);
        // The manager is not kept; the test relies only on what its construction sets up.
        new BtBondedDeviceManager(adapter, readers, mApp, mScope);

        bluetooth(device, BluetoothDevice.ACTION_ACL_CONNECTED);
        final Handle handle = openTheReader();
        assertEquals(SERIAL_ANSWER, getData(handle));

        // The token leaves before the system reports the link down: the failed exchange and every
        // later one give InvalidHandleException.
        token.leave();
        assertThrows(InvalidHandleException.class, () -> getData(handle));
        assertThrows(InvalidHandleException.class, () -> getData(handle));

        bluetooth(device, BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Checked right after the looper idles, without waitFor, so the reader must already be
        // gone once the broadcast has been handled.
        assertEquals(0, mAll.getReadersNames().size());
    }

    @Test
    public void isoDepTagIsAReaderUntilItIsLost() throws Exception {
        ShadowCardIsoDep.cardInField = new TinyCard(SERIAL);
        final Tag tag = Tag.createMockTag(SERIAL, new int[]{TagTechnology.ISO_DEP},
                new Bundle[]{new Bundle()}, 0L);
        // The intent goes straight to the manager, with the mock ISO-DEP tag as EXTRA_TAG.
        new NfcPcscReaderManager(mApp, null, mAll).handleNfcIntent(mScope,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));

        final Handle handle = openTheReader();
        assertEquals(SERIAL_ANSWER, getData(handle));

        ShadowCardIsoDep.cardInField = null;
        // With the card gone, the exchange fails as a removed card. Only after that does the test
        // wait for the reader to be removed.
        assertThrows(RemovedCardException.class, () -> getData(handle));
        waitFor(() -> mAll.getReadersNames().isEmpty());
    }

    @Test
    public void spiCardIsAReaderWhileTheServiceReportsIt() throws Exception {
        final SpiCardService service = new SpiCardService();
        shadowOf(mApp).setSystemService("spi", service);
        final SpiPcscReaderManager readers = new SpiPcscReaderManager();
        readers.addListener(mAll);
        // Built before any card is present, so the reader appears only once service.card is set.
        new SpiDeviceManagerImpl((SpiManager) mApp.getSystemService("spi"), readers, mScope);

        service.card = new TinyCard(SERIAL);
        assertEquals(SERIAL_ANSWER, getData(openTheReader()));

        service.card = null;
        waitFor(() -> mAll.getReadersNames().isEmpty());
    }
}
