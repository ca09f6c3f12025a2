/*
 * PC/SC failure with its code fixed; callers pass only the message.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class InternalErrorException extends PcscException {
    public InternalErrorException(String message) {
        super(message, 0x80100001); // SCARD_F_INTERNAL_ERROR
    }
}
