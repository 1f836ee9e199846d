/*
 * Small view helpers: showing progress bars, showing toasts from any thread, enabling groups of
 * views, and applying the application font. The font is read from the assets once and cached in a
 * static field.
 */
package com.m123.chat.android.library.utils;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.m123.chat.android.library.application.ChatApplication;

import java.util.List;

/**
 * View utils
 */
public class ViewUtils {

    /** The font of the application, in the assets. */
    private static final String FONT_PATH = "fonts/font.ttf";

    /**
     * Loaded on the first updateTypeFace call and kept for the life of the process.
     */
    private static Typeface typeface = null;

    /**
     * Show or hide a progress bar; a null bar is ignored
     */
    public static void activeProgressBar(ProgressBar progressBar, boolean active) {
        if (progressBar != null) {
            progressBar.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Display a text with a toast, on the main thread
     */
    public static void alert(final String text) {
        // On the main thread the toast is shown at once; from any other thread it is posted to the
        // main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ChatApplication.getContext(), text, Toast.LENGTH_LONG).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ChatApplication.getContext(), text, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Enable or disable views
     */
    public static void setEnabled(List<? extends View> views, boolean enabled) {
        // The list must not be null; null items in it are skipped.
        for (View view : views) {
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    /**
     * Set the font of the application on text views
     * @throws RuntimeException when the font is not in the assets
     */
    public static void updateTypeFace(List<? extends TextView> textViews) {
        // When the asset is missing, createFromAsset throws, the field stays null, and the next
        // call tries again.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(ChatApplication.getInstance().getAssets(), FONT_PATH);
        }
        for (TextView textView : textViews) {
            if (textView != null) {
                // The style of the view (bold, italic) is kept
                textView.setTypeface(typeface, textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL);
            }
        }
    }
}
