package ru.ralvitor.pkcs11wrapper.util.callconvention;

import java.util.Arrays;
import java.util.Objects;

import ru.ralvitor.pkcs11wrapper.constant.IPkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.constant.standard.Pkcs11ReturnValue;
import ru.ralvitor.pkcs11wrapper.main.Pkcs11Exception;
import ru.ralvitor.pkcs11wrapper.util.MutableLong;

/**
 * Encapsulates magic already known to all people familiar with PKCS#11. Long story short,
 * the documentation of functions that involve byte arrays says something like this:
 * <p>
 * <i>
 * The caller should always test the return value. If the return value is <!--suppress JavadocReference -->{@code CKR_OK}, the caller knows that all the
 * requested values were returned. If the value is <!--suppress JavadocReference -->{@code CKR_BUFFER_TOO_SMALL}, the caller may need to obtain the required buffer
 * length from the token and repeat the identical C_Call.
 * </i>
 * <p>
 * This class repeats the call while the buffer turns out to be too small, so the implementor needs to focus
 * only on getting the buffer length and actually filling in the arrays.
 */
@SuppressWarnings("ClassCanBeRecord")
public abstract class ByteArrayCallConvention {

    /**
     * Both fields are never null. values may be shorter than the length first asked for, because
     * it is cropped to the length reported by fillValues().
     */
    public static class CallResult {
        public final IPkcs11ReturnValue result;
        public final byte[] values;

        CallResult(IPkcs11ReturnValue result, byte[] values) {
            this.result = Objects.requireNonNull(result);
            this.values = Objects.requireNonNull(values);
        }
    }

    private final String mName;

    /**
     * A null-safe constructor with mandatory name that is used for exception generation.
     *
     * @param name A human-readable name. Will be used in exception messages.
     */
    protected ByteArrayCallConvention(String name) {
        this.mName = Objects.requireNonNull(name);
    }

    /**
     * Performs the call convention. Pay attention that we allocate an array here.
     *
     * @param acceptableResults A set of results that are returned without throwing an exception.
     *                          CKR_BUFFER_TOO_SMALL is always handled by repeating the call.
     * @return The call result with the received bytes, cropped to the returned length, or with an empty array
     * if the required length is not positive.
     */
    @SuppressWarnings("SameParameterValue")
    public CallResult call(IPkcs11ReturnValue... acceptableResults) {
        byte[] values;
        MutableLong valuesLength;
        IPkcs11ReturnValue result;
        int length;

        // We keep repeating the call, asking for the length anew, while the buffer turns out to be too small.
        do {
            // The length is queried again on every pass, so a size that grows between calls is
            // picked up. A length that is not positive ends the call with CKR_OK and an empty
            // array. fillValues() is then never called, and acceptableResults is ignored.
            length = getLength();
            if (length <= 0)
                return new CallResult(Pkcs11ReturnValue.CKR_OK, new byte[0]);

            values = new byte[length];
            // This starts at the buffer size. fillValues() is expected to overwrite it with the
            // count actually written.
            valuesLength = new MutableLong(length);

            result = fillValues(values, valuesLength);
        } while (result == Pkcs11ReturnValue.CKR_BUFFER_TOO_SMALL);

        // The array is cropped only when the reported count is smaller. For example, with length
        // 64 and a reported 20, a 20-byte copy is returned. Otherwise the buffer itself is
        // returned.
        if (valuesLength.value < length)
            values = Arrays.copyOf(values, (int) valuesLength.value);

        // An acceptable result is returned as is, even when it is not CKR_OK, together with the
        // already cropped bytes.
        for (IPkcs11ReturnValue acceptableResult : acceptableResults) {
            if (result == acceptableResult)
                return new CallResult(result, values);
        }

        // We have received an unacceptable result - we'll treat it as unrecoverable here to reduce the diagram
        // of the path complexity for the user.
        Pkcs11Exception.throwIfNotOk(result, mName + " failed");

        // Reached only when throwIfNotOk() does not throw.
        return new CallResult(result, values);
    }

    /**
     * The method is called in a loop to get the actual length of the required buffer.
     *
     * @return The output length that is passed to a PKCS#11 C_Call.
     */
    protected abstract int getLength();

    /**
     * A second step in the PKCS#11 call scheme. This one is responsible for a proper data placement. The resulting array
     * would be passed as a byte buffer or an out-parameter.
     *
     * @param values A preallocated buffer of the size returned by getLength().
     * @param valuesLength A buffer size with which we start. This parameter should be returned to a 'length' parameter
     *                     of a called function. If the length shall be greater than CKR_BUFFER_TOO_SMALL would be
     *                     returned.
     * @return The returned CKR result.
     */
    protected abstract IPkcs11ReturnValue fillValues(byte[] values, MutableLong valuesLength);
}
