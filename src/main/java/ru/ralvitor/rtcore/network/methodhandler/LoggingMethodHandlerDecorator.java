/*
 * Wraps a MethodHandler so that process logs entry and exit at verbose level, while every other
 * call is passed straight through.
 */
package ru.ralvitor.rtcore.network.methodhandler;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.protobuf.MessageLite;

import java.util.Objects;

import ru.ralvitor.shared.utility.Logger;

public class LoggingMethodHandlerDecorator<C extends MessageLite, R extends MessageLite>
        implements MethodHandler<C, R> {
    private LoggingMethodHandlerDecorator(@NonNull MethodHandler<C, R> methodHandler) {
        this.mMethodHandler = Objects.requireNonNull(methodHandler);
    }

    /**
     * Factory method; the wrapped handler must be non-null.
     */
    public static <C extends MessageLite, R extends MessageLite> LoggingMethodHandlerDecorator<C, R> decorate(
            @NonNull MethodHandler<C, R> methodHandler
    ) {
        return new LoggingMethodHandlerDecorator<>(methodHandler);
    }

    @Override
    public C getRequest() {
        return mMethodHandler.getRequest();
    }

    @Override
    public R process() {
        // The level is checked once, so the name is formatted only when verbose logging is on.
        final boolean shallLog = Logger.shallLog(Log.VERBOSE);
        // Strips "MethodHandler" from the simple class name. For example, ConnectMethodHandler
        // gives Connect, and a PCSC handler gets an entry line such as ">processConnect context:
        // 3".
        final String methodHandlerNameFormatted = shallLog
                ? mMethodHandler.getClass().getSimpleName().replace("MethodHandler", "")
                : null;
        if (shallLog) {
            final String message = (mMethodHandler instanceof PcscMethodHandler)
                    ? methodHandlerNameFormatted + " context: " + ((PcscMethodHandler) mMethodHandler).getContext().getId()
                    : methodHandlerNameFormatted;
            logv(mMethodHandler.getClass().getName(), () -> ">process" + message);
        }
        // The finally block writes the exit line even when the wrapped process throws.
        try {
            return mMethodHandler.process();
        }
        finally {
            //noinspection ConstantConditions
            logv(mMethodHandler.getClass().getName(), () -> "<process" + methodHandlerNameFormatted);
        }
    }

    @Override
    public R buildFailedResult(int errorCode) {
        return mMethodHandler.buildFailedResult(errorCode);
    }

    @Override
    public int getDefaultErrorCode() {
        return mMethodHandler.getDefaultErrorCode();
    }

    /**
     * The handler that does the real work; the decorator adds no state of its own.
     */
    private final MethodHandler<C, R> mMethodHandler;
}
