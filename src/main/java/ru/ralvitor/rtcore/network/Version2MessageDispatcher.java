/*
 * Reads one length-prefixed protobuf message per dispatch call and routes it. A Close message
 * notifies every listener, and a Call message is mapped to a Method and run by the Api chosen for
 * it. Each reply is a Result message carrying the call's id. It is sent on mResponseSender when
 * the call's future completes, so replies may leave in a different order than the calls arrived.
 */
package ru.ralvitor.rtcore.network;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.proto.PcscMessage;
import ru.ralvitor.proto.PcscResult;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.shared.utility.Logger;

class Version2MessageDispatcher extends MessageDispatcher {
    interface Listener {
        void onScardReleaseContext();
    }

    @Override
    public void dispatch() throws IOException, UnsupportedMessageException {
        // The length read first sizes the message bytes that follow, mirroring the prefix that
        // sendResult writes.
        ByteBuffer messageBuffer = readByteBuffer(readInt());

        final PcscMessage.Message message = PcscMessage.Message.parseFrom(messageBuffer.array());

        // A Close message gets no reply.
        if (PcscMessage.Message.MessageType.Close == message.getType()) {
            scardReleaseContext();
            return;
        }

        if (PcscMessage.Message.MessageType.Call != message.getType()) {
            throw new UnsupportedMessageException("Unsupported message type: " + message.getType());
        }

        // fromCallType throws UnsupportedMessageException for a call type it does not know.
        final PcscCall.Call call = PcscCall.Call.parseFrom(message.getBody());
        final Method method = Method.fromCallType(call.getType());
        final Api api = getApiByMethod(method);
        final CompletableFuture<MessageLite> future =
                api.processMethodCall(method, call.getBody());
        // This second handler only builds the failure reply.
        final MethodHandler methodHandler = api.makeMethodHandler(method, call.getBody());
        future.whenCompleteAsync((result, throwable) -> {
            // An exception or a null result is answered with the handler's default error code, so
            // a completed future always gets a reply.
            if (result == null || throwable != null) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
                sendResult(message.getId(), methodHandler.buildFailedResult(methodHandler.getDefaultErrorCode()));
            } else {
                sendResult(message.getId(), result);
            }
        }, mResponseSender);
    }

    Version2MessageDispatcher(Socket acceptedSocket, Parameters parameters) {
        super(acceptedSocket, parameters);
    }

    void addListener(Listener listener) {
        mListeners.add(Objects.requireNonNull(listener));
    }

    private void sendResult(long messageId, MessageLite result) {
        final PcscResult.Result.Builder resultBuilder = PcscResult.Result.newBuilder();
        resultBuilder.setCallId(messageId);
        resultBuilder.setBody(result.toByteString());
        final PcscResult.Result pcscResult = resultBuilder.build();
        final PcscMessage.Message.Builder messageBuilder = PcscMessage.Message.newBuilder();
        // Outgoing ids come from a static counter shared by every dispatcher, starting at 0.
        messageBuilder.setId(gSequenceNumber.getAndIncrement());
        messageBuilder.setType(PcscMessage.Message.MessageType.Result);
        messageBuilder.setBody(pcscResult.toByteString());
        final PcscMessage.Message message = messageBuilder.build();
        // ByteBuffer is big-endian, so a 300-byte message gets the prefix 00 00 01 2C.
        ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
        buffer.putInt(0, message.getSerializedSize());
        try {
            // Locking the stream keeps one reply's prefix and body together when replies are
            // written concurrently.
            synchronized (mSocket.output) {
                mSocket.output.write(buffer.array());
                message.writeTo(mSocket.output);
            }
        } catch (IOException e) {
            // A failed write is only logged.
            Logger.e(getClass().getName(), e::getMessage);
        }
    }

    private void scardReleaseContext() {
        for (Listener listener : mListeners) {
            listener.onScardReleaseContext();
        }
    }

    private final CopyOnWriteArraySet<Listener> mListeners = new CopyOnWriteArraySet<>();
    private static final AtomicLong gSequenceNumber = new AtomicLong();
}
