/*
 * Base of the PC/SC failures, carrying its code as ApiException's error code. Codes above
 * 0x7FFFFFFF are negative ints: 0x80100002 is -2146435070.
 */
package ru.ralvitor.rtcore.exception.pcsc;

import ru.ralvitor.rtcore.exception.ApiException;

/**
 * A PC/SC failure carrying its SCARD_E_* / SCARD_W_* / SCARD_F_* code.
 */
public class PcscException extends ApiException {
    public static final int SCARD_E_CANCELLED = 0x80100002;
    public static final int SCARD_E_TIMEOUT = 0x8010000A;
    public static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;

    public PcscException(String message, int errorCode) {
        super(message, errorCode);
    }
}
