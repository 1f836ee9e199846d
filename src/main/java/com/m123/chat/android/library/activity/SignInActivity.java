/*
 * Base sign-in screen that runs a sign-in call off the main thread and turns its outcome into
 * integer-coded Messages posted to a main-looper Handler that holds this activity weakly. The
 * handler feeds each message to updateViewInternal, which handles the toast, end, menu and
 * VIP-entrance codes itself and then always passes the message on to the subclass's updateView, so
 * subclasses can react to the remaining codes. onCreate must run before signInUser or
 * checkActivationReminderCountThread, because it creates the preferences, manager and handler they
 * use. Every navigation goes through goToActivity, which hides the progress bar and hands the
 * intent to a versioning dialog.
 */
package com.m123.chat.android.library.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.functions.BiConsumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

public abstract class SignInActivity extends FragmentActivity {

    /**
     * Message codes travel in Message.arg1. Codes 0, 1, 3 and 4 are acted on in
     * updateViewInternal; the others only reach the subclass's updateView.
     */
    protected static final int MSG_TYPE_TOAST = 0;

    protected static final int MSG_TYPE_END = 1;

    /**
     * Private, so only this class sends it; on receipt it triggers signInComplete rather than
     * opening the menu directly.
     */
    private static final int MSG_TYPE_GO_TO_MENU_ACTIVITY = 3;

    private static final int MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY = 4;

    protected static final int MSG_TYPE_DIALOG_REDIRECT_GOOGLE_PLAY = 5;

    protected static final int MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED = 6;

    protected static final int MSG_TYPE_DIALOG_SUBSCRIPTION_ON_HOLD = 7;

    protected static final int MSG_TYPE_GO_TO_NEXT_ACTIVITY = 8;

    protected static final int MSG_TYPE_GO_TO_PERMISSIONS_CHECK = 9;

    protected static final int MSG_TYPE_ADDRESS_IP_BLOCKED = 10;

    protected static final int MSG_TYPE_GO_TO_COUNTRY_CHECK = 11;

    protected static final int MSG_TYPE_VIEWS_ENABLED = 12;

    protected AppPreferences appPreferences;

    protected Manager manager;

