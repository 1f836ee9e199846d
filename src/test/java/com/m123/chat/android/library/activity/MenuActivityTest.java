/*
 * Tests the menu screen against the test server. My profile is added before each test, and other
 * profiles send me messages through the server's HTTP calls as a second client. The tests check
 * navigation between the menu's screens and logout, messages appearing by polling and being
 * deleted by long press and by swipe, and message filters by sex, age and country being applied
 * and saved. Helpers read the new-messages list from its laid-out rows, query the server's state
 * under its lock and send synthetic touch drags.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import chatserver.ChatState.Profile;

import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.fragment.AboutFragment;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.MessageFilteringFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.widget.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

/**
 * The menu screen, the new-messages list and the message filters: "me" signed in, other users sending to it.
 * A tall screen, so that the list lays out all its rows.
 */
@Config(qualifiers = "h1000dp")
public class MenuActivityTest extends AppTestBase {

    private Profile me;

    @Before
    public void addMe() {
        // A fresh profile for each test, matching the fresh server state each test gets.
        me = state.addProfile("me", "secret", "me@example.com");
    }

    /** Signs in through the login form and opens the menu screen it starts. */
    private MenuActivity signIn() {
        // Signs in through the login form as a user would, so a session exists on the server
        // before the menu opens.
        VipEntranceActivity vip = Robolectric.buildActivity(VipEntranceActivity.class).setup().get();
        ((EditText) vip.findViewById(R.id.pseudoVipEditText)).setText("me");
        ((EditText) vip.findViewById(R.id.passwordAccountEditText)).setText("secret");
        click(vip, R.id.validateVipButton);
        Intent intent = waitForStarted(vip);
        assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
        // The menu is built from the intent the login form started, carrying whatever that form
        // put in it.
        return Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
    }

    /** Another user of the server, age years old. */
    private Profile other(String nickname, int sex, int age, String country) {
        Profile profile = state.addProfile(nickname, "pwd", nickname + "@example.com");
        profile.sex = sex;
        // An extra tenth of a year keeps the computed age at exactly age despite leap days: 30
        // goes back 30.1 * 365.25 days.
        profile.birthDate = System.currentTimeMillis() - (long) ((age + 0.1) * 365.25 * 86400000L);
        profile.country = country;
        return profile;
    }

    /** The other user, as a second client of the server: signs in, connects to the live and sends text to me. */
    private void sendToMe(Profile from, String text) throws IOException {
        // The regex keeps only the text between the sessionIdentifier tags of the login reply.
        String session = get("profile/login?nickname=" + from.nickname + "&password=pwd")
                .replaceAll("(?s).*<sessionIdentifier>(.*)</sessionIdentifier>.*", "$1");
        get("live/connect?sessionId=" + session);
        get("live/message/send?sessionId=" + session + "&persistentId=" + me.persistentId() + "&text=" + text);
    }

    private String get(String call) throws IOException {
        // Appends the configuration id with &, so every call passed in must already carry a query
        // string.
        URL url = new URL(RuntimeEnvironment.getApplication().getString(R.string.HTTP_URL) + call
                + "&configurationId=" + RuntimeEnvironment.getApplication().getString(R.string.HTTP_CONFIGURATION_ID));
        try (InputStream in = url.openStream()) {
            // Reads the whole reply as UTF-8 text; try-with-resources closes the stream.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Whether the dialog with this user is deleted for me on the server. */
    private boolean deletedForMe(Profile other) {
        // The state is read under its own lock, since the server changes it while it answers
        // requests on other threads.
        synchronized (state) {
            // allMatch is true for an empty stream, so a user who sent nothing counts as deleted.
            return state.messages.stream().filter(m -> m.from == other.id).allMatch(m -> m.hiddenFor.contains(me.id));
        }
    }

    /** Whether I have a session on the server. */
    private boolean signedIn() {
        synchronized (state) {
            // True as long as any session on the server belongs to me.
            return state.sessions.values().stream().anyMatch(session -> session.profileId == me.id);
        }
    }

    private static Fragment screen(MenuActivity activity) {
        // The fragment in the content frame is the screen currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The options menu of the action bar. */
    private static Menu menu(MenuActivity activity) {
        // Items are looked up and triggered through the toolbar's menu, as a tap on the action bar
        // would trigger them.
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
    }

    /** The rows of the new-messages list shown, by nickname. */
    private static List<View> rows(MenuActivity activity) {
        // Only laid-out children are seen, hence the tall screen in the class configuration;
        // children without a nickname view are skipped.
        ViewGroup list = activity.findViewById(R.id.recyclerViewMessage);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.textViewMessageNickname) != null) {
                rows.add(list.getChildAt(i));
            }
        }
        return rows;
    }

