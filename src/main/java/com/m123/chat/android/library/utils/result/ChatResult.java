/*
 * Pairs a value read from a polling reply with the request's error code; isOk is true only for
 * code 0, so every other code, including the -1 of an unsent request, counts as a failure.
 */
package com.m123.chat.android.library.utils.result;

/**
 * The result of a polling request: the value read from the reply and the error code of the request
 * (0 ok, 1 HTTP failure, 2 no network, else the server's code).
 *
 * @param <T> the type of the value
 */
public class ChatResult<T> {
    private final T value;
    private final int errorCode;

    public ChatResult(T value, int errorCode) {
        this.value = value;
        this.errorCode = errorCode;
    }

    /**
     * @return the value, null when the request failed
     */
    public T getValue() {
        return value;
    }

    public boolean isOk() {
        return errorCode == 0;
    }
}