    /**
     * Not assigned in this class; ViewUtils.activeProgressBar is given whatever the subclass
     * stores here.
     */
    protected ProgressBar progressBar;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Messages sent through this handler are processed on the main looper, whatever thread sends
     * them.
     */
    protected WeakRefHandler weakRefHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        appPreferences = new AppPreferences(ChatApplication.getContext());
        manager = ChatApplication.getInstance().getManager();
        // The handler must exist before any result arrives, because sendMessage silently drops
        // messages while it is null.
        initHandler();
    }

    protected void signInUser(final boolean allowAutologin){
        // The sign-in call runs on an io thread, and trampoline keeps the callback on that same
        // thread, which is why every UI effect below is sent as a message instead of touching
        // views.
        manager.signInUser(appPreferences,getResources(),allowAutologin)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.trampoline())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new BiConsumer<CallResult, Throwable>() {
                    @Override
                    public void accept(CallResult loginResult, Throwable throwable) throws Exception {
                        // A result counts only when there is no error and it is not aborted; any
                        // other case falls to the else branch.
                        if (throwable == null && !loginResult.isAbort()) {
                            // Response code 4002 is routed to the VIP entrance before the success
                            // flag is even checked.
                            if (loginResult.is(4002)) {
                                messageVipEntrance();
                            } else {
                                if (loginResult.isSuccess()) {
                                    if (manager.isAdvantageAvailableOnApp()) {
                                        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "auto_login");
                                    }
                                    // Users with at least one subscribed advantage go straight to
                                    // the menu and skip the activation reminder check.
                                    if (manager.isAtLeastOneAdvantageSubscribed()) {
                                        Message message = new Message();
                                        message.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
                                        sendMessage(message);
                                    } else {
                                        // Close session when reminder 4/-4
                                        int reminderCount = getActivationReminderCount();
                                        // Example: a count of -4 logs out and shows the
                                        // profile-deleted dialog; a count of 3, or 0 from a failed
                                        // read, goes to the menu.
                                        if (reminderCount == 4 || reminderCount == -4) {
                                            manager.logout();
                                            Message message = new Message();
                                            message.arg1 = MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                                            sendMessage(message);
                                        } else {
                                            Message message = new Message();
                                            message.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
                                            sendMessage(message);
                                        }
                                    }
                                } else {
                                    // A failed, non-aborted sign-in becomes a toast built from the
                                    // response code.
                                    updateErrorMessage(loginResult.getResponseCode());
                                }
                            }
                        } else {
                            // loginResult may be null when an error occurred, hence the guard; an
                            // aborted result, with or without an error, leads to the VIP entrance.
                            if (loginResult != null && loginResult.isAbort()){
                                messageVipEntrance();
                            }
                        }
                        // END is sent on every path and, since the handler processes messages in
                        // order, after any navigation message, so the progress bar is hidden last.
                        messageEnd();
                    }
                });
    }

    /**
     * Codes 2095 and 2096 share one text, and any unlisted code gets the same text as 2033. Code 0
     * maps to an empty string, so no toast is shown.
     */
    private void updateErrorMessage(int responseCode) {
        String message;
        switch (responseCode) {
            case 1:
                message = getString(R.string.httpFailure);
                break;
            case 2:
                message = getString(R.string.noInternetAccessExplanation);
                break;
            case 2007:
                message = getString(R.string.passwordError);
                break;
            case 2011:
                message = getString(R.string.loginError);
                break;
            case 2013:
                message = getString(R.string.passwordNotMatch);
                break;
            case 2098:
                message = getString(R.string.activationAccountNotActivated);
                break;
            case 0:
                message = "";
                break;
            case 2095:
                message = getString(R.string.profileDeleted);
                break;
            case 2033:
                message = getString(R.string.accountUnknown);
                break;
            case 2096:
                message = getString(R.string.profileDeleted);
                break;
            default:
                message = getString(R.string.accountUnknown);
                break;
        }

        if (!TextUtils.isEmpty(message)) {
            Message toastMsg = new Message();
            toastMsg.arg1 = MSG_TYPE_TOAST;
            toastMsg.obj = message;
            sendMessage(toastMsg);
        }
    }

    /**
     * The progress bar is shown on the UI thread, then the reminder count is read on a separate
     * thread and the result comes back as a message.
     */
    protected void checkActivationReminderCountThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewUtils.activeProgressBar(progressBar, true);
            }
        });
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Stays 0 if the read throws, which sends the user to the menu.
                int reminderCount = 0;
                try {
                    reminderCount = manager.getActivationProfileReminderCount();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Message message = new Message();
                if (reminderCount == 4 || reminderCount == -4) {
                    message.arg1 = MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                } else {
                    message.arg1 = MSG_TYPE_GO_TO_MENU_ACTIVITY;
                }
                sendMessage(message);
            }
        }).start();
    }

    /**
     * As in checkActivationReminderCountThread, a read that throws counts 0 and the flow goes to
     * the menu.
     */
    protected int getActivationReminderCount() {
        try {
            return manager.getActivationProfileReminderCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Sent through the handler rather than hiding the bar directly, so it also works from
     * background threads and keeps its place in the message order.
     */
    protected void messageEnd() {
        Message message = new Message();
        message.arg1 = SignInActivity.MSG_TYPE_END;
        sendMessage(message);
    }

    protected void messageVipEntrance() {
        Message message = new Message();
        message.arg1 = SignInActivity.MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY;
        sendMessage(message);
    }

    protected void sendMessage(Message message) {
        // With no handler the message is dropped without error.
        if (getHandler() != null) {
            getHandler().sendMessage(message);
        }
    }

    /**
     * Same null guard as sendMessage; the message is delivered after delayMillis on the main
     * looper.
     */
    protected void sendMessageDelayed(Message message, long delayMillis) {
        if (getHandler() != null) {
            getHandler().sendMessageDelayed(message, delayMillis);
        }
    }

    /**
     * Initialize Handler with Weak Ref
     */
    private void initHandler() {
        // Reusing an existing handler re-points it at this instance, so messages already queued
        // reach the current activity.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Get Handler
     *
     * @return Handler
     */
    protected Handler getHandler() {
        return weakRefHandler;
    }

    /**
     * Runs on the main thread. It is also called for a null message, which is still passed on to
     * updateView.
     */
    void updateViewInternal(Message message) {
        if (message != null) {
            switch (message.arg1) {
                case MSG_TYPE_TOAST:
                    if (message.obj != null) {
                        ViewUtils.alert((String) message.obj);
                    }
                    break;
                case MSG_TYPE_GO_TO_MENU_ACTIVITY:
                    // The subclass decides what completing sign-in means; goToMenuActivity is not
                    // called here.
                    signInComplete();
                    break;
                case MSG_TYPE_END:
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
                case MSG_TYPE_GO_TO_VIP_ENTRANCE_ACTIVITY:
                    goToVIPEntranceActivity();
                    break;
            }
        }
        updateView(message);
    }

    private void goToVIPEntranceActivity() {
        goToActivity(VipEntranceActivity.class);
    }

    /**
     * Update UI
     * @param message
     */
    abstract void updateView(Message message);

    protected void goToMenuActivity() {
        goToActivity(MenuActivity.class);
    }

    /**
     * Go To CreateAccount Activity
     */
    protected void goToCreateAccountActivity() {
        goToActivity(CreateAccountActivity.class);
    }

    /**
     * Go To Activity
     */
    protected void goToActivity(Class<?> target) {
        // The intent uses the application context, and this method never calls startActivity
        // itself; the versioning dialog is given the intent.
        ViewUtils.activeProgressBar(progressBar, false);
        Intent intent = new Intent(ChatApplication.getContext(), target);
        new VersioningUtils(this, intent, manager).showVersioningDialog();
    }

    abstract void signInComplete();

    /**
     * Handler
     */
    protected static class WeakRefHandler extends Handler {
        private WeakReference<SignInActivity> weakReference;

        private WeakRefHandler(SignInActivity activity) {
            // Bound to the main looper so handleMessage always runs on the UI thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(activity);
        }

        private void setTarget(SignInActivity activity) {
            // The old reference is cleared before it is replaced, so it no longer points at the
            // previous activity.
            weakReference.clear();
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SignInActivity activity = weakReference.get();
            // Messages that arrive after the activity has been garbage-collected are ignored.
            if (activity != null) {
                activity.updateViewInternal(msg);
            }
        }
    }

}
