/*
 * PC/SC failure with a constant code and a caller-given message.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class ResetCardException extends PcscException {
    public ResetCardException(String message) {
        super(message, 0x80100068); // SCARD_W_RESET_CARD
    }
}
