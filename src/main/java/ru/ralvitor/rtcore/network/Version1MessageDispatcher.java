package ru.ralvitor.rtcore.network;

import com.google.protobuf.MessageLite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import ru.ralvitor.proto.PcscCall;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.shared.utility.Logger;

/**
 * Protocol 1: each request is a 4-byte length and a PcscCall.Call, each reply a 4-byte length and
 * the result body, in request order. Reading goes on while a call runs, so a Cancel can end a wait.
 */
class Version1MessageDispatcher extends MessageDispatcher {
    Version1MessageDispatcher(Socket socket, Parameters parameters) {
        super(socket, parameters);
    }

    @Override
    public void dispatch() throws IOException, UnsupportedMessageException {
        final PcscCall.Call call = PcscCall.Call.parseFrom(readByteBuffer(readInt()).array());
        final Method method = Method.fromCallType(call.getType());
        final Api api = getApiByMethod(method);
        final CompletableFuture<MessageLite> future = api.processMethodCall(method, call.getBody());
        // The single sender thread takes the replies in request order.
        mResponseSender.execute(() -> {
            final MessageLite result = future.join();
            try {
                mSocket.output.write(ByteBuffer.allocate(Integer.BYTES).putInt(0, result.getSerializedSize()).array());
                result.writeTo(mSocket.output);
            } catch (IOException e) {
                Logger.e(getClass().getName(), e::getMessage);
            }
        });
    }
}
