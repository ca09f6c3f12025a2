/*
 * Checks that a NativeLong equals the same long value and does not equal a value one larger.
 */
package ru.ralvitor.pkcs11jna;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jna.NativeLong;

import org.junit.Test;

public class NativeComparatorTest {
    @Test
    public void comparesAtNativeWidth() {
        assertTrue(NativeComparator.isRawUnsignedNativeLongEqualsLong(new NativeLong(0x150), 0x150));
        assertFalse(NativeComparator.isRawUnsignedNativeLongEqualsLong(new NativeLong(0x150), 0x151));
    }
}
