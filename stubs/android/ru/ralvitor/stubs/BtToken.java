package ru.ralvitor.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Device stand-in: a Bluetooth token on the far end of an RFCOMM socket, its card a TinyCard.
 * Each APDU comes as a 2-byte big-endian length and its bytes; the answer goes back the same way.
 */
public class BtToken extends Thread {
    private final DataInputStream mInput;
    private final DataOutputStream mOutput;
    private final TinyCard mCard;

    public BtToken(BluetoothSocket socket, TinyCard card) {
        final ShadowBluetoothSocket link = Shadow.extract(socket);
        mInput = new DataInputStream(link.getOutputStreamSink());
        mOutput = new DataOutputStream(link.getInputStreamFeeder());
        mCard = card;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final byte[] apdu = new byte[mInput.readUnsignedShort()];
                mInput.readFully(apdu);
                final byte[] answer = mCard.answer(apdu);
                mOutput.writeShort(answer.length);
                mOutput.write(answer);
                mOutput.flush();
            }
        } catch (IOException e) {
            // The link is closed.
        }
    }

    /** The token leaves: its end of the link closes. */
    public void leave() throws IOException {
        mOutput.close();
    }
}
