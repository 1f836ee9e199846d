/*
 * Drives the notifications toggle of SettingsFragment inside MenuActivity under Robolectric,
 * closing the activity before each push that receive delivers to FirebaseMessagingService, and
 * counts what the shadow NotificationManager holds. The first push is checked in full: its channel
 * exists, its title and text match, it has a large icon whose URL points at content stored in the
 * shared server state, and a tap opens MainActivity. openMenu, openScreen, waitFor, state and
 * profile come from SavedSignInTestBase.
 */
package com.m123.chat.android.library.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.fragment.SavedSignInTestBase;
import com.m123.chat.android.library.fragment.SettingsFragment;

import chatserver.ChatState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The notifications toggle of the settings, the token, and the notification of a push message. */
public class PushTest extends SavedSignInTestBase {

    @Test
    public void pushShowsNotificationOnlyWhenTurnedOn() throws Exception {
        // A fresh install: the settings show notifications on, and once the app is closed a new
        // token is stored and a push message is shown.
        ActivityController<MenuActivity> menu = openMenu();
        // Kept so the menu can be rebuilt with the same intent after each destroy.
        Intent menuIntent = menu.getIntent();
        assertTrue(toggle(menu).isChecked());
        menu.pause().stop().destroy();
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        // onNewToken is called directly on a fresh service instance, with no Firebase delivery
        // involved.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onNewToken("first-token");
        assertEquals("first-token", preferences.getStringPrefs(AppPreferences.KEY_PREFS_NOTIFICATIONS_TOKEN_ID));
        receive();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The shadow keeps every notification posted in this test, so the later counts are
        // cumulative.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        String channel = RuntimeEnvironment.getApplication().getString(R.string.default_notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(channel));
        assertEquals("New message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bob wrote to you", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // The PendingIntent's saved intent is the one a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
        // One click turns notifications off, so the second push must leave the count at 1.
        toggle(menu).performClick();
        menu.pause().stop().destroy();
        receive();
        assertEquals(1, notifications.size());

        menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup();
        ToggleButton toggle = toggle(menu);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        // Turning notifications back on must replace the stored token; the wait polls until it
        // differs from first-token, and only then is the app closed.
        waitFor("new token stored", () -> !"first-token".equals(preferences.getStringPrefs(AppPreferences.KEY_PREFS_NOTIFICATIONS_TOKEN_ID)));
        menu.pause().stop().destroy();
        receive();
        // Only the first and third pushes were shown.
        assertEquals(2, notifications.size());
    }

    /**
     * Reopens the settings fragment through the menu's settings entry on the given controller and
     * returns its notifications toggle.
     */
    private static ToggleButton toggle(ActivityController<MenuActivity> menu) {
        return openScreen(menu.get(), R.id.menu_settings, SettingsFragment.class).getView()
                .findViewById(R.id.toggleButtonSettingsMyAlertNotification);
    }

    /** A message with a large icon uploaded to the server, delivered to the app's messaging service. */
    private void receive() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 RGB PNG, encoded in memory, gives the icon real image bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        ChatState.Content content = new ChatState.Content();
        // The id is taken and the content is stored under one lock on state, so no other holder of
        // the lock sees one without the other.
        synchronized (state) {
            content.id = state.nextId();
            content.owner = profile.id;
            content.mimeType = "image/png";
            content.data = png.toByteArray();
            state.contents.put(content.id, content);
        }
        Bundle data = new Bundle();
        data.putString("title", "New message");
        data.putString("text", "Bob wrote to you");
        // The icon URL is the server address from HTTP_URL plus content/ and the new id, so each
        // push points at freshly stored bytes.
        data.putString("large-icon-url", RuntimeEnvironment.getApplication().getString(R.string.HTTP_URL) + "content/" + content.id);
        // A new service instance receives each message, built straight from the Bundle's title,
        // text and icon URL.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }
}
