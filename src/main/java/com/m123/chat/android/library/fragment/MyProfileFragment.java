/*
 * Shows and edits the profile of the Manager's user. onCreateView first fills the views from the
 * Manager's cached user, and loadProfile then fetches a fresh copy on a worker thread. Every
 * server call runs off the UI thread and reports back through WeakRefHandler, and updateView sorts
 * the messages by arg1. Save, delete and profile-picture actions go through runUpdate, which
 * disables the action views until the result arrives; a successful call reloads the whole profile.
 * Album contents are drawn into two LinearLayouts, each item opens a menu of actions, and
 * ReceiverProfile reloads the profile after changes made in ContentDialogFragment while this
 * screen is resumed.
 */
package com.m123.chat.android.library.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Album;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.ContentDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.PixelUtil;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.m123.chat.android.library.view.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's own profile: picture, description, personal information and album contents.
 */
public class MyProfileFragment extends Fragment {

    /** Album status ids, as Album.getStatusId() gives them. */
    private static final int ALBUM_PUBLIC  = 1;
    /**
     * displayAlbums draws any status other than ALBUM_PRIVATE in the public list.
     */
    private static final int ALBUM_PRIVATE = 2;

    /** Message types carried in Message.arg1 from the worker threads to updateView. */
    private static final int MSG_TYPE_PROFILE_LOADED = 1;
    /**
     * Only MSG_TYPE_RESULT carries more data: the call's error code in arg2.
     */
    private static final int MSG_TYPE_RESULT         = 2;
    private static final int MSG_TYPE_ALBUM_UPDATED  = 3;

    private Manager manager;
    /**
     * Replaced by the loading thread with the server copy. It is written on a worker thread and
     * read on the UI thread after the handler message arrives.
     */
    private User user;
    private PictureLoader pictureLoader;
    private WeakRefHandler weakRefHandler;

    /** Read by the loading thread, shown by updateView. */
    private boolean pictureCensored;
    /**
     * 0 hides the state banner; updateView maps the other values to texts.
     */
    private int profileState;

    private RoundedImageView imageViewPicture;
    private TextView textViewCensored;
    private TextView textViewState;
    private EditText editTextDescription;
    private Spinner spinnerServiceType;
    private Spinner spinnerLookingForType;
    private Spinner spinnerLookingForSex;
    private EditText editTextWeight;
    private EditText editTextHeight;
    private LinearLayout linearLayoutPublicAlbum;
    private LinearLayout linearLayoutPrivateAlbum;
    private ProgressBar progressBarWait;
    /**
     * Disabled together while a runUpdate call is running, so a second save cannot start.
     */
    private List<View> actionViews;

    private ReceiverProfile receiverProfile;
    private boolean isReceiverRegistered = false;

    /**
     * Static method to instantiate a fragment.
     *
     * @param rootFragment the screen this one is opened from (12: settings); this screen does not need it
     */
    public static MyProfileFragment newInstance(int rootFragment) {
        return new MyProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        // Drawn at once from the cache, so the screen is filled before the server answers.
        user = manager.getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_my_profile, container, false);
        // Needed so that onPrepareOptionsMenu is called, where the overflow entry is disabled.
        setHasOptionsMenu(true);

        pictureLoader = PictureLoader.getInstance(getActivity());
        // The handler must exist before loadProfile starts its thread, because that thread posts
        // to it.
        initHandler();
        initComponents(rootView);
        onClickEvent(rootView);

