/*
 * Raised for unknown PcscApi handle ids and failed Bluetooth exchanges.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class InvalidHandleException extends PcscException {
    public InvalidHandleException(String message) {
        super(message, 0x80100003); // SCARD_E_INVALID_HANDLE
    }
}
