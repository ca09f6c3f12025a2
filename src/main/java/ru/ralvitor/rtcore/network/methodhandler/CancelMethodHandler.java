/*
 * Handles Cancel by asking the manager to cancel the waits of this connection's context, then
 * answers with an empty result.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.CancelRequest;
import ru.ralvitor.proto.PcscResult.CancelResult;
import ru.ralvitor.rtcore.network.api.Api;

class CancelMethodHandler extends PcscMethodHandler<CancelRequest, CancelResult> {
    CancelMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(CancelRequest.parseFrom(body), api);
    }

    @Override
    protected CancelResult doProcess() {
        // Cancel runs inline, outside PcscApi's asynchronous group, so it is served while a
        // waiting call still holds its future.
        getManager().cancel(getContext().getId());
        return CancelResult.getDefaultInstance();
    }

    @Override
    public CancelResult buildFailedResult(int errorCode) {
        return CancelResult.newBuilder().setErrorCode(errorCode).build();
    }
}
