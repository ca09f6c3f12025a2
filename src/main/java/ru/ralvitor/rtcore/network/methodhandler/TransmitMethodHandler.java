/*
 * Handles a Transmit call. The request's APDU bytes and its send PCI (protocol plus PCI bytes) go
 * to the caller's handle. The answer carries the protocol from the received PCI and the response
 * bytes; a failure answer carries only an error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.TransmitRequest;
import ru.ralvitor.proto.PcscResult.TransmitResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.reader.card.Apdu;

class TransmitMethodHandler extends PcscMethodHandler<TransmitRequest, TransmitResult> {
    TransmitMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(TransmitRequest.parseFrom(body), api);
    }

    @Override
    protected TransmitResult doProcess() throws PcscException {
        // toByteArray yields a new array, which Apdu clones again. asReadOnlyByteBuffer gives the
        // PCI bytes as a buffer that cannot be written.
        final Handle.TransmitResult result = getHandle(mRequest.getHandle()).transmit(
                new Apdu(mRequest.getApdu().toByteArray()),
                new Handle.ScardIoRequest(mRequest.getProtocol(), mRequest.getPci().asReadOnlyByteBuffer()));
        return TransmitResult.newBuilder().setProtocol(result.receivedPci.protocol)
                .setResponse(ByteString.copyFrom(result.buffer)).build();
    }

    @Override
    public TransmitResult buildFailedResult(int errorCode) {
        return TransmitResult.newBuilder().setErrorCode(errorCode).build();
    }
}
