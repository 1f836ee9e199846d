/*
 * Tests Manager's calls directly against the server: signing in and out, messaging, contacts,
 * profile and account updates, pictures, purchases, location gates, search and message filters.
 * The first user always uses app().getManager(), and a second user gets its own Manager from
 * newManager, so two clients can talk to each other. Tests change the shared ChatState inside
 * synchronized (state), so each change is made under that object's lock. Most calls block and
 * return an error code, where 0 means success. Asynchronous calls post to handler instead, and
 * await picks out their messages by their what value.
 */
package com.m123.chat.android.library.business;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.CriteriaUser;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;

import chatserver.ChatState;
import chatserver.ChatState.Profile;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Manager's other public calls and the calls the jobs rest on: Manager as the app builds it, against the stand-in server. */
public class ManagerTest extends AppTestBase {

    /**
     * Filled by handleMessage on the main looper; await polls it and removes what it returns.
     */
    private final List<android.os.Message> received = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            // A copy is stored because the looper recycles the original Message once handleMessage
            // returns.
            received.add(android.os.Message.obtain(msg));
        }
    };

    private static ChatApplication app() {
        return ChatApplication.getInstance();
    }

    /** A second user's Manager, built the way ChatApplication.getManager() builds the app's. */
    private static Manager newManager() {
        // Takes the HTTP_CONFIGURATION_ID string resource, the argument the app's own Manager is
        // built with.
        return new Manager(app().getString(R.string.HTTP_CONFIGURATION_ID));
    }

    private static Manager signIn(Manager manager, String nickname, String password) {
        // blockingGet waits for the RxJava result, so the caller continues only once the sign-in
        // has answered.
        assertTrue(manager.signInUser(new UserIdentifiers(nickname, password), app().getResources()).blockingGet().isSuccess());
        return manager;
    }

    /**
     * The profile's nickname also forms its e-mail, and its password is always "pw".
     */
    private Profile profile(String nickname, int sex, int age, String country) {
        Profile p = state.addProfile(nickname, "pw", nickname + "@example.com");
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -age);
        // The birth date goes back age years and two more days. The birthday has then just passed,
        // so the age comes out as exactly age; for example 30 gives 30, not 29.
        birth.add(Calendar.DAY_OF_YEAR, -2);
        p.sex = sex;
        p.birthDate = birth.getTimeInMillis();
        p.country = country;
        return p;
    }

    /** Puts another user online on the server, as its own client would. */
    private void live(Profile p, String latitude, String longitude) {
        // Session ids come from the profile id: profile 5 gets session "S5" and volatile id "V5".
        synchronized (state) {
            ChatState.Session s = new ChatState.Session();
            s.id = "S" + p.id;
            s.profileId = p.id;
            s.volatileId = "V" + p.id;
            s.latitude = latitude;
            s.longitude = longitude;
            state.sessions.put(s.id, s);
        }
    }

    private void message(Profile from, Profile to, String text) {
        synchronized (state) {
            ChatState.Message m = new ChatState.Message();
            // Each message gets a fresh id from the state, so messages added by the test never
            // collide with ones the server made.
            m.id = state.nextId();
            m.from = from.id;
            m.to = to.id;
            m.text = text;
            m.date = System.currentTimeMillis();
            state.messages.add(m);
        }
    }

    private android.os.Message await(int what) {
        // A one-element array carries the match out of the lambda, which cannot assign a local
        // variable.
        android.os.Message[] found = new android.os.Message[1];
        waitFor("handler message " + what, () -> {
            for (android.os.Message m : received) {
                if (m.what == what) {
                    // Only the first match is removed, so waiting twice for the same what needs
                    // two posts.
                    received.remove(found[0] = m);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static Object[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int code = connection.getResponseCode();
        // The body is read only on 200; for error codes HttpURLConnection's getInputStream throws,
        // so callers get the code and a null body instead.
        if (code != 200) {
            return new Object[]{code, null};
        }
        try (InputStream in = connection.getInputStream()) {
            return new Object[]{code, in.readAllBytes()};
        }
    }

    @Test
    public void signInSequenceReadsConfigurationLogsInConnectsAndLogsOut() {
        // The server's configuration value must come back through getConfiguration after the first
        // sign-in call.
        state.config.setProperty("lastVersionCode", "7");
        Profile anna = state.addProfile("anna", "secret", "anna@example.com");
        AppPreferences prefs = new AppPreferences(app());
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_LOGIN, "anna");
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, "secret");
        Manager manager = app().getManager();

        // automatic sign-in switched off: the configuration is read, then 4002
        assertTrue(manager.signInUser(prefs, app().getResources(), true).blockingGet().is(4002));
        assertEquals(7, manager.getConfiguration().getVersionning().getLastVersionCode());
        // A wrong password gets 2007, an unknown nickname gets 2011, and neither opens a session.
        assertTrue(manager.signInUser(new UserIdentifiers("anna", "wrong"), app().getResources()).blockingGet().is(2007));
        assertTrue(manager.signInUser(new UserIdentifiers("nobody", "secret"), app().getResources()).blockingGet().is(2011));
        assertTrue(state.sessions.isEmpty());

        prefs.setBooleanPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN, true);
        // The same preferences succeed once auto-login is switched on.
        assertTrue(manager.signInUser(prefs, app().getResources(), true).blockingGet().isSuccess());
        assertEquals("anna", manager.getUser().getNickname());
        // The client's volatile id must equal the one the server gave the session.
        assertEquals(state.liveSession(anna.id).volatileId, manager.getUser().getVolatileId());

        // Logging out removes the server session.
        manager.logout();
        assertTrue(state.sessions.isEmpty());
    }

    @Test
    public void gpsUpdateConversationsCounterAndReconnectAfterSessionLoss() {
        Profile anna = state.addProfile("anna", "pw", "anna@example.com");
        Profile bruno = state.addProfile("bruno", "pw", "bruno@example.com");
        Manager b = signIn(app().getManager(), "bruno", "pw");
        // The coordinates reach the session as the strings "48.85" and "2.35".
        b.updateUserGPSCoordinate(48.85, 2.35);
        assertEquals("48.85", state.liveSession(bruno.id).latitude);
        assertEquals("2.35", state.liveSession(bruno.id).longitude);

        // a conversation is in progress once the user wrote in it and the other user is online
        live(anna, null, null);
        // The counter stays 0 until a conversation exists.
        assertEquals(0, b.getDialogsCounter());
        // The user is looked up by persistent id, then that user's dialog becomes the current one
        // that sendMessage writes into.
        b.setCurrentDialog(b.getDialog(b.getUserToLive(anna.persistentId())));
        b.sendMessage(handler, "hello", (Content) null);
        // The send is asynchronous; waiting for its handler message (what 999008) makes sure it
        // reached the server before the poll.
        await(999008);
        b.updateDialogs(b.getNewMessages().getValue());
        assertEquals(1, b.getDialogsCounter());

        AppPreferences prefs = new AppPreferences(app());
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_LOGIN, "bruno");
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, "pw");
        // Clearing the sessions drops bruno's server session; reconnectUser then signs in again
        // from the saved preferences.
        synchronized (state) {
            state.sessions.clear();
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        b.reconnectUser(activity, null);
        assertEquals(b.getUser().getVolatileId(), state.liveSession(bruno.id).volatileId);
        // The reconnect succeeded, so the activity keeps running.
        assertFalse(activity.isFinishing());
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, "wrong");
        // With the wrong saved password the reconnect fails and finishes the given activity.
        b.reconnectUser(activity, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void createdProfileGivesAndMailsItsIdentifiers() {
        Manager manager = app().getManager();
        Date birth = new Date(631152000000L);
        assertEquals(0, manager.createProfile("nina", "pw9", "nina@example.com", 1, birth, "FRA", "75", true, 0, 1, 2, false).getErrorCode());
        Profile nina = state.findByNickname("nina");
        // A new profile starts not activated, and its birth date and department are stored as
        // given.
        assertEquals(ChatState.NOT_ACTIVATED, nina.state);
        assertEquals(Long.valueOf(birth.getTime()), nina.birthDate);
        assertEquals("75", nina.department);
        // "Nina" clashes with "nina" and is refused with 2001, so nicknames are compared
        // regardless of case.
        assertEquals(2001, manager.createProfile("Nina", "x", "other@example.com", 0, birth, "FRA", null, false, 1, 1, 1, false).getErrorCode());
        assertTrue(manager.checkDnsAndDomainEmailValid("nina@example.com"));
        // The check accepts example.com and rejects the mailinator.com domain.
        assertFalse(manager.checkDnsAndDomainEmailValid("nina@mailinator.com"));

        UserIdentifiers identifiers = manager.getProfileIdentifiers("nina@example.com");
        assertEquals("nina", identifiers.getNickname());
        assertEquals("pw9", identifiers.getPassword());
        // An unknown address returns null rather than empty identifiers.
        assertNull(manager.getProfileIdentifiers("nobody@example.com"));

        // Cleared so that get(0) is the identifiers mail and not one queued earlier in the test.
        state.outbox.clear();
        assertEquals(0, manager.sendIdentifiers("nina@example.com"));
        assertEquals("nina@example.com", state.outbox.get(0).to);
        assertTrue(state.outbox.get(0).body.contains("pw9"));
        // An unknown address is answered with 2016 and nothing is sent.
        assertEquals(2016, manager.sendIdentifiers("nobody@example.com"));
    }

    @Test
    public void twoUsersExchangeReadAndDeleteMessagesUntilBlocked() {
        Profile anna = state.addProfile("anna", "pw", "anna@example.com");
        Profile bruno = state.addProfile("bruno", "pw", "bruno@example.com");
        Manager a = signIn(app().getManager(), "anna", "pw");
        Manager b = signIn(newManager(), "bruno", "pw");

        b.setCurrentDialog(b.getDialog(b.getUserToLive(anna.persistentId())));
        b.sendMessage(handler, "hello", (Content) null);
        // The message's USER extra tells whether the receiver was connected when the message was
        // sent.
        assertTrue(((User) await(999008).getData().getParcelable("USER")).getConnected());
        // The receiver's new-message counter sees the message without any polling call.
        assertEquals(Integer.valueOf(1), a.getNewMessagesCounter().getValue());

        // each poll gives the whole dialog: merged without duplicates
        assertEquals(1, a.updateDialogs(a.getNewMessages().getValue()));
        assertEquals(1, a.updateDialogs(a.getNewMessages().getValue()));
        Dialog dialog = a.getDialog(bruno.persistentId());
        assertEquals(1, dialog.getMessages().size());

        // Marking a message as read is asynchronous, hence the wait on the counter.
        a.markMessageAsRead(dialog.getMessages().get(0).getId());
        waitFor("read mark", () -> a.getNewMessagesCounter().getValue() == 0);
        // Nothing unread is left, so the poll counts 0 and the local copy shows the read flag.
        assertEquals(0, a.updateDialogs(a.getNewMessages().getValue()));
        assertTrue(dialog.getMessages().get(0).getIsRead());

        a.setCurrentDialog(dialog);
        a.sendMessage(handler, "hi bruno", (Content) null);
        await(999008);
        // the reply lands in Bruno's open dialog: flagged there, not counted
        assertEquals(0, b.updateDialogs(b.getNewMessages().getValue()));
        assertTrue(b.isNewMsgInCurrentDialog());
        // The reply is appended as the second message of the dialog bruno opened with anna.
        assertEquals("hi bruno", b.getDialog(anna.persistentId()).getMessages().get(1).getText());

        a.deleteDialog(dialog.getOtherUser(), handler);
        // The handler message (what 999009) carries the deleted dialog as obj. The local copy is
        // gone right away, while the server side is awaited.
        assertEquals(dialog, await(999009).obj);
        assertNull(a.getDialog(bruno.persistentId()));
        waitFor("dialog deleted on the server", () -> a.getNewMessages().getValue().isEmpty());

        synchronized (state) {
            // With bruno on anna's black list, his next send is refused. The refusal is posted as
            // what 3908 with the receiver's nickname in its data.
            anna.blackList.add(bruno.id);
        }
        b.sendMessage(handler, "still there?", (Content) null);
        assertEquals("anna", await(3908).getData().getString("messageReceiverPseudo"));
    }

    @Test
    public void contactsAreAddedListedMovedAndRemoved() {
        state.addProfile("anna", "pw", "anna@example.com");
        Profile bruno = profile("bruno", 0, 30, "FRA");
        Manager a = signIn(app().getManager(), "anna", "pw");
        User user = a.getUserToLive(bruno.persistentId());
        Profile anna = state.findByNickname("anna");

        // List 0 is the buddy list; the country label is read from the profile's ISO3 code, "FRA"
        // giving "France".
        a.addContact(0, user);
        assertTrue(a.isBuddy(bruno.persistentId()));
        List<User> buddies = a.getContacts(0);
        assertEquals("bruno", buddies.get(0).getNickname());
        assertEquals("France", buddies.get(0).getCountryLabel());

        // Adding the user to list 1 moves him: he is blocked, no longer a buddy, and on anna's
        // server-side black list.
        a.addContact(1, user);
        assertTrue(a.isBlocked(bruno.persistentId()));
        assertFalse(a.isBuddy(bruno.persistentId()));
        assertTrue(anna.blackList.contains(bruno.id));
        // An emptied list is returned as null, not as an empty list.
        assertNull(a.getContacts(0));

        // The caller picks the what value, here 42; the removed user comes back as obj.
        a.removeContact(1, user, handler, 42);
        assertEquals(user, await(42).obj);
        assertFalse(a.isBlocked(bruno.persistentId()));
        // The server-side black list empties asynchronously, so its list is awaited until it reads
        // null.
        waitFor("black list emptied", () -> a.getContacts(1) == null);
    }

    @Test
    public void profileAndAccountUpdatesAreReadBack() {
        Profile anna = state.addProfile("anna", "pw", "anna@example.com");
        state.addProfile("bruno", "pw", "bruno@example.com");
        Manager a = signIn(app().getManager(), "anna", "pw");
        Date birth = new Date(641520000000L);

        assertEquals(0, a.updateDescriptionProfile("Likes jazz"));
        assertEquals(0, a.updatePersonalInformationsProfile(2, 1, 1, 60, 170));
        assertEquals(0, a.updateSettingsAccount(1, birth, "BEL", "BRU", "newpw", "Belgium", "Brussels"));
        // The first argument of updateSettingsAccount is stored as the profile's datingSex.
        assertEquals(1, anna.datingSex);
        assertEquals(Long.valueOf(birth.getTime()), anna.birthDate);
        // an unknown country is refused and the local account keeps its values
        assertEquals(2005, a.updateSettingsAccount(0, birth, "XXX", null, "x", "", ""));
        assertEquals("BEL", a.getUser().getCountry());

        // A second user reads anna's updated profile, so the values are checked as the server
        // stores them and not only locally.
        Manager b = signIn(newManager(), "bruno", "pw");
        User seen = b.getUserData(b.getUserToLive(anna.persistentId()));
        assertEquals("Likes jazz", seen.getComment());
        assertEquals(Integer.valueOf(1), seen.getSex());
        assertEquals(170, seen.getHeight());
        assertEquals("Belgium", seen.getCountryLabel());

        assertEquals(0, a.deleteDescription());
        // Deleting the description leaves an empty string on the profile rather than null.
        assertEquals("", anna.description);
        // A fresh Manager logs in with the password changed by updateSettingsAccount.
        assertEquals(0, newManager().login("anna", "newpw"));

        // the deletion answers once the server has deleted the profile, and a session it closed is refused
        Manager again = signIn(newManager(), "anna", "newpw");
        assertEquals(0, again.deleteProfile());
        assertEquals(ChatState.DELETED, anna.state);
        assertEquals(2033, again.deleteProfile());
    }

    @Test
    public void uploadedPictureIsServedBackByItsUrl() throws Exception {
        state.addProfile("anna", "pw", "anna@example.com");
        Manager a = signIn(app().getManager(), "anna", "pw");
        // An 8 by 8 red bitmap with one blue pixel, so the encoded bytes depend on pixel content.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.setPixel(2, 3, Color.BLUE);

        assertEquals(0, a.uploadPictureProfile(bitmap));
        String url = a.getContentsUploaded().get(0).getExternalUrl();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The expected bytes come from compressing the same bitmap as JPEG at quality 90. Exact
        // equality means the server serves the upload byte for byte, encoded with these settings.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        assertArrayEquals(jpeg.toByteArray(), (byte[]) fetch(url)[1]);
        // A second upload while a picture is already there is answered with 142.
        assertEquals(142, a.uploadPictureProfile(bitmap));

        assertEquals(0, a.deleteProfilePicture());
        // After deletion the same URL answers 404.
        assertEquals(404, fetch(url)[0]);
    }

    @Test
    public void purchaseTokenIsStoredAndLastStatesAreRead() {
        Profile anna = state.addProfile("anna", "pw", "anna@example.com");
        Manager a = app().getManager();
        // A plain login is enough for the purchase calls; no connection to live is made.
        assertEquals(0, a.login("anna", "pw"));

        a.setRTDNPurchaseToken("token-1");
        assertEquals("token-1", anna.purchaseTokens.get(0));
        String pp = app().getString(R.string.PP_SUBSCRIPTION_ID);
        synchronized (state) {
            // Two products are stored, but only the PP_SUBSCRIPTION_ID product is reported back.
            anna.rtdnStates.put(pp, 5);
            anna.rtdnStates.put("other_sku", 1);
        }
        List<LastRTDNProductState> states = a.getLastRTDNProductsState();
        assertEquals(1, states.size());
        assertEquals(pp, states.get(0).getSku());
        assertEquals(5, states.get(0).getState());
    }

    @Test
    public void addressBlockCountryRedirectAndLocalisation() {
        Manager manager = app().getManager();
        assertFalse(manager.isIPAddressBlocked());
        synchronized (state) {
            state.blockedAddresses.add("127.0.0.1");
        }
        // The block is read from the server on each call, so adding the address afterwards changes
        // the answer.
        assertTrue(manager.isIPAddressBlocked());
        // no position: allowed, not localised
        assertNull(manager.getUrlRedirectIfNotAllowed());
        assertNull(manager.getCountryAndSubdivision());

        // The permission is granted and GPS enabled so that refreshLocation can read the simulated
        // position.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.63);
        location.setLongitude(-8.0);
        shadowOf(locationManager).simulateLocation(location);
        manager.refreshLocation(locationManager);
        // This position is refused, so the redirect comes back as {name, url} from the server
        // configuration.
        assertArrayEquals(new String[]{state.config.getProperty("redirectAppName"), state.config.getProperty("redirectAppUrl")},
                manager.getUrlRedirectIfNotAllowed());

        location.setLatitude(48.86);
        location.setLongitude(2.35);
        shadowOf(locationManager).simulateLocation(location);
        manager.refreshLocation(locationManager);
        assertNull(manager.getUrlRedirectIfNotAllowed());
        // A position the server places in "FRA" with subdivision "75" is allowed and localised.
        assertArrayEquals(new String[]{"FRA", "75"}, manager.getCountryAndSubdivision());
    }

    @Test
    public void liveUsersSearchPageByPageAndCounter() {
        state.addProfile("anna", "pw", "anna@example.com");
        Profile bella = profile("bella", 1, 25, "BEL");
        Profile carl = profile("carl", 0, 40, "CHE");
        profile("dave", 0, 30, "FRA");
        Manager a = signIn(app().getManager(), "anna", "pw");
        live(bella, null, null);
        live(carl, null, null);
        // One user per page: page 0 gives bella, page 1 carl, page 2 null. dave has no session,
        // and anna does not appear in her own search.
        state.config.setProperty("usersPageSize", "1");

        CriteriaUser all = new CriteriaUser(-1, 18, 99, null, false, 10);
        assertEquals(0, a.getUsersAndBotsWithCriteriaToLive(0, all));
        assertEquals("Belgium", a.getUsersWithCriteriaToLiveList().get(0).getCountryLabel());
        assertEquals(0, a.getUsersAndBotsWithCriteriaToLive(1, all));
        assertEquals("carl", a.getUsersWithCriteriaToLiveList().get(0).getNickname());
        assertEquals(0, a.getUsersAndBotsWithCriteriaToLive(2, all));
        assertNull(a.getUsersWithCriteriaToLiveList());
        // Changing the first criterion to 0 and the second to 35 leaves out bella (sex 1, age 25)
        // and keeps carl (sex 0, age 40).
        assertEquals(0, a.getUsersAndBotsWithCriteriaToLive(0, new CriteriaUser(0, 35, 99, null, false, 10)));
        assertEquals("carl", a.getUsersWithCriteriaToLiveList().get(0).getNickname());

        // The counter counts bella and carl.
        assertEquals(2, a.getUsersWithCriteriaToLiveCounter(0));
    }

    @Test
    public void userDataGetsDistanceRoundedUpInKilometresAndCountryLabel() {
        state.addProfile("anna", "pw", "anna@example.com");
        Profile bella = profile("bella", 1, 25, "BEL");
        Profile carl = profile("carl", 0, 40, null);
        Manager a = app().getManager();
        assertEquals(0, a.login("anna", "pw"));
        // anna's own position is latitude 0.0, longitude 10.0.
        assertEquals(0, a.connectToLive("0.0", "10.0"));
        // Both others share anna's longitude, so only latitude separates them: 0.0135 degrees at
        // about 111 km per degree is about 1.5 km, and 0.005 degrees is about 555 m.
        live(bella, "0.0135", "10.0");
        live(carl, "0.005", "10.0");

        // about 1.5 km: rounded up to 2; about 550 m: 0
        User b = a.getUserData(a.getUserToLive(bella.persistentId()));
        assertEquals("2", b.getDistanceFromCurrentUser());
        assertEquals("Belgium", b.getCountryLabel());
        User c = a.getUserData(a.getUserToLive(carl.persistentId()));
        assertEquals("0", c.getDistanceFromCurrentUser());
        // A profile with no country has a null label.
        assertNull(c.getCountryLabel());
    }

    @Test
    public void newMessagesAreFilteredByTheMessageFilterPreferences() {
        Profile anna = state.addProfile("anna", "pw", "anna@example.com");
        Profile bella = profile("bella", 1, 25, "FRA");
        Profile carl = profile("carl", 0, 40, "BEL");
        Profile dave = profile("dave", 1, 30, "FRA");
        Manager a = signIn(app().getManager(), "anna", "pw");
        live(bella, null, null);
        live(carl, null, null);
        message(bella, anna, "one");
        message(bella, anna, "two");
        message(carl, anna, "three");
        // dave has no session.
        message(dave, anna, "offline sender");

        // Only three of the four messages count, because dave's is left out. The filtered list
        // holds bella's and carl's dialogs.
        assertEquals(3, a.updateDialogs(a.getNewMessages().getValue()));
        assertEquals(2, a.getDialogsFilteredWithNewMessages().size());
        assertEquals(3, a.getNbNewMessagesFiltered());

        AppPreferences prefs = new AppPreferences(app());
        // Gender "1" keeps only bella (sex 1), and her two messages.
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_GENDER, "1");
        assertEquals("bella", a.getDialogsFilteredWithNewMessages().get(0).getOtherUser().getNickname());
        assertEquals(2, a.getNbNewMessagesFiltered());

        prefs.setStringPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_GENDER, "");
        // The country list "CHE,bel" keeps carl's "BEL" and drops bella's "FRA", so the codes
        // match regardless of case.
        prefs.setStringPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_COUNTRIES_ISO3, "CHE,bel");
        assertEquals("carl", a.getDialogsFilteredWithNewMessages().get(0).getOtherUser().getNickname());

        prefs.setStringPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_COUNTRIES_ISO3, "");
        // A maximum age of 30 keeps bella (25) and drops carl (40).
        prefs.setIntPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_MAXAGE, 30);
        assertEquals("bella", a.getDialogsFilteredWithNewMessages().get(0).getOtherUser().getNickname());
        // Adding the profile-picture requirement removes bella too, and the result is null rather
        // than an empty list.
        prefs.setBooleanPrefs(AppPreferences.KEY_PREFS_FILTER_MSG_WITH_PROFIL_PICTURE, true);
        assertNull(a.getDialogsFilteredWithNewMessages());
        assertEquals(0, a.getNbNewMessagesFiltered());
    }
}
