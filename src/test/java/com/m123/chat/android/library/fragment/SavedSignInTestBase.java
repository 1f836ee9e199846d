/*
 * Base for tests that start from the app's start screen. addProfile puts a profile into the server
 * state before each test, signIn saves its credentials and presses the connection button, and
 * openMenu builds the menu screen from the intent the start screen started. The start screen's
 * controller is kept in main so openMenu can pause and stop it. clearPurchase resets the billing
 * client's test purchase after every test so none carries over.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;

import chatserver.ChatState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Signs a user in from the start screen with saved credentials, as far as the menu screen. */
public abstract class SavedSignInTestBase extends AppTestBase {

    protected ChatState.Profile profile;
    protected ActivityController<MainActivity> main;

    @After
    public void clearPurchase() {
        BillingClient.setTestPurchase(null, 0, null);
    }

    @Before
    public void addProfile() {
        profile = state.addProfile("alice", "secret12", "alice@example.com");
        // The profile gets sex 1 at once; its other fields stay as addProfile set them.
        profile.sex = 1;
    }

    /** Start screen with the saved credentials of the profile, the connection button pressed. */
    protected MainActivity signIn() {
        // Credentials are saved before the start screen is created, so they are in place when it
        // starts.
        saveCredentials("alice", "secret12");
        main = startScreen();
        click(main.get(), R.id.buttonMainConnection);
        return main.get();
    }

    /** Signs in and opens the menu screen that the start screen starts. */
    protected ActivityController<MenuActivity> openMenu() {
        Intent started = waitForStarted(signIn());
        // Fails the test if the start screen went anywhere but the menu.
        assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
        // The start screen is paused and stopped, as when a new screen covers it, before the menu
        // screen is set up.
        main.pause().stop();
        return Robolectric.buildActivity(MenuActivity.class, started).setup();
    }

    /** Opens a screen from the options menu and returns it once resumed. */
    protected static <T extends Fragment> T openScreen(MenuActivity menu, int menuItemId, Class<T> screen) {
        shadowOf(menu).clickMenuItem(menuItemId);
        // isResumed is also required, so the returned fragment has finished starting and can be
        // acted on.
        waitFor("screen " + screen.getSimpleName(), () -> screen.isInstance(current(menu)) && current(menu).isResumed());
        return screen.cast(current(menu));
    }

    protected static Fragment current(MenuActivity menu) {
        return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
