package ru.ralvitor.shared.utility.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;

/**
 * Store, that provides storing of objects, that have to be gone in single instance in
 * use.
 */
public class SingleStore<T> implements Store<T> {
    /**
     * Null means empty. There is no count and no synchronization, so calls must come from one
     * thread or happen under an outside lock.
     */
    @Nullable
    private T mValue;
    private final Supplier<T> mSupplier;
    private final Consumer<T> mReleaseConsumer;

    /**
     * Constructs the SingleStore.
     *
     * @param supplier        {@link Supplier} for loading new object.
     * @param releaseConsumer {@link Consumer} that will be called with the stored object in
     *                        {@link #release()} method.
     */
    public SingleStore(@NonNull Supplier<T> supplier, @NonNull Consumer<T> releaseConsumer) {
        mSupplier = Objects.requireNonNull(supplier);
        mReleaseConsumer = Objects.requireNonNull(releaseConsumer);
    }

    /**
     * {@inheritDoc}
     *
     * @return true, if the object was created, and {@link #release()} wasn't called before. {@link
     * #release()} method on {@link #mReleaseConsumer} call will reset the reference too.
     */
    @Override
    public boolean hasValue() {
        return (mValue != null);
    }

    /**
     * {@inheritDoc}
     *
     * <ul>
     *     <li>{@link #mSupplier} will be called to provide a new object if {@link #hasValue()}
     *     returns false.</li>
     *     <li>And object itself will be returned</li>
     * </ul>
     *
     * @throws RuntimeException if {@link #mSupplier} provides null as a result of work.
     */
    @Override
    public T acquire() {
        if (hasValue()) {
            // Repeated acquires return the same instance and are not counted. One release ends it
            // for every caller.
            return mValue;
        } else {
            T newValue = mSupplier.get();
            if (newValue == null) {
                // Rejecting null keeps a null mValue meaning only "nothing acquired".
                throw new RuntimeException("Supplier returned null object");
            }
            mValue = newValue;
            return mValue;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @throws IllegalStateException if hasValue() returns false.
     */
    @Override
    public T get() {
        if (!hasValue()) {
            throw new IllegalStateException("There is no acquired value");
        }
        return mValue;
    }

    /**
     * {@inheritDoc}
     * <p>
     * It will do nothing if {@link #hasValue()} will return false. Otherwise it will release the
     * reference by calling {@link #mReleaseConsumer} and left with null.
     */
    @Override
    public void release() {
        // A second release is a no-op, so the consumer runs at most once for each supplied object.
        if (mValue == null) {
            return;
        }
        // The consumer gets the value before the field is cleared. The next acquire then calls the
        // supplier for a new object.
        mReleaseConsumer.accept(mValue);
        mValue = null;
    }
}
