/*
 * Receives Firebase Cloud Messaging callbacks: it saves refreshed registration tokens in app
 * preferences and turns incoming data messages into system notifications. Both callbacks lazily
 * create the shared AppPreferences and act only while the notifications preference is on, which
 * defaults to true when unset. A notification is posted only when no app activity is running or
 * visible. The message's data fields fill the title, text, large icon and expanded style, with
 * images downloaded by getBitmapfromUrl before the notification is built.
 */
package com.m123.chat.android.library.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String ADMIN_CHANNEL_ID = "admin_channel";
    /**
     * Fetched again for each displayed message and read by setupChannels, so it must be assigned
     * before setupChannels runs.
     */
    private NotificationManager notificationManager;
    private AppPreferences appPreferences;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (appPreferences == null){
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }
        // With notifications turned off the new token is not saved, so whatever token was stored
        // earlier stays in preferences.
        if (appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true)) {
            appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (appPreferences == null){
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }
        // Both activity checks must be false, so messages that arrive while the user is in the app
        // produce no notification.
        if ( appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true) && !ChatApplication.isActivityRunning() && !ChatApplication.isActivityVisible() ) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android 8.0 and later a notification posted to a channel that does not exist
                // is not shown, so the channel is created before notify. Creating a channel that
                // already exists again is harmless.
                setupChannels();
            }
            Random random = new Random();
            // Ids range from 0 to 59999, so separate messages normally get separate notifications
            // rather than replacing one another.
            int notificationId = random.nextInt(60000);

            String default_notification_channel_id = getString(R.string.default_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, default_notification_channel_id)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri);

            // A message without data fields still produces a notification, but with only the icon,
            // sound and tap action set.
            if (remoteMessage.getData().size() > 0) {
                String title = remoteMessage.getData().get("title");
                if (!TextUtils.isEmpty(title)) {
                    notificationBuilder.setContentTitle(title);
                }

                String content = remoteMessage.getData().get("text");
                if (!TextUtils.isEmpty(content)) {
                    notificationBuilder.setContentText(content);
                }

                String imageURLLargeIcon = remoteMessage.getData().get("large-icon-url");
                // Blocks until the download ends or fails. A missing, empty or undecodable URL
                // leaves the large icon unset.
                Bitmap bitmapLargeIcon = getBitmapfromUrl(imageURLLargeIcon);
                if (bitmapLargeIcon != null) {
                    notificationBuilder.setLargeIcon(bitmapLargeIcon);
                }

                String bigText = remoteMessage.getData().get("expandable-text");
                if (!TextUtils.isEmpty(bigText)) {
                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(Html.fromHtml(bigText)));
                }
                String imageURL = remoteMessage.getData().get("expandable-image");
                Bitmap bitmapExpandable = getBitmapfromUrl(imageURL);
                // Set after the big-text style, so when a message carries both an expandable image
                // and expandable text, the picture style wins.
                if (bitmapExpandable != null) {
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmapExpandable));
                }

            }
            // Secret visibility hides the notification entirely on a secure lock screen.
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);

            Intent intent = new Intent(ChatApplication.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(contentIntent);
            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        String adminChannelName = getString(R.string.default_notification_channel_name);
        String adminChannelId = getString(R.string.default_notification_channel_id);
        NotificationChannel adminChannel;
        adminChannel = new NotificationChannel(adminChannelId, adminChannelName, NotificationManager.IMPORTANCE_DEFAULT);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(adminChannel);
        }
    }

    /**
     * Returns null for a null or empty URL, for any exception during connect or read, and when
     * BitmapFactory cannot decode the bytes. The stream is closed by try-with-resources before the
     * connection is disconnected in finally.
     */
    private Bitmap getBitmapfromUrl(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }
        }
        return null;
    }
}
