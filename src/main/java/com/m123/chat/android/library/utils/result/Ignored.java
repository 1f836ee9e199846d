/*
 * Provides one shared ChatResult with no value and error code -1, so isOk is false for it; the
 * private constructor keeps it the only instance.
 */
package com.m123.chat.android.library.utils.result;

/**
 * The result of a polling request that was not sent (no session or no network). It has no value
 * and the error code -1. Raw subtype, so that the one instance stands for any ChatResult.
 */
@SuppressWarnings("rawtypes")
public class Ignored extends ChatResult {
    public static final Ignored instance = new Ignored();

    private Ignored() {
        super(null, -1);
    }
}
