/*
 * Serves one client connection's PC/SC requests. Each call builds a method handler, runs it inline
 * or asynchronously, and returns a future of the protobuf result. Its Context holds an id unique
 * among contexts in the process and the connection's open card handles under integer ids. close()
 * closes every one of those handles, leaving the card as it is.
 */
package ru.ralvitor.rtcore.network.api;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;

/**
 * The PC/SC calls of one connection, in its context.
 */
public class PcscApi extends Api {
    /**
     * The connection's PC/SC context: an id (logs, Cancel) and its handles by ScardHandle id.
     */
    public static class Context {
        /**
         * Shared by every Context, so ids start at 1 and never repeat while the class is loaded.
         */
        private static final AtomicLong gNextId = new AtomicLong();

        private final long mId = gNextId.incrementAndGet();
        private final Map<Integer, ScardHandle> mHandles = new ConcurrentHashMap<>();

        public long getId() {
            return mId;
        }

        public int addHandle(@NonNull Handle handle) {
            // The id comes from ScardHandle, not from this map, and it is what the client sends
            // back as its handle.
            final ScardHandle scardHandle = new ScardHandle(ScardHandle.getNextId(), handle);
            mHandles.put(scardHandle.getId(), scardHandle);
            return scardHandle.getId();
        }

        public Handle getHandle(int id) throws InvalidHandleException {
            final ScardHandle scardHandle = mHandles.get(id);
            // Ids never issued, and ids already removed, both end in InvalidHandleException.
            if (scardHandle == null) {
                throw new InvalidHandleException("Unknown handle: " + id);
            }
            return scardHandle.getHandle();
        }

        public void removeHandle(int id) {
            // Removing an unknown id does nothing.
            mHandles.remove(id);
        }
    }

    private final Context mContext = new Context();

    public PcscApi(@NonNull Parameters parameters) {
        super(parameters);
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public CompletableFuture<MessageLite> processMethodCall(@NonNull Method method, ByteString body) {
        final MethodHandler<?, ?> methodHandler = makeMethodHandler(method, body);
        // Calls that can wait (for a reader event, the card or its lock) run asynchronously.
        switch (method) {
            case SCARD_GET_STATUS_CHANGE:
            case SCARD_TRANSMIT:
            case SCARD_BEGIN_TRANSACTION:
                return processAsync(methodHandler);
            default:
                // Other calls run on the calling thread, and their result comes back wrapped in a
                // future.
                return toCompletableFuture(methodHandler.process());
        }
    }

    @Override
    public void close() {
        super.close();
        for (ScardHandle scardHandle : mContext.mHandles.values()) {
            // Each handle is closed on its own, so one failure is printed and the rest still
            // close.
            try {
                scardHandle.getHandle().close(Handle.Disposition.Type.LEAVE_CARD);
            } catch (PcscException e) {
                e.printStackTrace();
            }
        }
        mContext.mHandles.clear();
    }
}
