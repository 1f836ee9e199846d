/*
 * Stand-in for the Ogury error: a code and a message (the stand-ins never report one).
 */
package com.ogury.core;

public class OguryError extends Exception {
    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
