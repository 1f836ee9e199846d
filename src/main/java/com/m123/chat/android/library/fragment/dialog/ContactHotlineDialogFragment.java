/*
 * Shows a form for e-mailing the customer-care hotline, prefilled with the signed-in user's
 * address when one is known. Send checks the fields in order and shows only the first error. When
 * all are valid, it passes the text, app details and device details to the manager, confirms with
 * an alert and closes. Cancel only closes.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A form that mails the customer-care hotline: sender e-mail, title and message.
 */
public class ContactHotlineDialogFragment extends DialogFragment {

    private Manager manager;

    private EditText editTextEmail;
    private EditText editTextTitle;
    private EditText editTextMessage;
    private TextView textViewError;

    public static ContactHotlineDialogFragment newInstance() {
        return new ContactHotlineDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature must be requested before content is added, so this happens before
        // inflating the layout.
        if (getDialog() != null && getDialog().getWindow() != null) {
            /* Remove title bar */
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        View view = inflater.inflate(R.layout.dialog_fragment_contact_hotline, container);

        editTextEmail   = view.findViewById(R.id.editTextContactHotlineEmail);
        editTextTitle   = view.findViewById(R.id.editTextContactHotlineTitle);
        editTextMessage = view.findViewById(R.id.editTextContactHotlineMessage);
        textViewError   = view.findViewById(R.id.textViewContactHotlineError);
        Button buttonSend   = view.findViewById(R.id.buttonContactHotlineSend);
        Button buttonCancel = view.findViewById(R.id.buttonContactHotlineCancel);

        // The e-mail of the signed-in user is offered first.
        if (manager.getUser() != null && !TextUtils.isEmpty(manager.getUser().getMail())) {
            editTextEmail.setText(manager.getUser().getMail());
        }

        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(textViewError, buttonSend, buttonCancel,
                (TextView) view.findViewById(R.id.textViewContactHotlineTitle))));

        buttonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMail();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    /**
     * Checks the fields, then sends the mail in the background with the device information.
     */
    private void sendMail() {
        // All three fields are trimmed, so input made only of spaces counts as empty.
        String email = editTextEmail.getText().toString().trim();
        String title = editTextTitle.getText().toString().trim();
        String message = editTextMessage.getText().toString().trim();

        String error = null;
        if (TextUtils.isEmpty(email)) {
            error = getString(R.string.emailEmpty);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = getString(R.string.emailInvalid);
        } else if (TextUtils.isEmpty(title)) {
            error = getString(R.string.contactHotlineTitleEmpty);
        } else if (TextUtils.isEmpty(message)) {
            error = getString(R.string.contactHotlineMessageEmpty);
        } else if (!ConnectivityUtils.isConnectedAndAvailable()) {
            error = getString(R.string.noInternetAccessExplanation);
        }

        // On error the dialog stays open with the message shown, so the user can correct the
        // input.
        if (error != null) {
            textViewError.setText(error);
            textViewError.setVisibility(View.VISIBLE);
            return;
        }

        // versionName stays null when the package lookup fails.
        String versionName = null;
        try {
            versionName = ChatApplication.getInstance().getPackageManager()
                    .getPackageInfo(ChatApplication.getInstance().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // The hotline address comes from the hotlineMail resource and the app name from app_name.
        // No result is checked before the confirmation alert.
        manager.sendMailHotline(email, getString(R.string.hotlineMail), title, message,
                getString(R.string.app_name), versionName, MobileUtils.getMobileIdentifier(),
                MobileUtils.getScreenSizeInPx(), MobileUtils.getScreenDensityName(),
                MobileUtils.getAndroidVersion(), MobileUtils.getModelInformations(), MobileUtils.getNetworkClass());

        ViewUtils.alert(getString(R.string.contactHotlineMailSent));
        // Closing right after the alert means a new message needs a new dialog.
        dismiss();
    }
}
