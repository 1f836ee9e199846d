/*
 * Tests the sign-in paths reached from the home screen's connection button: direct sign-in with
 * stored credentials, the login form, the lost-identifiers dialog, and the update dialog shown
 * before the menu. Each test first seeds the shared server state with profiles or configuration,
 * and the preferences with credentials, before it starts any screen. It then drives activities
 * through Robolectric and checks two sides: what the UI did (started intents, field errors,
 * toasts, dialogs) and what the server recorded (sessions, outgoing mail). The helpers chain
 * together: loginForm calls connect on a fresh home screen, and next then builds whichever
 * activity that click started.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;

import chatserver.ChatState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** "Connection" with saved credentials, the login form, lost identifiers, and the version check. */
public class SignInTest extends AppTestBase {

    @Test
    public void connectionWithSavedCredentialsAndAutoLoginReachesMenu() {
        // The returned profile is kept so the session check below can match on its id.
        ChatState.Profile alice = state.addProfile("alice", "secret1", "alice@example.com");
        // Auto-login is on, so the click signs in at once; the next test turns it off and gets the
        // form instead.
        saveCredentials("alice", "secret1", true);
        MainActivity home = startScreen().get();

        click(home, R.id.buttonMainConnection);
        assertEquals(MenuActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
        // Any session is not enough: it must belong to alice's profile and carry a volatile id
        // handed out by the connection.
        assertTrue(state.sessions.values().stream().anyMatch(s -> s.profileId == alice.id && s.volatileId != null));
    }

    @Test
    public void connectionWithoutAutoLoginOpensFilledLoginForm() {
        state.addProfile("alice", "secret1", "alice@example.com");
        // With auto-login off, the saved values only prefill the form, so no session may be
        // opened.
        saveCredentials("alice", "secret1", false);

        Activity form = next(connect(startScreen().get()));
        assertTrue(form instanceof VipEntranceActivity);
        assertEquals("alice", text(form, R.id.pseudoVipEditText));
        assertEquals("secret1", text(form, R.id.passwordAccountEditText));
        assertTrue(state.sessions.isEmpty());
    }

    @Test
    public void connectionWithWrongSavedPasswordShowsToast() {
        state.addProfile("alice", "secret1", "alice@example.com");
        // The saved password differs from the server's "secret1", so the automatic sign-in is
        // refused.
        saveCredentials("alice", "wrong", true);

        MainActivity home = connect(startScreen().get());
        waitForToast(home.getString(R.string.passwordError));
        // The buttons are disabled while an attempt runs, so waiting for them shows the attempt
        // has ended before the started-activity check.
        waitFor("buttons enabled again", () -> home.findViewById(R.id.buttonMainConnection).isEnabled());
        // Nothing was started, so the user stays on the home screen.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void loginFormWithRightCredentialsSavesThemAndOpensMenu() {
        state.addProfile("bob", "pass22", "bob@example.com");
        // No credentials are saved here, so the connection click leads to the empty form.
        Activity form = loginForm();

        type(form, R.id.pseudoVipEditText, "bob");
        type(form, R.id.passwordAccountEditText, "pass22");
        click(form, R.id.validateVipButton);
        assertEquals(MenuActivity.class.getName(), waitForStarted(form).getComponent().getClassName());
        // The form finishes itself once it starts the menu, so back navigation does not return to
        // it.
        assertTrue(form.isFinishing());
        AppPreferences preferences = new AppPreferences(form);
        assertEquals("bob", preferences.getStringPrefs(AppPreferences.KEY_PREFS_LOGIN));
        assertEquals("pass22", preferences.getStringPrefs(AppPreferences.KEY_PREFS_PASSWORD));
        // A form login saves the credentials and switches auto-login on, so the next connection
        // takes the direct path of the first test.
        assertTrue(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN));
    }

