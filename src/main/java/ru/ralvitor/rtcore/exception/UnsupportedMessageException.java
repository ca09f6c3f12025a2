/*
 * Checked exception with only a message; Version1MessageDispatcher.dispatch declares it.
 */
package ru.ralvitor.rtcore.exception;

public class UnsupportedMessageException extends Exception {
    public UnsupportedMessageException(String message) {
        super(message);
    }
}
