/*
 * Converts dp to pixels using the screen density of the application resources.
 */
package com.m123.chat.android.library.utils;

import com.m123.chat.android.library.application.ChatApplication;

/**
 * Pixel utils
 */
public class PixelUtil {

    /**
     * Convert density-independent pixels to pixels of the screen
     */
    public static int dpToPx(int dp) {
        // The result is rounded to the nearest pixel: at density 1.5, 3 dp gives 4.5 and thus 5
        // px.
        return Math.round(dp * ChatApplication.getInstance().getResources().getDisplayMetrics().density);
    }
}
