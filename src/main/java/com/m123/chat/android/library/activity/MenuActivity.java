/*
 * Runs the signed-in session. onCreate builds the shared handler, opens billing, shows the message
 * screen and starts the new messages poller; onDestroy stops the poller and the timer and closes
 * billing. Polling, logout, the subscription refresh and the interstitial timer all report to one
 * main-looper WeakRefHandler, and its updateView is where their results reach the views. Screens
 * call back through the public methods to open screens over the current one, count user actions,
 * force a poll, and ask for the banner, interstitials, promotions and the rating prompt.
 */
package com.m123.chat.android.library.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProviders;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Configuration;
import com.m123.chat.android.library.bean.Dialog;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingManager;
import com.m123.chat.android.library.billing.BillingSkuDetails;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.business.thread.InterstitialAdThread;
import com.m123.chat.android.library.fragment.AboutFragment;
import com.m123.chat.android.library.fragment.AdvantagesFragment;
import com.m123.chat.android.library.fragment.MessageFragment;
import com.m123.chat.android.library.fragment.SettingsFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.FacebookUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.promotionalAdvantages.DialogEvent;
import com.m123.chat.android.library.utils.promotionalAdvantages.PromotionalMessage;
import com.m123.chat.android.library.utils.result.ChatResult;
import com.m123.chat.android.library.view.alertDialog.AdvantagePromotionDialog;
import com.m123.chat.android.library.view.alertDialog.RatingDialog;
import com.m123.chat.android.library.view.alertDialog.RatingFeedbackDialog;
import com.m123.chat.android.library.viewmodel.MessageViewModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Menu screen of the connected user. It hosts the screens in R.id.content_frame and opens on the
 * new messages. It polls the new messages, owns the billing client, and paces the banner,
 * interstitial, promotion and rating prompts shown over the screens.
 */
public class MenuActivity extends AppCompatActivity {

    private static final String TAG = "MenuActivity";

    /** what of the InterstitialAdThread tick. */
    private static final int MSG_INTERSTITIAL_TICK = 999014;

    /** arg1 of the reply to recaptchaVerification. */
    private static final int MSG_VERIFIED_RECAPTCHA = 999018;

    /** arg1 of the poller's result: obj = the dialogs read, or null when there was nothing to read. */
    private static final int MSG_NEW_MESSAGES = 1;

    /** arg1 sent once the session is closed. */
    private static final int MSG_LOGOUT = 2;

    /** arg1 sent once the subscriptions are refreshed: arg2 = 1 when the screen must be redrawn. */
    private static final int MSG_ADVANTAGE_UPDATED = 3;

    /** Broadcast the new messages list listens for. */
    private static final String NEW_MESSAGE_EVENT = "com.m123.chat.android.library.NewMessageEvent";

    /** Time between two polls of the new messages, in seconds. */
    private static final int NEW_MESSAGES_PERIOD = 10;

    /** The native ad shown by the current screen (AdvertisingUtils.requestNativeAd). */
    public NativeAd nativeAd;

    /**
     * Shared application Manager, used both on the main thread and by the worker threads.
     */
    private Manager manager;
    private AppPreferences appPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    private BillingManager billingManager;
    /**
     * Receives the message count after each poll is merged.
     */
    private MessageViewModel messageViewModel;
    /**
     * Set in onCreateOptionsMenu; until then it is null and setEnabledMenu does nothing.
     */
    private Menu menu;
    private ProgressBar progressBarMenu;
    private FrameLayout frameLayoutBannerAd;
    /**
     * The only handler for worker replies; the poller and the interstitial timer hold it instead
     * of the activity.
     */
    private WeakRefHandler weakRefHandler;
    /**
     * Null once stopped, and forceUpdateNewMsgThread then does nothing.
     */
    private NewMessagesThread newMessagesThread;
    /**
     * Runs only while an interstitial timer counts; null otherwise, which lets displayInterstitial
     * start a new one.
     */
    private InterstitialAdThread interstitialAdThread;

    /** Set when the interstitial timer ran out; the interstitial shows at the next screen. */
    private boolean interstitialTimeElapsed = false;

    /** Counter of actions when the last interstitial was due. */
    private int counterActionLastInterstitial = 0;

    /** The new messages tip is shown once per session. */
    private boolean widgetPermissionDialogDisplayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Paired with activityDestroyed in onDestroy.
        ChatApplication.activityCreated();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        appPreferences = new AppPreferences(ChatApplication.getContext());
        manager = ChatApplication.getInstance().getManager();
        messageViewModel = ViewModelProviders.of(this).get(MessageViewModel.class);

