/*
 * Handles a Status call by reading the caller's handle: reader name, status, protocol and ATR
 * bytes go into one result. A failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.StatusRequest;
import ru.ralvitor.proto.PcscResult.StatusResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;

class StatusMethodHandler extends PcscMethodHandler<StatusRequest, StatusResult> {
    StatusMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(StatusRequest.parseFrom(body), api);
    }

    @Override
    protected StatusResult doProcess() throws PcscException {
        // The handle is looked up once, so all four fields come from the same handle; an unknown
        // id fails before any field is read.
        final Handle handle = getHandle(mRequest.getHandle());
        return StatusResult.newBuilder().setReader(handle.getName()).setState(handle.getStatus())
                .setProtocol(handle.getProtocol())
                .setAtr(ByteString.copyFrom(handle.getAtr().getRawAtr())).build();
    }

    @Override
    public StatusResult buildFailedResult(int errorCode) {
        return StatusResult.newBuilder().setErrorCode(errorCode).build();
    }
}
