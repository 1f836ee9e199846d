/*
 * Paints the status bar of a window with the application's status bar colour.
 */
package com.m123.chat.android.library.utils;

import android.view.Window;
import android.view.WindowManager;

import com.m123.chat.android.library.R;

/**
 * Window utils
 */
public class WindowUtils {

    /**
     * Colour the status bar with the colour of the application
     */
    public static void updateStatusBarColor(Window window) {
        // The window must draw the system bar background and the translucent status flag must be
        // cleared, otherwise the chosen colour does not show.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(window.getContext().getResources().getColor(R.color.status_bar_color));
    }
}
