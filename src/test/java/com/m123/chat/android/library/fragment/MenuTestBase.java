/*
 * Sets up each test with a signed-in user: a profile is added to the server state, the rating
 * prompt is switched off in preferences, and the login screen is driven by typing and clicking
 * until it starts the menu screen, which is then built from that intent. Every menu controller
 * built is kept, so recreateMenu can reach the latest one and closeMenus can take them all down
 * after the test. The helpers find screens in the menu's content frame and dialogs by tag, polling
 * through waitFor. waitForServer checks server conditions while holding the state's monitor.
 */
package com.m123.chat.android.library.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.activity.VipEntranceActivity;
import com.m123.chat.android.library.application.AppPreferences;

import chatserver.ChatState;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Signs a user in through the login form, then opens the menu screens the way the user does.
 */
public abstract class MenuTestBase extends AppTestBase {

    /**
     * The profile signed in before each test; tests check its fields after acting, mostly through
     * waitForServer so each read holds the state's lock.
     */
    protected ChatState.Profile me;
    /**
     * The menu screen in use. openMenu, waitForScreen and waitForDialog all read this field, so a
     * test that recreates the screen must assign recreateMenu's result back here.
     */
    protected MenuActivity menu;
    /**
     * Every controller signIn built, in order of building; the last one is what recreateMenu
     * rebuilds.
     */
    private final List<ActivityController<MenuActivity>> menus = new ArrayList<>();

    @Before
    public void signIn() {
        me = state.addProfile("alice", "secret1", "alice@example.com");
        // The user turned the rating prompt off for good: no dialog comes over the screens.
        new AppPreferences(RuntimeEnvironment.getApplication()).setBooleanPrefs(AppPreferences.KEY_PREFERENCES_RATING_REVIEW_NOT_DISPLAY, true);
        menu = signIn("alice", "secret1");
    }

    @After
    public void closeMenus() {
        for (ActivityController<MenuActivity> controller : menus) {
            // Each menu goes through pause, stop and destroy so no screen outlives its test; a
            // second sign-in leaves two entries here.
            controller.pause().stop().destroy();
        }
    }

    /** Types the identifiers into the login form and opens the menu screen it starts. */
    protected MenuActivity signIn(String nickname, String password) {
        // setup() takes the login screen through create, start and resume, so its fields exist to
        // type into.
        VipEntranceActivity login = Robolectric.buildActivity(VipEntranceActivity.class).setup().get();
        type(login.findViewById(R.id.pseudoVipEditText), nickname);
        type(login.findViewById(R.id.passwordAccountEditText), password);
        click(login, R.id.validateVipButton);
        // waitForStarted gives the intent the login screen started; building the menu from that
        // intent passes on whatever the login put in it.
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, waitForStarted(login)).setup();
        menus.add(controller);
        return controller.get();
    }

    /** Recreates the last menu screen opened, as the system does after a configuration change. */
    protected MenuActivity recreateMenu() {
        // Throws if no menu was built yet. recreate() brings up a new activity instance, so
        // callers must replace menu with the returned value.
        return menus.get(menus.size() - 1).recreate().get();
    }

    /** Picks an item of the options menu and waits for its screen. */
    protected <T extends Fragment> T openMenu(int itemId, Class<T> screen) {
        shadowOf(menu).clickMenuItem(itemId);
        return waitForScreen(screen);
    }

    /** Waits for the screen shown on top in the menu's content frame. */
    protected <T extends Fragment> T waitForScreen(Class<T> screen) {
        // isInstance is false for null, so an empty frame or another screen keeps the wait going;
        // the fragment is looked up again once the wait ends.
        waitFor(screen.getSimpleName(), () -> screen.isInstance(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return screen.cast(menu.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    /** Waits for the dialog shown under the tag and gives its view. */
    protected View waitForDialog(String tag) {
        waitFor("dialog " + tag, () -> {
            Fragment dialog = menu.getSupportFragmentManager().findFragmentByTag(tag);
            // Three things must hold: a DialogFragment under the tag, its view created, and its
            // dialog showing. Testing the view first keeps a fragment that has not built its
            // dialog yet from counting.
            return dialog instanceof DialogFragment && dialog.getView() != null && ((DialogFragment) dialog).getDialog().isShowing();
        });
        return menu.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Waits until the server's state holds the condition (read under its lock). */
    protected void waitForServer(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            // Locking on state makes the condition see the server's fields as a consistent whole,
            // and see writes made under the same lock.
            synchronized (state) {
                return condition.getAsBoolean();
            }
        });
    }

    /**
     * Callers pass findViewById results; a view that is not an EditText fails with
     * ClassCastException.
     */
    protected static void type(View field, String text) {
        ((EditText) field).setText(text);
    }
}
