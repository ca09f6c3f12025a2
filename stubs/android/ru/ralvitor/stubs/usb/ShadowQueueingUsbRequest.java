package ru.ralvitor.stubs.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

/**
 * Host stand-in (Robolectric shadow): a UsbRequest whose queue returns at once; the connection's
 * requestWait (ShadowUsbTransferConnection) completes it.
 */
@Implements(UsbRequest.class)
public class ShadowQueueingUsbRequest {
    @RealObject
    UsbRequest mReal;
    ByteBuffer mBuffer;
    private UsbDeviceConnection mConnection;

    /**
     * Ignores the endpoint and always returns true, where Android's initialize binds the request
     * to it natively and can fail.
     */
    @Implementation
    protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        mConnection = connection;
        return true;
    }

    @Implementation
    protected boolean queue(ByteBuffer buffer) {
        mBuffer = buffer;
        ((ShadowUsbTransferConnection) Shadow.extract(mConnection)).mQueued = this;
        return true;
    }
}
