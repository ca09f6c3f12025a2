/*
 * Fixed-code PC/SC failure; only the message varies between throws.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class ProtoMismatchException extends PcscException {
    public ProtoMismatchException(String message) {
        super(message, 0x8010000F); // SCARD_E_PROTO_MISMATCH
    }
}
