/*
 * Gives each test a fresh chat server on the port named in the app's HTTP_URL string, so the app's
 * own requests reach it, and exposes the server's state for setup and checks. The helpers drive
 * the app as a user would: they open the start screen, click and type, then poll with waitFor
 * until the screen or the server shows the expected change.
 */
package com.m123.chat.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;

import chatserver.ChatServer;
import chatserver.ChatState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in chat server (on the port of the app's HTTP_URL) with a fresh state for each test,
 * and waits for the app's background work the way a user waits for the screen to change.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ChatServer server;
    protected ChatState state;

    @Before
    public void startServer() throws Exception {
        // The port comes from the app's resource so that server and app use the same one; a new
        // server for each test means no profile, session or message carries over to the next test.
        server = ChatServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.HTTP_URL)).getPort());
        state = server.getState();
        // A phone starts the manifest's providers with the app (FirebaseInitProvider sets up
        // FirebaseApp); Robolectric starts one when its authority is first used.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.m123.chat.android.library.firebaseinitprovider").close();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper and lets background threads work until the condition holds (20 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 20 s of real time, checked after each pass.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Running the main looper executes work posted back from background threads, such as
            // callbacks that update views, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads and the server time to progress between
                // checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Saves the identifiers with auto-login, as the app does after a sign-in. */
    protected static void saveCredentials(String nickname, String password) {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setStringPrefs(AppPreferences.KEY_PREFS_LOGIN, nickname);
        preferences.setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, password);
        preferences.setBooleanPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN, true);
    }

    /** The start screen (location permission given) once its buttons are enabled. */
    protected static ActivityController<MainActivity> startScreen() {
        // Granted before setup(), so the activity already has the location permission when it is
        // created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the connection button to be enabled lets tests start from a screen that
        // accepts clicks.
        waitFor("start buttons enabled", () -> main.get().findViewById(R.id.buttonMainConnection).isEnabled());
        return main;
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent waitForStarted(Activity activity) {
        // A one-element array lets the lambda hand back the intent it found;
        // getNextStartedActivity takes each started intent off Robolectric's queue, so successive
        // calls return successive starts.
        final Intent[] started = new Intent[1];
        waitFor("an activity start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier toast with the same text no longer
        // counts once another one has been shown.
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the click listener at once on this thread; results of any background
        // work it starts must be awaited with waitFor.
        view.performClick();
    }
}
