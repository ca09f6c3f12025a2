/*
 * Handles Connect: it opens the named reader through the manager with the requested share mode and
 * protocols. It then registers the handle in the connection's context and returns its id with the
 * active protocol.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.ConnectRequest;
import ru.ralvitor.proto.PcscResult.ConnectResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class ConnectMethodHandler extends PcscMethodHandler<ConnectRequest, ConnectResult> {
    ConnectMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(ConnectRequest.parseFrom(body), api);
    }

    @Override
    protected ConnectResult doProcess() throws PcscException {
        final Handle handle = getManager().open(mRequest.getReader(),
                Handle.ShareMode.fromValue(mRequest.getShareMode()), mRequest.getPreferredProtocols());
        // The client passes this id in later calls; if open throws, nothing is added to the
        // context.
        return ConnectResult.newBuilder().setHandle(getContext().addHandle(handle))
                .setActiveProtocol(handle.getProtocol()).build();
    }

    @Override
    public ConnectResult buildFailedResult(int errorCode) {
        return ConnectResult.newBuilder().setErrorCode(errorCode).build();
    }
}
