/*
 * Pairs an integer id with a Handle.
 */
package ru.ralvitor.rtcore.network.api;

import androidx.annotation.NonNull;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import ru.ralvitor.rtcore.handle.Handle;

public class ScardHandle {
    /**
     * Shared by all callers. incrementAndGet makes the first id 1 and keeps ids unique across
     * threads until the counter wraps.
     */
    private static final AtomicInteger gNextId = new AtomicInteger();

    public static int getNextId() {
        return gNextId.incrementAndGet();
    }

    ScardHandle(int id, @NonNull Handle handle) {
        // The id is passed in, not drawn from gNextId here.
        mId = id;
        mHandle = Objects.requireNonNull(handle);
    }

    public int getId() {
        return mId;
    }

    Handle getHandle() {
        return mHandle;
    }

    private final int mId;
    private final Handle mHandle;
}
