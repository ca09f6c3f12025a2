/*
 * Base for the objects that execute decoded calls. It builds a logging-wrapped MethodHandler for a
 * Method by reflection. Subclasses answer processMethodCall either by running the handler on the
 * shared pool through processAsync or by wrapping an immediate result with toCompletableFuture.
 * Closing the Api stops that pool.
 */
package ru.ralvitor.rtcore.network.api;

import androidx.annotation.NonNull;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.ralvitor.rtcore.exception.UnsupportedMessageException;
import ru.ralvitor.rtcore.network.methodhandler.LoggingMethodHandlerDecorator;
import ru.ralvitor.rtcore.network.methodhandler.Method;
import ru.ralvitor.rtcore.network.methodhandler.MethodHandler;
import ru.ralvitor.shared.utility.NamingThreadFactoryDecorator;

public abstract class Api implements Closeable {
    /**
     * With no core threads and a SynchronousQueue, each submitted task goes straight to an idle
     * thread or a new one, so calls never wait in a queue. Threads left idle for five minutes
     * exit.
     */
    protected final ExecutorService mAsyncExecutor = new ThreadPoolExecutor(
            0, Integer.MAX_VALUE,
            5L, TimeUnit.MINUTES,
            new SynchronousQueue<>(),
            NamingThreadFactoryDecorator.defaultThreadFactory("AsyncApiExecutor")
    );

    @Override
    public void close() {
        // shutdownNow interrupts running handlers, and later processAsync calls are rejected.
        mAsyncExecutor.shutdownNow();
    }

    Api(@NonNull Parameters parameters) {
        mParameters = Objects.requireNonNull(parameters);
    }

    public Parameters getParameters() {
        return mParameters;
    }

    public MethodHandler makeMethodHandler(@NonNull Method method, @NonNull ByteString body) {
        try {
            // Each handler class must declare a constructor taking (ByteString, Api), and
            // setAccessible lets it be non-public. Reflection failures, including an exception
            // thrown inside that constructor, are rethrown unchecked.
            final Constructor constructor = method.getMethodHandlerClass().getDeclaredConstructor(
                    ByteString.class, Api.class
            );
            constructor.setAccessible(true);
            return LoggingMethodHandlerDecorator.decorate((MethodHandler)constructor.newInstance(body, this));
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException  | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Отправляет вызов метода на выполнение.
     *
     * @param method Метод.
     * @param body Аргументы вызова метода.
     * @return Результат вызова метода в формате CompletableFuture<MessageLite>.
     */
    public abstract CompletableFuture<MessageLite> processMethodCall(@NonNull Method method, ByteString body) throws UnsupportedMessageException;

    final CompletableFuture<MessageLite> processAsync(MethodHandler<?, ?> handler) {
        return CompletableFuture.supplyAsync(handler::process, mAsyncExecutor);
    }

    CompletableFuture<MessageLite> toCompletableFuture(MessageLite result) {
        return CompletableFuture.completedFuture(result);
    }

    private final Parameters mParameters;
}
