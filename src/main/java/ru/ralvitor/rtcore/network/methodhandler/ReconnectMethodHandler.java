/*
 * Handles a Reconnect call. The caller's handle is reconnected with the request's initialization
 * disposition, share mode and preferred protocols, and the answer reports the protocol the handle
 * holds afterwards. A failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.ReconnectRequest;
import ru.ralvitor.proto.PcscResult.ReconnectResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class ReconnectMethodHandler extends PcscMethodHandler<ReconnectRequest, ReconnectResult> {
    ReconnectMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(ReconnectRequest.parseFrom(body), api);
    }

    @Override
    protected ReconnectResult doProcess() throws PcscException {
        final Handle handle = getHandle(mRequest.getHandle());
        handle.reconnect(Handle.Disposition.Type.fromValue(mRequest.getInitialization()),
                Handle.ShareMode.fromValue(mRequest.getShareMode()), mRequest.getPreferredProtocols());
        // The protocol is read after reconnect returns, so it describes the new connection, not
        // the previous one.
        return ReconnectResult.newBuilder().setActiveProtocol(handle.getProtocol()).build();
    }

    @Override
    public ReconnectResult buildFailedResult(int errorCode) {
        return ReconnectResult.newBuilder().setErrorCode(errorCode).build();
    }
}