    private static List<String> nicknames(MenuActivity activity) {
        List<String> nicknames = new ArrayList<>();
        for (View row : rows(activity)) {
            nicknames.add(((TextView) row.findViewById(R.id.textViewMessageNickname)).getText().toString());
        }
        // Sorted, so comparisons do not depend on the order of the list.
        Collections.sort(nicknames);
        return nicknames;
    }

    private static View row(MenuActivity activity, String nickname) {
        for (View row : rows(activity)) {
            if (nickname.equals(((TextView) row.findViewById(R.id.textViewMessageNickname)).getText().toString())) {
                return row;
            }
        }
        // Fails the test when no row shows that nickname.
        throw new AssertionError("no row " + nickname);
    }

    /** A finger put down at fromX, moved and lifted at toX. */
    private static void drag(View view, float fromX, float toX) {
        // The finger moves along the vertical middle of the view.
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (float[] step : new float[][] {{MotionEvent.ACTION_DOWN, fromX}, {MotionEvent.ACTION_MOVE, toX}, {MotionEvent.ACTION_UP, toX}}) {
            // All three events share one timestamp and go through dispatchTouchEvent, so the
            // view's own touch handling runs: down at fromX, one move to toX, then up at toX.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, (int) step[0], step[1], y, 0));
        }
    }

