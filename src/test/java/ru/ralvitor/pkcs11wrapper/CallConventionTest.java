/*
 * Exercises the two call conventions through in-memory subclasses. Each call asks getLength for a
 * size and fills through fillValues. After CKR_BUFFER_TOO_SMALL it asks for a new length and
 * retries. The result is cropped to the length that fillValues reports. A return value the call
 * does not accept becomes a Pkcs11Exception. A length of zero or less is expected to give an empty
 * result without any fill.
 */
package ru.ralvitor.pkcs11wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.main.Pkcs11Exception;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;
import ru.ralvitor.pkcs11wrapper.util.callconvention.ByteArrayCallConvention;
import ru.ralvitor.pkcs11wrapper.util.callconvention.LongArrayCallConvention;

public class CallConventionTest {
    /** A token whose data grows once between the length query and the fill. */
    private static class GrowingBytes extends ByteArrayCallConvention {
        /**
         * Each length query takes the next value: 2, then 4, and 4 again for every query after the
         * queue is empty.
         */
        final Deque<Integer> lengths = new ArrayDeque<>(Arrays.asList(2, 4));
        final byte[] data = {1, 2, 3};
        IPkcs11ReturnValue result = Pkcs11ReturnValue.CKR_OK;
        int calls;

        GrowingBytes() {
            super("C_Test");
        }

        @Override
        protected int getLength() {
            return lengths.isEmpty() ? 4 : lengths.poll();
        }

        @Override
        protected IPkcs11ReturnValue fillValues(byte[] values, MutableLong valuesLength) {
            calls++;
            // Any buffer shorter than the 3 data bytes is rejected, and that is what forces the
            // retries in these tests.
            if (values.length < data.length)
                return Pkcs11ReturnValue.CKR_BUFFER_TOO_SMALL;
            System.arraycopy(data, 0, values, 0, data.length);
            valuesLength.value = data.length;
            return result;
        }
    }

    @Test
    public void byteArrayRetriesWhileTooSmallAndCrops() {
        GrowingBytes call = new GrowingBytes();
        ByteArrayCallConvention.CallResult result = call.call();
        // Length 2 is too small; length 4 fits and 3 bytes are written. So there are two fills,
        // and the result is cropped from 4 bytes to 3.
        assertEquals(2, call.calls);
        assertSame(Pkcs11ReturnValue.CKR_OK, result.result);
        assertArrayEquals(new byte[]{1, 2, 3}, result.values);
    }

    @Test
    public void byteArrayResultsAcceptedOrThrown() {
        GrowingBytes failing = new GrowingBytes();
        // A custom return value, which plain call() rejects by throwing.
        failing.result = () -> 0xA0;
        Pkcs11Exception e = assertThrows(Pkcs11Exception.class, failing::call);
        assertSame(failing.result, e.getReturnValue());
        // An acceptable non-OK result comes back with its bytes instead of being thrown.
        ByteArrayCallConvention.CallResult accepted = failing.call(failing.result);
        // The first call already emptied the length queue, so this call gets length 4 straight
        // away and succeeds on its first fill.
        assertSame(failing.result, accepted.result);
        assertArrayEquals(new byte[]{1, 2, 3}, accepted.values);
    }

    @Test
    public void nonPositiveLengthGivesEmptyResults() {
        GrowingBytes bytes = new GrowingBytes();
        // push puts 0 at the head of the queue, so the very first length query returns 0 and
        // fillValues is never reached.
        bytes.lengths.push(0);
        assertEquals(0, bytes.call().values.length);
        assertEquals(0, bytes.calls);
        assertEquals(0, longs(-1, 0).call().length);
    }

    @Test
    public void longArrayRetriesCropsAndThrows() {
        assertArrayEquals(new long[]{7, 7}, longs(1, 2).call());
        assertThrows(Pkcs11Exception.class, () -> new LongArrayCallConvention("C_Test") {
            @Override
            protected int getLength() {
                return 1;
            }

            @Override
            protected IPkcs11ReturnValue fillValues(long[] buffer, MutableLong bufferLength) {
                return () -> 0x3;
            }
        }.call());
    }

    /** Reports `length` first and holds `count` values (7 each). */
    private static LongArrayCallConvention longs(int length, int count) {
        return new LongArrayCallConvention("C_Test") {
            int next = length;

            @Override
            protected int getLength() {
                return next;
            }

            @Override
            protected IPkcs11ReturnValue fillValues(long[] buffer, MutableLong bufferLength) {
                if (buffer.length < count) {
                    // Raising the next reported length past count makes the retry fit. For
                    // longs(1, 2): the call asks for 1, is told too small, asks for 3, and gets 7,
                    // 7 after cropping to 2.
                    next = count + 1;
                    return Pkcs11ReturnValue.CKR_BUFFER_TOO_SMALL;
                }
                Arrays.fill(buffer, 7);
                bufferLength.value = count;
                return Pkcs11ReturnValue.CKR_OK;
            }
        };
    }
}
