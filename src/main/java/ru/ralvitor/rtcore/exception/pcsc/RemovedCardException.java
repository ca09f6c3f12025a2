/*
 * Fixed-code PC/SC failure; the constructor takes only a message.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class RemovedCardException extends PcscException {
    public RemovedCardException(String message) {
        super(message, 0x80100069); // SCARD_W_REMOVED_CARD
    }
}
