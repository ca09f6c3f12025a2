package ru.ralvitor.pkcs11jna;

import com.sun.jna.NativeLong;

// Compares a NativeLong holding a raw unsigned value with a long by first
// converting the long to a NativeLong of the platform's native width.
class NativeComparator {
    /**
     * Comparing as NativeLong keeps both sides at the platform's native width.
     */
    public static boolean isRawUnsignedNativeLongEqualsLong(NativeLong nl, long l) {
        return new NativeLong(l).equals(nl);
    }
}