        // The cached user is drawn first; loadProfile replaces it when the server answers.
        displayProfile();
        loadProfile();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "My Profile", MyProfileFragment.this.getClass().getSimpleName());

            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.myProfileTitle)));
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // Registered on resume and removed on pause, so broadcasts sent while another screen is
        // shown trigger no reload here.
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver();
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialises the views.
     */
    private void initComponents(ViewGroup rootView) {
        imageViewPicture         = rootView.findViewById(R.id.imageViewMyProfilePicture);
        textViewCensored         = rootView.findViewById(R.id.textViewMyProfileCensored);
        textViewState            = rootView.findViewById(R.id.textViewMyProfileState);
        editTextDescription      = rootView.findViewById(R.id.editTextMyProfileDescription);
        spinnerServiceType       = rootView.findViewById(R.id.spinnerMyProfileServiceType);
        spinnerLookingForType    = rootView.findViewById(R.id.spinnerMyProfileLookingForType);
        spinnerLookingForSex     = rootView.findViewById(R.id.spinnerMyProfileLookingForSex);
        editTextWeight           = rootView.findViewById(R.id.editTextMyProfileWeight);
        editTextHeight           = rootView.findViewById(R.id.editTextMyProfileHeight);
        linearLayoutPublicAlbum  = rootView.findViewById(R.id.linearLayoutMyProfilePublicAlbum);
        linearLayoutPrivateAlbum = rootView.findViewById(R.id.linearLayoutMyProfilePrivateAlbum);
        progressBarWait          = rootView.findViewById(R.id.progressBarMyProfile);

        // The add-public and add-private buttons are not in this list, so they stay enabled during
        // a save.
        actionViews = new ArrayList<>(Arrays.<View>asList(imageViewPicture,
                rootView.findViewById(R.id.buttonMyProfileDescriptionSave),
                rootView.findViewById(R.id.buttonMyProfileDescriptionDelete),
                rootView.findViewById(R.id.buttonMyProfileInformationsSave)));

        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(textViewCensored, textViewState,
                (TextView) rootView.findViewById(R.id.textViewMyProfileDescription),
                (TextView) rootView.findViewById(R.id.textViewMyProfileInformations),
                (TextView) rootView.findViewById(R.id.textViewMyProfilePublicAlbum),
                (TextView) rootView.findViewById(R.id.textViewMyProfilePrivateAlbum))));
    }

    /**
     * Set listeners to handle user interactions.
     */
    private void onClickEvent(ViewGroup rootView) {
        imageViewPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentDialog(ContentDialogFragment.newInstance());
            }
        });

        rootView.findViewById(R.id.buttonMyProfileDescriptionSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed before both the empty check and the update, so a blank description only
                // raises an alert and is never sent.
                final String description = editTextDescription.getText().toString().trim();
                if (TextUtils.isEmpty(description)) {
                    ViewUtils.alert(getString(R.string.myProfileDescriptionEmpty));
                } else {
                    runUpdate(new UpdateTask() {
                        @Override
                        public int run() {
                            return manager.updateDescriptionProfile(description);
                        }
                    });
                }
            }
        });

        rootView.findViewById(R.id.buttonMyProfileDescriptionDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting asks for no confirmation and starts at once.
                runUpdate(new UpdateTask() {
                    @Override
                    public int run() {
                        return manager.deleteDescription();
                    }
                });
            }
        });

        rootView.findViewById(R.id.buttonMyProfileInformationsSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spinner positions are sent as the type values, so the spinner entries must stay
                // in the order of the values they stand for.
                final int serviceType = spinnerServiceType.getSelectedItemPosition();
                final int profileType = spinnerLookingForType.getSelectedItemPosition();
                // The sex spinner lists both (-1), men (0) and women (1).
                final int sexPartner = spinnerLookingForSex.getSelectedItemPosition() - 1;
                // Read on the UI thread before the worker starts, because views must not be
                // touched from the worker.
                final int weight = parseNumber(editTextWeight);
                final int height = parseNumber(editTextHeight);

                runUpdate(new UpdateTask() {
                    @Override
                    public int run() {
                        return manager.updatePersonalInformationsProfile(serviceType, profileType, sexPartner, weight, height);
                    }
                });
            }
        });

        rootView.findViewById(R.id.buttonMyProfileAddPublic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentDialog(ContentDialogFragment.newInstance(ALBUM_PUBLIC));
            }
        });

        rootView.findViewById(R.id.buttonMyProfileAddPrivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContentDialog(ContentDialogFragment.newInstance(ALBUM_PRIVATE));
            }
        });
    }

    /**
     * An empty field counts as 0.
     */
    private static int parseNumber(EditText editText) {
        try {
            // Only NumberFormatException is caught, which covers empty text, letters and values
            // beyond int range. Example: "72 " gives 72 and "" gives 0.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void showContentDialog(ContentDialogFragment dialogFragment) {
        // Does nothing when the fragment is detached, and the action counter is raised only when
        // the dialog is actually shown.
        if (getActivity() != null) {
            dialogFragment.show(getActivity().getSupportFragmentManager(), "fragment_content");
            ((MenuActivity) getActivity()).incrCounterAction();
        }
    }

    /**
     * Fills the views from the manager's user.
     */
    private void displayProfile() {
        if (user == null) {
            return;
        }
        if (user.getContent() != null) {
            UserUtils.updateProfilePictureImageView(user, PixelUtil.dpToPx(100), pictureLoader, imageViewPicture);
        } else {
            UserUtils.updateProfileWithAvatarImageView(user, imageViewPicture);
        }

        editTextDescription.setText(user.getComment());
        select(spinnerServiceType, user.getServiceType());
        if (user.getDatingInformations() != null) {
            select(spinnerLookingForType, user.getDatingInformations().getType());
            // A stored sex of -1, 0 or 1 maps to spinner position 0, 1 or 2; the save listener
            // subtracts the 1 again.
            select(spinnerLookingForSex, user.getDatingInformations().getSex() + 1);
        }
        // Zero or less counts as unset and shows an empty field, which parseNumber turns back into
        // 0 on save.
        editTextWeight.setText(user.getWeight() > 0 ? Integer.toString(user.getWeight()) : "");
        editTextHeight.setText(user.getHeight() > 0 ? Integer.toString(user.getHeight()) : "");

        displayAlbums();
    }

    /**
     * Selects the position when the spinner lists it.
     */
    private static void select(Spinner spinner, int position) {
        // A value outside the spinner's range, such as an unknown type from the server, leaves the
        // current selection as it is.
        if (position >= 0 && position < spinner.getCount()) {
            spinner.setSelection(position);
        }
    }

    /**
     * Shows the contents of the public and private albums.
     */
    private void displayAlbums() {
        // Both lists are emptied first, so every call redraws from scratch and can be repeated
        // after a move or a deletion without duplicating items.
        linearLayoutPublicAlbum.removeAllViews();
        linearLayoutPrivateAlbum.removeAllViews();

        // Because the clear comes first, both lists end up empty when there are no albums or no
        // activity.
        if (user.getAlbums() == null || getActivity() == null) {
            return;
        }
        for (Album album : user.getAlbums()) {
            // Several albums may share a status; their items are appended to the same list in
            // album order.
            LinearLayout layout = (album.getStatusId() == ALBUM_PRIVATE) ? linearLayoutPrivateAlbum : linearLayoutPublicAlbum;
            final List<Content> contents = album.getContents();
            final int statusId = album.getStatusId();

            // The adapter only builds the item views. They are added to the LinearLayout directly,
            // so every item is built at once, with no recycling.
            AlbumContentAdapter adapter = new AlbumContentAdapter(contents, getActivity(), pictureLoader);
            for (int i = 0; i < adapter.getCount(); i++) {
                // Indexes contents with the adapter's positions, so getCount must not exceed the
                // list's size.
                final Content content = contents.get(i);
                // A null convertView makes the adapter build a fresh view for each item.
                View item = adapter.getView(i, null, layout);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // content and statusId are captured per item, so each click acts on its
                        // own content and its own album.
                        showContentActions(content, statusId);
                    }
                });
                layout.addView(item);
            }
        }
    }

    /**
     * Offers to move, use as profile picture or delete an album content.
     */
    private void showContentActions(final Content content, final int statusId) {
        if (getActivity() == null) {
            return;
        }
        // A content can only move to the other album: a private one goes to public and any other
        // to private. Example: statusId 1 gives otherStatusId 2 and the move-to-private label.
        final int otherStatusId = (statusId == ALBUM_PRIVATE) ? ALBUM_PUBLIC : ALBUM_PRIVATE;
        String[] items = new String[] {
                getString(otherStatusId == ALBUM_PRIVATE ? R.string.myProfileContentMoveToPrivate : R.string.myProfileContentMoveToPublic),
                getString(R.string.myProfileContentUseAsProfilePicture),
                getString(R.string.myProfileDelete)};

        new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which follows the items array: 0 moves the content, 1 sets it as the
                        // profile picture, and anything else deletes it.
                        switch (which) {
                            case 0:
                                // A move bypasses runUpdate, so the action views stay enabled and
                                // no saved or failure alert appears; only the albums are redrawn.
                                moveContent(content, otherStatusId);
                                break;
                            case 1:
                                // Goes through runUpdate, whose success path reloads the profile.
                                runUpdate(new UpdateTask() {
                                    @Override
                                    public int run() {
                                        return manager.declareContentToPictureProfile(content);
                                    }
                                });
                                break;
                            default:
                                // The request is sent in the background; the content leaves the
                                // album at once.
                                manager.removeContentAlbum(content);
                                displayAlbums();
                                break;
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void moveContent(final Content content, final int albumStatusId) {
        // updateView hides the bar when the ALBUM_UPDATED message arrives.
        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed move is only logged. The message is posted either way, so the bar
                    // always stops and the albums are redrawn from the user as it stands.
                    manager.moveContentAlbum(content, albumStatusId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = MSG_TYPE_ALBUM_UPDATED;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Reads the profile (picture, albums), the censored flag and the profile state from the
     * server.
     */
    private void loadProfile() {
        // updateView turns the bar off again. The action views stay enabled while the profile
        // loads.
        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If a call throws, the later fields keep their previous values and those are
                    // shown; PROFILE_LOADED is still posted.
                    user = manager.getProfileVIPUser(manager.getUser());
                    // The censorship check runs only when the user has a picture; otherwise the
                    // flag is false.
                    pictureCensored = user.getContent() != null && manager.isProfilePictureCensored();
                    profileState = manager.getMyProfileState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = MSG_TYPE_PROFILE_LOADED;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * A server call that returns an error code (0: done).
     */
    private interface UpdateTask {
        /**
         * Runs on the worker thread, so it must not touch views; callers read any view values
         * before building the task.
         */
        int run();
    }

    /**
     * Runs the call off the UI thread with the actions disabled; updateView shows the result.
     */
    private void runUpdate(final UpdateTask task) {
        ViewUtils.setEnabled(actionViews, false);
        ViewUtils.activeProgressBar(progressBarWait, true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts non-zero so that an exception counts as a failure and shows the failure
                // alert.
                int result = 1;
                try {
                    result = task.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = MSG_TYPE_RESULT;
                message.arg2 = result;
                weakRefHandler.sendMessage(message);
            }
        }).start();

        // Counted as soon as the call starts, not when it succeeds.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).incrCounterAction();
        }
    }

    /**
     * Runs on the main thread for every result message.
     */
    private void updateView(Message msg) {
        // Messages can arrive after the view is destroyed; without this check the code below would
        // touch the views of a layout that is gone.
        if (getView() == null) {
            return;
        }
        // Every message type ends the wait, so each worker that showed the bar must post exactly
        // one message.
        ViewUtils.activeProgressBar(progressBarWait, false);

        switch (msg.arg1) {
            case MSG_TYPE_PROFILE_LOADED:
                textViewCensored.setVisibility(pictureCensored ? View.VISIBLE : View.GONE);
                // States: 0 active, 1 not activated, 2 and 3 deleted.
                textViewState.setText(profileState == 1 ? R.string.activationAccountNotActivated : R.string.profileDeleted);
                // The text is set even for state 0, but the banner is hidden then.
                textViewState.setVisibility(profileState != 0 ? View.VISIBLE : View.GONE);
                displayProfile();
                break;

            case MSG_TYPE_RESULT:
                // Re-enabled for both outcomes, so a failed save can be retried at once.
                ViewUtils.setEnabled(actionViews, true);
                // arg2 is the UpdateTask result. 0 means success; anything else, including the 1
                // set when an exception is thrown, shows the failure alert.
                if (msg.arg2 == 0) {
                    ViewUtils.alert(getString(R.string.myProfileSaved));
                    // A new profile picture is read back from the server.
                    loadProfile();
                } else {
                    ViewUtils.alert(getString(R.string.httpFailure));
                }
                break;

            case MSG_TYPE_ALBUM_UPDATED:
                displayAlbums();
                break;

            default:
                break;
        }
    }

    private void initHandler() {
        // The handler lasts as long as the fragment instance, across view recreations; setTarget
        // rebinds it instead of creating a second handler.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(MyProfileFragment.this);
        } else {
            weakRefHandler.setTarget(MyProfileFragment.this);
        }
    }

    /**
     * Bound to the main looper so that updateView runs on the UI thread. The fragment is held
     * weakly so a pending message does not keep it alive.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<MyProfileFragment> weakReference;

        private WeakRefHandler(MyProfileFragment fragment) {
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(MyProfileFragment fragment) {
            // handleMessage reads the reference only when a message is dispatched, so messages
            // already queued go to the new target.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            MyProfileFragment fragment = weakReference.get();
            // When the fragment has been collected the message is dropped, so a worker that
            // finishes after the screen is gone has no effect.
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /**
     * Listens for the picture and album changes made through ContentDialogFragment.
     */
    private void registerReceiver() {
        if (getActivity() != null && !isReceiverRegistered) {
            receiverProfile = new ReceiverProfile();
            // All three events trigger the same full reload; the receiver does not look at the
            // action.
            IntentFilter intentFilter = new IntentFilter("com.m123.chat.android.library.PictureProfileUploadEvent");
            intentFilter.addAction("com.m123.chat.android.library.PictureProfileDeleteEvent");
            intentFilter.addAction("com.m123.chat.android.library.ContentAlbumUploadEvent");
            getActivity().registerReceiver(receiverProfile, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        // Prevents an unregister call with no matching register, which Android rejects with an
        // exception.
        if (isReceiverRegistered && getActivity() != null) {
            getActivity().unregisterReceiver(receiverProfile);
            isReceiverRegistered = false;
        }
    }

    /**
     * Reloads the profile from the server after an upload or a deletion.
     */
    public class ReceiverProfile extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a separate load thread that posts its own PROFILE_LOADED
            // message.
            loadProfile();
        }
    }
}
