package ru.ralvitor.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;

/**
 * Host stand-in: BluetoothSocket.close() also closes both directions of the link, as on Android,
 * so a read blocked on either end returns (Robolectric's close only marks the socket closed).
 */
@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {
    @Implementation
    @Override
    protected void close() throws IOException {
        super.close();
        getInputStreamFeeder().close();
        getOutputStream().close();
    }
}
