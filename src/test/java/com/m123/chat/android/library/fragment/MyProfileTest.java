/*
 * Tests the profile screen reached through Settings. Each test opens it with openMyProfile, acts
 * through clicks, typing, dialogs and activity results, then checks both the views and the profile
 * fields held in the server state. Pictures come from a PNG written to the app's cache directory:
 * for the gallery, the file's URI is handed back as the picker result, while for the camera
 * MediaStand serves that same file to any open of a media store entry. handBack plays the system's
 * part by taking the activity the app started for a result and answering it with RESULT_OK. The
 * last test recreates the menu between the camera request and its answer.
 */
package com.m123.chat.android.library.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;

import com.m123.chat.android.library.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** My profile's picture, description, personal information and album contents. */
public class MyProfileTest extends MenuTestBase {

    @Test
    public void uploadProfilePictureFromGalleryThenDeleteIt() throws IOException {
        openMyProfile();
        ImageView picture = menu.findViewById(R.id.imageViewMyProfilePicture);

        // Without a picture, the greyed "delete" option does nothing.
        picture.performClick();
        // The latest alert dialog is kept so that a confirmation appearing later can be told apart
        // from it by identity.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitForDialog("fragment_content").findViewById(R.id.relativeLayoutContentDelete).performClick();
        // Running the main looper's pending tasks gives any dialog the tap would open the chance
        // to appear before checking that none did.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        waitForDialog("fragment_content").findViewById(R.id.relativeLayoutContentFromGallery).performClick();
        // The picker is answered with a file URI to the written image; handBack returns the
        // request so its action can be checked.
        Intent pick = handBack(new Intent().setData(Uri.fromFile(writeImage("gallery.png"))));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Both a picture reference and non-empty stored bytes are needed, so a reference to empty
        // content does not pass.
        waitForServer("picture stored", () -> me.picture != null && state.contents.get(me.picture).data.length > 0);
        // The shown picture is a BitmapDrawable; the check after deletion relies on the avatar
        // being some other kind of drawable.
        waitFor("picture shown", () -> picture.getDrawable() instanceof BitmapDrawable);

        picture.performClick();
        waitForDialog("fragment_content").findViewById(R.id.relativeLayoutContentDelete).performClick();
        // Comparing with the dialog kept before the first tap waits for a confirmation that did
        // not exist earlier.
        waitFor("confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForServer("picture deleted", () -> me.picture == null);
        waitFor("avatar shown", () -> !(picture.getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void editAndDeleteDescription() {
        openMyProfile();
        // Saving before any text is typed is refused with a toast, not sent.
        click(menu, R.id.buttonMyProfileDescriptionSave);
        waitForToast(menu.getString(R.string.myProfileDescriptionEmpty));

        type(menu.findViewById(R.id.editTextMyProfileDescription), "I like hiking.");
        click(menu, R.id.buttonMyProfileDescriptionSave);
        waitForToast(menu.getString(R.string.myProfileSaved));
        assertEquals("I like hiking.", me.description);

        click(menu, R.id.buttonMyProfileDescriptionDelete);
        // The stored description is expected empty, not removed, and the field on screen cleared
        // as well.
        waitForServer("description deleted", () -> me.description.isEmpty() && text(menu, R.id.editTextMyProfileDescription).isEmpty());
    }

    @Test
    public void changePersonalInformation() {
        openMyProfile();
        ((Spinner) menu.findViewById(R.id.spinnerMyProfileServiceType)).setSelection(2);
        ((Spinner) menu.findViewById(R.id.spinnerMyProfileLookingForType)).setSelection(1);
        ((Spinner) menu.findViewById(R.id.spinnerMyProfileLookingForSex)).setSelection(2);
        // Typed as text, weight and height must come back on the profile as the integers 70 and
        // 180.
        type(menu.findViewById(R.id.editTextMyProfileWeight), "70");
        type(menu.findViewById(R.id.editTextMyProfileHeight), "180");
        click(menu, R.id.buttonMyProfileInformationsSave);
        waitForToast(menu.getString(R.string.myProfileSaved));
        assertEquals(2, me.serviceType);
        assertEquals(1, me.datingType);
        assertEquals(1, me.datingSex);
        assertEquals(70, me.weight);
        assertEquals(180, me.height);
    }

    @Test
    public void addAlbumContentWithCameraThenMoveAndDeleteIt() throws IOException {
        // Registers MediaStand under the media store authority, so the camera flow's insert and
        // open calls reach it.
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        openMyProfile();
        ViewGroup publicAlbum = menu.findViewById(R.id.linearLayoutMyProfilePublicAlbum);
        ViewGroup privateAlbum = menu.findViewById(R.id.linearLayoutMyProfilePrivateAlbum);

        click(menu, R.id.buttonMyProfileAddPublic);
        waitForDialog("fragment_content").findViewById(R.id.relativeLayoutImageFromCamera).performClick();
        // Written before the answer comes back because MediaStand.openFile always serves
        // camera.png from the cache directory; handBack answers with null data, so the picture
        // reaches the app only by opening that entry.
        writeImage("camera.png");
        Intent capture = handBack(null);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The album maps content ids to album kinds; this test treats 1 as the public album and 2
        // as the private one, matching which view shows the content.
        waitForServer("content in public album", () -> me.album.containsValue(1) && publicAlbum.getChildCount() == 1);
        long id;
        // The key is read under the state's lock, as the waits do; with one content in the album,
        // the first key is its id.
        synchronized (state) {
            id = me.album.keySet().iterator().next();
        }

        // Action 0 in the content's list moves it to the other album; the wait checks the stored
        // album and both views.
        chooseAction(publicAlbum, 0);
        waitForServer("content moved", () -> Integer.valueOf(2).equals(me.album.get(id)) && privateAlbum.getChildCount() == 1 && publicAlbum.getChildCount() == 0);

        // Action 2 deletes it: both the album entry and the stored content must go.
        chooseAction(privateAlbum, 2);
        waitForServer("content deleted", () -> me.album.isEmpty() && !state.contents.containsKey(id));
        assertEquals(0, privateAlbum.getChildCount());
    }

    @Test
    public void cameraPictureIsAddedWhenTheScreenWasRecreatedMeanwhile() throws IOException {
        Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        openMyProfile();
        click(menu, R.id.buttonMyProfileAddPublic);
        waitForDialog("fragment_content").findViewById(R.id.relativeLayoutImageFromCamera).performClick();
        writeImage("camera.png");
        // A one-element array lets the lambda hand back the request it found, since a lambda can
        // only capture effectively final locals.
        ShadowActivity.IntentForResult[] capture = new ShadowActivity.IntentForResult[1];
        waitFor("camera", () -> (capture[0] = shadowOf(menu).getNextStartedActivityForResult()) != null);

        // The system may recreate the screen while the camera app is in front.
        menu = recreateMenu();
        // The answer goes to the new activity with the old request code and no data, so the test
        // passes only if the recreated screen still handles that request.
        shadowOf(menu).callOnActivityResult(capture[0].requestCode, Activity.RESULT_OK, null);
        waitForServer("content in public album", () -> me.album.containsValue(1));
    }

    /**
     * Reaches the profile through Settings, then waits for the progress bar to be gone so tests
     * act on a loaded screen.
     */
    private void openMyProfile() {
        openMenu(R.id.menu_settings, SettingsFragment.class);
        click(menu, R.id.textViewSettingsMyProfile);
        waitForScreen(MyProfileFragment.class);
        waitFor("profile loaded", () -> menu.findViewById(R.id.progressBarMyProfile).getVisibility() == View.GONE);
    }

    /** Taps the album's content and picks an action in the list it offers. */
    private static void chooseAction(ViewGroup album, int action) {
        // Only the first child is tapped, so the content acted on must be the album's first view.
        album.getChildAt(0).performClick();
        AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
        // The item click carries a null view with the action as both position and id, which is
        // what the dialog's list listener receives.
        actions.getListView().performItemClick(null, action, action);
    }

    /** Answers the picker or camera that the dialog started, as the system would; gives its request. */
    private Intent handBack(Intent data) {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult consumes the request, so each call answers the next
        // activity started.
        waitFor("activity for result", () -> (request[0] = shadowOf(menu).getNextStartedActivityForResult()) != null);
        // The answer is routed to whoever started that intent, with RESULT_OK and the given data,
        // which may be null.
        shadowOf(menu).receiveResult(request[0].intent, Activity.RESULT_OK, data);
        return request[0].intent;
    }

    private static File writeImage(String name) throws IOException {
        // Files go to the app's cache directory, the same place MediaStand reads camera.png from.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A 64 by 48 bitmap filled blue; the quality of 100 has no effect since PNG is lossless.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The media store as the camera uses it: every entry is the picture the camera wrote. */
    public static class MediaStand extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert gets the path segment 1 under the given URI; openFile ignores the URI
            // anyway.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // URI and mode are ignored: any open, even for writing, gets camera.png read-only, so
            // the test must have written it beforehand.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "camera.png"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returning null means any query the app makes finds nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
