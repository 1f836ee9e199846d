/*
 * Confirms the deletion of the user's profile. Yes starts the manager's deleteProfile on a new
 * thread, clears the stored login, password, autologin flag and session id, and then restarts the
 * app. No only closes the dialog.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MainActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Asks for a confirmation, then deletes the user's profile and goes back to the start screen.
 */
public class DeleteProfileDialogFragment extends DialogFragment {

    public static DeleteProfileDialogFragment newInstance() {
        return new DeleteProfileDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this happens before
        // inflating.
        if (getDialog() != null && getDialog().getWindow() != null) {
            /* Remove title bar */
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.dialog_fragment_delete_profile, container);

        Button buttonYes = view.findViewById(R.id.buttonDeleteProfileYes);
        Button buttonNo = view.findViewById(R.id.buttonDeleteProfileNo);

        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(buttonYes, buttonNo,
                (TextView) view.findViewById(R.id.textViewDeleteProfileTitle),
                (TextView) view.findViewById(R.id.textViewDeleteProfileText))));

        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteProfile();
            }
        });

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * The deletion is sent in the background. The stored credentials are dropped, since they no
     * longer open a session, and the app restarts on MainActivity.
     */
    private void deleteProfile() {
        // The thread is started and never awaited, so the preferences are cleared and the screen
        // changes at once, whatever the request's outcome.
        new Thread(ChatApplication.getInstance().getManager()::deleteProfile).start();

        AppPreferences appPreferences = new AppPreferences(ChatApplication.getContext());
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_LOGIN);
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_PASSWORD);
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN);
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_SESSION_ID);

        // Taken before dismiss, so the restart does not rely on getActivity once the dialog is
        // closing.
        FragmentActivity activity = getActivity();
        dismiss();

        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK with CLEAR_TASK removes the existing activities, so Back cannot return to
            // the screens of the deleted account.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            // Finishes the old activity as well, so the restart leaves only MainActivity running.
            activity.finish();
        }
    }
}
