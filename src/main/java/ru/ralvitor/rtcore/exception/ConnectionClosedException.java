package ru.ralvitor.rtcore.exception;

import java.io.IOException;

/**
 * The peer closed the connection (end of stream).
 */
public class ConnectionClosedException extends IOException {
    public ConnectionClosedException(String message) {
        super(message);
    }
}