        progressBarMenu = findViewById(R.id.progressBarMenu);
        frameLayoutBannerAd = findViewById(R.id.frameLayoutBannerAd);
        setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(getString(R.string.app_name)));

        // Must run before the poller is created, because the thread is given this handler.
        initHandler();

        // Connects to Play Billing, loads the products and restores the subscriptions.
        billingManager = new BillingManager(this);
        billingManager.querySubscriptionPurchasesAsync();

        // On recreation the fragment manager restores its own screens, so adding one here would
        // stack a second.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, MessageFragment.newInstance()).commit();
        }

        // A new poller for each activity; forced starts true, so its first pass reads the messages
        // at once.
        newMessagesThread = new NewMessagesThread(manager, weakRefHandler);
        newMessagesThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    @Override
    protected void onDestroy() {
        // The threads are stopped first, so they stop posting replies before the activity is
        // destroyed.
        stopNewMessagesThread();
        stopInterstitialThread();
        // Closes the billing connection opened in onCreate.
        billingManager.endConnection();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        ChatApplication.activityDestroyed();
        super.onDestroy();
    }

    /*
     ==========================================================================================
     *      MENU
     ==========================================================================================
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The advantages item is shown only when the app offers them.
        menu.findItem(R.id.menu_advantages).setVisible(manager.isAdvantageAvailableOnApp());
        this.menu = menu;
        return true;
    }

    /**
     * Menu items are told apart with if/else: the R ids are not constants.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            displayFragment(SettingsFragment.newInstance());
        } else if (id == R.id.menu_advantages) {
            displayFragment(AdvantagesFragment.newInstance());
        } else if (id == R.id.menu_about) {
            displayFragment(AboutFragment.newInstance());
        } else if (id == R.id.menu_logout) {
            logout();
        } else {
            // menu_overflow belongs to the screen that enabled it
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Enable or disable an item of the options menu; a disabled item is hidden
     */
    public void setEnabledMenu(int menuItemId, boolean enabled) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
                menuItem.setVisible(enabled);
            }
        }
    }

    /**
     * Show a screen over the current one, which is hidden and paused (its view is kept: the
     * screens build their lists once per view); Back resumes it
     */
    private void displayFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The screen now in content_frame; it stays in the fragment manager, only hidden.
        Fragment current = fragmentManager.findFragmentById(R.id.content_frame);
        // setMaxLifecycle STARTED pauses the hidden screen without destroying its view; popping
        // the back stack resumes it with the reverse animations.
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                .hide(current).setMaxLifecycle(current, Lifecycle.State.STARTED).add(R.id.content_frame, fragment)
                .addToBackStack(null);
        // After onSaveInstanceState a plain commit throws, so state loss is allowed instead.
        if (fragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
        // Each screen opened counts as one action for the interstitial pacing.
        incrCounterAction();
    }

    /**
     * Close the session in the background, then go back to the home screen, where signing in
     * again goes through the login form
     */
    private void logout() {
        // Cleared first, so auto login is off whatever happens next.
        appPreferences.clearPrefs(AppPreferences.KEY_PREFS_AUTOLOGIN);
        // The poller is stopped before the session is destroyed, so it makes no more server calls.
        stopNewMessagesThread();
        ViewUtils.activeProgressBar(progressBarMenu, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception is only logged, and MSG_LOGOUT is still sent, so the screen
                    // always leaves the session.
                    manager.destroy();
                } catch (Exception e) {
                    Log.e(TAG, "logout: " + e);
                }
                Message message = new Message();
                message.arg1 = MSG_LOGOUT;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    private void goToMainActivity() {
        ViewUtils.activeProgressBar(progressBarMenu, false);
        Intent intent = new Intent(ChatApplication.getContext(), MainActivity.class);
        // Clears the task, so Back from the home screen cannot return to this menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /*
     ==========================================================================================
     *      SHARED WITH THE SCREENS
     ==========================================================================================
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public AppPreferences getAppPreferences() {
        return appPreferences;
    }

    /**
     * Count an action of the user; the interstitials are paced on it
     */
    public void incrCounterAction() {
        // The count lives in ChatApplication, so every screen adds to the same total.
        ChatApplication.getInstance().incrCounterAction();
    }

    /**
     * Poll the new messages now
     */
    public void forceUpdateNewMsgThread() {
        if (newMessagesThread != null) {
            // Wakes the poller, which then reads the messages whatever the counter says.
            newMessagesThread.forceUpdate();
        }
    }

    private void stopNewMessagesThread() {
        if (newMessagesThread != null) {
            // shutdown only sets a flag and wakes the thread; a poll still running finishes, and
            // sends nothing if it ends after this.
            newMessagesThread.shutdown();
            newMessagesThread = null;
        }
    }

    /**
     * Count a display of the rating prompt, which RatingDialog shows on every 4th count until the
     * user rates or refuses for good. A rating under 4 stars opens the feedback form.
     */
    public void isRatingDialogReady() {
        RatingDialog ratingDialog = new RatingDialog(this, firebaseAnalytics);
        ratingDialog.setTitle(getString(R.string.menu_rating_title));
        ratingDialog.setText(getString(R.string.menu_rating_text));
        ratingDialog.setPositiveButtonText(getString(R.string.menu_rating_rate));
        ratingDialog.setNegativeButtonText(getString(R.string.menu_rating_later));
        ratingDialog.setNeutralButtonText(getString(R.string.menu_rating_never));
        // A low rating passes its star count on to the feedback form.
        ratingDialog.setNegativeRatingListener(new RatingDialog.NegativeRatingListener() {
            @Override
            public void onNegativeReview(int rate) {
                displayRatingFeedbackDialog(rate);
            }
        });
        ratingDialog.display();
    }

    private void displayRatingFeedbackDialog(int rate) {
        // The feedback form gets the manager, to send the feedback, and the progress bar, to show
        // while it does.
        RatingFeedbackDialog ratingFeedbackDialog = new RatingFeedbackDialog(this, manager, progressBarMenu);
        ratingFeedbackDialog.setStars(rate);
        ratingFeedbackDialog.setTitle(getString(R.string.menu_ratingFeedback_title));
        ratingFeedbackDialog.setText(getString(R.string.menu_ratingFeedback_text));
        ratingFeedbackDialog.setPositiveButtonText(getString(R.string.menu_ratingFeedback_send));
        ratingFeedbackDialog.setNegativeButtonText(getString(R.string.cancel));
        ratingFeedbackDialog.display();
    }

    /**
     * Tip about the new messages, shown once per session until the user asks not to see it again
     */
    public void showDialogWidgetPermission() {
        // The flag limits the tip to once per activity; the preference, set by the neutral button,
        // hides it for good.
        if (widgetPermissionDialogDisplayed || appPreferences.getBooleanPrefs(AppPreferences.KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW)) {
            return;
        }
        widgetPermissionDialogDisplayed = true;

        // Local subclass: display just builds the dialog, and only the neutral button stores a
        // choice.
        class WidgetPermissionDialog extends com.m123.chat.android.library.view.alertDialog.Dialog {
            WidgetPermissionDialog(Context context) {
                super(context);
            }

            @Override
            public void display() {
                super.build();
            }

            @Override
            public void onNeutralButtonListener() {
                appPreferences.setBooleanPrefs(AppPreferences.KEY_PREFS_WIDGET_NEWMESSAGES_NOT_SHOW, true);
            }
        }

        WidgetPermissionDialog widgetPermissionDialog = new WidgetPermissionDialog(this);
        widgetPermissionDialog.setDialogTitle(getString(R.string.menu_widget_title));
        widgetPermissionDialog.setText(getString(R.string.menu_widget_text));
        widgetPermissionDialog.setPositiveButtonText(getString(R.string.ok));
        widgetPermissionDialog.setNeutralButtonText(getString(R.string.doNotShowAgain));
        widgetPermissionDialog.display();
    }

    /**
     * No verification service is used: the report goes on at once. With a handler, the caller is
     * told with arg1 999018; without one, a message report is sent here.
     *
     * @param view the button of the report
     * @param isUserReport report of a user
     * @param isContentReport report of a user or a picture (album)
     * @param isMessageReport report of a message
     * @param message the message reported
     * @param nickname the nickname of the sender of the message
     */
    public void recaptchaVerification(View view, Handler handler, boolean isUserReport, boolean isContentReport, boolean isMessageReport,
                                      com.m123.chat.android.library.bean.Message message, String nickname) {
        // With a handler, only the reply is sent, and the caller goes on with its report when it
        // receives it.
        if (handler != null) {
            Message msg = new Message();
            msg.arg1 = MSG_VERIFIED_RECAPTCHA;
            handler.sendMessage(msg);
        } else if (isMessageReport && message != null) {
            manager.reportAbuseMessageToModeration(message, nickname);
            ViewUtils.alert(getString(R.string.reportAbuseSent));
        }
    }

    /*
     ==========================================================================================
     *      ADS
     ==========================================================================================
     */
    /**
     * Show the banner, unless the user holds the PP or NA subscription
     */
    public void manageBannerAdVisibility() {
        if (AdvertisingUtils.isAdVisible(manager)) {
            frameLayoutBannerAd.setVisibility(View.VISIBLE);
            // A banner is requested only into an empty frame, so repeated calls do not stack
            // banners.
            if (frameLayoutBannerAd.getChildCount() == 0) {
                AdvertisingUtils.requestBannerAd(this, manager, frameLayoutBannerAd);
            }
        } else {
            // Removing the ad view means a new banner is requested the next time ads are visible.
            frameLayoutBannerAd.removeAllViews();
            frameLayoutBannerAd.setVisibility(View.GONE);
        }
    }

    /**
     * Called at each screen. An interstitial is due once the timer of its rank ran out and the
     * user made the number of actions of its rank (configuration, gaps from the previous one; the
     * last rank repeats). Some ranks offer the NA subscription instead (DialogEvent).
     */
    public void displayInterstitial() {
        Configuration configuration = manager.getConfiguration();
        // No ads for subscribers, and no pacing without a timer list.
        if (!AdvertisingUtils.isAdVisible(manager) || configuration == null
                || configuration.getITRefreshTimers() == null || configuration.getITRefreshTimers().isEmpty()) {
            return;
        }
        // Number of interstitial slots already used, read from ChatApplication.
        int rank = ChatApplication.getInstance().getCounterIT();

        // Phase one starts a single timer for this rank and returns; its tick, handled in
        // updateView, sets interstitialTimeElapsed and stops the thread.
        if (!interstitialTimeElapsed) {
            if (interstitialAdThread == null) {
                interstitialAdThread = new InterstitialAdThread(weakRefHandler, getRankValue(configuration.getITRefreshTimers(), rank));
                interstitialAdThread.start();
            }
            return;
        }
        // Phase two waits for enough actions since the last slot. Example: timers [60, 120] and
        // actions [3, 5]; rank 0 waits for the 60 timer, then 3 actions, and ranks 1 and above
        // wait for 120 and 5. A missing action list gives 0, so the timer alone decides.
        if (ChatApplication.getInstance().getCounterAction() - counterActionLastInterstitial < getRankValue(configuration.getITRefreshActions(), rank)) {
            return;
        }

        // The slot is spent here, before anything is shown, so a failed load still counts.
        interstitialTimeElapsed = false;
        counterActionLastInterstitial = ChatApplication.getInstance().getCounterAction();
        ChatApplication.getInstance().incrCounterIT();

        // The promotion is picked for the new rank; when there is none, an interstitial is loaded.
        PromotionalMessage promotionalMessage = manager.isAdvantageAvailableOnApp()
                ? DialogEvent.getPromotionalMessage(ChatApplication.getInstance().getCounterIT(), manager) : null;
        if (promotionalMessage != null) {
            displayAdvantagePromotionDialog(promotionalMessage);
        } else {
            loadInterstitial();
        }
    }

    /**
     * Value of a rank, the last one for the ranks beyond the list, 0 without list
     */
    private static int getRankValue(List<Integer> values, int rank) {
        if (values == null || values.isEmpty()) {
            return 0;
        }
        // Example with [30, 60, 90]: rank 1 gives 60, and rank 5 gives 90, index min(5, 2).
        return values.get(Math.min(rank, values.size() - 1));
    }

    private void stopInterstitialThread() {
        if (interstitialAdThread != null) {
            // The next displayInterstitial starts a fresh timer if one is needed.
            interstitialAdThread.shutdown();
            interstitialAdThread = null;
        }
    }

    private void loadInterstitial() {
        String adUnitId = getString(R.string.ADMOB_ADS_ID_INTERSTITIAL);
        // No ad unit configured means no interstitial.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        InterstitialAd.load(this, adUnitId, AdvertisingUtils.getAdmobRequest(manager, AdvertisingUtils.AD_INTERSTITIAL), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // The load is asynchronous, so an ad that arrives after the activity started
                // finishing is not shown.
                if (!isFinishing()) {
                    interstitialAd.show(MenuActivity.this);
                }
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load is only logged, and the slot stays spent.
                Log.e(TAG, "Admob Interstitial onAdFailedToLoad: '" + loadAdError.getCode() + "', '" + loadAdError.getMessage() + "'");
            }
        });
    }

    /**
     * Offer the advantage of the promotion (the NA subscription)
     */
    private void displayAdvantagePromotionDialog(PromotionalMessage promotionalMessage) {
        AdvantagePromotionDialog advantagePromotionDialog = new AdvantagePromotionDialog(this);
        advantagePromotionDialog.setDrawableId(promotionalMessage.getDrawableId());
        // The offer always points at the NA subscription product.
        advantagePromotionDialog.setSkuProduct(getString(R.string.NA_SUBSCRIPTION_ID));
        advantagePromotionDialog.setText(promotionalMessage.getText());
        advantagePromotionDialog.setPositiveButtonText(getString(R.string.menu_promotion_discover));
        advantagePromotionDialog.setNegativeButtonText(getString(R.string.menu_rating_later));
        advantagePromotionDialog.setNeutralButtonText(getString(R.string.doNotShowAgain));
        advantagePromotionDialog.display();
    }

    /*
     ==========================================================================================
     *      BILLING
     ==========================================================================================
     */
    /**
     * Start the Play purchase of a subscription; the handler gets arg1 100 with the Purchase
     */
    public void purchaseSubscriptionProduct(BillingSkuDetails billingSkuDetails, Handler handler) {
        try {
            // SkuDetails is rebuilt from the stored JSON; JSON that does not parse throws, and the
            // user is told billing is unavailable.
            billingManager.purchaseFlow(new SkuDetails(billingSkuDetails.getOriginalJson()), handler);
        } catch (Exception e) {
            // no product details from Play: nothing to buy
            Log.e(TAG, "purchaseSubscriptionProduct: " + e);
            ViewUtils.alert(getString(R.string.menu_billing_unavailable));
        }
    }

    /**
     * Give the server the token of a purchase (null: none), read the subscriptions it holds, then
     * show or hide the ads and redraw the screen when they changed
     */
    public void updateAdvantagePurchased(final Purchase purchase) {
        // Ad visibility before the refresh, read on the main thread so a change can be detected
        // afterwards.
        final boolean adVisible = AdvertisingUtils.isAdVisible(manager);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (purchase != null) {
                        // The purchase token goes to the server before the states are read, and
                        // each product of the purchase is tracked.
                        manager.setRTDNPurchaseToken(purchase.getPurchaseToken());
                        for (String sku : purchase.getSkus()) {
                            FacebookUtils.trackPurchaseEventLogger(sku, manager);
                        }
                    }
                    List<LastRTDNProductState> productStates = manager.getLastRTDNProductsState();
                    if (productStates != null) {
                        for (LastRTDNProductState productState : productStates) {
                            // BillingUtils applies each returned product state to the manager and
                            // the preferences.
                            BillingUtils.updateSubscribed(manager, appPreferences, productState.getSku(), productState.getState());
                        }
                    }
                } catch (Exception e) {
                    // A failure is logged and the reply still goes out, so the banner is rechecked
                    // anyway.
                    Log.e(TAG, "updateAdvantagePurchased: " + e);
                }
                Message message = new Message();
                message.arg1 = MSG_ADVANTAGE_UPDATED;
                // Example: no purchase and ads still visible give arg2 0, so the banner is
                // rechecked but the screen is not rebuilt.
                message.arg2 = (purchase != null || adVisible != AdvertisingUtils.isAdVisible(manager)) ? 1 : 0;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Rebuild the view of the current screen
     */
    private void redrawCurrentScreen() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment.isAdded()) {
            // Detach then attach recreates the screen's view so it redraws with the new
            // subscriptions; state loss is allowed because this may run after onSaveInstanceState.
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commitAllowingStateLoss();
        }
    }

    /*
     ==========================================================================================
     *      HANDLER
     ==========================================================================================
     */
    private void initHandler() {
        // A handler left from an earlier call is kept and pointed at this activity.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * Runs on the main thread through WeakRefHandler
     */
    private void updateView(Message msg) {
        // The timer tick is identified by what, not arg1, and is handled before the arg1 switch.
        if (msg.what == MSG_INTERSTITIAL_TICK) {
            interstitialTimeElapsed = true;
            stopInterstitialThread();
            return;
        }
        switch (msg.arg1) {
            case MSG_NEW_MESSAGES:
                // Merged here, as the dialogs' message lists are only changed on the main thread.
                messageViewModel.setMessageCount(manager.updateDialogs((ArrayList<Dialog>) msg.obj));
                // Sent after every poll, even one that read nothing, so listeners hear from each
                // period.
                sendBroadcast(new Intent(NEW_MESSAGE_EVENT));
                break;
            case MSG_ADVANTAGE_UPDATED:
                manageBannerAdVisibility();
                if (msg.arg2 == 1) {
                    redrawCurrentScreen();
                }
                break;
            case MSG_LOGOUT:
                goToMainActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity weakly; messages that arrive once it is finishing are dropped.
     */
    private static class WeakRefHandler extends Handler {
        /**
         * Replaced, not changed in place, by setTarget.
         */
        private WeakReference<MenuActivity> weakReference;

        private WeakRefHandler(MenuActivity activity) {
            // On the main looper, so replies posted from any thread run on the UI thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(activity);
        }

        private void setTarget(MenuActivity activity) {
            weakReference.clear();
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MenuActivity activity = weakReference.get();
            // A cleared reference or a finishing activity drops the message, for example a poll
            // reply that arrives during logout.
            if (activity != null && !activity.isFinishing()) {
                activity.updateView(msg);
            }
        }
    }

    /**
     * Polls the new messages every NEW_MESSAGES_PERIOD seconds, or at once when forced. The
     * messages are read when the server's counter changed, and go to the handler (arg1
     * MSG_NEW_MESSAGES, obj the dialogs), which merges them in the manager.
     */
    private static class NewMessagesThread extends Thread {

        private final Manager manager;
        private final Handler handler;
        /**
         * volatile because the loop reads it outside the lock while shutdown sets it from the main
         * thread.
         */
        private volatile boolean running = true;
        /**
         * Starts true, so the first pass reads without waiting for a counter change; it is guarded
         * by this thread's lock.
         */
        private boolean forced = true;
        /**
         * Counter at the last successful read; null before any read.
         */
        private Integer lastCounter = null;

        private NewMessagesThread(Manager manager, Handler handler) {
            super();
            setName("new-messages");
            // As a daemon, the thread does not keep the process alive.
            setDaemon(true);
            this.manager = manager;
            this.handler = handler;
        }

        @Override
        public void run() {
            while (running) {
                boolean force;
                // The flag is taken and cleared under the lock, and the poll then runs outside it,
                // so forceUpdate and shutdown never wait on the network.
                synchronized (this) {
                    force = forced;
                    forced = false;
                }
                poll(force);
                synchronized (this) {
                    // A force or shutdown that came during the poll skips the wait and is served
                    // at once; otherwise the wait ends after the period or at a notify.
                    if (running && !forced) {
                        try {
                            wait(NEW_MESSAGES_PERIOD * 1000L);
                        } catch (InterruptedException e) {
                            // An interrupt ends the loop the same way shutdown does.
                            running = false;
                        }
                    }
                }
            }
        }

        private void poll(boolean force) {
            try {
                ArrayList<Dialog> dialogs = null;
                ChatResult<Integer> counterResult = manager.getNewMessagesCounter();
                // A failed counter read gives null, so only a forced pass reads the messages.
                Integer counter = counterResult.isOk() ? counterResult.getValue() : null;
                // Example with lastCounter 3: a counter of 3 reads nothing and sends null; a
                // counter of 4 reads the dialogs and stores 4.
                if (force || (counter != null && !counter.equals(lastCounter))) {
                    ChatResult<ArrayList<Dialog>> messagesResult = manager.getNewMessages();
                    if (messagesResult.isOk()) {
                        dialogs = messagesResult.getValue();
                        // Stored only when the read succeeded, so a failed read is retried at the
                        // next change or force; a forced read with a failed counter stores null,
                        // so the next valid counter differs and triggers a read.
                        lastCounter = counter;
                    }
                }
                // A shutdown during the poll cancels the reply.
                if (running) {
                    Message message = new Message();
                    message.arg1 = MSG_NEW_MESSAGES;
                    message.obj = dialogs;
                    handler.sendMessage(message);
                }
            } catch (Exception e) {
                // An exception skips this pass, and the loop goes on.
                Log.e(TAG, "poll: " + e);
            }
        }

        private synchronized void forceUpdate() {
            forced = true;
            // Wakes a waiting loop; a busy one sees forced just before it would wait.
            notify();
        }

        private synchronized void shutdown() {
            running = false;
            // Wakes the loop so it exits without waiting out the rest of the period.
            notify();
        }
    }
}
