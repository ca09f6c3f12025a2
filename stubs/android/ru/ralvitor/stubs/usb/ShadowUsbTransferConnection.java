/*
 * Serves a UsbDeviceConnection from the in-memory device registered in DEVICES under the
 * connection's device name, cached once found; each bulk OUT's reply is queued for a later bulk
 * IN, and requestWait puts interrupt packets into the last queued request.
 */
package ru.ralvitor.stubs.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Host stand-in (Robolectric shadow): a USB connection to the device stand-in registered under
 * the device's name. Bulk OUT hands the device a message, bulk IN takes its answer (-1 after the
 * timeout), requestWait fills the queued UsbRequest with the device's next interrupt packet (null
 * once the connection is closed or the device detached).
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbTransferConnection extends ShadowUsbDeviceConnection {
    public interface Device {
        byte[] getRawDescriptors();

        boolean isAttached();

        byte[] bulkOut(byte[] message);

        BlockingQueue<byte[]> interrupts();
    }

    public static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection mReal;
    private Device mDevice;
    private final BlockingQueue<byte[]> mBulkIn = new LinkedBlockingQueue<>();
    private volatile boolean mClosed;
    volatile ShadowQueueingUsbRequest mQueued;

    private synchronized Device device() {
        if (mDevice == null) {
            mDevice = DEVICES.get(((UsbDevice) ReflectionHelpers.getField(mReal, "mDevice")).getDeviceName());
        }
        return mDevice;
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        return device().getRawDescriptors();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (mClosed || !device().isAttached()) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            mBulkIn.add(device().bulkOut(Arrays.copyOf(buffer, length)));
            return length;
        }
        try {
            final byte[] message = mBulkIn.poll(timeout, TimeUnit.MILLISECONDS);
            if (message == null) {
                return -1;
            }
            System.arraycopy(message, 0, buffer, 0, Math.min(length, message.length));
            return Math.min(length, message.length);
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected UsbRequest requestWait() {
        try {
            while (!mClosed && device().isAttached()) {
                final byte[] packet = device().interrupts().poll(20, TimeUnit.MILLISECONDS);
                if (packet != null) {
                    mQueued.mBuffer.put(packet);
                    return mQueued.mReal;
                }
            }
        } catch (InterruptedException ignored) {
        }
        return null;
    }

    @Implementation
    protected void close() {
        // Unlike the platform's close, this only sets a flag and releases nothing; later transfers
        // then return -1.
        mClosed = true;
    }
}
