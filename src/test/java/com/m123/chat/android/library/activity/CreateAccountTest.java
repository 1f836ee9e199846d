/*
 * Tests the sign-up flow against the test server. The first test opens the form from the start
 * screen, fills it in and checks that the server holds the new profile, a mail was sent, a session
 * is open and the credentials are saved. The second test checks that a taken nickname, an empty
 * password and rejected e-mail addresses show errors, leave the form open and create nothing.
 * Spinners filled from the server are awaited before an item is selected.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;

import chatserver.ChatState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Calendar;

/** "Create account" on the start screen, the sign-up form, and its errors. */
public class CreateAccountTest extends AppTestBase {

    /** Opens the form that the started Intent names, once the departments of its first country are loaded. */
    static <T extends Activity> T openForm(Class<T> form, Intent started) {
        // Checks that the start intent targets the expected form, then builds the activity from
        // that intent so its extras reach the form.
        assertEquals(form.getName(), started.getComponent().getClassName());
        T activity = Robolectric.buildActivity(form, started).setup().get();
        // The department list is filled after the form opens, so the test waits until it has at
        // least one entry.
        waitFor("departments", () -> ((Spinner) activity.findViewById(R.id.departmentCreateAccountSpinner)).getCount() > 0);
        return activity;
    }

    /**
     * setText fires the field's text watchers, so any validation on change has run when this
     * returns.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private CreateAccountActivity openCreateAccount() {
        MainActivity main = startScreen().get();
        click(main, R.id.buttonMainCreateAccount);
        return openForm(CreateAccountActivity.class, waitForStarted(main));
    }

    /** Selects the item of a spinner, once its list holds it. */
    private static void select(Activity form, int id, String label) {
        Spinner spinner = form.findViewById(id);
        // An array, because the lambda must write the found position; the scan is repeated on each
        // poll until the label is in the list.
        int[] position = {-1};
        waitFor(label, () -> {
            for (int i = 0; i < spinner.getCount(); i++) {
                // A later equal label overwrites an earlier one, so the last match is the one
                // selected.
                if (label.equals(spinner.getItemAtPosition(i))) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        spinner.setSelection(position[0]);
    }

    private static void fill(Activity form, String nickname, String email) {
        type(form, R.id.pseudoCreateAccountEditText, nickname);
        type(form, R.id.passwordCreateAccountEditText, "secret");
        type(form, R.id.emailCreateAccountEditText, email);
        ((RadioGroup) form.findViewById(R.id.sexCreateAccountRadioGroup)).check(R.id.womanCreateAccountRadioButton);
    }

    @Test
    public void createAccountCreatesProfileSignsInAndOpensMenu() {
        CreateAccountActivity form = openCreateAccount();
        fill(form, "Zoe", "zoe@example.com");
        ((Spinner) form.findViewById(R.id.yearCreateAccountSpinner)).setSelection(12);
        ((RadioGroup) form.findViewById(R.id.searchSexCreateAccountRadioGroup)).check(R.id.menSearchCreateAccountRadioButton);
        select(form, R.id.countryCreateAccountSpinner, "France");
        select(form, R.id.departmentCreateAccountSpinner, "Paris");
        click(form, R.id.validateCreateAccountButton);

        Intent menu = waitForStarted(form);
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        // The form finishes itself once it has started the menu screen.
        assertTrue(form.isFinishing());
        ChatState.Profile p = state.findByNickname("Zoe");
        assertEquals("zoe@example.com", p.email);
        assertEquals("secret", p.password);
        // The woman button is stored as sex 1, and searching for men as datingSex 0.
        assertEquals(Integer.valueOf(1), p.sex);
        assertEquals(0, p.datingSex);
        // Position 12 of the year spinner gives a birth year 30 years back, so the list starts at
        // the current year minus 18.
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(p.birthDate);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, birth.get(Calendar.YEAR));
        // Country and department are stored as codes: France as FRA and Paris as 75.
        assertEquals("FRA", p.country);
        assertEquals("75", p.department);
        assertFalse(p.fromSns);
        // A new account starts as not activated, and the only mail in the outbox goes to the new
        // address.
        assertEquals(ChatState.NOT_ACTIVATED, p.state);
        assertEquals("zoe@example.com", state.outbox.get(0).to);
        // The app has also signed in, which leaves a live session for the new profile.
        assertTrue(state.liveSession(p.id) != null);
        AppPreferences prefs = new AppPreferences(form);
        assertEquals("Zoe", prefs.getStringPrefs(AppPreferences.KEY_PREFS_LOGIN));
        assertEquals("secret", prefs.getStringPrefs(AppPreferences.KEY_PREFS_PASSWORD));
        assertTrue(prefs.getBooleanPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN));
    }

    @Test
    public void takenNicknameEmptyFieldAndInvalidEmailShowErrorsAndStay() {
        state.addProfile("Zoe", "pwd", "zoe@example.com");
        CreateAccountActivity form = openCreateAccount();
        View error = form.findViewById(R.id.errorCreateAccountTextView);

        // Typing zoe against the existing Zoe still gives the taken-nickname error, so the check
        // ignores case.
        fill(form, "zoe", "other@example.com");
        click(form, R.id.validateCreateAccountButton);
        waitFor("nickname error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.createAccountPseudoAlreadyUsed), text(form, R.id.errorCreateAccountTextView));
        // The next step waits for the validate button to be enabled again, so that its click is
        // not lost.
        waitFor("button enabled", () -> form.findViewById(R.id.validateCreateAccountButton).isEnabled());

        type(form, R.id.passwordCreateAccountEditText, "");
        // There is no wait here: the empty-password error is already set when the text changes.
        assertEquals(form.getString(R.string.passwordEmpty),
                ((TextInputLayout) form.findViewById(R.id.passwordCreateAccountTextInputLayout)).getError().toString());
        type(form, R.id.passwordCreateAccountEditText, "secret");

        TextInputLayout email = form.findViewById(R.id.emailCreateAccountTextInputLayout);
        // The first address has no @, and the second has a domain the app refuses.
        for (String address : new String[]{"zoe.example.com", "zoe@mailinator.com"}) {
            // The nickname is changed each time so that only the address can be refused.
            type(form, R.id.pseudoCreateAccountEditText, "Zoe2");
            type(form, R.id.emailCreateAccountEditText, address);
            click(form, R.id.validateCreateAccountButton);
            waitFor("e-mail error", () -> email.getError() != null);
            assertEquals(form.getString(R.string.emailInvalid), email.getError().toString());
            waitFor("button enabled", () -> form.findViewById(R.id.validateCreateAccountButton).isEnabled());
        }
        // Only the profile added at the start exists: no attempt created an account, started a
        // screen or closed the form.
        assertEquals(1, state.profiles.size());
        assertNull(shadowOf(form).getNextStartedActivity());
        assertFalse(form.isFinishing());
    }
}
