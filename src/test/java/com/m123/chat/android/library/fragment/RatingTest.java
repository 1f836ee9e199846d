/*
 * Tests the rating prompt after a saved sign-in, which, unlike in MenuTestBase, is left switched
 * on. reachFourthChance opens the menu and three screens, checking that the prompt is absent
 * before the last and present after it. rate sets the stars and confirms: two stars lead to a
 * feedback dialog whose text is checked before a mail lands in the server outbox, and four stars
 * start a view intent for the app's store page. Dialogs are found through the newest alert dialog,
 * and the outbox is copied under the state's lock.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;

import chatserver.ChatState;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The rating prompt on its fourth chance; the store for a good rating, the feedback mail for a poor one. */
public class RatingTest extends SavedSignInTestBase {

    @Test
    public void poorRatingSendsFeedbackMail() {
        MenuActivity menu = reachFourthChance();
        // Two stars count as poor, so the feedback form follows instead of the store.
        rate(2);
        AlertDialog feedback = dialogWith(R.id.editRating);
        assertNotNull(feedback);
        EditText text = feedback.findViewById(R.id.editRating);
        TextView error = feedback.findViewById(R.id.textRatingError);

        // A short message is refused inside the dialog: it stays open, the error line shows, and
        // nothing is sent.
        text.setText("Too short");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the click finish before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(feedback.isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(menu.getString(R.string.contactHotlineMessageInvalid), error.getText().toString());
        assertTrue(outbox().isEmpty());

        text.setText("The rooms are empty at night.");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(menu.getString(R.string.ratingFeedback_mail_sent));
        waitFor("mail in the outbox", () -> outbox().size() == 1);
        ChatState.Mail mail = outbox().get(0);
        assertEquals("alice@example.com", mail.from);
        assertEquals(menu.getString(R.string.hotlineMail), mail.to);
        // The subject is the title string with the star count, here 2, formatted in.
        assertEquals(String.format(menu.getString(R.string.ratingFeedback_mail_title), 2), mail.subject);
        // startsWith lets the app add text after the user's message in the body.
        assertTrue(mail.body.startsWith("The rooms are empty at night."));
    }

    @Test
    public void goodRatingOpensStore() {
        MenuActivity menu = reachFourthChance();
        // Four stars count as good, so a view intent for the app's store page is started instead
        // of the feedback form.
        rate(4);
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + menu.getPackageName(), store.getDataString());
    }

    /** The menu's first screen, About and Settings give the first three chances; Advantages the fourth. */
    private MenuActivity reachFourthChance() {
        MenuActivity menu = openMenu().get();
        openScreen(menu, R.id.menu_about, AboutFragment.class);
        openScreen(menu, R.id.menu_settings, SettingsFragment.class);
        assertNull(dialogWith(R.id.ratingBar));
        openScreen(menu, R.id.menu_advantages, AdvantagesFragment.class);
        assertNotNull(dialogWith(R.id.ratingBar));
        return menu;
    }

    private void rate(int stars) {
        AlertDialog rating = dialogWith(R.id.ratingBar);
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(stars);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling after the click puts the next dialog or started activity in place before rate
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ChatState.Mail> outbox() {
        synchronized (state) {
            // A copy is returned so callers can read it after the lock is released.
            return new ArrayList<>(state.outbox);
        }
    }

    /** The dialog on screen that holds the given view, or null. */
    private static AlertDialog dialogWith(int viewId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the newest alert dialog is checked; an older one still showing is not found.
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }
}
