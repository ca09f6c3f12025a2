/*
 * Handles an EndTransaction call. It looks up the caller's handle by id, maps the request's
 * disposition to a Handle.Disposition.Type and ends the handle's transaction with it. Success is
 * the empty default result; a failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.EndTransactionRequest;
import ru.ralvitor.proto.PcscResult.EndTransactionResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class EndTransactionMethodHandler extends PcscMethodHandler<EndTransactionRequest, EndTransactionResult> {
    EndTransactionMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(EndTransactionRequest.parseFrom(body), api);
    }

    @Override
    protected EndTransactionResult doProcess() throws PcscException {
        // An id that getHandle cannot resolve raises InvalidHandleException, so no transaction is
        // touched.
        getHandle(mRequest.getHandle())
                .endTransaction(Handle.Disposition.Type.fromValue(mRequest.getDisposition()));
        return EndTransactionResult.getDefaultInstance();
    }

    @Override
    public EndTransactionResult buildFailedResult(int errorCode) {
        return EndTransactionResult.newBuilder().setErrorCode(errorCode).build();
    }
}
