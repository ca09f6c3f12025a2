/*
 * Owns one loaded PKCS#11 library: construction calls C_Initialize and close() calls C_Finalize.
 * In between it lists the slots that hold a token and opens sessions that share the same binding.
 * Every native result goes through check(), which throws Pkcs11Exception on anything but CKR_OK.
 */
package ru.ralvitor.pkcs11wrapper.main;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.ptr.NativeLongByReference;

import ru.ralvitor.pkcs11jna.Pkcs11;
import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;
import ru.ralvitor.pkcs11wrapper.util.callconvention.LongArrayCallConvention;

/**
 * The token's PKCS#11 library, initialized from construction until close().
 */
public class Pkcs11Module implements AutoCloseable {
    private static final byte CK_TRUE = 1;
    private static final long CKF_SERIAL_SESSION = 0x4;

    private final Pkcs11 mPkcs11 = Pkcs11.load();

    public Pkcs11Module() {
        // Per PKCS#11, a null pInitArgs tells the library that it will not be called from several
        // threads at once.
        check(mPkcs11.C_Initialize(null), "C_Initialize");
    }

    static void check(NativeLong rv, String name) {
        Pkcs11Exception.throwIfNotOk(Pkcs11.returnValue(rv), name + " failed");
    }

    public long[] getSlotsWithToken() {
        return new LongArrayCallConvention("C_GetSlotList") {
            @Override
            protected int getLength() {
                NativeLongByReference count = new NativeLongByReference();
                check(mPkcs11.C_GetSlotList(CK_TRUE, null, count), "C_GetSlotList");
                return count.getValue().intValue();
            }

            @Override
            protected IPkcs11ReturnValue fillValues(long[] buffer, MutableLong bufferLength) {
                Memory slots = new Memory((long) buffer.length * NativeLong.SIZE);
                // pulCount goes in as the buffer capacity. It comes back as the count the library
                // wrote or, on CKR_BUFFER_TOO_SMALL, the count it needs.
                NativeLongByReference count = new NativeLongByReference(new NativeLong(bufferLength.value));
                IPkcs11ReturnValue rv = Pkcs11.returnValue(mPkcs11.C_GetSlotList(CK_TRUE, slots, count));
                bufferLength.value = count.getValue().longValue();
                // The min keeps the copy inside the array. If a token appeared after getLength,
                // e.g. capacity 2 but count 3, only 2 slots are copied and rv reports the
                // shortfall.
                for (int i = 0; i < Math.min(buffer.length, bufferLength.value); i++)
                    buffer[i] = slots.getNativeLong((long) i * NativeLong.SIZE).longValue();
                return rv;
            }
        }.call();
    }

    public Pkcs11Session openSession(long slotId) {
        NativeLongByReference session = new NativeLongByReference();
        // Only CKF_SERIAL_SESSION is set, which PKCS#11 requires, so the session is read-only.
        check(mPkcs11.C_OpenSession(new NativeLong(slotId), new NativeLong(CKF_SERIAL_SESSION), null, null, session),
                "C_OpenSession");
        return new Pkcs11Session(mPkcs11, session.getValue());
    }

    @Override
    public void close() {
        check(mPkcs11.C_Finalize(null), "C_Finalize");
    }
}
