/*
 * PC/SC failure whose code is fixed; callers supply only a message.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class NotTransactedException extends PcscException {
    public NotTransactedException(String message) {
        super(message, 0x80100016); // SCARD_E_NOT_TRANSACTED
    }
}
