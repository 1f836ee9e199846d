/*
 * Runs the home screen of the chat app, where a user signs in with a nickname and password,
 * creates an account, or signs in through Facebook or Google. When the screen is created it
 * disables the four entry views, then runs a chain of checks on worker threads: blocked IP
 * address, then country redirect, then location permission. Each step posts a Message through the
 * inherited sendMessage, and updateView reads msg.arg1 to start the next step or re-enable the
 * views. Social sign-in goes through loadSocialProfile, which loads the app configuration, looks
 * up stored identifiers by email and signs in through the shared manager. A successful sign-in
 * ends in updateLastRTDNProductsState, which opens either an on-hold subscription dialog or the
 * menu. The Ogury consent answer, given in the middle of that chain, decides what consent is
 * passed to the ad SDKs before they are started.
 */
package com.m123.chat.android.library.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.CallResult;
import com.m123.chat.android.library.bean.UserIdentifiers;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.view.PictureLoader;
import com.mngads.MNGAdsFactory;
import com.mngads.listener.MNGAdsSDKFactoryListener;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

/**
 * Cette classe est la classe principal de l'application elle gère l'affichage des boutons 
 * Identifiez vous, Créer un compte, connexion Facebook et connexion google permettant l'identification
 * de l'utilisateur.
 *
 */
public class MainActivity extends SignInActivity implements MNGAdsSDKFactoryListener {

    /**
     * Log tag used by every Log call in this activity, including the consent and country-check
     * error paths.
     */
    private static final String TAG = "MainActivity";

    /**
     * Set in onCreate before any click handler can run, and used by every analytics call here:
     * screen views, login events and consent answers.
     */
    private FirebaseAnalytics firebaseAnalytics;

    // Key code for runtime permissions.
    private static final int PERMISSION_REQUEST = 11;

    /**
     * Boutons et conteneurs
     */
    private Button buttonMainConnection;
    /**
     * This button, the create-account button and the two social login layouts are always enabled
     * or disabled together as one group, so a second entry path cannot start while a sign-in or a
     * check is running.
     */
    private Button buttonMainCreateAccount;
    private LinearLayout linearLayoutMainFacebookLogin;
    private LinearLayout linearLayoutMainGoogleLogin;

    // For SNS
    // For Google
    private GoogleSignInClient googleSignInClient = null;
    /**
     * Handles the Google sign-in screen's result. It is registered in onCreate because the
     * platform only accepts activity-result registrations before the activity reaches the started
     * state.
     */
    ActivityResultLauncher<Intent> googleSignInActivtyResultLauncher;
    // For Facebook
    private CallbackManager callbackManager;

