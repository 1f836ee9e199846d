/*
 * Asks the user for a store rating on every frequency-th call to display. The call counter and an
 * opt-out flag are kept in AppPreferences, so they survive restarts. A high rating opens the app's
 * store page and a low one goes to the optional NegativeRatingListener; either way the dialog is
 * then switched off for good and the rating is sent to analytics. The negative button restarts the
 * count and the neutral button switches the dialog off.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.utils.AnalyticsUtils;

public class RatingDialog extends Dialog {

    private final FirebaseAnalytics firebaseAnalytics;
    private final AppPreferences appPreferences;
    private RatingBar ratingBar;

    /**
     * Ratings strictly below this go to the listener; ratings at or above it open the store.
     */
    private int upperBound = 4;
    /**
     * display shows the dialog only on calls whose count is a multiple of this; with 4, that is
     * the 4th, 8th and 12th call.
     */
    private int frequency = 4;
    private NegativeRatingListener negativeRatingListener;

    public RatingDialog(Context context, FirebaseAnalytics firebaseAnalytics) {
        super(context);
        this.appPreferences = new AppPreferences(context);
        this.firebaseAnalytics = firebaseAnalytics;
    }

    @Override
    public void display() {
        // The count is stored before the check, so calls that show nothing still advance it.
        int displayCount = incrementDisplayCount();
        if ((displayCount % frequency == 0) && !appPreferences.getBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY")) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            View view = layoutInflater.inflate(R.layout.rating, null);
            ratingBar = view.findViewById(R.id.ratingBar);
            super.build(view);
        }
    }

    /**
     * Adds one to the persisted counter, saves it and returns the new value.
     */
    private int incrementDisplayCount() {
        int currentValue = appPreferences.getIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT");
        currentValue++;
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", currentValue);
        return currentValue;
    }

    @Override
    public void onPositiveButtonListener() {
        // getRating returns a float; for example 3.5 with upperBound 4 goes to the listener as 3,
        // because the cast truncates.
        if (ratingBar.getRating() < upperBound) {
            if (negativeRatingListener != null) {
                negativeRatingListener.onNegativeReview((int) ratingBar.getRating());
            }
        } else {
            openGooglePlay();
        }
        // Runs after both branches, so the dialog is not offered again after any rating.
        doNotDisplay();
        AnalyticsUtils.trackRatingEvent(firebaseAnalytics, (int) ratingBar.getRating());
    }

    @Override
    public void onNegativeButtonListener() {
        // The counter goes back to 0, so the next showing needs another frequency calls to
        // display.
        resetDisplayCount();
    }

    @Override
    public void onNeutralButtonListener() {
        doNotDisplay();
    }

    private void openGooglePlay() {
        final String appPackageName = this.context.getPackageName();
        try {
            // Tries the store app's market scheme first; if no activity handles it, the same
            // details page is opened through the web address.
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void doNotDisplay() {
        appPreferences.setBooleanPrefs("PREFERENCES_RATING_REVIEW_NOT_DISPLAY", true);
    }

    private void resetDisplayCount() {
        appPreferences.setIntPrefs("PREFERENCES_RATING_REVIEW_DISPLAY_COUNT", 0);
    }

    public void setUpperBound(int upperBound) {
        this.upperBound = upperBound;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setNegativeRatingListener(NegativeRatingListener negativeRatingListener) {
        this.negativeRatingListener = negativeRatingListener;
    }

    public interface NegativeRatingListener {

        void onNegativeReview(int rate);

    }

}
