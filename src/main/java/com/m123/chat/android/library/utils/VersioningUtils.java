/*
 * Gates the move to a next screen on a version check. The caller builds it with the activity, the
 * Intent of the next screen and the Manager, then calls showVersioningDialog. The last version
 * comes from the Manager's configuration and is compared with the installed versionCode. The
 * update button opens the store and never starts the next screen; only the optional later button
 * does.
 */
package com.m123.chat.android.library.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.bean.Versioning;
import com.m123.chat.android.library.business.Manager;

/**
 * Compares the version of the application with the last version known by the server before
 * moving to the next screen. When the application is older, a dialog offers the update; a forced
 * update keeps the user on the current screen, otherwise "later" moves on.
 */
public class VersioningUtils {

    private final Activity activity;
    private final Intent next;
    private final Manager manager;

    public VersioningUtils(Activity activity, Intent next, Manager manager) {
        this.activity = activity;
        this.next = next;
        this.manager = manager;
    }

    /**
     * Show the update dialog when a newer version exists, otherwise start the next screen
     */
    public void showVersioningDialog() {
        final Versioning versioning = (manager.getConfiguration() != null) ? manager.getConfiguration().getVersionning() : null;
        // Without a configuration or versioning, the check is skipped. E.g. installed 41 and last
        // 42 shows the dialog, while 42 or more moves straight on.
        if (versioning == null || getAppVersionCode() >= versioning.getLastVersionCode()) {
            activity.startActivity(next);
            return;
        }

        // {version} in the string is replaced by the last version name, or removed when the server
        // gives none.
        String message = activity.getString(versioning.isForceUpdate() ? R.string.versioningForcedMessage : R.string.versioningMessage)
                .replace("{version}", versioning.getLastVersionName() != null ? versioning.getLastVersionName() : "");
        DialogInterface.OnClickListener laterListener = null;
        // A forced update passes a null later listener, so that button cannot start the next
        // screen.
        if (!versioning.isForceUpdate()) {
            laterListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.startActivity(next);
                }
            };
        }
        AlertDialog dialog = DialogUtils.createStandardAlertDialog(activity,
                activity.getString(R.string.versioningTitle), message,
                activity.getString(R.string.versioningUpdateButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        openStore(versioning);
                    }
                },
                activity.getString(R.string.versioningLaterButton), laterListener, versioning.isForceUpdate());
        // When no dialog is built, nothing is shown and the next screen is not started.
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Open the page of the last version: the URL given by the server, else the store page
     */
    private void openStore(Versioning versioning) {
        // A null or empty update URL falls back to the market URI of this package.
        String url = !TextUtils.isEmpty(versioning.getUpdateUrl()) ? versioning.getUpdateUrl()
                : "market://details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // When no app can open the URL, the user gets a toast instead of a crash.
            ViewUtils.alert(activity.getString(R.string.versioningNoStore));
        }
    }

    @SuppressWarnings("deprecation")
    private int getAppVersionCode() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives 0, so any positive last version code shows the dialog.
            return 0;
        }
    }
}
