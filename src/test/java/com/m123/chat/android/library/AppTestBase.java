package com.m123.chat.android.library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import chatserver.ChatServer;
import chatserver.ChatState;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent waitForStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        waitFor("an activity start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }
}
