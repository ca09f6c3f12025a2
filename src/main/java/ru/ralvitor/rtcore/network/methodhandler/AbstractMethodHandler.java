/*
 * Template for method handlers: process runs checkRequest, then doProcess, and turns any Exception
 * into a failed result, so callers of process get a result instead of an exception.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import androidx.annotation.NonNull;

import com.google.protobuf.MessageLite;

import java.util.Objects;

import ru.ralvitor.rtcore.exception.ApiException;
import ru.ralvitor.rtcore.network.api.Api;
import ru.ralvitor.rtcore.network.api.Parameters;

public abstract class AbstractMethodHandler<
        C extends MessageLite,
        R extends MessageLite,
        A extends Api>
        implements MethodHandler<C, R> {
    AbstractMethodHandler(@NonNull C request, @NonNull Api api) {
        mRequest = Objects.requireNonNull(request);
        // The cast to A is unchecked, so the Api passed in must actually be of the subclass's A
        // type.
        mApi = (A)Objects.requireNonNull(api);
    }

    /**
     * Выполняет обработку вызова метода и возвращает соответствующий результат.
     *
     * @return Результат вызова метода (готовый результат процедуры).
     */
    @Override
    public final R process() {
        try {
            checkRequest();
            return doProcess();
        } catch (ApiException e) {
            logd(() -> "_processFailed: " + e.getMessage());
            return buildFailedResult(e.getErrorCode());
        } catch (Exception e) {
            e.printStackTrace();
            return buildFailedResult(getDefaultErrorCode());
        }
    }

    @Override
    public C getRequest() {
        return mRequest;
    }

    Parameters getParameters() {
        return mApi.getParameters();
    }

    /**
     * Validation hook; by default it accepts every request.
     */
    protected void checkRequest() throws ApiException { }

    protected abstract R doProcess() throws ApiException;

    final C mRequest;
    final A mApi;
}
