package ru.ralvitor.rtcore.network.methodhandler;

import com.google.protobuf.MessageLite;

import java.util.function.Supplier;

import ru.ralvitor.shared.utility.Logger;

/**
 * Serves one call: its request C and its result R; a failure is answered with an error code.
 */
public interface MethodHandler<C extends MessageLite, R extends MessageLite> {
    C getRequest();

    R process();

    R buildFailedResult(int errorCode);

    int getDefaultErrorCode();

    default void logv(String tag, Supplier<String> message) {
        Logger.v(tag, message);
    }

    default void logd(Supplier<String> message) {
        Logger.d(getClass().getName(), message);
    }
}
