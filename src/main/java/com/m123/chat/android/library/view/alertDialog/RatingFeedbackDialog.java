/*
 * Collects written feedback for a star rating and mails it in the background through Manager,
 * together with the app version and device details. The positive hook validates the text; on an
 * error, onClick shows the dialog again so the user can correct it. Otherwise, if the network is
 * available, a worker thread sends the mail and posts a result message. WeakRefHandler delivers
 * that message on the main looper to updateView, which stops the shared progress bar and shows a
 * sent or failure alert. setStars should be called before sending, since the star count goes into
 * the mail title.
 */
package com.m123.chat.android.library.view.alertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.MobileUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;

public class RatingFeedbackDialog extends Dialog {

    /**
     * These codes travel in Message.arg1 from the worker thread to updateView.
     */
    private static final int MSG_RATING_FEEDBACK_SENT = 1;

    private static final int MSG_RATING_FEEDBACK_FAILED = 2;

    private Manager manager;
    private int stars;
    private EditText editTextRatingFeedback;
    private TextView errorTextView;
    /**
     * Supplied by the caller and shown while the mail is being sent; it lives outside the dialog's
     * own view.
     */
    private ProgressBar progressBar;
    private WeakRefHandler weakRefHandler;

    public RatingFeedbackDialog(Context context, Manager manager, ProgressBar progressBar) {
        super(context);
        this.manager = manager;
        this.progressBar = progressBar;
        initHandler();
    }

    /**
     * The constructor calls this once on a fresh object, so the handler is created here; setTarget
     * would rebind an existing handler to this dialog.
     */
    private void initHandler() {
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    @Override
    public void display() {
        LayoutInflater layoutInflater = LayoutInflater.from(this.context);
        View view = layoutInflater.inflate(R.layout.rating_feedback, null);
        errorTextView = view.findViewById(R.id.textRatingError);
        errorTextView.setVisibility(View.INVISIBLE);
        editTextRatingFeedback = view.findViewById(R.id.editRating);
        // Focus goes to the edit box so the user can type at once.
        editTextRatingFeedback.requestFocus();
        super.build(view);
    }

    @Override
    public void onPositiveButtonListener() {
        String feedbackToSend = editTextRatingFeedback.getText().toString();
        // The checks run in order, first for empty text and then for fewer than 15 characters.
        // Either failure shows its error and leaves the error view VISIBLE, which onClick uses to
        // reopen the dialog.
        if (TextUtils.isEmpty(feedbackToSend)) {
            editTextRatingFeedback.requestFocus();
            errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageEmpty));
            errorTextView.setVisibility(View.VISIBLE);
        } else if (feedbackToSend.length() < 15) {
            errorTextView.setText(ChatApplication.getInstance().getString(R.string.contactHotlineMessageInvalid));
            errorTextView.setVisibility(View.VISIBLE);
        } else {
            // For valid text the error view goes INVISIBLE, so onClick lets the dialog close.
            errorTextView.setVisibility(View.INVISIBLE);

            // With no connection nothing is sent and no message is shown, and the dialog still
            // closes.
            if (ConnectivityUtils.isConnectedAndAvailable()) {
                ViewUtils.activeProgressBar(progressBar, true);

                // The mail call runs off the main thread. A completion message is posted even
                // when sending throws, so the progress bar is always turned off; only a mail
                // that went out is reported as sent.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The result starts as sent and is switched to failed only if anything in
                        // the outer try throws.
                        Message message = new Message();
                        message.arg1 = MSG_RATING_FEEDBACK_SENT;
                        try {
                            String versionName = null;
                            PackageInfo packageInfo = null;
                            // A failing version lookup is ignored; versionName then stays null and
                            // is passed on as null.
                            try {
                                PackageManager packageManager = ChatApplication.getInstance().getPackageManager();
                                packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException e) {
                            }
                            if (packageInfo != null) {
                                versionName = packageInfo.versionName;
                            }
                            // The subject is the ratingFeedback_mail_title format filled with the
                            // stars value; the feedback text is read again here, on the worker
                            // thread.
                            manager.sendMailHotline(manager.getUser().getMail(), ChatApplication.getInstance().getString(R.string.hotlineMail), String.format(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_title), stars), editTextRatingFeedback.getText().toString(), ChatApplication.getInstance().getString(R.string.app_name), versionName, MobileUtils.getMobileIdentifier(), MobileUtils.getScreenSizeInPx(), MobileUtils.getScreenDensityName(), MobileUtils.getAndroidVersion(), MobileUtils.getModelInformations(), MobileUtils.getNetworkClass());
                        } catch (Exception e) {
                            e.printStackTrace();
                            message.arg1 = MSG_RATING_FEEDBACK_FAILED;
                        }
                        // Posted from the worker thread; the handler runs updateView on the main
                        // thread.
                        weakRefHandler.sendMessage(message);
                    }
                });
                thread.start();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The base class runs the button hook and then dismisses the dialog.
        super.onClick(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE && errorTextView.getVisibility() == View.VISIBLE) {
            // The positive hook has just run, so a VISIBLE error means validation failed. Showing
            // the dismissed dialog again, posted to the main looper, brings back the same dialog
            // with its view.
            weakRefHandler.post(((AlertDialog) dialog)::show);
        }
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    /**
     * Called on the main thread by the handler; a null message or an unknown arg1 is ignored.
     */
    void updateView(Message message) {
        if (message != null) {
            switch (message.arg1) {
                case MSG_RATING_FEEDBACK_SENT:
                    ViewUtils.activeProgressBar(progressBar, false);
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.ratingFeedback_mail_sent));
                    break;
                case MSG_RATING_FEEDBACK_FAILED:
                    ViewUtils.activeProgressBar(progressBar, false);
                    ViewUtils.alert(ChatApplication.getInstance().getString(R.string.httpFailure));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the dialog only through a WeakReference, so a pending result does not keep it
     * reachable; once the dialog is collected, its messages are dropped.
     */
    private static class WeakRefHandler extends Handler {
        private WeakReference<RatingFeedbackDialog> weakReference;

        private WeakRefHandler(RatingFeedbackDialog ratingFeedbackDialog) {
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(ratingFeedbackDialog);
        }

        private void setTarget(RatingFeedbackDialog ratingFeedbackDialog) {
            // Clears the old reference before pointing at the new dialog.
            weakReference.clear();
            weakReference = new WeakReference<>(ratingFeedbackDialog);
        }

        @Override
        public void handleMessage(Message message) {
            RatingFeedbackDialog dialog = weakReference.get();
            if (dialog != null) {
                dialog.updateView(message);
            }
        }
    }

}
