/*
 * Handles the BeginTransaction request: it parses the request from the body, looks up the handle
 * in the connection's context and starts a transaction on it.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.BeginTransactionRequest;
import ru.ralvitor.proto.PcscResult.BeginTransactionResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.network.api.Api;

class BeginTransactionMethodHandler extends PcscMethodHandler<BeginTransactionRequest, BeginTransactionResult> {
    BeginTransactionMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(BeginTransactionRequest.parseFrom(body), api);
    }

    @Override
    protected BeginTransactionResult doProcess() throws PcscException {
        // This can wait for the card's lock, which is why PcscApi runs this method asynchronously.
        getHandle(mRequest.getHandle()).beginTransaction();
        return BeginTransactionResult.getDefaultInstance();
    }

    @Override
    public BeginTransactionResult buildFailedResult(int errorCode) {
        // A failure yields a result that holds only the error code.
        return BeginTransactionResult.newBuilder().setErrorCode(errorCode).build();
    }
}
