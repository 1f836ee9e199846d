/*
 * Tests Google and Facebook sign-in from the start screen. signIn clicks a provider button, checks
 * that the connection button is disabled meanwhile, then answers the activity the click started
 * with a chosen result code and extras, as the provider's screen would. Depending on the e-mail in
 * that result and the server's profiles, the app opens the menu, opens CreateSocialAccountActivity
 * with prefilled fields, or shows a toast and enables its buttons again. The form is opened and
 * filled through openForm and type from CreateAccountTest. After each test the Google client is
 * signed out, so the next test does not inherit an account.
 */
package com.m123.chat.android.library.activity;

import static com.m123.chat.android.library.activity.CreateAccountTest.openForm;
import static com.m123.chat.android.library.activity.CreateAccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;

import chatserver.ChatState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Google and Facebook sign-in from the start screen, and the account made from a social profile. */
public class SocialSignInTest extends AppTestBase {

    @After
    public void forgetGoogleAccount() {
        // Runs after every test so that a Google sign-in made by one test is dropped before the
        // next one.
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    /** Clicks a sign-in button and answers the screen it starts for a result the way the user ends it. */
    private static void signIn(MainActivity main, int button, int resultCode, Intent result) {
        click(main, button);
        // The buttons are disabled as soon as a provider is chosen, before any result arrives.
        assertFalse(main.findViewById(R.id.buttonMainConnection).isEnabled());
        // getNextStartedActivity takes the Intent the click started, and receiveResult answers it
        // with the given code and data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), resultCode, result);
    }

    @Test
    public void googleAccountKnownByEmailSignsInToMenu() {
        state.addProfile("Alice", "pwd", "alice@example.com");
        MainActivity main = startScreen().get();
        // The e-mail matches alice's profile, so Google sign-in logs into that existing profile.
        signIn(main, R.id.linearLayoutMainGoogleLogin, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "alice@example.com"));

        assertEquals(MenuActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
        AppPreferences prefs = new AppPreferences(main);
        assertEquals("Alice", prefs.getStringPrefs(AppPreferences.KEY_PREFS_LOGIN));
        // The app stores that profile's own nickname and password, so later connections can use
        // the normal saved-credentials path.
        assertEquals("pwd", prefs.getStringPrefs(AppPreferences.KEY_PREFS_PASSWORD));
        assertTrue(state.liveSession(state.findByNickname("Alice").id) != null);
    }

    @Test
    public void facebookAccountWithUnknownEmailCreatesSocialProfile() {
        MainActivity main = startScreen().get();
        // The "email", "first_name" and "gender" extras play the Facebook profile; no server
        // profile has this e-mail, so the creation form opens.
        signIn(main, R.id.linearLayoutMainFacebookLogin, Activity.RESULT_OK, new Intent()
                .putExtra("email", "ann@example.com").putExtra("first_name", "Ann").putExtra("gender", "female"));

        CreateSocialAccountActivity form = openForm(CreateSocialAccountActivity.class, waitForStarted(main));
        // The buttons are enabled again once the form has been started.
        assertTrue(main.findViewById(R.id.buttonMainConnection).isEnabled());
        String nickname = text(form, R.id.pseudoCreateAccountEditText);
        // The nickname is the first name followed by four digits, for example "Ann0427".
        assertTrue(nickname, nickname.matches("Ann\\d{4}"));
        assertEquals("ann@example.com", text(form, R.id.emailCreateAccountEditText));
        // The "female" gender extra preselects the woman radio button.
        assertEquals(R.id.womanCreateAccountRadioButton,
                ((RadioGroup) form.findViewById(R.id.sexCreateAccountRadioGroup)).getCheckedRadioButtonId());
        type(form, R.id.passwordCreateAccountEditText, "secret");
        click(form, R.id.validateCreateAccountButton);

        assertEquals(MenuActivity.class.getName(), waitForStarted(form).getComponent().getClassName());
        ChatState.Profile p = state.findByEmail("ann@example.com");
        assertEquals(nickname, p.nickname);
        // The created profile stores sex 1 for the woman choice, is flagged as coming from a
        // social network and is active at once. No mail is queued for it.
        assertEquals(Integer.valueOf(1), p.sex);
        assertTrue(p.fromSns);
        assertEquals(ChatState.ACTIVE, p.state);
        assertTrue(state.outbox.isEmpty());
        assertEquals(nickname, new AppPreferences(form).getStringPrefs(AppPreferences.KEY_PREFS_LOGIN));
    }

    @Test
    public void refusedOrUnreachableSocialSignInShowsErrorAndReenablesTheButtons() {
        ChatState.Profile locked = state.addProfile("Alice", "pwd", "alice@example.com");
        locked.state = ChatState.NOT_ACTIVATED;
        // This profile is refused on sign-in with the not-activated toast, while the buttons come
        // back.
        locked.reminderCount = 4;
        MainActivity main = startScreen().get();
        signIn(main, R.id.linearLayoutMainGoogleLogin, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "alice@example.com"));
        waitForToast(main.getString(R.string.activationAccountNotActivated));
        waitFor("buttons enabled", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());

        // With the server stopped, the next attempt can only fail on the network.
        server.stop();
        // The click is not answered with a result. The Google account from the first attempt is
        // still signed in, so the app goes straight to the stopped server.
        click(main, R.id.linearLayoutMainGoogleLogin);
        waitForToast(main.getString(R.string.httpFailure));
        waitFor("buttons enabled", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());
        // Neither failure starts another screen.
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
    }

    @Test
    public void cancelledOrFailedSignInsReenableTheButtons() {
        MainActivity main = startScreen().get();
        // A cancelled Facebook sign-in re-enables the buttons and shows no toast.
        signIn(main, R.id.linearLayoutMainFacebookLogin, Activity.RESULT_CANCELED, null);
        waitFor("buttons enabled", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());
        assertEquals(0, ShadowToast.shownToastCount());

        signIn(main, R.id.linearLayoutMainFacebookLogin, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        waitForToast(main.getString(R.string.httpFailure));
        assertTrue(main.findViewById(R.id.buttonMainConnection).isEnabled());

        signIn(main, R.id.linearLayoutMainGoogleLogin, Activity.RESULT_CANCELED, null);
        waitFor("buttons enabled", () -> main.findViewById(R.id.buttonMainConnection).isEnabled());
        // The toast count goes 0 after the Facebook cancel, 1 after the Facebook error and 2 after
        // the Google cancel. Unlike Facebook, a cancelled Google sign-in does show a toast.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(shadowOf(main).getNextStartedActivity() == null);
        assertTrue(state.sessions.isEmpty());
    }
}
