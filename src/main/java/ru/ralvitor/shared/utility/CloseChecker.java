package ru.ralvitor.shared.utility;

/**
 * Marks an object as closed; every use after {@link #close()} fails.
 */
public class CloseChecker {
    private volatile boolean mClosed;

    public void close() {
        mClosed = true;
    }

    public void throwIfClosed() {
        if (mClosed) {
            throw new IllegalStateException("Object is closed");
        }
    }
}
