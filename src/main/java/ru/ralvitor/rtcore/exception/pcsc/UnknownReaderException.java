/*
 * PC/SC failure with its code preset; only the message is supplied.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class UnknownReaderException extends PcscException {
    public UnknownReaderException(String message) {
        super(message, 0x80100009); // SCARD_E_UNKNOWN_READER
    }
}
