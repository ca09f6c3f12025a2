/*
 * Base class for dispatchers of the client protocol versions. It reads length-prefixed data from
 * the client socket and hands each method to a single PcscApi instance when the method's API class
 * allows it. Subclasses implement dispatch with readInt and readByteBuffer and can queue replies
 * on the single-thread response sender, which keeps them in order. close shuts the API and calls
 * shutdownNow on the sender.
 */
package ru.ralvitor.rtcore.network;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.api.PcscApi;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.shared.utility.NamingThreadFactoryDecorator;

public abstract class MessageDispatcher implements Closeable {
    private static final int READ_CHUNK_SIZE = 8192;

    protected final Socket mSocket;
    private final PcscApi mPcscApi;
    /**
     * A single thread means replies are written one at a time, in the order they were submitted.
     */
    protected final ExecutorService mResponseSender = Executors.newSingleThreadExecutor(
            NamingThreadFactoryDecorator.defaultThreadFactory("ResponseSender"));

    MessageDispatcher(Socket socket, Parameters parameters) {
        mSocket = Objects.requireNonNull(socket);
        mPcscApi = new PcscApi(parameters);
    }

    @Override
    public void close() {
        mPcscApi.close();
        mResponseSender.shutdownNow();
    }

    abstract public void dispatch() throws IOException, UnsupportedMessageException;

    Api getApiByMethod(Method method) throws UnsupportedMessageException {
        // The method is accepted only if its declared API class is PcscApi's class or one of its
        // supertypes. Otherwise it throws UnsupportedMessageException.
        if (!method.getApiClass().isAssignableFrom(mPcscApi.getClass())) {
            throw new UnsupportedMessageException(
                    "Unsupported method: " + method
            );
        }

        return mPcscApi;
    }

    int readInt() throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        mSocket.input.readData(buffer);

        // The absolute getInt(0) reads from the start of the buffer whatever its position, in
        // ByteBuffer's default big-endian order.
        return buffer.getInt(0);
    }

    ByteBuffer readByteBuffer(int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid message size: " + size);
        }

        // Reads in chunks of at most 8192 bytes, so a large declared size is not allocated in one
        // piece up front. A size of 20000 is read as 8192, 8192 and 3616 bytes, and a size of 0
        // gives an empty buffer.
        ByteArrayOutputStream data = new ByteArrayOutputStream(Math.min(size, READ_CHUNK_SIZE));
        int remaining = size;
        while (remaining > 0) {
            ByteBuffer chunk = ByteBuffer.allocate(Math.min(remaining, READ_CHUNK_SIZE));
            mSocket.input.readData(chunk);
            // The whole capacity of each chunk is appended, so readData is relied on to fill the
            // chunk before it returns.
            data.write(chunk.array(), 0, chunk.capacity());
            remaining -= chunk.capacity();
        }

        return ByteBuffer.wrap(data.toByteArray());
    }
}
