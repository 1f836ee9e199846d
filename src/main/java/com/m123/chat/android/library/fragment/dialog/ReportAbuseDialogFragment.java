/*
 * Asks the user to confirm an abuse report, either on a user's profile when content is null or on
 * one of that user's contents. The user and content come in as parcelable arguments and are read
 * in onCreate. onCreateView picks the message text from whether content is null and puts the
 * user's display name into it. The report button calls the Manager, shows a notice and closes the
 * dialog without waiting for any result.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Content;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.UserUtils;
import com.m123.chat.android.library.utils.ViewUtils;

/**
 * Asks before reporting a user (no content) or one of the user's contents to the moderation.
 */
public class ReportAbuseDialogFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreate. onCreateView dereferences it for the nickname, so a
     * user must be passed.
     */
    private User user;

    /**
     * Null for a profile report.
     */
    private Content content;

    private Manager manager;

    /**
     * newInstance
     *
     * @param user    the reported user
     * @param content the reported content, or null to report the profile
     * @return the ReportAbuseDialogFragment object.
     */
    public static ReportAbuseDialogFragment newInstance(User user, Content content) {
        ReportAbuseDialogFragment reportAbuseDialogFragment = new ReportAbuseDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER", user);
        // Storing a null content is how a profile report is marked; onCreate reads it back as
        // null.
        args.putParcelable("CONTENT", content);
        reportAbuseDialogFragment.setArguments(args);
        return reportAbuseDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            user = getArguments().getParcelable("USER");
            content = getArguments().getParcelable("CONTENT");
        }
        // The Manager is taken from the application singleton, not from the arguments, so it is
        // never part of the saved state.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // The no-title feature has to be requested before the dialog window gets its content,
            // and onCreateView runs before that happens.
            if (getDialog() != null && getDialog().getWindow() != null)
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (NullPointerException e) {

        }

        View view = inflater.inflate(R.layout.dialog_fragment_report_abuse, container);

        TextView textViewTitle = view.findViewById(R.id.textViewReportAbuseTitle);
        TextView textViewText = view.findViewById(R.id.textViewReportAbuseText);
        Button buttonCancel = view.findViewById(R.id.buttonReportAbuseCancel);
        Button buttonReport = view.findViewById(R.id.buttonReportAbuse);

        // The null content check decides between profile wording and media wording, the same test
        // reportAbuseToModeration receives through its content argument.
        String text = ChatApplication.getInstance().getString(content == null ? R.string.reportAbuseProfileText : R.string.reportAbuseMediaText);
        textViewTitle.setText(ChatApplication.getInstance().getString(R.string.reportAbuseTitle));
        // The {pseudo} placeholder is replaced before Html.fromHtml, so markup in the string
        // resource is still rendered around the name.
        textViewText.setText(Html.fromHtml(text.replace("{pseudo}", UserUtils.getPseudoToDisplay(user.getNickname()))));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call returns before the notice is shown and the dialog is closed; nothing
                // here checks the result.
                manager.reportAbuseToModeration(user, content);
                ViewUtils.alert(ChatApplication.getInstance().getString(R.string.reportAbuseSent));
                dismiss();
            }
        });

        return view;
    }
}
