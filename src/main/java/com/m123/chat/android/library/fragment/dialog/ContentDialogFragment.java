/*
 * Lets the user add a picture from the camera or the gallery, or delete the profile picture, in
 * profile mode (content status 0) or album mode (positive status). A row click starts a camera
 * capture into a new MediaStore entry, opens the gallery picker, or asks to confirm deletion. The
 * result callbacks decode imageUri into a downsized, rotated bitmap and pass it to uploadContent.
 * Upload and delete run on a plain thread and report through a Message to WeakRefHandler on the
 * main looper. updateView then alerts on error, or broadcasts a success event and dismisses.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

/**
 * Upload and delete cast getActivity() to MenuActivity to log analytics and count actions, so the
 * host activity must be a MenuActivity for those paths.
 */
public class ContentDialogFragment extends DialogFragment {

    /**
     * Passed with the storage permission request; because the request goes through the host
     * activity, the result reaches that activity's permission callback rather than this fragment.
     */
    private static final int PERMISSION_REQUEST_CODE   = 11;
    /**
     * Longest side, in pixels, that calculateInSampleSize scales decoded images down toward.
     */
    private static final int IMAGE_DIMENSION_MAX       = 1000;

    /**
     * Message kinds carried in Message.arg1 from the worker threads to updateView; the error kind
     * also carries its text in Message.obj.
     */
    private static final int MSG_TYPE_TOAST_ERROR                 = 1;
    private static final int MSG_TYPE_UPLOAD_PICTURE_PROFILE      = 2;
    private static final int MSG_TYPE_DELETE_PICTURE_PROFILE      = 4;

    /**
     * The three action rows; uploadContent and deletePictureProfile disable them together while a
     * request runs, and updateView enables them again when any message arrives.
     */
    private RelativeLayout relativeLayoutContentFromGallery;
    private RelativeLayout relativeLayoutImageFromCamera;
    private RelativeLayout relativeLayoutContentDelete;

    private ProgressBar    progressBarWait;

    private Manager manager;

    /**
     * Created in initHandler; worker threads reach it through getHandler.
     */
    private WeakRefHandler weakRefHandler;

    /**
     * 0 selects profile mode; a positive value is the album status passed to uploadAlbumImage and
     * put in the album upload broadcast. The no-argument newInstance leaves it at 0.
     */
    private int    contentStatus;
    /**
     * Read from the manager each time the view is created; a null user is treated as allowing
     * deletion.
     */
    private User   currentUser;
    /**
     * Content Uri of the image to decode: set by captureImage before the camera runs, or taken
     * from the gallery result data, and read by decodeFile.
     */
    private Uri    imageUri;

    /**
     * Both launchers are registered in onCreate, before the fragment starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> captureImageActivtyResultLauncher;
    ActivityResultLauncher<Intent> galleryImageActivtyResultLauncher;

    public static ContentDialogFragment newInstance() {
        return new ContentDialogFragment();
    }

    /**
     * The status travels in the arguments bundle so it is restored when the system recreates the
     * fragment; onCreate reads it back under the same key.
     */
    public static ContentDialogFragment newInstance(int contentStatus) {
        ContentDialogFragment fragment = new ContentDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
        fragment.setArguments(bundle);

        return fragment;
    }

    public ContentDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments contentStatus keeps its default 0, which is profile mode.
        if(getArguments() != null) {
            /* Get parameters from bundle */
            contentStatus = getArguments().getInt("BUNDLE_DATA_ALBUM_CONTENT_STATUS");
        }

        if (savedInstanceState != null) {
            /* The camera may still be writing into the picture of the recreated dialog */
            imageUri = savedInstanceState.getParcelable("BUNDLE_DATA_IMAGE_URI");
        }

        // The manager performs the upload and delete calls made later from the worker threads.
        manager = ChatApplication.getInstance().getManager();

