package ru.ralvitor.pkcs11wrapper.util;

/**
 * A long that a called function may change, such as a PKCS#11 length in/out parameter.
 */
public class MutableLong {
    public long value;

    public MutableLong(long value) {
        this.value = value;
    }
}
