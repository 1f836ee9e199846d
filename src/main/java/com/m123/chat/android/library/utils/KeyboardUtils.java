/*
 * Hides or shows the soft keyboard through the application's InputMethodManager, using the given
 * view's window token.
 */
package com.m123.chat.android.library.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.m123.chat.android.library.application.ChatApplication;

@SuppressWarnings("unused")
public class KeyboardUtils {

    /**
     * A null view is ignored; HIDE_NOT_ALWAYS leaves visible a keyboard that was opened with
     * SHOW_FORCED.
     */
    public static void hide(View v) {
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) ChatApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Flag 0 hides the keyboard however it was opened; contentMessage must be non-null.
     */
    public static void close(TextView contentMessage) {
        InputMethodManager inputManager = (InputMethodManager) ChatApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(contentMessage.getWindowToken(), 0);
        }
    }

    /**
     * This toggles, so calling it while the keyboard is already showing hides it.
     */
    public static void open(TextView contentMessage) {
        InputMethodManager inputManager = (InputMethodManager) ChatApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.toggleSoftInputFromWindow(contentMessage.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }
}
