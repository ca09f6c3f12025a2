package ru.ralvitor.shared.utility.store;

/**
 * Holds a value that is created on the first {@link #acquire()} and let go on {@link #release()}.
 */
public interface Store<T> {
    boolean hasValue();

    T acquire();

    T get();

    void release();
}
