/*
 * Runs the USB CCID path end to end with a CcidToken registered in Robolectric's UsbManager
 * shadow. start wires a CcidPcscReaderManager into the aggregate manager and builds the
 * UsbDeviceManagerImpl that reacts to device broadcasts. send broadcasts an action carrying the
 * device and a granted-permission extra, then idles the main looper so receivers run. Readers
 * appear with a delay, so readersWhenThereAre polls for the expected count. The tests cover
 * permission gating, T=1 chaining with waiting-time requests, slot interrupts taking the card out
 * and in, and detach.
 */
package ru.ralvitor.rtcore.usb;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl;
import ru.ralvitor.rtcore.reader.card.Apdu;
import ru.ralvitor.rtcore.reader.state.ReaderState;
import ru.ralvitor.rtcore.usb.ccid.CcidPcscReaderManager;
import ru.ralvitor.stubs.usb.CcidToken;

@RunWith(RobolectricTestRunner.class)
public class UsbCcidReadersTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final UsbManager mUsbManager = mContext.getSystemService(UsbManager.class);
    private final AllPcscReaderManagerImpl mAll = new AllPcscReaderManagerImpl();
    private final CcidToken mToken = new CcidToken("/dev/bus/usb/001/002", 40);
    private final UsbDevice mDevice = mToken.attach();

    private UsbDeviceManagerImpl start() {
        final CcidPcscReaderManager ccid = new CcidPcscReaderManager(mUsbManager);
        ccid.addListener(mAll);
        return new UsbDeviceManagerImpl(mContext, mUsbManager, ccid);
    }

    private void send(String action) {
        mContext.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, mDevice)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms for up to 100 tries until the count matches, then returns whatever list
     * there is, so a timeout surfaces in the caller's assertion.
     */
    private List<String> readersWhenThereAre(int count) throws InterruptedException {
        for (int i = 0; i < 100 && mAll.getReadersNames().size() != count; i++) {
            Thread.sleep(50);
        }
        return mAll.getReadersNames();
    }

    /**
     * Schedules change to run 200 ms later on CompletableFuture's delayed executor, then blocks in
     * getStatusChange for up to 5 s, so the returned state is the one after change.
     */
    private int stateAfter(String reader, int state, Runnable change) throws Exception {
        final Map<String, ReaderState> out = new HashMap<>();
        CompletableFuture.delayedExecutor(200, java.util.concurrent.TimeUnit.MILLISECONDS).execute(change);
        mAll.getStatusChange(Collections.singletonMap(reader, state), out, 0, 5000);
        return out.get(reader).state;
    }

    @Test
    public void permittedDeviceIsReaderWhoseT1CardTakesChainedApdusAndAsksForTime() throws Exception {
        final UsbDeviceManagerImpl devices = start();
        // Attached without permission, the device yields no reader even after the attach broadcast
        // and a 300 ms pause.
        shadowOf(mUsbManager).addOrUpdateUsbDevice(mDevice, false);
        send(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        Thread.sleep(300);
        assertTrue(mAll.getReadersNames().isEmpty());
        shadowOf(mUsbManager).addOrUpdateUsbDevice(mDevice, true);
        // Permission is granted in the shadow before the permission broadcast is sent, so the
        // reader is created only now.
        send("ru.ralvitor.rtcore.usb.USB_PERMISSION");

        final Handle handle = mAll.open(readersWhenThereAre(1).get(0), Handle.ShareMode.SHARED, 3);
        // Protocol mask 3 was offered and the token's card settles on protocol 2.
        assertEquals(2, handle.getProtocol());
        assertEquals(ByteBuffer.wrap(mToken.getAtr()), handle.getAtr().getRawAtr());
        // The command is the 100 bytes 0 to 99, and the expected reply is those same bytes
        // followed by 90 00, which fills all 102 bytes.
        final byte[] answer = new byte[102];
        for (int i = 0; i < 100; i++) {
            answer[i] = (byte) i;
        }
        answer[100] = (byte) 0x90;
        // With wtxRequests at 2 the token asks for more time twice during this exchange; the count
        // back at 0 afterwards shows both requests were answered.
        mToken.wtxRequests = 2;
        final Handle.ScardIoRequest pci = new Handle.ScardIoRequest(2);
        assertEquals(ByteBuffer.wrap(answer), handle.transmit(new Apdu(Arrays.copyOf(answer, 100)), pci).buffer);
        assertEquals(0, mToken.wtxRequests);
        assertEquals(ByteBuffer.wrap(new byte[]{1, (byte) 0x90, 0}), handle.transmit(new Apdu(new byte[]{1}), pci).buffer);

        // Closing the device manager removes its reader from the aggregate manager.
        devices.close(mContext);
        assertTrue(readersWhenThereAre(0).isEmpty());
    }

    @Test
    public void slotInterruptsTakeTheCardOutAndInAndDetachRemovesTheReader() throws Exception {
        shadowOf(mUsbManager).addOrUpdateUsbDevice(mDevice, true);
        start();
        final String name = readersWhenThereAre(1).get(0);
        // Taking the card out both reports the removed state to the waiting caller and drops the
        // reader from the list; putting it back ends a PnP wait as the reader reappears.
        assertEquals(9 | 2, stateAfter(name, 0x20, () -> mToken.setCardPresent(false)));
        assertTrue(mAll.getReadersNames().isEmpty());
        assertEquals(2, stateAfter("\\\\?PnP?\\Notification", 0, () -> mToken.setCardPresent(true)));
        assertEquals(0x20, mAll.getReader(readersWhenThereAre(1).get(0)).getState());

        // The token is detached before the broadcast, and the reader is already gone once the
        // looper has run the receiver, without any polling.
        mToken.detach();
        send(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertTrue(mAll.getReadersNames().isEmpty());
    }
}
