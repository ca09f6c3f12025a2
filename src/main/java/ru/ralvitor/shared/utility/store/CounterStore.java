package ru.ralvitor.shared.utility.store;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import java.util.Objects;

/**
 * Store, that provides storing of objects, that have to be gone in single instance in
 * use.
 * Every {@link #acquire()} call will {@code increment} the usage counter of the object,
 * every {@link #release()} call will {@code decrement} it.
 * When the counter is reset to zero, {@link #mReleaseConsumer} will be called with the contained
 * object.
 */
public class CounterStore<T> implements Store<T> {
    /**
     * Holds one count per acquire not yet matched by a release. Nothing is synchronized, so every
     * call must come from one thread or happen under an outside lock.
     */
    private int mCounter;
    @Nullable
    private T mValue;
    private final Supplier<T> mSupplier;
    private final Consumer<T> mReleaseConsumer;

    /**
     * Constructs the {@link CounterStore}.
     *
     * @param supplier        {@link Supplier} for loading new object.
     * @param releaseConsumer {@link Consumer} that will be called on {@link #release()} method when
     *                        the {@link #mCounter} will be reset.
     */
    public CounterStore(@NonNull Supplier<T> supplier, @NonNull Consumer<T> releaseConsumer) {
        mSupplier = Objects.requireNonNull(supplier);
        mReleaseConsumer = Objects.requireNonNull(releaseConsumer);
    }

    /**
     * {@inheritDoc}
     *
     * @return true, if the object was created, and {@link #release()} wasn't called to reset
     * the counter to zero. {@link #release()} method on {@link #mReleaseConsumer} call will reset
     * the reference too.
     */
    @Override
    public boolean hasValue() {
        // This null check can stand for "empty" because acquire never stores null.
        return (mValue != null);
    }

    /**
     * {@inheritDoc}
     *
     * <ul>
     *     <li>{@link #mSupplier} will be called to provide a new object if {@link #hasValue()}
     *     returns false.</li>
     *     <li>Counter will be incremented (even if no {@link #mSupplier} was called)</li>
     *     <li>And object itself will be returned</li>
     * </ul>
     *
     * @throws RuntimeException if {@link #mSupplier} provides null as a result of work.
     */
    @Override
    public T acquire() {
        if (hasValue()) {
            // Every acquire adds one, including ones that reuse the value, so every acquire needs
            // exactly one release. For example, three acquires followed by two releases leave the
            // value held with a counter of 1.
            mCounter++;
            return mValue;
        } else {
            T newValue = mSupplier.get();
            // The null check comes before the counter changes, so a failed supply leaves the store
            // empty with its counter at 0.
            if (newValue == null) {
                throw new RuntimeException("Supplier returned null object");
            }
            mCounter++;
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
     * It will do nothing if {@link #hasValue()} will return false. Otherwise it will decrement the
     * counter, and when it will be zero it will reset the reference by calling
     * {@link #mReleaseConsumer}.
     */
    @Override
    public void release() {
        // Releases beyond the acquire count do nothing, so the counter never goes below 0.
        if (!hasValue()) {
            return;
        }

        --mCounter;
        if (mCounter == 0) {
            // The consumer receives the value before the reference is cleared. It is called once
            // per supplied object, when the last holder releases.
            mReleaseConsumer.accept(mValue);
            mValue = null;
        }
    }
}
