/*
 * Tests the Settings screen and the account settings under it, each from the menu that
 * MenuTestBase signs in to. The toggle test checks defaults, stored preferences, their display on
 * reopening, the notifications token and the action counter behind the privacy row. The deletion
 * test cancels once, then confirms and expects the start screen, the profile marked deleted with
 * no sessions left and the saved password cleared. The account test walks the form's checks in
 * order, age first and then password match, saves, and signs in again with the new password.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;

import chatserver.ChatState;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The settings screen's toggles, privacy consent and account deletion; the account settings. */
public class SettingsTest extends MenuTestBase {

    @Test
    public void togglesStoreTheirPreferencesAndPrivacyRunsConsent() {
        openMenu(R.id.menu_settings, SettingsFragment.class);
        ToggleButton vibrate = menu.findViewById(R.id.toggleButtonSettingsMyAlertVibrate);
        ToggleButton notify = menu.findViewById(R.id.toggleButtonSettingsMyAlertNotification);
        // Defaults: vibrate off, notifications on.
        assertFalse(vibrate.isChecked());
        assertTrue(notify.isChecked());

        vibrate.performClick();
        notify.performClick();
        AppPreferences preferences = new AppPreferences(menu);
        assertTrue(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_PROFILE_VIBRATOR));
        // The notifications key is read with a default of true, so the assertion passes only if
        // false was stored.
        assertFalse(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_MY_PROFILE_NOTIFICATIONS, true));

        // Opened again, the screen shows what was stored; turning notifications back on stores a token.
        openMenu(R.id.menu_settings, SettingsFragment.class);
        vibrate = menu.findViewById(R.id.toggleButtonSettingsMyAlertVibrate);
        notify = menu.findViewById(R.id.toggleButtonSettingsMyAlertNotification);
        assertTrue(vibrate.isChecked());
        assertFalse(notify.isChecked());
        // Clearing the token first makes the wait below prove that turning notifications back on
        // stores one.
        preferences.clearPrefs(AppPreferences.KEY_PREFS_NOTIFICATIONS_TOKEN_ID);
        notify.performClick();
        assertTrue(preferences.getBooleanPrefs(AppPreferences.KEY_PREFS_MY_PROFILE_NOTIFICATIONS));
        waitFor("token stored", () -> !preferences.getStringPrefs(AppPreferences.KEY_PREFS_NOTIFICATIONS_TOKEN_ID).isEmpty());

        // The privacy row opens the consent form (the stand-in answers at once) and counts the action.
        View privacy = menu.findViewById(R.id.relativeLayoutMyPrivacySettings);
        assertEquals(View.VISIBLE, privacy.getVisibility());
        // The counter is read just before the tap, so the check holds whatever earlier actions
        // counted.
        int actions = ChatApplication.getInstance().getCounterAction();
        privacy.performClick();
        assertEquals(actions + 1, ChatApplication.getInstance().getCounterAction());
    }

    @Test
    public void deleteAccountRemovesProfileAndReturnsToMain() {
        openMenu(R.id.menu_settings, SettingsFragment.class);
        click(menu, R.id.settingsMyAccountDeleteButton);
        waitForDialog("fragment_delete_profile").findViewById(R.id.buttonDeleteProfileNo).performClick();
        // The dialog must be gone from the fragment manager, not just hidden, before the profile
        // is checked to be still active.
        waitFor("dialog closed", () -> menu.getSupportFragmentManager().findFragmentByTag("fragment_delete_profile") == null);
        assertEquals(ChatState.ACTIVE, me.state);

        click(menu, R.id.settingsMyAccountDeleteButton);
        waitForDialog("fragment_delete_profile").findViewById(R.id.buttonDeleteProfileYes).performClick();
        // Confirming starts the start screen and finishes the menu; the server side of the
        // deletion is awaited separately below.
        Intent started = waitForStarted(menu);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(menu.isFinishing());
        waitForServer("profile deleted", () -> me.state == ChatState.DELETED && state.sessions.isEmpty());
        // The saved password is expected to be empty after deletion.
        assertEquals("", new AppPreferences(menu).getStringPrefs(AppPreferences.KEY_PREFS_PASSWORD));
    }

    @Test
    public void accountSettingsChangeSexBirthDateCountryAndPasswordThenSignInAgain() {
        openMenu(R.id.menu_settings, SettingsFragment.class);
        click(menu, R.id.textViewSettingsMyAccount);
        waitForScreen(SettingsAccountFragment.class);
        Spinner country = menu.findViewById(R.id.spinnerSettingsAccountCountry);
        Spinner department = menu.findViewById(R.id.spinnerSettingsAccountDepartment);
        // Nothing is selected until the country spinner has items and the save button is enabled.
        waitFor("countries", () -> country.getCount() > 0 && menu.findViewById(R.id.buttonSettingsAccountSave).isEnabled());

        ((Spinner) menu.findViewById(R.id.spinnerSettingsAccountSex)).setSelection(1);
        // Choosing Belgium, then France, checks that the department list follows the country each
        // time it changes.
        select(country, "Belgium");
        waitFor("Belgian departments", () -> labels(department).contains("Brussels"));
        select(country, "France");
        waitFor("French departments", () -> labels(department).contains("Gironde"));
        select(department, "Gironde");
        type(menu.findViewById(R.id.editTextSettingsAccountDay), "15");
        type(menu.findViewById(R.id.editTextSettingsAccountMonth), "6");
        // 15 June of the current year minus 17 gives an age of 16 or 17 depending on today's date,
        // under 18 either way.
        type(menu.findViewById(R.id.editTextSettingsAccountYear), Integer.toString(Calendar.getInstance().get(Calendar.YEAR) - 17));
        type(menu.findViewById(R.id.editTextSettingsAccountPassword), "newpass1");
        type(menu.findViewById(R.id.editTextSettingsAccountPasswordConfirm), "newpass2");
        click(menu, R.id.buttonSettingsAccountSave);
        // The age error shows while the passwords still differ, so age is checked before the
        // password match.
        assertEquals(menu.getString(R.string.settingsAccountUnder18), text(menu, R.id.textViewSettingsAccountError));
        type(menu.findViewById(R.id.editTextSettingsAccountYear), "1990");
        click(menu, R.id.buttonSettingsAccountSave);
        assertEquals(menu.getString(R.string.settingsAccountPasswordMismatch), text(menu, R.id.textViewSettingsAccountError));
        // Neither refused save changed the stored sex.
        assertNull(me.sex);

        type(menu.findViewById(R.id.editTextSettingsAccountPasswordConfirm), "newpass1");
        click(menu, R.id.buttonSettingsAccountSave);
        waitForToast(menu.getString(R.string.settingsAccountSaved));
        assertEquals(Integer.valueOf(1), me.sex);
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(me.birthDate);
        // Calendar months start at 0, so the typed month 6 is stored as 5, which is Calendar.JUNE.
        assertEquals(Arrays.asList(15, Calendar.JUNE, 1990), Arrays.asList(birth.get(Calendar.DAY_OF_MONTH), birth.get(Calendar.MONTH), birth.get(Calendar.YEAR)));
        // The country and department are stored as codes, not as the labels chosen in the
        // spinners.
        assertEquals("FRA", me.country);
        assertEquals("33", me.department);
        assertEquals("newpass1", me.password);

        // Logging out leads to the start screen; signing in with the new password must then reach
        // MessageFragment, which shows the password was stored on the server.
        shadowOf(menu).clickMenuItem(R.id.menu_logout);
        assertEquals(MainActivity.class.getName(), waitForStarted(menu).getComponent().getClassName());
        menu = signIn("alice", "newpass1");
        assertTrue(waitForScreen(MessageFragment.class).isAdded());
    }

    private static List<String> labels(Spinner spinner) {
        List<String> labels = new ArrayList<>();
        // Labels come from each item's toString, in spinner order.
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add(spinner.getItemAtPosition(i).toString());
        }
        return labels;
    }

    private static void select(Spinner spinner, String label) {
        // Items are chosen by label, so the test does not depend on their positions in the list.
        spinner.setSelection(labels(spinner).indexOf(label));
    }
}