        registerActivityCallBack();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept because the camera app writes into this Uri while the fragment may be destroyed and
        // recreated; without it decodeFile would have no Uri to read afterwards.
        outState.putParcelable("BUNDLE_DATA_IMAGE_URI", imageUri);
    }

    private void registerActivityCallBack() {
        captureImageActivtyResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
                , new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On success the camera has already written the picture into imageUri, so
                        // the result intent itself is not read.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            Bitmap bitmap = decodeFile();

                            // A null bitmap covers every decode failure: no activity, a null
                            // descriptor or an I/O error.
                            if (bitmap == null) {
                                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageCaptureFailed));
                            } else {
                                uploadContent(bitmap);
                            }
                        } /* Capture failed (a canceled capture shows nothing) */
                        else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageCaptureFailed));
                        }
                    }
                });

        galleryImageActivtyResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult()
                    , new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            // The picked item's Uri replaces imageUri, so decodeFile reads the
                            // gallery image instead of any earlier capture.
                            imageUri = result.getData().getData();
                            Bitmap bitmap = decodeFile();

                            if(bitmap == null) {
                                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageGalleryInvalid));
                            } else {
                                uploadContent(bitmap);
                            }
                        } else if (result.getResultCode() != Activity.RESULT_CANCELED) {
                            // Choosing the image failed (a canceled choice shows nothing)
                            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewImageGalleryInvalid));
                        }
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // requestFeature has to run before the dialog's content is set, which is why it
            // happens here before inflation; a missing dialog or window is simply skipped.
            if (getDialog() != null && getDialog().getWindow() != null)
                /* Remove title bar */
                this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        catch(NullPointerException e){
        }

        View view = inflater.inflate(R.layout.dialog_fragment_content, container);

        // Fetched before initComponents because the delete row's state depends on whether the user
        // has a picture.
        currentUser = manager.getUser();

        initComponents(view);
        initHandler();
        onClickListener();

        return view;
    }

    private void initComponents(View view) {
        TextView textViewTitle         = view.findViewById(R.id.textViewContentTitle);
        TextView textViewFromGallery   = view.findViewById(R.id.textViewContentFromGallery);
        TextView textViewFromCamera    = view.findViewById(R.id.textViewImageFromCamera);
        TextView textViewDelete        = view.findViewById(R.id.textViewContentDelete);
        TextView textViewTip           = view.findViewById(R.id.textViewTipContent);

        relativeLayoutContentFromGallery = view.findViewById(R.id.relativeLayoutContentFromGallery);
        relativeLayoutImageFromCamera    = view.findViewById(R.id.relativeLayoutImageFromCamera);
        relativeLayoutContentDelete      = view.findViewById(R.id.relativeLayoutContentDelete);

        progressBarWait                = view.findViewById(R.id.progressBarWait);

        View viewTipContent          = view.findViewById(R.id.viewTipContent);

        // Profile mode greys out the delete row and makes it unclickable when the user has no
        // picture; album mode hides the delete row entirely.
        if (contentStatus == 0) {
            textViewTitle.setText(Html.fromHtml(ChatApplication.getInstance()
                    .getString(R.string.textViewPictureProfileTitle).toUpperCase()));

            if(currentUser != null && currentUser.getContent() == null){
                textViewDelete.setTextColor(ChatApplication.getInstance().getResources()
                        .getColor(R.color.hint_title));

                // setOnClickListener in onClickListener makes the view clickable again, so the
                // click handler repeats the content check to keep deletion unreachable without a
                // picture.
                relativeLayoutContentDelete.setClickable(false);
            }
        } else {

            textViewTitle.setText(Html.fromHtml(ChatApplication.getInstance()
                    .getString(R.string.textViewPictureAlbumTitle).toUpperCase()));

            relativeLayoutContentDelete.setVisibility(View.GONE);
        }

        // The tip and its view show in profile mode only.
        if(contentStatus > 0) {
            textViewTip.setVisibility(View.GONE);
            viewTipContent.setVisibility(View.GONE);
        } else {
            textViewTip.setVisibility(View.VISIBLE);
            viewTipContent.setVisibility(View.VISIBLE);
        }

        /* Set the typeface of the text views */
        ArrayList<TextView> typeFaceTextViewList = new ArrayList<>(Arrays.asList(textViewTitle,
                textViewFromGallery, textViewFromCamera, textViewDelete, textViewTip));
        ViewUtils.updateTypeFace(typeFaceTextViewList);
        typeFaceTextViewList.clear();
    }

    private void initHandler() {
        // A second onCreateView on the same instance keeps the existing handler and only points
        // its weak reference at this fragment again.
        if(weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(ContentDialogFragment.this);
        }
        else {
            weakRefHandler.setTarget(ContentDialogFragment.this);
        }
    }

    private void onClickListener() {
        relativeLayoutContentDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is asked only when there is a picture to delete or the user is
                // unknown.
                if (currentUser == null || currentUser.getContent() != null) showDialogDeletePictureProfile();
            }
        });

        relativeLayoutImageFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });

        relativeLayoutContentFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImageFromGallery();
            }
        });
    }

    /**
     * Below Android Q without the write-storage permission, only a permission request is made and
     * no capture starts, so the user taps again once it is granted; on Q and later, or with the
     * permission granted, capture starts at once.
     */
    private void checkPermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(ChatApplication.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // If the activity is gone, neither a request nor a capture happens.
            if(getActivity() != null  &&
                    ActivityCompat.checkSelfPermission(getActivity()
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(getActivity()
                        , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , PERMISSION_REQUEST_CODE);
            }
        } else {
            captureImage();
        }
    }

    private void captureImage() {
        // A device without a camera, or a fragment without an activity, gives the no-camera alert.
        if (!isDeviceSupportCamera()) {
            ViewUtils.alert(ChatApplication.getInstance().getString(R.string.textViewNoCamera));

        } else if (getActivity() != null && getActivity().getContentResolver() != null) {
            // with Camera.
            ContentValues values = new ContentValues();
            // Inserting an empty MediaStore row yields a content Uri for the camera app to write
            // the full-size picture into, which decodeFile later reads back.
            values.put(MediaStore.Images.Media.TITLE, "capture_picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "from_camera");
            imageUri = getActivity().getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // If the insert returns null, no camera is launched and nothing is shown.
            if(imageUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                captureImageActivtyResultLauncher.launch(intent);
            }
        }
    }

    private boolean isDeviceSupportCamera() {
        // Returns false whenever the fragment is detached, so captureImage then reports no camera.
        return (getActivity() != null &&
                ChatApplication.getInstance().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));
    }

    private void chooseImageFromGallery() {
        // Any exception from launching, such as no app able to handle the pick, is dropped without
        // a message.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            galleryImageActivtyResultLauncher.launch(intent);
        }
        catch(Exception e) {
        }
    }

    /**
     * Decodes imageUri in two passes: the first, with inJustDecodeBounds, returns no bitmap and
     * only fills outWidth and outHeight; the second decodes the reduced bitmap from the same
     * descriptor. The result is then rotated by the MediaStore orientation. Returns null when the
     * activity is gone, the descriptor is null (requireNonNull throws and the outer catch yields
     * null) or reading fails.
     */
    private Bitmap decodeFile() {
        Bitmap bitmap = null;

        try {
            // Reload image with size inSampleSize
            try {
                if (getActivity() != null && getActivity().getContentResolver() != null) {
                    ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver()
                            .openFileDescriptor(this.imageUri, "r");

                    Objects.requireNonNull(parcelFileDescriptor);
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    BitmapFactory.Options optionsOut = new BitmapFactory.Options();
                    optionsOut.inJustDecodeBounds = true; // Don't decode bitmap only gather meta data

                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsOut);

                    // Don't want to decode the bitmap (memory) but get the size of the decoded bitmap.
                    optionsOut.inSampleSize = calculateInSampleSize(optionsOut);
                    // Must be reset, or the second call would again return only the bounds.
                    optionsOut.inJustDecodeBounds = false;

                    bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, optionsOut);

                    // Close bitmap stream.
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Rotate image.
            if (bitmap != null) {
                /* Rotate original picture if necessary */
                bitmap = rotate(bitmap, getRotation(getActivity(), this.imageUri));
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns 1 when both sides are within 1000 px, otherwise the larger of the rounded side
     * ratios. Example: 4000 x 3000 gives ratios 4 and 3, so 4, about 1000 x 750. Because of
     * rounding, 1400 x 1000 gives ratios 1 and 1, so 1, and the image is decoded at full size
     * although it is above the maximum.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width  = options.outWidth;
        int    inSampleSize = 1;

        if (height > IMAGE_DIMENSION_MAX || width > IMAGE_DIMENSION_MAX) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) IMAGE_DIMENSION_MAX);
            final int widthRatio = Math.round((float) width / (float) IMAGE_DIMENSION_MAX);

            // Choose the largest ratio as inSampleSize value so that both
            // dimensions are brought down to about the maximum dimension.
            inSampleSize = Math.max(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Reads the ORIENTATION column of the image's row; any exception, an empty cursor or a null
     * cursor leaves 0, meaning no rotation.
     */
    private static int getRotation(Context context, Uri imageUri){
        int rotation = 0;

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);

            if (cur != null && cur.moveToFirst()) {
                rotation = cur.getInt(cur.getColumnIndex(orientationColumn[0]));
            }
        }
        catch(Exception ignored){
        }
        finally{
            if(cur != null){
                // Closed in finally so the cursor is released even when reading fails.
                cur.close();
            }
        }

        return rotation;
    }

    /**
     * Rotation 0 returns the same bitmap; otherwise a new rotated bitmap is created with
     * filtering. Example: an 800 x 600 bitmap with rotation 90 becomes 600 x 800.
     */
    private static Bitmap rotate(Bitmap bitmap, int rotation){
        if(rotation != 0 && bitmap != null) {
            Matrix rotationMatrix = new Matrix();
            rotationMatrix.postRotate(rotation);

            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
        }

        return bitmap;
    }

    /**
     * Disables the action rows and shows the progress bar on the calling main thread, then uploads
     * on a new thread so the network call does not block the UI; the outcome is posted as a
     * Message and handled by updateView on the main looper.
     */
    private void uploadContent(final Bitmap bitmap){
        ArrayList<RelativeLayout> layoutList = new ArrayList<>(Arrays.asList(relativeLayoutContentFromGallery,
                relativeLayoutImageFromCamera, relativeLayoutContentDelete));
        ViewUtils.setEnabled(layoutList, false);

        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int result;
                    // Profile mode logs an analytics event and uses the profile upload; album mode
                    // passes contentStatus as the album status.
                    if(contentStatus == 0) {
                        if (getActivity() != null) {
                            ((MenuActivity) getActivity()).getFirebaseAnalytics()
                                    .logEvent("settings_picture_add", null);
                        }

                        result = manager.uploadPictureProfile(bitmap);
                    } else {
                        result = manager.uploadAlbumImage(bitmap, contentStatus, 0);
                    }

                    String errorMessage = "";

                    // 0 is success and leaves the message empty; three specific codes get their
                    // own text; any other code gets the generic httpFailure text.
                    switch (result) {
                        case 0:
                            break;
                        case 142:
                            errorMessage = ContentDialogFragment.this
                                    .getString(R.string.uploadPictureAlreadyExist);
                            break;
                        case 4003:
                            errorMessage = ContentDialogFragment.this
                                    .getString(R.string.uploadPictureAlreadyModeration);
                            break;
                        case 4004:
                            errorMessage = ContentDialogFragment.this
                                    .getString(R.string.uploadPictureMaxMedia);
                            break;
                        default:
                            errorMessage = ContentDialogFragment.this
                                    .getString(R.string.httpFailure);
                            break;
                    }

                    Message message = new Message();

                    // An empty message is the success signal.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        message.obj = errorMessage;
                        message.arg1 = MSG_TYPE_TOAST_ERROR;
                    } else {
                        message.arg1 = MSG_TYPE_UPLOAD_PICTURE_PROFILE;
                    }

                    // Delivered on the main looper, where WeakRefHandler forwards to updateView
                    // only while this fragment is still referenced.
                    if (getHandler() != null)
                        getHandler().sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Counted as soon as the upload starts, not when it finishes.
        if(getActivity() != null) {
            ((MenuActivity)getActivity()).incrCounterAction();
        }
    }

    /**
     * Runs on the main thread; every message, success or error, first re-enables the rows and
     * hides the progress bar.
     */
    private void updateView(Message msg) {

        if (msg != null) {
            ArrayList<RelativeLayout> layoutList = new ArrayList<>(Arrays.asList(relativeLayoutContentFromGallery,
                    relativeLayoutImageFromCamera, relativeLayoutContentDelete));
            ViewUtils.setEnabled(layoutList, true);

            ViewUtils.activeProgressBar(progressBarWait, false);

            switch (msg.arg1) {
                case MSG_TYPE_TOAST_ERROR:
                    String errorMessage = (String) msg.obj;
                    if (!TextUtils.isEmpty(errorMessage))
                        ViewUtils.alert(errorMessage);

                    break;

                case MSG_TYPE_UPLOAD_PICTURE_PROFILE:

                    Intent intentData;
                    // Album uploads carry their status so receivers know which album changed.
                    if(contentStatus > 0) {
                        intentData = new Intent("com.m123.chat.android.library.ContentAlbumUploadEvent");
                        intentData.putExtra("BUNDLE_DATA_ALBUM_CONTENT_STATUS", contentStatus);
                    } else {
                        intentData = new Intent("com.m123.chat.android.library.PictureProfileUploadEvent");
                    }

                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intentData);
                    }

                    // dismiss can throw once the fragment's state has been saved; that exception
                    // is ignored and the dialog stays open.
                    try {
                        dismiss();

                    } catch (Exception e) {
                    }

                    break;

                // This case has no break and falls into default, which does nothing more.
                case MSG_TYPE_DELETE_PICTURE_PROFILE:
                    /* Notify that the profile picture was deleted */
                    Intent intent = new Intent("com.m123.chat.android.library.PictureProfileDeleteEvent");
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(intent);
                    }

                    try {
                        dismiss();
                    } catch (Exception e) {
                    }

                default:
                    break;
            }
        }
    }

    private Handler getHandler() {
        return weakRefHandler;
    }

    /**
     * Delivers on the main looper and holds the fragment only weakly, so a pending result does not
     * keep a dismissed fragment alive; if the fragment has been collected, the message is ignored.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<ContentDialogFragment> weakReference;

        private WeakRefHandler(ContentDialogFragment fragment){
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(ContentDialogFragment fragment){
            // The old reference is cleared before being replaced.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            ContentDialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * Follows the same disable, worker thread and Message path as uploadContent, using the delete
     * call and its own success kind.
     */
    private void deletePictureProfile() {
        ArrayList<RelativeLayout> layoutList = new ArrayList<>(Arrays.asList(relativeLayoutContentFromGallery,
                relativeLayoutImageFromCamera, relativeLayoutContentDelete));
        ViewUtils.setEnabled(layoutList, false);

        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int result = manager.deleteProfilePicture();
                    String errorMessage = "";

                    switch (result) {

                        case 0:
                            // On success the analytics user property for having a photo is set to
                            // false.
                            if(getActivity() != null) {
                                AnalyticsUtils.updateUserProperty(((MenuActivity)getActivity()).getFirebaseAnalytics(),
                                        "user_with_photo", Boolean.FALSE.toString());
                            }
                            break;

                        default:
                            errorMessage = ContentDialogFragment.this
                                    .getString(R.string.httpFailure);
                            break;
                    }

                    Message message = new Message();
                    if (!TextUtils.isEmpty(errorMessage)) {
                        message.obj = errorMessage;
                        message.arg1 = MSG_TYPE_TOAST_ERROR;
                    } else {
                        message.arg1 = ContentDialogFragment.MSG_TYPE_DELETE_PICTURE_PROFILE;
                    }

                    if(getHandler() != null)
                        getHandler().sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if(getActivity() != null) {
            ((MenuActivity)getActivity()).incrCounterAction();
        }
    }

    /* Confirm dialog */
    private void showDialogDeletePictureProfile() {
        // Confirmation before deletion: yes starts deletePictureProfile and closes the dialog, no
        // only closes it.
        String title          = getString(R.string.dialogDeletePictureProfileTitle);
        String msg            = getString(R.string.dialogDeletePictureProfile);
        String dialogNo       = getString(R.string.dialogDeletePictureProfileNo);
        String dialogYes      = getString(R.string.dialogDeletePictureProfileYes);

        DialogInterface.OnClickListener deleteNoListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        DialogInterface.OnClickListener deleteYesListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deletePictureProfile();

                dialog.cancel();
            }
        };

        if (getActivity() != null) {

            AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(getActivity()
                    , title, msg, dialogYes, deleteYesListener, dialogNo, deleteNoListener, false);

            // A null result from the helper shows nothing.
            if (alertDialog != null) {

                alertDialog.show();
            }
        }
    }
}
