/*
 * PC/SC failure whose code the constructor presets; it takes a message only.
 */
package ru.ralvitor.rtcore.exception.pcsc;

public class UnsupportedFeatureException extends PcscException {
    public UnsupportedFeatureException(String message) {
        super(message, 0x80100022); // SCARD_E_UNSUPPORTED_FEATURE
    }
}
