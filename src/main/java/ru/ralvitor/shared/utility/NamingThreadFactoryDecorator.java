package ru.ralvitor.shared.utility;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A ThreadFactory that enhances {@link #newThread(Runnable)} method by adding a custom prefix to
 * the name of the newly created one.
 */
public class NamingThreadFactoryDecorator implements ThreadFactory {
    private final ThreadFactory mThreadFactory;
    private final String mThreadNamePrefix;

    /**
     * Constructs the NamingThreadFactoryDecorator.
     *
     * @param threadFactory    {@link ThreadFactory} that will be used for creating
     *                         a new thread.
     * @param threadNamePrefix The string that will be the prefix to the name of a newly
     *                         created thread.
     */
    private NamingThreadFactoryDecorator(@NonNull ThreadFactory threadFactory,
                                         @NonNull String threadNamePrefix) {
        // Null arguments are rejected here, at construction, so a bad argument fails at once
        // rather than on the first newThread call.
        mThreadFactory = Objects.requireNonNull(threadFactory);
        mThreadNamePrefix = Objects.requireNonNull(threadNamePrefix);
    }

    /**
     * The constructor is private, so this is the only way to build one. Each call wraps a fresh
     * default factory with its own pool number.
     */
    public static NamingThreadFactoryDecorator defaultThreadFactory(@NonNull String threadNamePrefix) {
        return new NamingThreadFactoryDecorator(Executors.defaultThreadFactory(), threadNamePrefix);
    }

    /**
     * A new thread will be created by the wrapped {@link ThreadFactory}, then the String passed to
     * the constructor will be added to the first part of the new thread's name.
     *
     * @param runnable See {@link ThreadFactory#newThread(Runnable)}
     */
    @Override
    public Thread newThread(Runnable runnable) {
        final Thread thread = mThreadFactory.newThread(runnable);
        // The prefix and the existing name are joined by one space. For example, prefix "io" and
        // default name "pool-1-thread-2" give "io pool-1-thread-2".
        thread.setName(mThreadNamePrefix + " " + thread.getName());
        return thread;
    }
}
