/*
 * Base of the PC/SC call handlers. Each handler reaches its context, its handles and the reader
 * manager through these accessors, and getDefaultErrorCode reports SCARD_F_INTERNAL_ERROR.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.MessageLite;

import ru.ralvitor.rtcore.exception.pcsc.InvalidHandleException;
import ru.ralvitor.rtcore.handle.Handle;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.PcscApi;
import ru.ralvitor.rtcore.reader.AllPcscReaderManager;

/**
 * Base of the PC/SC call handlers: the caller's context, its handles and the reader manager.
 */
abstract class PcscMethodHandler<C extends MessageLite, R extends MessageLite>
        extends AbstractMethodHandler<C, R, PcscApi> {
    static final int SCARD_F_INTERNAL_ERROR = 0x80100001;

    PcscMethodHandler(C request, Api api) {
        super(request, api);
    }

    PcscApi.Context getContext() {
        return mApi.getContext();
    }

    AllPcscReaderManager getManager() {
        return getParameters().getAllReadersManager();
    }

    /**
     * Ids are resolved against the caller's context only; an id it cannot resolve may raise
     * InvalidHandleException.
     */
    Handle getHandle(int id) throws InvalidHandleException {
        return getContext().getHandle(id);
    }

    @Override
    public int getDefaultErrorCode() {
        return SCARD_F_INTERNAL_ERROR;
    }
}
