package ru.ralvitor.rtcore.exception;

/**
 * A failed call; the server answers it with {@link #getErrorCode()}.
 */
public class ApiException extends Exception {
    private final int mErrorCode;

    public ApiException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