    /**
     * Cette methode permet d'asssurer la creation de la view
     * et les initialisation et d'affecter listner sur les bouttons .
     *
     * @param savedInstanceState Cette savedInstanceState Si l'activité est réinitialisée après
     *                           avoir été fermée, cet ensemble contient les données contenues dans
     *                           onSaveInstanceState (Bundle).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The picture loader singleton is thrown away and rebuilt, and both of its caches are
        // emptied, so no album or picture from an earlier session is shown once the home screen is
        // back.
        super.onCreate(savedInstanceState);
        PictureLoader.clearInstance();
        PictureLoader pictureLoader = PictureLoader.getInstance(this);
        pictureLoader.clearAlbumCache();
        pictureLoader.clearPictureCache();

        // The analytics instance is created before registerActivityCallBack and the click
        // listeners, because their callbacks track events through it.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AnalyticsUtils.updateAppVersionUserProperties(firebaseAnalytics, getPackageName());

        // Registration must happen here in onCreate, before the Google click listener can call
        // launch on the launcher.
        registerActivityCallBack();
        configureGoogleSignIn();

        // Inflate the layout
        this.setContentView(R.layout.activity_main);

        // Notification channels exist only from Android 8.0. Creating a channel whose id already
        // exists does not add a second one, so running this on every onCreate is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                // IMPORTANCE_LOW makes notifications on this channel appear without sound.
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_LOW));
            }
        }

        // The views must be looked up before onClickListener attaches listeners to them and before
        // checkUserAccess disables them. Otherwise those calls would act on null fields.
        initComponents();
        onClickListener();

        // This starts the asynchronous chain: IP check, then country check, then permission check.
        // Without a network connection the chain never starts and the buttons stay in the state
        // initComponents left them in.
        checkUserAccess();

        Resources resourcesApp = getResources();
        // The ad SDK listener is only registered when that SDK is not yet initialized and a
        // non-empty Bluestack app id is configured. With an empty id this block does nothing.
        if (!MNGAdsFactory.isInitialized()) {
            String bluestackAppId = resourcesApp.getString(R.string.BLUESTACK_APP_ID);
            if (!TextUtils.isEmpty(bluestackAppId)) {
                MNGAdsFactory.setMNGAdsSDKFactoryListener(this);
                MNGAdsFactory.setDebugModeEnabled(false);
            }
        }
    }

    /**
     * Builds the callback that turns a Google sign-in result into a call to loadSocialProfile, or
     * into an error alert that re-enables the entry views.
     */
    private void registerActivityCallBack() {
        googleSignInActivtyResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // When the returned Task holds a failure, getResult below throws
                        // ApiException, and the catch block handles it.
                        Task<GoogleSignInAccount> task =
                                GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                        // The progress bar is hidden before the result is checked. On success,
                        // loadSocialProfile shows it again for the server sign-in.
                        ViewUtils.activeProgressBar(progressBar, false);
                        try {
                            GoogleSignInAccount account =
                                    task.getResult(ApiException.class);
                            // Signed in successfully, show authenticated UI.
                            String email = account.getEmail();
                            String firstName = account.getDisplayName();
                            // Google gives no gender, so null is passed, and false marks the
                            // source as Google for the login event and the account-creation
                            // screen.
                            loadSocialProfile(email, firstName, null, false);
                        } catch (ApiException e) {
                            // The ApiException status code indicates the detailed failure reason.
                            // Please refer to the GoogleSignInStatusCodes class reference for more information.
                            Log.e(TAG, "Google signInResult :failed code=" + e.getStatusCode());
                            // A generic network-failure message is shown for any Google error
                            // code. The code itself only goes to the log.
                            ViewUtils.alert(ChatApplication
                                    .getInstance()
                                    .getString(R.string.httpFailure));
                            ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                                    buttonMainConnection,
                                    buttonMainCreateAccount,
                                    linearLayoutMainFacebookLogin,
                                    linearLayoutMainGoogleLogin)), true);
                        }
                    }
                });
    }

    /**
     * Callback from the ad SDK factory, registered in onCreate. Success and failure are only
     * logged and do not change the screen.
     */
    @Override
    public void onMNGAdsSDKFactoryDidFinishInitializing() {
        Log.d(TAG, "MNGAds SDK Factory Did Finish Initializing");
    }

    @Override
    public void onMNGAdsSDKFactoryDidFailInitialization(Exception exception) {
        // Bluestack SDK init fail
        Log.d(TAG, "MNGAdsSDKFactoryDidFailInitialization: " + exception);
    }

    @Override
    public void onMNGAdsSDKFactoryDidResetConfig() {
        // Bluestack SDK reset the config
        Log.d(TAG, "MNGAds SDK Factory Did Finish Initializing");
    }

    /**
     * ChatApplication.activityResumed here and activityPaused in onPause are paired, so the
     * application can tell whether this screen is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(
                firebaseAnalytics,
                "Home",
                getClass().getSimpleName()
        );
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    /**
     * Reports the activity start to Google Analytics after super.onStart. onStop reports the stop
     * before calling super.onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        super.onStop();
    }

    /**
     * Reacts to the step codes that worker threads and callbacks post through sendMessage. Every
     * branch except REDIRECT and the inherited codes hides the progress bar, and the branches that
     * end a flow re-enable the four entry views.
     */
    @Override
    protected void updateView(Message msg) {
        if (msg != null) {
            // A null message is ignored. Codes that have no case here, such as the MSG_TYPE_TOAST
            // posted by updateErrorMessage, fall through without effect in this method.
            switch (msg.arg1) {
                // Ends a sign-in attempt that did not move to another screen, by restoring the
                // entry views and hiding the progress bar.
                case MSG_TYPE_END:
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
                // msg.obj carries "appName,url" as built in checkCountryAuthorized. On success
                // this case returns before the entry views are re-enabled, because the redirect
                // dialog ends with finishing the activity.
                case MSG_TYPE_DIALOG_REDIRECT_GOOGLE_PLAY:
                    ViewUtils.activeProgressBar(progressBar, false);
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            StringTokenizer st = new StringTokenizer(result, ",");
                            String appName = st.nextToken();
                            String urlRedirection = st.nextToken();
                            redirectAppDialog(appName, urlRedirection);
                            return;
                        } catch (Exception e) {
                            // When the string has fewer than two comma-separated tokens, nextToken
                            // throws, and the method returns without showing a dialog or
                            // re-enabling the views.
                            return;
                        }
                    }
                    break;
                // The account needs activation: the user is told so, and the activity moves on to
                // the VIP entrance screen.
                case MSG_TYPE_DIALOG_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    ViewUtils.alert(ChatApplication
                            .getInstance()
                            .getString(R.string.activationAccountNotActivated));
                    goToVIPEntranceActivity();
                    break;
                // Posted by updateLastRTDNProductsState with the SKU of the first subscription in
                // state 5 as msg.obj.
                case MSG_TYPE_DIALOG_SUBSCRIPTION_ON_HOLD:
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    onHoldSubscriptionDialog((String) msg.obj);
                    break;
                // Posted after a sign-in has finished and no subscription needs attention. The
                // menu screen opens.
                case MSG_TYPE_GO_TO_NEXT_ACTIVITY:
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    goToMenuActivity();
                    break;
                // The country check passed or failed with an exception. The location permission is
                // checked next.
                case MSG_TYPE_GO_TO_PERMISSIONS_CHECK:
                    ViewUtils.activeProgressBar(progressBar, false);
                    checkPermission();
                    break;
                // The server reported this IP address as blocked. A full-screen alert replaces the
                // normal flow, and its only button closes the activity.
                case MSG_TYPE_ADDRESS_IP_BLOCKED:
                    ViewUtils.activeProgressBar(progressBar, false);
                    displayForbiddenAccessAlert();
                    break;
                // The IP check passed, or threw. The Ogury consent prompt is requested and the
                // country check starts right away, without waiting for the consent answer.
                case MSG_TYPE_GO_TO_COUNTRY_CHECK:
                    ViewUtils.activeProgressBar(progressBar, false);
                    // The answer arrives later in oguryConsentListener, which starts the ad SDKs
                    // whether the answer is a choice or an error.
                    OguryChoiceManager.ask(this, oguryConsentListener);
                    checkCountryAuthorized();
                    break;
                // The last step of the startup chain: the entry views become usable and the
                // progress bar is hidden.
                case MSG_TYPE_VIEWS_ENABLED:
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), true);
                    ViewUtils.activeProgressBar(progressBar, false);
                    break;
            }
        }
    }

    /**
     * Cette methode permet d'initialiser les composants
     */
    private void initComponents() {

        // Looks up the entry views, styles their labels, shows each social login only when its
        // keys are configured, and resets the application's counters.
        linearLayoutMainFacebookLogin = this.findViewById(R.id.linearLayoutMainFacebookLogin);
        linearLayoutMainGoogleLogin = this.findViewById(R.id.linearLayoutMainGoogleLogin);
        final TextView textViewMainFacebookLogin = this.findViewById(R.id.textViewMainFacebookLogin);
        final TextView textViewMainGoogleLogin = this.findViewById(R.id.textViewMainGoogleLogin);
        buttonMainConnection = this.findViewById(R.id.buttonMainConnection);
        buttonMainCreateAccount = this.findViewById(R.id.buttonMainCreateAccount);

        // progressBar is an inherited field. It is assigned here, so any
        // ViewUtils.activeProgressBar call made before this line would receive an unassigned
        // reference.
        progressBar = findViewById(R.id.progressBarConfiguration);
        ViewUtils.activeProgressBar(progressBar, false);

        // The button labels are stored as HTML in resources, so they are parsed rather than set as
        // plain text.
        textViewMainFacebookLogin.setText(Html.fromHtml(this.getString(R.string.homeButtonConnectionFacebook)));
        textViewMainGoogleLogin.setText(Html.fromHtml(this.getString(R.string.homeButtonConnectionGoogle)));

        // Buttons are TextView subclasses, so all four labels can get the app typeface in one
        // call. The list is cleared afterwards because it is only needed for that call.
        ArrayList<TextView> textViews = new ArrayList<TextView>(Arrays.asList(
                buttonMainConnection,
                buttonMainCreateAccount,
                textViewMainFacebookLogin,
                textViewMainGoogleLogin
        ));

        ViewUtils.updateTypeFace(textViews);
        textViews.clear();

        // Each social login layout is visible only when its own configuration is present. With
        // neither present, both are hidden. INVISIBLE keeps the layout space and stops the hidden
        // layout from receiving clicks.
        if (isFacebookSignInAvailable() || isGoogleSignInAvailable()) {
            linearLayoutMainFacebookLogin.setVisibility(isFacebookSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
            linearLayoutMainGoogleLogin.setVisibility(isGoogleSignInAvailable() ? View.VISIBLE : View.INVISIBLE);
        } else {
            linearLayoutMainFacebookLogin.setVisibility(View.INVISIBLE);
            linearLayoutMainGoogleLogin.setVisibility(View.INVISIBLE);
        }
        // The three counters in ChatApplication are reset to 0 every time the home screen is
        // built.
        ChatApplication.getInstance().setCounterIT(0);
        ChatApplication.getInstance().setCounterAction(0);
        ChatApplication.getInstance().setCounterMsgSent(0);
    }

    /**
     * Cette methode permet de rendre cliquab les buttons
     */
    private void onClickListener() {

        // Create-account flow: with a network connection, the entry views are disabled, the
        // location is refreshed, and the app configuration is loaded before CreateAccountActivity
        // opens.
        buttonMainCreateAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Ouvre une nouvelle fenetre
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // Launch CreateAccountActivity screen
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), false);
                    // The progress bar stays visible until MSG_TYPE_VIEWS_ENABLED is handled in
                    // updateView.
                    ViewUtils.activeProgressBar(progressBar, true);

                    // The location is refreshed in the shared manager before any server call, so
                    // later requests and the social account form can read the current latitude and
                    // longitude.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    manager.refreshLocation(locationManager);
                    // The configuration is fetched on an IO thread and delivered on the main
                    // thread. AutoDispose cancels the subscription when the activity's lifecycle
                    // ends, so the callback cannot run against a destroyed screen.
                    manager.getConfigurationApplicationSingle()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MainActivity.this)))
                            .subscribe(new BiConsumer<CallResult, Throwable>() {
                                @Override
                                public void accept(CallResult configurationApplicationResult, Throwable e) {
                                    // When e is non-null the result is null, and the e == null
                                    // test short-circuits before isSuccess is called. The account
                                    // screen opens only after a successful configuration load.
                                    if (e == null && configurationApplicationResult.isSuccess()) {
                                        goToCreateAccountActivity();
                                    }
                                    // MSG_TYPE_VIEWS_ENABLED is posted whether or not the
                                    // configuration load succeeded, so the views are never left
                                    // disabled after this flow.
                                    Message msg = new Message();
                                    msg.arg1 = MSG_TYPE_VIEWS_ENABLED;
                                    sendMessage(msg);
                                }
                            });
                }

            }
        });
        // Nickname and password sign-in. The inherited signInUser(true) does the work, and its
        // outcome comes back through signInComplete or the message codes handled in updateView.
        buttonMainConnection.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    manager.refreshLocation(locationManager);
                    signInUser(true);
                }
            }
        });

        // The progress bar is not shown for Facebook. The entry views are disabled until one of
        // the Facebook callbacks re-enables them, or until loadSocialProfile finishes.
        linearLayoutMainFacebookLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // Disable button (prevent multiple click)
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), false);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    manager.refreshLocation(locationManager);
                    // A fresh CallbackManager is created on each click. onActivityResult forwards
                    // the Facebook login result to it.
                    onFacebookClick();
                }
            }
        });

        // Google sign-in. This layout is only visible when isGoogleSignInAvailable is true, which
        // is also the only case in which googleSignInClient is built.
        linearLayoutMainGoogleLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // Disable button (prevent multiple click)
                    ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                            buttonMainConnection,
                            buttonMainCreateAccount,
                            linearLayoutMainFacebookLogin,
                            linearLayoutMainGoogleLogin)), false);
                    ViewUtils.activeProgressBar(progressBar, true);
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    manager.refreshLocation(locationManager);

                    // When Google already has a signed-in account on this device, its email and
                    // name are used directly, with no sign-in screen.
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(MainActivity.this);

                    if (account != null) {
                        String email = account.getEmail();
                        String firstName = account.getDisplayName();
                        loadSocialProfile(email, firstName, null, false);
                    } else {
                        // With no cached account, the sign-in screen is launched. The result comes
                        // back in the callback set up by registerActivityCallBack.
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        googleSignInActivtyResultLauncher.launch(signInIntent);
                    }
                }
            }
        });
    }

    /**
     * Only Facebook login uses this older result path. Google results arrive through
     * googleSignInActivtyResultLauncher instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass on the activity result to the helper for handling
        if (callbackManager != null) {
            // callbackManager stays null until the first Facebook click, so results for other
            // requests are not forwarded before then.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Cette methode permet d'afficher VipEntranceActivity
     */
    private void goToVIPEntranceActivity() {
        // Opens the VIP entrance screen with a flag asking it to show the activation reminder.
        ViewUtils.activeProgressBar(progressBar, false);

        //Sends data to new activity
        Intent i = new Intent(ChatApplication.getContext(), VipEntranceActivity.class);
        // The flag is passed as the string "true", not as a boolean extra, so the receiving screen
        // has to read it as a string.
        i.putExtra("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER", "true");
        // The intent is not started here. It is handed to VersioningUtils together with the shared
        // manager, which shows a versioning dialog around the navigation.
        new VersioningUtils(MainActivity.this, i, manager).showVersioningDialog();
    }

    /**
     * Both the answer path and the error path pass consent to the vendor SDKs and then start them.
     * Ads are initialized even when the consent prompt fails.
     */
    private final OguryConsentListener oguryConsentListener = new OguryConsentListener() {
        @Override
        public void onComplete(OguryChoiceManager.Answer answer) {
            AnalyticsUtils.trackChoiceManagerAnswerEvent(firebaseAnalytics, answer);
            // Consent is passed before startAdSdks, so each vendor SDK has its consent state
            // before it initializes.
            passConsentToVendorSdks();
            startAdSdks();
        }

        @Override
        public void onError(OguryError oguryError) {
            Log.d(TAG, "oguryConsentListener onError - error: " + oguryError.getErrorCode() + ", " + oguryError.getMessage());
            passConsentToVendorSdks();
            startAdSdks();
        }
    };
    /**
     * Identifiers found for the social email. loadSocialProfile writes this field in its flatMap
     * step and reads it in doOnSuccess to store the login and password, so it is shared between
     * those two steps of one sign-in chain.
     */
    private UserIdentifiers userIdentifiers;

    /**
     * Called once a sign-in has succeeded and the user has at least one subscribed advantage. It
     * checks the server-side subscription states before leaving this screen.
     */
    @Override
    void signInComplete() {
        updateLastRTDNProductsState();
    }

    /**
     * Signs in a user from a social profile. It loads the configuration, maps the email to stored
     * identifiers, and signs in with them. Code 4001 is used here for "no identifiers found for
     * this email", and leads to account creation with the social data pre-filled.
     */
    private void loadSocialProfile(final String email, final String firstName, final String gender,
                                   final boolean isFromFacebook) {
        ViewUtils.activeProgressBar(progressBar, true);

        // The chain runs on an IO thread, up to observeOn, so the identifier lookup and the
        // sign-in request do not block the UI.
        manager.getConfigurationApplicationSingle()
                .flatMap(new Function<CallResult, SingleSource<CallResult>>() {
                    @Override
                    public SingleSource<CallResult> apply(CallResult configurationApplicationResult) {
                        if (configurationApplicationResult.isSuccess()) {
                            // The field is reset on every attempt, so identifiers from an earlier
                            // email are never reused. A null or empty email skips the lookup and
                            // stays null.
                            userIdentifiers = null;
                            if (email != null && email.length() > 0) {
                                userIdentifiers = manager.getProfileIdentifiers(email);
                            }

                            // Example: a Facebook profile without an email gives a null email, so
                            // userIdentifiers stays null, the result carries 4001, and the social
                            // account creation screen opens.
                            if (userIdentifiers == null) {
                                return Single.just(CallResult.withResult(4001));
                            }

                            // The server sign-in uses the found identifiers and the app's
                            // resources.
                            return manager.signInUser(userIdentifiers, getResources());
                        } else {
                            // A failed configuration load becomes an abort result. The subscriber
                            // shows the generic failure message for it.
                            return Single.just(CallResult.abort());
                        }
                    }
                })
                .doOnSuccess(new Consumer<CallResult>() {
                    @Override
                    public void accept(CallResult configurationLoggedUserResult) {
                        if (configurationLoggedUserResult.isSuccess()) {
                            // The nickname and password of a successful sign-in are saved in
                            // preferences. This runs on the IO thread before the result reaches
                            // the main thread.
                            appPreferences.setStringPrefs("PREFERENCES_LOGIN", userIdentifiers.getNickname());
                            appPreferences.setStringPrefs("PREFERENCES_PASSWORD", userIdentifiers.getPassword());
                        }
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MainActivity.this)))
                .subscribe(new BiConsumer<CallResult, Throwable>() {
                    @Override
                    public void accept(CallResult configurationLoggedUserResult, Throwable e) {
                        // An error or an abort both end in the generic failure message, code 1.
                        // The e == null test short-circuits, so a null result is never read.
                        if (e == null && !configurationLoggedUserResult.isAbort()) {
                            // 4001 comes from the missing-identifiers branch above. It is checked
                            // before isSuccess.
                            if (configurationLoggedUserResult.is(4001)) {
                                goToCreateSocialAccountActivity(email, firstName, gender, isFromFacebook);
                            } else if (configurationLoggedUserResult.isSuccess()) {
                                AnalyticsUtils.trackLoginEvent(firebaseAnalytics, (isFromFacebook) ? "facebook" : "google");
                                manager.setUserFromSns(true);
                                // Users with a subscribed advantage go through the
                                // subscription-state check. Other users go through the inherited
                                // activation-reminder check instead.
                                if (manager.isAtLeastOneAdvantageSubscribed()) {
                                    signInComplete();
                                } else {
                                    checkActivationReminderCountThread();
                                }
                            } else {
                                // Any other server code is mapped to a message by
                                // updateErrorMessage, and messageEnd closes the attempt.
                                updateErrorMessage(configurationLoggedUserResult.getResponseCode());
                                messageEnd();
                            }
                        } else {
                            updateErrorMessage(1);
                            messageEnd();
                        }
                    }
                });

    }

    /**
     * Cette methode sert a afficher les erreurs en fonction du code sur les toasts
     *
     * @param codeMessage Sont les codes erreurs retourné par le serveur
     */
    private void updateErrorMessage(final int codeMessage) {
        // Maps a server or local code to a text and posts it as a MSG_TYPE_TOAST message. Code 0
        // maps to an empty text, and no message is posted.
        String message = "";
        switch (codeMessage) {
            // Code 1 is the generic network failure used by loadSocialProfile for errors and
            // aborts. Code 2 maps to the no-internet explanation.
            case 0:
                message = "";
                break;
            case 1:
                message = getString(R.string.httpFailure);
                break;
            case 2:
                message = getString(R.string.noInternetAccessExplanation);
                break;
            case 2007:
                message = getString(R.string.passwordError);
                break;
            case 2011:// Invalid login
                message = getString(R.string.loginError);
                break;
            case 2013:
                message = getString(R.string.passwordNotMatch);
                break;
            case 2096:
                message = getString(R.string.profileDeleted);
                break;
            case 2095:
                message = getString(R.string.profileDeleted);
                break;
            case 2098:
                message = getString(R.string.activationAccountNotActivated);
                break;
            // Code 2033 and every code not listed share the unknown-account message. For example,
            // 4002 would show accountUnknown.
            case 2033:
            default:
                message = getString(R.string.accountUnknown);
                break;
        }

        // Only non-empty texts are posted, so code 0 leaves the screen unchanged.
        if (!TextUtils.isEmpty(message)) {
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_TOAST;
            msg.obj = message;
            sendMessage(msg);
        }
    }

    /**
     * Cette methode permet d'ouvrir la creation de compte avec les informations du reseau social
     */
    private void goToCreateSocialAccountActivity(String email, String firstName, String gender,
                                                 boolean isFacebook) {
        // The entry views are re-enabled first, so they work again if the user comes back from the
        // account creation screen.
        ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                buttonMainConnection,
                buttonMainCreateAccount,
                linearLayoutMainFacebookLogin,
                linearLayoutMainGoogleLogin)), true);

        Bundle data = new Bundle();
        data.putString("FACEBOOK_INFOS", Boolean.toString(isFacebook));
        data.putString("FACEBOOK_INFOS_EMAIL", email);
        // A first name of up to 11 characters gets a random number from 1000 to 9999 appended, as
        // a suggested nickname. For example, "Alice" may become "Alice4821". Longer names and null
        // pass through unchanged.
        data.putString("FACEBOOK_INFOS_FIRSTNAME", ((firstName != null) && (firstName.length() <= 11))
                ? (firstName + ((int) (Math.random() * 9000) + 1000)) : firstName);
        data.putString("FACEBOOK_INFOS_GENDER", gender);
        data.putString("FACEBOOK_INFOS_LATITUDE", manager.getLatitude());
        data.putString("FACEBOOK_INFOS_LONGITUDE", manager.getLongitude());
        // The social data travels as one Bundle under "BUNDLE_DATA", with every value stored as a
        // string, including the Facebook flag and the coordinates taken from the shared manager.
        Intent createSocialAccount = new Intent(ChatApplication.getContext(), CreateSocialAccountActivity.class);
        createSocialAccount.putExtra("BUNDLE_DATA", data);
        // As with the VIP entrance screen, navigation goes through the versioning dialog instead
        // of starting the intent directly.
        new VersioningUtils(MainActivity.this, createSocialAccount, manager).showVersioningDialog();
    }

    /**
     * Cette methode permet de verifier si il y a internet et verifie l'adresse Ip blocker
     */
    private void checkUserAccess() {
        // Without a network connection the startup checks are skipped, and the entry views are not
        // disabled.
        if (ConnectivityUtils.isConnectedAndAvailable()) {
            ViewUtils.setEnabled(new ArrayList<View>(Arrays.asList(
                    buttonMainConnection,
                    buttonMainCreateAccount,
                    linearLayoutMainFacebookLogin,
                    linearLayoutMainGoogleLogin)), false);

            // The result arrives asynchronously in updateView as ADDRESS_IP_BLOCKED or
            // GO_TO_COUNTRY_CHECK, and that handler re-enables the views later.
            checkIPAddressAuthorized();
        }
    }

    /**
     * Cette methode verifie si l'adresse Ip blocker
     */
    private void checkIPAddressAuthorized() {
        // Asks the server on a new thread whether this IP address is blocked. The call would
        // otherwise run on the UI thread.
        ViewUtils.activeProgressBar(progressBar, true);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                // Any exception during the check counts as not blocked, so a network failure does
                // not lock the user out and the chain continues with the country check.
                try {
                    if (manager.isIPAddressBlocked()) {
                        msg.arg1 = MSG_TYPE_ADDRESS_IP_BLOCKED;
                    } else {
                        msg.arg1 = MSG_TYPE_GO_TO_COUNTRY_CHECK;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    msg.arg1 = MSG_TYPE_GO_TO_COUNTRY_CHECK;
                }
                // Exactly one message is posted per check, whichever branch was taken.
                sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * Cette methode permet d'affichger une boite de dialogue spécifique pour les adresse ip bloquer
     * le boutton disconnecte l'utilisteur de l'application
     */
    private void displayForbiddenAccessAlert() {
        // Builds a full-screen dialog from a custom layout for a blocked IP address. Its only
        // action closes this activity.
        String message = ChatApplication.getInstance().getString(R.string.forbiddenIpAddressMessage);
        String title = ChatApplication.getInstance().getString(R.string.forbiddenIpAddressTitle);

        // The title and message resources contain HTML, so both are parsed before they are
        // displayed.
        final View forbiddenAccessView = getLayoutInflater().inflate(R.layout.alert_forbidden_access,
                (ViewGroup) findViewById(R.id.alertdialog_layout_root));

        final TextView textViewTitle = forbiddenAccessView
                .findViewById(R.id.textViewTitle);
        textViewTitle.setText(Html.fromHtml(title));

        final TextView textViewMessage = forbiddenAccessView
                .findViewById(R.id.textViewMessage);
        textViewMessage.setText(Html.fromHtml(message));

        final Button buttonDisconnect = forbiddenAccessView
                .findViewById(R.id.buttonDisconnect);

        ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList(
                textViewTitle,
                textViewMessage,
                buttonDisconnect
        ));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();

        // Disconnect finishes this activity. There is no other way out of the dialog shown here.
        buttonDisconnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // DialogUtils may return null, and in that case no dialog is shown.
        AlertDialog ad = DialogUtils.createCustomViewAlertDialog(MainActivity.this,
                forbiddenAccessView,
                true,
                R.style.whiteFullScreenAlertDialog);
        if (ad != null) {
            ad.show();
        }
    }

    /**
     * Cette methode permet de verifier si il y a internet et executer un thread
     */
    private void checkCountryAuthorized() {
        // Checks on a new thread whether the user's location may use this app, or should be sent
        // to another app.
        ViewUtils.activeProgressBar(progressBar, true);
        Thread t = new Thread(new Runnable() {
            public void run() {
                Message msg = new Message();
                try {

                    // The location is refreshed again inside the thread, because the redirect
                    // decision depends on the current position.
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    manager.refreshLocation(locationManager);

                    // A non-null array of exactly two elements means redirect: element 0 is the
                    // target app's name and element 1 its URL. Any other value lets the user
                    // continue.
                    String[] nameAndUrl = manager.getUrlRedirectIfNotAllowed();

                    // The two parts are joined with a comma, because updateView splits msg.obj on
                    // commas.
                    if (nameAndUrl != null && nameAndUrl.length == 2) {
                        msg.arg1 = MSG_TYPE_DIALOG_REDIRECT_GOOGLE_PLAY;
                        msg.obj = nameAndUrl[0] + "," + nameAndUrl[1];
                    } else {
                        msg.arg1 = MSG_TYPE_GO_TO_PERMISSIONS_CHECK;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "error on checkCountryAuthorized(): " + ex.getMessage());
                    ex.printStackTrace();
                    // Errors here are logged and treated as "allowed", so the chain continues to
                    // the permission check.
                    msg.arg1 = MSG_TYPE_GO_TO_PERMISSIONS_CHECK;
                }

                sendMessage(msg);
            }
        });
        t.start();
    }

    /**
     * Cette methode permet d'affichier un alerte excatement le message de redirection
     *
     * @param appname        nom de l'application de redirection
     * @param urlRedirection url ouverte par le bouton
     */
    private void redirectAppDialog(final String appname, final String urlRedirection) {

        // Opening the URL also finishes this activity, so the user cannot go on chatting here
        // after choosing the redirect.
        DialogInterface.OnClickListener onPositiveButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirection));
                startActivity(intent);
                MainActivity.this.finish();
            }
        };
        // {currentApp} in the description is replaced by this app's name, and {newApp} by the name
        // of the redirect target.
        AlertDialog ad = DialogUtils.createStandardAlertDialog(MainActivity.this,
                getString(R.string.notAllowedToChatRedirectTitle),
                getString(R.string.notAllowedToChatRedirectDescription)
                        .replace("{currentApp}", getString(R.string.app_name))
                        .replace("{newApp}", appname),
                getString(R.string.GOPSButton),
                onPositiveButtonClick,
                true);

        if (ad != null) {
            ad.show();
        }

    }

    /**
     * Verifie la permission de l'application
     */
    private void checkPermission() {
        // Build.VERSION_CODES.M = 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // On Android 6.0 and later, when fine location is not yet granted, the system
            // permission prompt opens. The answer arrives in onRequestPermissionsResult with
            // PERMISSION_REQUEST.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
        } else {
            // Older versions, and users who already granted the permission, reach the end of the
            // startup chain directly.
            Message msg = new Message();
            msg.arg1 = MSG_TYPE_VIEWS_ENABLED;
            sendMessage(msg);
        }
    }

    /**
     * Permet d'interchanger entre != type de permetion d'utilisation de l'application
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass.
        if (requestCode == PERMISSION_REQUEST) {
            // A grant enables the entry views. An empty grantResults, from a cancelled request, is
            // handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Message msg = new Message();
                msg.arg1 = MSG_TYPE_VIEWS_ENABLED;
                sendMessage(msg);
            } else {
                //permission is denied you can show user a dialog saying permission denied
                if (ContextCompat
                        .checkSelfPermission(this,
                                android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // While fine location is still not granted, an explanation dialog is shown.
                    // Its only button asks for the permission again, so the entry views stay
                    // disabled until the user grants it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.locationPermissionRequiredTitle);
                    builder.setMessage(R.string.locationPermissionRequiredText);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The same request code is reused, so the next answer comes back into
                            // this same method.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Google sign-in counts as available only when both the server client id and the secret
     * resources are non-empty.
     */
    private boolean isGoogleSignInAvailable() {
        String serverClientId = getString(R.string.GOOGLE_SERVER_CLIENT_ID);
        String serverClientSecret = getString(R.string.GOOGLE_SERVER_CLIENT_SECRET);
        // This check decides both whether googleSignInClient is built and whether the Google
        // layout is visible. The two therefore stay consistent.
        return !TextUtils.isEmpty(serverClientId) && !TextUtils.isEmpty(serverClientSecret);
    }

    /**
     * With Google unavailable, googleSignInClient stays null.
     */
    private void configureGoogleSignIn() {
        if (isGoogleSignInAvailable()) {
            // The server client id is used both for the ID token request and for the server auth
            // code request. The email scope is requested as well, because loadSocialProfile looks
            // up the user by email.
            googleSignInClient = GoogleSignIn.getClient(this,
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(ChatApplication.getInstance().getString(R.string.GOOGLE_SERVER_CLIENT_ID))
                            .requestServerAuthCode(ChatApplication.getInstance().getString(R.string.GOOGLE_SERVER_CLIENT_ID))
                            .requestEmail()
                            .build());
        }
    }

    /**
     * Facebook login is available only when the facebook_app_id resource is non-empty.
     */
    private boolean isFacebookSignInAvailable() {
        String facebookAppId = getString(R.string.facebook_app_id);
        return !TextUtils.isEmpty(facebookAppId);
    }

    /**
     * Starts a Facebook login that asks for the public_profile and email permissions, then reads
     * the profile through the Graph API and hands it to loadSocialProfile.
     */
    private void onFacebookClick() {
        // Create a new Facebook Callback Manager
        callbackManager = CallbackManager.Factory.create();

        // Set permission required for reading the profile information
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        // Now register the callback manager with the login manager
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            // if the login is successful
            @Override
            public void onSuccess(final LoginResult loginResult) {
                // The Facebook session ends right after the login succeeds. The access token in
                // loginResult still serves the profile request below, and the next click asks the
                // user to log in again.
                LoginManager.getInstance().logOut(); // this will logout from facebook

                // Get the information when connection facebook successfully
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                                // The JSON object is taken from the response itself. When it is
                                // null, nothing further happens in this callback.
                                jsonObject = response.getJSONObject();
                                if (jsonObject != null) {
                                    try {
                                        String email = null;
                                        String firstName = null;
                                        String gender = null;

                                        // Each field is read in its own try block, so a missing
                                        // email, first name or gender only leaves that value null
                                        // and keeps the others.
                                        try {
                                            email = jsonObject.getString("email");
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }

                                        try {
                                            firstName = jsonObject.getString("first_name");
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }

                                        try {
                                            gender = jsonObject.getString("gender");
                                        } catch (Exception exc) {
                                            exc.printStackTrace();
                                        }

                                        // true marks the source as Facebook. A null email here
                                        // leads to the 4001 path and the social account creation
                                        // screen.
                                        loadSocialProfile(email, firstName, gender, true);
                                    } catch (Exception e) {
                                        // Re-enable buttons
                                        ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                                                buttonMainConnection,
                                                buttonMainCreateAccount,
                                                linearLayoutMainFacebookLogin,
                                                linearLayoutMainGoogleLogin)), true);
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                // Only these profile fields are requested from the Graph API, and three of them
                // are used above.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id, first_name, email, gender, locale");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // On cancel, the views are re-enabled without any message.
            @Override
            public void onCancel() {
                // Re-enable buttons
                ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                        buttonMainConnection,
                        buttonMainCreateAccount,
                        linearLayoutMainFacebookLogin,
                        linearLayoutMainGoogleLogin)), true);
            }

            // On a Facebook error, the views are re-enabled and the same generic network-failure
            // alert as for Google is shown.
            @Override
            public void onError(FacebookException e) {
                // Re-enable buttons
                ViewUtils.setEnabled(new ArrayList<>(Arrays.asList(
                        buttonMainConnection,
                        buttonMainCreateAccount,
                        linearLayoutMainFacebookLogin,
                        linearLayoutMainGoogleLogin)), true);
                ViewUtils.alert(ChatApplication
                        .getInstance()
                        .getString(R.string.httpFailure));
            }
        });
    }

    /**
     * Fetches the last subscription states from the server on a new thread, records each one
     * locally, and then posts either the on-hold dialog or the move to the menu.
     */
    private void updateLastRTDNProductsState() {
        new Thread(new Runnable() {
            public void run() {
                final List<LastRTDNProductState> results = manager.getLastRTDNProductsState();
                // A null or empty list posts MSG_TYPE_GO_TO_NEXT_ACTIVITY straight away, so a
                // failed fetch never blocks navigation.
                if (results != null && results.size() > 0) {
                    for (LastRTDNProductState item : results) {
                        // Every item's state is written through BillingUtils before any on-hold
                        // item is chosen, so the stored subscription flags are current whatever
                        // screen comes next.
                        BillingUtils.updateSubscribed(manager, appPreferences, item.getSku(), item.getState());
                    }
                    // keep only the first on-hold subscription (state 5)
                    String sku = null;
                    // Example: with the states skuA=1, skuB=5 and skuC=5, both loops see all three
                    // items, but only skuB is sent to the dialog.
                    for (LastRTDNProductState item : results) {
                        if (item.getState() == 5) {
                            sku = item.getSku();
                            break;
                        }
                    }
                    // No item in state 5 leaves sku null, and the user goes straight to the menu.
                    if (!TextUtils.isEmpty(sku)) {
                        Message msg = new Message();
                        msg.arg1 = MSG_TYPE_DIALOG_SUBSCRIPTION_ON_HOLD;
                        msg.obj = sku;
                        sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.arg1 = MSG_TYPE_GO_TO_NEXT_ACTIVITY;
                        sendMessage(msg);
                    }
                } else {
                    Message msg = new Message();
                    msg.arg1 = MSG_TYPE_GO_TO_NEXT_ACTIVITY;
                    sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Offers to fix an on-hold subscription in the Play Store, or to go on to the menu.
     */
    private void onHoldSubscriptionDialog(final String storeProductName) {
        final String title = getString(R.string.subscriptionOnHoldTitle);
        final String message = getString(R.string.subscriptionOnHoldMessage);
        final String cancelButton = getString(R.string.subscriptionOnHoldNegativeButton);
        final String okButton = getString(R.string.subscriptionOnHoldPositiveButton);

        // The cancel button closes the dialog and continues to the menu, as if no subscription
        // were on hold.
        DialogInterface.OnClickListener onCancelButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                goToMenuActivity();
            }
        };

        // The OK button only opens the Play Store. It does not navigate inside the app and does
        // not close this activity.
        DialogInterface.OnClickListener onOkButtonClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The SKU and this app's package name are put into the subscriptions page URL. For
                // example, sku "vip_month" gives "...?sku=vip_month&package=" followed by the
                // package name.
                String url = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}"
                        .replace("{sku}", storeProductName)
                        .replace("{package}", getPackageName());
                Intent launchPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(launchPlayStore);
            }
        };

        // This dialog passes false as its last flag, where the IP-block and redirect dialogs pass
        // true. DialogUtils may return null, and then nothing is shown.
        AlertDialog ad = DialogUtils.createStandardAlertDialog(
                this,
                title,
                message,
                okButton,
                onOkButtonClick,
                cancelButton,
                onCancelButtonClick,
                false);
        if (ad != null) {
            ad.show();
        }
    }

    /**
     * For each ad vendor, the TCF v2 acceptance that the Ogury choice manager holds for that
     * vendor's id is passed to AdvertisingUtils. It runs after the consent prompt answers, or
     * fails.
     */
    private void passConsentToVendorSdks() {
        AdvertisingUtils.passConsentToVendorSdk(this, AdvertisingUtils.OGURY_APPLOVIN_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_APPLOVIN_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(this, AdvertisingUtils.OGURY_FACEBOOK_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_FACEBOOK_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(this, AdvertisingUtils.OGURY_MOPUB_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_MOPUB_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(this, AdvertisingUtils.OGURY_UNITY_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_UNITY_VENDOR_ID));
    }

    /**
     * Initializes the Google Mobile Ads SDK, with a completion listener that does nothing, and the
     * AppLovin SDK. Both are called only from oguryConsentListener, after the consent values have
     * been passed on.
     */
    private void startAdSdks() {
        // Google
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // AppLovin
        AppLovinSdk.getInstance(this).initializeSdk();
    }
}