    @Test
    public void menuOpensOnNewMessagesNavigatesAndLogsOut() throws IOException {
        // The message is sent before signing in, so it is already on the server when the menu
        // loads.
        sendToMe(other("anna", 1, 30, "FRA"), "Hello");
        MenuActivity activity = signIn();
        // The menu opens on the new-messages screen.
        assertTrue(screen(activity) instanceof MessageFragment);
        assertEquals("New messages", activity.getTitle().toString());
        waitFor("the new message", () -> nicknames(activity).equals(Arrays.asList("anna")));

        // Each entry holds a menu item id, the fragment that item should show and the title
        // expected for it.
        Object[][] items = {{R.id.menu_settings, SettingsFragment.class, "SETTINGS"},
                {R.id.menu_advantages, AdvantagesFragment.class, "MY ADVANTAGES"}, {R.id.menu_about, AboutFragment.class, "ABOUT"}};
        for (Object[] item : items) {
            assertTrue(menu(activity).findItem((int) item[0]).isVisible());
            menu(activity).performIdentifierAction((int) item[0], 0);
            waitFor(item[2] + " screen", () -> ((Class<?>) item[1]).isInstance(screen(activity)));
            assertEquals(item[2], activity.getTitle().toString());
            // Back returns to the new-messages screen, which lists the message again.
            activity.getOnBackPressedDispatcher().onBackPressed();
            waitFor("back to the new messages", () -> screen(activity) instanceof MessageFragment);
            assertEquals("New messages", activity.getTitle().toString());
            waitFor("the new message again", () -> nicknames(activity).equals(Arrays.asList("anna")));
        }

        assertTrue(signedIn());
        // Logging out ends my server session and goes back to the start screen, finishing the
        // menu.
        menu(activity).performIdentifierAction(R.id.menu_logout, 0);
        assertEquals(MainActivity.class.getName(), waitForStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(!signedIn());
        // Signing in again goes through the login form, not straight back into the menu.
        MainActivity main = startScreen().get();
        click(main, R.id.buttonMainConnection);
        assertEquals(VipEntranceActivity.class.getName(), waitForStarted(main).getComponent().getClassName());
    }

    @Test
    public void polledMessagesListedThenDeletedByLongPressAndSwipe() throws IOException {
        // Signing in first means the messages sent afterwards can only arrive through the menu's
        // polling.
        MenuActivity activity = signIn();
        Profile anna = other("anna", 1, 30, "FRA"), bob = other("bob", 0, 40, "BEL");
        sendToMe(anna, "Hello");
        sendToMe(bob, "Hi");
        waitFor("the messages after polling", () -> nicknames(activity).equals(Arrays.asList("anna", "bob")));
        // The count line follows the number of dialogs: 2 here, then 1, then none.
        assertEquals("2 new messages.", text(activity, R.id.textViewNumberFilteredMessages));
        assertEquals("Hello", ((TextView) row(activity, "anna").findViewById(R.id.textViewMessageText)).getText().toString());

        // A long press selects the row and shows the selection count and a delete bar.
        row(activity, "anna").performLongClick();
        assertEquals("1 selected", text(activity, R.id.textViewCount));
        activity.findViewById(R.id.relativeLayoutDelete).findViewById(R.id.buttonDelete).performClick();
        // Waits for both the server, with anna's messages hidden for me, and the list and count to
        // update.
        waitFor("anna's dialog deleted, counted again", () -> deletedForMe(anna) && nicknames(activity).equals(Arrays.asList("bob"))
                && "1 new message.".equals(text(activity, R.id.textViewNumberFilteredMessages)));

        View bobRow = row(activity, "bob");
        // A swipe from near the right edge to near the left reveals the row's own delete button.
        drag(bobRow, bobRow.getWidth() - 20, 20);
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.buttonDelete).getVisibility());
        bobRow.findViewById(R.id.buttonDelete).performClick();
        waitFor("bob's dialog deleted", () -> deletedForMe(bob) && rows(activity).isEmpty()
                && "No new message.".equals(text(activity, R.id.textViewNumberFilteredMessages)));
    }

    @Test
    public void filtersSavedThenListShowsOnlyMatchingDialogs() throws IOException {
        // Each sender differs from anna in one way: bob is a man, carla is 60 and dora is in
        // Belgium; only anna matches the filters set below.
        for (Profile sender : new Profile[] {other("anna", 1, 30, "FRA"), other("bob", 0, 30, "FRA"),
                other("carla", 1, 60, "FRA"), other("dora", 1, 30, "BEL")}) {
            sendToMe(sender, "Hello");
        }
        MenuActivity activity = signIn();
        // All four dialogs are listed before any filter is set.
        waitFor("four dialogs", () -> rows(activity).size() == 4);

        click(activity, R.id.textViewFilteredMessageViewLink);
        waitFor("filters loaded", () -> screen(activity) instanceof MessageFilteringFragment
                && activity.findViewById(R.id.buttonFM).isEnabled());
        // Checks the women box, which leaves only women senders.
        click(activity, R.id.checkBoxFMGenderWomen);
        RangeSeekBar<Integer> ages = activity.findViewById(R.id.seekBarFMAge);
        // Repeats RangeSeekBar's geometry: a 12 dp thumb radius, and a bar running from the left
        // padding plus the radius to the width minus the right padding and the radius.
        float radius = 12 * activity.getResources().getDisplayMetrics().density;
        float left = ages.getPaddingLeft() + radius, width = ages.getWidth() - ages.getPaddingRight() - radius - left;
        // Drags the max thumb from the bar's right end to the fraction 27/81, which maps to 18 +
        // 27 = 45.
        drag(ages, left + width, left + width * (45 - 18) / 81f);
        assertEquals(45, (int) ages.getSelectedMaxValue());

        click(activity, R.id.tableRowFMCountry);
        waitFor("countries dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("fragment_filter_countries") != null);
        // A supplier, so the dialog is looked up again through its fragment at each use.
        Supplier<AlertDialog> countries = () -> (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("fragment_filter_countries")).getDialog();
        waitFor("countries listed", () -> find(countries.get().getWindow().getDecorView()).getCount() > 0);
        ListView list = find(countries.get().getWindow().getDecorView());
        // Clicks the France row of the dialog's list to choose it.
        for (int i = 0; i < list.getCount(); i++) {
            if ("France".equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        countries.get().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("France chosen", () -> "France".equals(text(activity, R.id.textViewFMCountry)));
        // The badge shows how many countries are chosen.
        assertEquals("1", text(activity, R.id.textViewFMCountryBadge));

        // Applying the filters returns to the new-messages list, which now shows only anna.
        click(activity, R.id.buttonFM);
        waitFor("filtered list", () -> screen(activity) instanceof MessageFragment && nicknames(activity).equals(Arrays.asList("anna")));
        assertEquals("1 new message matches your filters.", text(activity, R.id.textViewNumberFilteredMessages));
        AppPreferences preferences = new AppPreferences(activity);
        // Filters are saved in preferences: gender 1 for women, countries as codes, and the age
        // range with its untouched minimum of 18.
        assertEquals("1", preferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER"));
        assertEquals("FRA", preferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3"));
        assertEquals(18, preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE"));
        assertEquals(45, preferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE"));
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Searches depth-first in child order and returns the first ListView found, or null when
        // there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
