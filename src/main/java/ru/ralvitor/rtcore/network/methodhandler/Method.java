/*
 * Table of the supported calls. Each constant ties a protocol CallType to the MethodHandler class
 * that serves it and to the Api class that runs it. The dispatcher looks up a constant by
 * CallType, and Api.makeMethodHandler instantiates its handler class by reflection.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import androidx.annotation.NonNull;

import java.util.Objects;

import ru.ralvitor.proto.PcscCall.Call.CallType;
import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.PcscApi;

public enum Method {
    SCARD_CONNECT(CallType.Connect, ConnectMethodHandler.class, PcscApi.class),
    SCARD_RECONNECT(CallType.Reconnect, ReconnectMethodHandler.class, PcscApi.class),
    SCARD_DISCONNECT(CallType.Disconnect, DisconnectMethodHandler.class, PcscApi.class),
    SCARD_BEGIN_TRANSACTION(CallType.BeginTransaction, BeginTransactionMethodHandler.class, PcscApi.class),
    SCARD_END_TRANSACTION(CallType.EndTransaction, EndTransactionMethodHandler.class, PcscApi.class),
    SCARD_STATUS(CallType.Status, StatusMethodHandler.class, PcscApi.class),
    SCARD_GET_STATUS_CHANGE(CallType.GetStatusChange, GetStatusChangeMethodHandler.class, PcscApi.class),
    SCARD_GET_ATTRIB(CallType.GetAttrib, GetAttribMethodHandler.class, PcscApi.class),
    SCARD_TRANSMIT(CallType.Transmit, TransmitMethodHandler.class, PcscApi.class),
    SCARD_LIST_READERS(CallType.ListReaders, ListReadersMethodHandler.class, PcscApi.class),
    /**
     * All eleven constants use PcscApi.
     */
    SCARD_CANCEL(CallType.Cancel, CancelMethodHandler.class, PcscApi.class);

    /**
     * Does a linear scan over values(). An unknown or null callType matches no constant and raises
     * UnsupportedMessageException.
     */
    public static Method fromCallType(CallType callType) throws UnsupportedMessageException {
        for (Method value : Method.values()) {
            if (value.mCallType == callType) {
                return value;
            }
        }
        throw new UnsupportedMessageException("Unsupported call type: " + callType);
    }

    /**
     * Each class listed must declare a (ByteString, Api) constructor, which Api.makeMethodHandler
     * looks up.
     */
    public Class<? extends MethodHandler<?, ?>> getMethodHandlerClass() {
        return mMethodHandlerClass;
    }

    public Class<? extends Api> getApiClass() {
        return mApiClass;
    }

    /**
     * All three arguments are required, so a null argument fails during class initialization.
     */
    Method(@NonNull CallType callType, @NonNull Class<? extends MethodHandler<?, ?>> methodHandlerClass, @NonNull Class<? extends Api> apiClass) {
        mCallType = Objects.requireNonNull(callType);
        mMethodHandlerClass = Objects.requireNonNull(methodHandlerClass);
        mApiClass = Objects.requireNonNull(apiClass);
    }

    private final CallType mCallType;
    private final Class<? extends MethodHandler<?, ?>> mMethodHandlerClass;
    private final Class<? extends Api> mApiClass;
}
