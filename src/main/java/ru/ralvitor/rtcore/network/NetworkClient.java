/*
 * Serves one accepted local socket on its own single-thread executor. start runs interact, which
 * notifies listeners, negotiates a protocol version, picks the matching dispatcher and then calls
 * dispatch until the thread is interrupted or an exception ends the loop. However the loop ends,
 * disconnect closes the dispatcher and the socket and only then notifies listeners of the
 * disconnect. A version-2 dispatcher reports context release back here, and the resulting shutdown
 * interrupts the dispatch thread.
 */
package ru.ralvitor.rtcore.network;

import android.net.LocalSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralvitor.proto.PcscVersion;
import ru.ralvitor.rtcore.exception.ConnectionClosedException;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.shared.utility.Logger;

class NetworkClient implements Version2MessageDispatcher.Listener {
    interface Listener {
        void onClientConnected(NetworkClient client);
        void onClientDisconnected(NetworkClient client);
    }

    private static final int READ_CHUNK_SIZE = 8192;

    private final Socket mSocket;
    /**
     * Assigned only on the executor thread inside interact. It stays null if the handshake fails,
     * which is why disconnect checks it.
     */
    private MessageDispatcher mMessageDispatcher;
    private final Parameters mParameters;
    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    /**
     * One thread per client, so the messages of one client are dispatched strictly one after
     * another.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    NetworkClient(LocalSocket socket, Parameters parameters) throws IOException {
        mSocket = new Socket(socket);
        mParameters = Objects.requireNonNull(parameters);
    }

    Socket getSocket() {
        return mSocket;
    }

    void start() {
        mExecutor.submit(this::interact);
    }

    void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    void shutdown() {
        mExecutor.shutdownNow();
    }

    private void interact() {
        // Appends the class name to the pool thread's name, so log lines and traces show which
        // client thread they came from.
        Thread.currentThread().setName(
                getClass().getName() + " " + Thread.currentThread().getName()
        );

        try {
            for (Listener listener : mListeners) {
                listener.onClientConnected(this);
            }

            // The handshake must finish before any dispatch, because it chooses the dispatcher
            // that reads the later messages.
            int version = matchProtocolVersion();
            switch (version) {
                case 1:
                    mMessageDispatcher = new Version1MessageDispatcher(mSocket, mParameters);
                    break;

                case 2:
                    Version2MessageDispatcher messageDispatcher = new Version2MessageDispatcher(mSocket, mParameters);
                    messageDispatcher.addListener(this);

                    mMessageDispatcher = messageDispatcher;
                    break;

                default:
                    throw new RuntimeException("Unsupported protocol version: " + version);
            }

            while (!Thread.currentThread().isInterrupted()) {
                mMessageDispatcher.dispatch();
            }
        } catch (ConnectionClosedException e) {
            Logger.i(getClass().getName(), () -> e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            disconnect();
        }
    }

    private void disconnect() {
        Logger.v(getClass().getName(), () -> ">disconnect");

        // The loop has ended. No interrupt here: it would drop the listeners' notices below.
        mExecutor.shutdown();
        if (mMessageDispatcher != null) {
            mMessageDispatcher.close();
        }

        try {
            try {
                // The input side is shut down first, and close still runs if that throws. An
                // IOException from either call is only logged.
                mSocket.socket.shutdownInput();
            } finally {
                mSocket.close();
            }
        } catch (IOException e) {
            Logger.w(getClass().getName(), () -> e.getMessage());
        }

        // Listeners hear of the disconnect only after the socket is closed, so NetworkServer
        // removes a client whose resources are already released.
        for (Listener listener : mListeners) {
            listener.onClientDisconnected(this);
        }

        Logger.v(getClass().getName(), () -> "<disconnect");
    }

    /**
     * Handshake layout: a 4-byte socket type that must be 0, a 4-byte size, then a serialized
     * PcscVersion.Version. The reply is a 4-byte size followed by the serialized version. A
     * requested version other than 1 or 2, such as 5, is answered and used as 2.
     */
    private int matchProtocolVersion() throws IOException, UnsupportedMessageException {
        int     messageSize;
        int     version;

        /* Read request. */
        ByteBuffer byteBuffer = ByteBuffer.allocate(Integer.BYTES);
        mSocket.input.readData(byteBuffer);
        int socketType = byteBuffer.getInt(0);
        if (socketType != 0) {
            throw new UnsupportedMessageException(
                    "Unsupported socket type: " + socketType);
        }

        // Reuses the same 4-byte buffer for the size, which is read by absolute index like the
        // socket type.
        mSocket.input.readData(byteBuffer);
        messageSize = byteBuffer.getInt(0);

        byte[] message = readMessage(messageSize);

        version = PcscVersion.Version.parseFrom(message).getVersion();
        if (version != 1 && version != 2) {
            version = 2;
        }

        /* Send response. */
        PcscVersion.Version.Builder responseBuilder = PcscVersion.Version.newBuilder();
        responseBuilder.setVersion(version);
        PcscVersion.Version response = responseBuilder.build();

        // Overwrites the same buffer at index 0 with the size of the reply, written big-endian
        // ahead of the message body.
        byteBuffer.putInt(0, response.getSerializedSize());
        mSocket.output.write(byteBuffer.array());
        response.writeTo(mSocket.output);

        return version;
    }

    /**
     * Reads the same chunked way as MessageDispatcher.readByteBuffer, but returns a byte array for
     * the protobuf parser.
     */
    private byte[] readMessage(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid message size: " + size);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        int remaining = size;
        while (remaining > 0) {
            ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));
            mSocket.input.readData(chunk);
            data.write(chunk.array(), 0, chunk.capacity());
            remaining -= chunk.capacity();
        }

        return data.toByteArray();
    }

    @Override
    public void onScardReleaseContext() {
        shutdown();
    }
}
