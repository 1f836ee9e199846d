/*
 * Tests the start screen's gates in the order the app applies them. A server-side address block
 * shows a forbidden dialog. A GPS position in a country that is not allowed shows a redirect
 * dialog. Otherwise the location permission is requested and the buttons are enabled. Each test
 * sets up the server state or the device location before building MainActivity, then waits for the
 * asynchronous outcome.
 */
package com.m123.chat.android.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.text.Html;
import android.widget.TextView;

import com.m123.chat.android.library.AppTestBase;
import com.m123.chat.android.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen's address and country gates, then the location permission. */
public class StartTest extends AppTestBase {

    @Test
    public void allowedStartAsksLocationPermissionThenEnablesButtons() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The buttons start disabled and stay so until the start checks and the permission answer
        // are through.
        assertTrue(!activity.findViewById(R.id.buttonMainConnection).isEnabled());

        waitFor("permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the request but does not answer it, so the grant is delivered by
        // hand with the recorded request code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("buttons enabled", () -> activity.findViewById(R.id.buttonMainConnection).isEnabled());
    }

    @Test
    public void blockedAddressShowsForbiddenDialog() {
        // Blocking the loopback address is enough, because the app's requests come from the local
        // host in this test.
        state.blockedAddresses.add("127.0.0.1");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("forbidden dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView title = dialog.findViewById(R.id.textViewTitle);
        assertEquals(Html.fromHtml(activity.getString(R.string.forbiddenIpAddressTitle)).toString(), title.getText().toString());
        // The dialog's disconnect button finishes the activity, so the app cannot be used from a
        // blocked address.
        dialog.findViewById(R.id.buttonDisconnect).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notAllowedCountryShowsRedirectDialog() {
        // A fix in Morocco: data/areas.txt places it in MAR, which data/allowed-countries.txt leaves out
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.63);
        fix.setLongitude(-8.0);
        // The permission is granted in advance and GPS reports a last known fix, so the country
        // check has a position as soon as the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitFor("redirect dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.notAllowedToChatRedirectTitle), shadowOf(dialog).getTitle().toString());
        // The redirect dialog names the application given by the server configuration.
        assertTrue(shadowOf(dialog).getMessage().toString().contains(state.config.getProperty("redirectAppName")));
        // The buttons stay disabled while the redirect is offered.
        assertTrue(!activity.findViewById(R.id.buttonMainConnection).isEnabled());
        // The positive button opens the configured redirect URL and finishes the activity; the
        // assertion reads the URI from the started Intent.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("redirection opened", () -> activity.isFinishing());
        assertEquals(Uri.parse(state.config.getProperty("redirectAppUrl")), shadowOf(activity).getNextStartedActivity().getData());
    }
}
