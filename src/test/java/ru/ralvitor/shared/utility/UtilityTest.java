/*
 * Checks four shared utilities by what they do: CounterStore keeps one value until every acquire
 * is released, SingleStore drops it on the first release, NamingThreadFactoryDecorator prefixes
 * thread names, and Utils.calcLrc XORs a frame but leaves its position. The store tests compare
 * their releases against mReleased.
 */
package ru.ralvitor.shared.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ru.ralvitor.shared.utility.store.CounterStore;
import ru.ralvitor.shared.utility.store.SingleStore;
import ru.ralvitor.shared.utility.store.Store;

public class UtilityTest {
    /**
     * JUnit 4 builds a new instance for each test, so this list starts empty every time.
     */
    private final List<Object> mReleased = new ArrayList<>();

    @Test
    public void counterStoreReleasesWhenEveryAcquireIsReleased() {
        Store<Object> store = new CounterStore<>(Object::new, mReleased::add);
        Object value = store.acquire();
        assertSame(value, store.acquire());
        store.release();
        assertSame(value, store.get());
        store.release();
        // A release beyond the acquires adds nothing: the value is still listed once.
        store.release();
        assertEquals(List.of(value), mReleased);
        assertThrows(IllegalStateException.class, store::get);
        assertNotSame(value, store.acquire());
    }

    @Test
    public void singleStoreReleasesOnFirstRelease() {
        Store<Object> store = new SingleStore<>(Object::new, mReleased::add);
        Object value = store.acquire();
        store.acquire();
        store.release();
        store.release();
        assertEquals(List.of(value), mReleased);
        assertFalse(store.hasValue());
        assertThrows(RuntimeException.class, () -> new SingleStore<>(() -> null, mReleased::add).acquire());
    }

    @Test
    public void threadNamesCarryThePrefix() {
        Thread thread = NamingThreadFactoryDecorator.defaultThreadFactory("io").newThread(() -> { });
        assertEquals(true, thread.getName().matches("io pool-\\d+-thread-1"));
    }

    @Test
    public void lrcCoversTheWholeFrameAndKeepsThePosition() {
        ByteBuffer frame = ByteBuffer.wrap(new byte[]{0x00, 0x40, 0x02, 0x12, 0x34, 0x00});
        frame.position(5);
        byte lrc = Utils.calcLrc(frame);
        // 0x40^0x02=0x42, ^0x12=0x50, ^0x34=0x64; the zero byte at index 0 changes nothing.
        assertEquals((byte) (0x40 ^ 0x02 ^ 0x12 ^ 0x34), lrc);
        assertEquals(5, frame.position());
        frame.put(lrc);
        // Appending the LRC makes the XOR of all six bytes cancel to zero.
        assertEquals(0, Utils.calcLrc(frame));
    }
}