    @Test
    public void loginFormShowsEmptyNicknameAndWrongPasswordErrors() {
        state.addProfile("bob", "pass22", "bob@example.com");
        Activity form = loginForm();

        // The error is read right after the click with no wait, so the empty-nickname check runs
        // on the click itself, before any server call.
        click(form, R.id.validateVipButton);
        TextInputLayout nickname = form.findViewById(R.id.pseudoVipTextInputLayout);
        assertEquals(form.getString(R.string.loginEmpty), nickname.getError().toString());

        type(form, R.id.pseudoVipEditText, "bob");
        type(form, R.id.passwordAccountEditText, "nope");
        click(form, R.id.validateVipButton);
        // Both conditions are awaited: the error text appears and the button is enabled again, so
        // the attempt is over before its text is read.
        waitFor("login error", () -> form.findViewById(R.id.errorAccountTextView).getVisibility() == View.VISIBLE
                && form.findViewById(R.id.validateVipButton).isEnabled());
        // The resource string is rendered through Html.fromHtml first, because that rendered form
        // is what the error view displays.
        assertEquals(Html.fromHtml(form.getString(R.string.passwordError)).toString(), text(form, R.id.errorAccountTextView));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertTrue(state.sessions.isEmpty());
    }

    @Test
    public void lostIdentifiersRejectUnknownEmailThenMailKnownOne() {
        state.addProfile("carol", "pw333", "carol@example.com");
        Activity form = loginForm();
        click(form, R.id.lostIdButton);
        // The latest dialog is the one the lost-identifiers button has just opened; its fields are
        // looked up inside the dialog, not the activity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText email = dialog.findViewById(R.id.emailAccountEditText);
        TextView error = dialog.findViewById(R.id.errorlostIdTextView);

        // An address no profile uses gets an error inside the dialog, and no mail is queued.
        email.setText("nobody@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("unknown e-mail error", () -> error.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.emailUnknown), error.getText().toString());
        assertTrue(state.outbox.isEmpty());

        // The same dialog is reused after the error; on success it closes and exactly one mail
        // goes to carol, containing her password.
        email.setText("carol@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(form.getString(R.string.sendIdentifiers));
        assertFalse(dialog.isShowing());
        assertEquals(1, state.outbox.size());
        assertEquals("carol@example.com", state.outbox.get(0).to);
        assertTrue(state.outbox.get(0).body.contains("pw333"));
    }

    @Test
    public void newerServerVersionShowsUpdateDialogBeforeMenu() {
        state.addProfile("dave", "pw4444", "dave@example.com");
        saveCredentials("dave", "pw4444", true);
        // Configuration read by the version check; the dialog's message must include the
        // lastVersionName value.
        state.config.setProperty("lastVersionCode", "2");
        state.config.setProperty("lastVersionName", "2.0");

        MainActivity home = connect(startScreen().get());
        waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.versioningTitle), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0"));
        // While the update dialog is up, the menu has not been started yet.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The negative button dismisses the update and lets the sign-in go on to the menu.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(MenuActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
    }

    /**
     * Returns the same activity so a click can be chained into next or other calls.
     */
    private static MainActivity connect(MainActivity home) {
        click(home, R.id.buttonMainConnection);
        return home;
    }

    /** Builds the activity that the given one starts, from the Intent it started. */
    private static Activity next(Activity activity) {
        // The target class is resolved from the Intent's component name. It is then built with
        // that same Intent, so the new activity receives whatever extras the app put in it.
        Intent intent = waitForStarted(activity);
        try {
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(target, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A missing class becomes an AssertionError, failing the test without a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** The login form, reached from a fresh install's home screen by "Connection". */
    private static Activity loginForm() {
        return next(connect(startScreen().get()));
    }

    private static void saveCredentials(String nickname, String password, boolean autoLogin) {
        // Written through the application context, so the values exist before any activity does.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setStringPrefs(AppPreferences.KEY_PREFS_LOGIN, nickname);
        preferences.setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, password);
        preferences.setBooleanPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN, autoLogin);
    }

    /**
     * Sets the text directly rather than simulating key presses.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
