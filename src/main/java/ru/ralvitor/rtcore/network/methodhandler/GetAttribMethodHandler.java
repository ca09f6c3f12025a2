/*
 * Handles a GetAttrib call. Only the ATR attribute is answered, with the handle's raw ATR bytes;
 * any other attribute id fails with UnsupportedFeatureException. A failure answer carries only an
 * error code.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import ru.ralvitor.proto.PcscCall.GetAttribRequest;
import ru.ralvitor.proto.PcscResult.GetAttribResult;
import ru.ralvitor.rtcore.exception.pcsc.PcscException;
import ru.ralvitor.rtcore.exception.pcsc.UnsupportedFeatureException;
import ru.ralvitor.rtcore.network.api.Api;

class GetAttribMethodHandler extends PcscMethodHandler<GetAttribRequest, GetAttribResult> {
    /**
     * This is the only attribute id accepted. The id check runs before the handle lookup, so an
     * unsupported id fails even when the handle id is unknown.
     */
    static final int SCARD_ATTR_ATR_STRING = 0x00090303;

    GetAttribMethodHandler(ByteString body, Api api) throws InvalidProtocolBufferException {
        super(GetAttribRequest.parseFrom(body), api);
    }

    @Override
    protected GetAttribResult doProcess() throws PcscException {
        // The handle knows the ATR only.
        if (mRequest.getAttrId() != SCARD_ATTR_ATR_STRING) {
            throw new UnsupportedFeatureException("Unsupported attribute: " + mRequest.getAttrId());
        }
        return GetAttribResult.newBuilder()
                .setAttr(ByteString.copyFrom(getHandle(mRequest.getHandle()).getAtr().getRawAtr())).build();
    }

    @Override
    public GetAttribResult buildFailedResult(int errorCode) {
        return GetAttribResult.newBuilder().setErrorCode(errorCode).build();
    }
}
