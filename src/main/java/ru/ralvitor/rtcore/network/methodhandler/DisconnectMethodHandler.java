/*
 * Handles a Disconnect call. It parses the body, closes the caller's handle with the requested
 * disposition, then drops that handle from the caller's context and answers with the empty default
 * result. A failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.DisconnectRequest;
import ru.ralvitor.proto.PcscResult.DisconnectResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class DisconnectMethodHandler extends PcscMethodHandler<DisconnectRequest, DisconnectResult> {
    DisconnectMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        // parseFrom throws InvalidProtocolBufferException on a malformed body, so no handler is
        // built.
        super(DisconnectRequest.parseFrom(body), api);
    }

    @Override
    protected DisconnectResult doProcess() throws PcscException {
        getHandle(mRequest.getHandle())
                .close(Handle.Disposition.Type.fromValue(mRequest.getDisposition()));
        // This runs only after close returns, so a PcscException from close leaves the handle in
        // the context.
        getContext().removeHandle(mRequest.getHandle());
        return DisconnectResult.getDefaultInstance();
    }

    @Override
    public DisconnectResult buildFailedResult(int errorCode) {
        return DisconnectResult.newBuilder().setErrorCode(errorCode).build();
    }
}
