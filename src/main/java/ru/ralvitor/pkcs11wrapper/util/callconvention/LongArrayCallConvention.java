/*
 * Wraps the PKCS#11 length-then-fill convention for long arrays: a subclass supplies the required
 * length and fills the buffer, and call repeats both steps while the fill reports
 * CKR_BUFFER_TOO_SMALL.
 */
package ru.ralvitor.pkcs11wrapper.util.callconvention;

import java.util.Arrays;
import java.util.Objects;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.main.Pkcs11Exception;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;

@SuppressWarnings("ClassCanBeRecord")
public abstract class LongArrayCallConvention {
    private final String mName;

    protected LongArrayCallConvention(String name) {
        this.mName = Objects.requireNonNull(name);
    }

    public long[] call() {
        while (true) {
            int length = getLength();
            // A non-positive length ends the call with an empty array, and fillValues is not
            // called.
            if (length <= 0) {
                return new long[0];
            }

            long[] buffer = new long[length];
            MutableLong bufferLength = new MutableLong(length);

            IPkcs11ReturnValue ret = fillValues(buffer, bufferLength);
            if (ret != Pkcs11ReturnValue.CKR_BUFFER_TOO_SMALL) {
                Pkcs11Exception.throwIfNotOk(ret, mName + " failed");
                // Any other result first goes to throwIfNotOk with the name as label; then, if
                // getLength gave 8 and fillValues set the length to 5, the first 5 elements are
                // copied, while a length of 8 returns the buffer itself.
                return bufferLength.value < buffer.length
                        ? Arrays.copyOf(buffer, (int) bufferLength.value)
                        : buffer;
            }
        }
    }

    protected abstract int getLength();

    protected abstract IPkcs11ReturnValue fillValues(long[] buffer, MutableLong bufferLength);
}
