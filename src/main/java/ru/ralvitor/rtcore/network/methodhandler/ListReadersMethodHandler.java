/*
 * Handles a ListReaders call by answering with every reader name the reader manager reports. The
 * body is parsed, but none of its fields are read. A failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.ListReadersRequest;
import ru.ralvitor.proto.PcscResult.ListReadersResult;
import ru.ralvitor.rtcore.network.api.Api;

class ListReadersMethodHandler extends PcscMethodHandler<ListReadersRequest, ListReadersResult> {
    ListReadersMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(ListReadersRequest.parseFrom(body), api);
    }

    @Override
    protected ListReadersResult doProcess() {
        return ListReadersResult.newBuilder().addAllReaders(getManager().getReadersNames()).build();
    }

    @Override
    public ListReadersResult buildFailedResult(int errorCode) {
        return ListReadersResult.newBuilder().setErrorCode(errorCode).build();
    }
}
