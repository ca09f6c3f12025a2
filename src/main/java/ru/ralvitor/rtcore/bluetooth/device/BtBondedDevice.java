package ru.ralvitor.rtcore.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;

/**
 * A bonded token reached over an RFCOMM socket (Serial Port Profile). Framing: each APDU is sent
 * as a 2-byte big-endian length followed by its bytes, and the token answers in the same form.
 * A failed exchange closes the socket: the device then counts as disconnected.
 */
public class BtBondedDevice {
    public interface Listener {
        void onBondedDeviceConnected(BtBondedDevice bondedDevice);

        void onBondedDeviceDisconnected(BtBondedDevice bondedDevice);
    }

    private static final UUID SERIAL_PORT_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice mDevice;
    private final BluetoothSocket mSocket;

    /** Opens the channel; blocks until the token accepts it. */
    BtBondedDevice(BluetoothDevice device) throws IOException {
        mDevice = device;
        mSocket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        try {
            mSocket.connect();
        } catch (IOException e) {
            mSocket.close();
            throw e;
        }
    }

    public boolean isConnected() {
        return mSocket.isConnected();
    }

    public synchronized ByteBuffer transmit(ByteBuffer apdu) throws InvalidHandleException {
        final ByteBuffer frame = ByteBuffer.allocate(2 + apdu.remaining());
        frame.putShort((short) apdu.remaining()).put(apdu);
        try {
            mSocket.getOutputStream().write(frame.array());
            mSocket.getOutputStream().flush();
            final DataInputStream input = new DataInputStream(mSocket.getInputStream());
            final byte[] answer = new byte[input.readUnsignedShort()];
            input.readFully(answer);
            return ByteBuffer.wrap(answer);
        } catch (IOException e) {
            close();
            throw new InvalidHandleException("Bluetooth device is disconnected: " + e.getMessage());
        }
    }

    void close() {
        try {
            mSocket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BtBondedDevice && mDevice.equals(((BtBondedDevice) other).mDevice);
    }

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }
}
