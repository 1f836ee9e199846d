/*
 * Shows a grid of the current user's album contents and broadcasts the item tapped. onCreateView
 * inflates the layout, takes the shared PictureLoader and sets up the handler, then starts
 * updateAlbumContentUser. That method loads the user on a background thread and posts
 * MSG_LOAD_DATA_CONTENTS to the main-thread handler. updateView then stops the spinner and calls
 * displayAlbumsContents, which fills the grid or, for an empty album, shows an alert that also
 * closes this dialog. The user field is written by the worker thread and read on the main thread
 * only after that message arrives.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.adapter.AlbumContentAdapter;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.PictureUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;

import java.lang.ref.WeakReference;

/**
 * AlbumContentSelectDialogFragment
 */
public class AlbumContentSelectDialogFragment extends DialogFragment {

    /**
     * Written by the worker thread in updateAlbumContentUser and read once MSG_LOAD_DATA_CONTENTS
     * is handled; stays null if loading threw.
     */
    private User user;
    private WeakRefHandler weakRefHandler;
    private Manager manager;
    /**
     * Kept so that displayAlbumsContents can find the grid after the asynchronous load.
     */
    private View view;
    private PictureLoader pictureProfileLoader;

    /**
     * arg1 value the worker posts once loading ends, whether or not it succeeded.
     */
    private static final int MSG_LOAD_DATA_CONTENTS = 1;

    private ProgressBar progressBarWait;


    /**
     * AlbumContentSelectDialogFragment
     *
     * @return the AlbumContentSelectDialogFragment object.
     */
    @SuppressWarnings("unused")
    public static AlbumContentSelectDialogFragment newInstance() {
        // Takes no arguments; the contents come from the Manager's current user.
        return new AlbumContentSelectDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        try {
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {

        }

        view = inflater.inflate(R.layout.dialog_fragment_albumcontent, container);

        TextView textView = view.findViewById(R.id.alertDialogAlbumContentTitle);
        progressBarWait = view.findViewById(R.id.progressBarWait);
        // The title is upper-cased with the rules of the default locale.
        textView.setText(ChatApplication.getInstance().getString(R.string.dialogAlbumContentTitle).toUpperCase());

        initPictureLoader();
        // initHandler must run before updateAlbumContentUser, because the worker thread posts
        // through getHandler().
        initHandler();
        updateAlbumContentUser();

        return view;
    }

    /**
     * initPictureLoader
     */
    private void initPictureLoader() {
        pictureProfileLoader = PictureLoader.getInstance(getActivity());
    }

    /**
     * initHandler
     */
    private void initHandler() {
        // The first call creates the handler; a later call on the same instance re-targets it to
        // this fragment.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * getHandler
     */
    private Handler getHandler() {
        return weakRefHandler;
    }

    private void updateView(Message msg) {
        if (msg != null) {

            // Any arg1 other than MSG_LOAD_DATA_CONTENTS is ignored.
            switch (msg.arg1) {
                case MSG_LOAD_DATA_CONTENTS:
                    // The spinner is hidden before display, so it also stops when the album turns
                    // out empty or the user is null.
                    ViewUtils.activeProgressBar(progressBarWait, false);
                    displayAlbumsContents();
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * updateAlbumContentUser
     */
    private void updateAlbumContentUser() {

        // The spinner stays visible until updateView handles the worker's message.
        ViewUtils.activeProgressBar(progressBarWait, true);

        // Runs on a new thread so that the fetch through the manager does not run on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A positive profile id means the full profile is fetched through the manager;
                    // otherwise the local user is used as is. If anything throws, the stack trace
                    // is printed and the message is still posted, so the spinner stops.
                    if (manager.getUser().getProfileId() > 0)
                        user = manager.getProfileVIPUser(manager.getUser());
                    else
                        user = manager.getUser();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posting through the handler moves the result onto the main looper, where views
                // may be touched.
                Message message = new Message();
                message.arg1 = MSG_LOAD_DATA_CONTENTS;
                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * displayAlbumsContents
     */
    private void displayAlbumsContents() {

        // With a null user nothing is built and the dialog stays open without content.
        if (user != null) {
            // A null or empty album list falls through to showDialogAlbumEmpty.
            if (user.getContentsAlbums() != null && user.getContentsAlbums().size() > 0) {
                final GridView gridViewAlbumContent = view.findViewById(R.id.gridViewAlbumContent);

                // The adapter shares the same PictureLoader that removeContents later clears.
                AlbumContentAdapter adapter = new AlbumContentAdapter(user.getContentsAlbums(), getActivity(), pictureProfileLoader);

                gridViewAlbumContent.setAdapter(adapter);
                gridViewAlbumContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                        // Receivers must register this exact action and read the
                        // ALBUMCONTENTSELECTED extra.
                        Intent intent = new Intent("com.m123.chat.android.library.AlbumContentSelectedEvent");
                        // The extra is the album item at the tapped position, the same Content
                        // type that AlbumDialogFragment puts into a Parcelable list.
                        intent.putExtra("ALBUMCONTENTSELECTED", user.getContentsAlbums().get(position));

                        // Without an activity the broadcast is skipped, but the dialog still
                        // closes below.
                        if (getActivity() != null)
                            getActivity().sendBroadcast(intent);

                        try {
                            // Releases the loaded images for every album item, with the same 450
                            // and 450 arguments that AlbumDialogFragment uses. If that throws, the
                            // dialog closes anyway.
                            PictureUtils.removeContents(pictureProfileLoader, user.getContentsAlbums(), 450, 450);
                            dismiss();
                        } catch (Exception e) {
                            dismiss();
                        }
                    }
                });

            } else {
                showDialogAlbumEmpty();
            }
        }

    }

    /**
     * show DialogAlbumEmpty in activity
     */
    private void showDialogAlbumEmpty() {
        String title = ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitle);
        String message = ChatApplication.getInstance().getString(R.string.dialogAlbumEmptyTitleMsg);
        String cancelButton = ChatApplication.getInstance().getString(R.string.dialogHelpAlbumPositiveButton);

        // Cancelling the alert and then dismissing closes both the alert and this album dialog,
        // since there is nothing to pick.
        DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                dismiss();
            }
        };

        // The final false is forwarded to the utility unchanged. If the utility returns null, no
        // alert appears and this dialog stays open.
        AlertDialog dialog = DialogUtils.createStandardAlertDialog(getActivity(), title, message, cancelButton, listenerCancel, false);

        if (dialog != null)
            dialog.show();
    }

    /**
     * WeakRefHandler
     */
    private static class WeakRefHandler extends Handler {
        /**
         * Weak so that a pending load message does not keep a dismissed dialog in memory; the
         * message is dropped once the fragment is collected.
         */
        private WeakReference<AlbumContentSelectDialogFragment> weakReference;

        private WeakRefHandler(AlbumContentSelectDialogFragment albumContentSelectDialogFragment) {
            // Main looper, so updateView and displayAlbumsContents run on the UI thread although
            // the message comes from the worker.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(albumContentSelectDialogFragment);
        }

        /**
         * setTarget
         */
        private void setTarget(AlbumContentSelectDialogFragment albumContentSelectDialogFragment) {
            // The previous reference is cleared first so that the old fragment is no longer
            // reachable through this handler.
            weakReference.clear();
            weakReference = new WeakReference<>(albumContentSelectDialogFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AlbumContentSelectDialogFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

}
