/*
 * Wraps an accepted LocalSocket with its streams. It adds an exact-length read that fails with
 * ConnectionClosedException at end of stream.
 */
package ru.ralvitor.rtcore.network;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import ru.ralvitor.rtcore.exception.ConnectionClosedException;

/**
 * An accepted local socket with its streams.
 */
class Socket {
    static class Input {
        private final InputStream mStream;

        Input(InputStream stream) {
            mStream = stream;
        }

        /**
         * Fills the whole buffer from its start, whatever its position.
         */
        void readData(ByteBuffer buffer) throws IOException {
            final byte[] data = buffer.array();
            // read may return fewer bytes than asked, so this loops; a 4-byte buffer can fill as 3
            // bytes, then 1. The position is neither used nor moved. The buffer must be
            // array-backed, since array() fails for direct buffers.
            for (int offset = 0; offset < buffer.capacity(); ) {
                final int read = mStream.read(data, offset, buffer.capacity() - offset);
                if (read < 0) {
                    throw new ConnectionClosedException("Connection closed by peer");
                }
                offset += read;
            }
        }
    }

    final LocalSocket socket;
    final Input input;
    final OutputStream output;

    Socket(LocalSocket socket) throws IOException {
        this.socket = socket;
        input = new Input(socket.getInputStream());
        output = socket.getOutputStream();
    }

    void close() throws IOException {
        socket.close();
    }
}
