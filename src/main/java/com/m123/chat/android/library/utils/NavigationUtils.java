/*
 * Turns a title into a bold, upper-case CharSequence for screen titles.
 */
package com.m123.chat.android.library.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.Locale;

/**
 * Navigation utils
 */
public class NavigationUtils {

    /**
     * Get a screen title in bold upper case
     */
    public static CharSequence getBoldAndUpperCaseScreenTitle(String title) {
        // Upper-casing uses the default locale and can change the length, e.g. "ß" becomes "SS",
        // so the span uses the new length. A null title throws.
        SpannableString screenTitle = new SpannableString(title.toUpperCase(Locale.getDefault()));
        screenTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, screenTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return screenTitle;
    }
}
