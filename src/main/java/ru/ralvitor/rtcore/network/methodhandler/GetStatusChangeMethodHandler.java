/*
 * Handles a GetStatusChange call. The request's reader entries become a map from name to current
 * state, and the reader manager blocks until a state changes, the timeout passes or this context
 * is cancelled. Each request entry is then echoed back with its event state and ATR taken from the
 * manager's output.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.ralvitor.proto.PcscCall.GetStatusChangeRequest;
import ru.ralvitor.proto.PcscCall.ReaderState;
import ru.ralvitor.proto.PcscResult.GetStatusChangeResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.state.ReaderStateMonitor;

class GetStatusChangeMethodHandler
        extends PcscMethodHandler<GetStatusChangeRequest, GetStatusChangeResult> {
    GetStatusChangeMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(GetStatusChangeRequest.parseFrom(body), api);
    }

    @Override
    protected GetStatusChangeResult doProcess() throws PcscException {
        // LinkedHashMap keeps the request's order; a reader named twice keeps only its last
        // current state.
        final Map<String, Integer> startStates = new LinkedHashMap<>();
        for (ReaderState readerState : mRequest.getReaderStatesList()) {
            startStates.put(readerState.getReader(), readerState.getCurrentState());
        }
        final Map<String, ru.ralvitor.rtcore.reader.state.ReaderState> outStates = new HashMap<>();
        // A Cancel of this context ends the wait.
        ReaderStateMonitor.GROUP_ID.set(getContext().getId());
        // The 0 ignores no change flags, so any differing state flag counts as a change.
        getManager().getStatusChange(startStates, outStates, 0, mRequest.getTimeout());

        final GetStatusChangeResult.Builder result = GetStatusChangeResult.newBuilder();
        for (ReaderState readerState : mRequest.getReaderStatesList()) {
            final ru.ralvitor.rtcore.reader.state.ReaderState outState =
                    outStates.get(readerState.getReader());
            result.addReaderStates(readerState.toBuilder().setEventState(outState.state)
                    .setAtr(ByteString.copyFrom(outState.atr)));
        }
        return result.build();
    }

    @Override
    public GetStatusChangeResult buildFailedResult(int errorCode) {
        return GetStatusChangeResult.newBuilder().setErrorCode(errorCode).build();
    }
}
