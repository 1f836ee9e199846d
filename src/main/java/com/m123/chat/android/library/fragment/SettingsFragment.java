/*
 * Shows the settings screen inside a MenuActivity host and ties it to stored preferences, push
 * messaging, consent tools and navigation. onCreate gets the manager and preferences. onCreateView
 * finds the views, styles them, requests ads and attaches listeners. onResume refreshes tracking
 * and the toolbar, then copies stored values into the toggles, so the views must exist before the
 * listeners or loadSettings use them. The toggles write their state back to AppPreferences, and
 * the notification toggle also deletes or fetches the Firebase Messaging token. The profile and
 * account rows push new fragments over this one, and the privacy row opens the Ogury consent form,
 * whose result is passed on to the ad SDKs.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.DeleteProfileDialogFragment;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.ogury.cm.OguryChoiceManager;
import com.ogury.cm.OguryConsentListener;
import com.ogury.core.OguryError;

import java.util.ArrayList;
import java.util.Arrays;

/*
* Fragment displaying the settings menu.
*/
public class SettingsFragment extends Fragment {

    /** Log Tag. */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Set to 12 in onCreate and passed to MyProfileFragment.newInstance; loadAds passes the same
     * value to requestNativeAd.
     */
    private int rootFragment;

    /**
     * Taken from the application in onCreate and again on every onResume; loadAds passes it to the
     * native ad request.
     */
    private Manager manager;

    /** Les préférences de l'utilisateur. */
    private AppPreferences appPreferences;

    /** Notification switcher toggle button. */
    private ToggleButton toggleButtonMyAlertNotification;

    /** Vibrator switcher toggle button. */
    private ToggleButton toggleButtonMyAlertVibrate;

    /** My profile title Text View. */
    private TextView textViewMyProfile;

    /** My profile Image View. */
    private ImageView imageViewMyProfile;

    /** My profile Relative Layout. */
    private RelativeLayout relativeLayoutMyProfile;

    /** My account title Text View. */
    private TextView textViewMyAccount;

    /** My account Image View. */
    private ImageView imageViewMyAccount;

    /** The delete button to remove the current profile. */
    private Button buttonMyAccountDelete;

    /** My privacy settings Relative Layout. */
    private RelativeLayout relativeLayoutMyPrivacySettings;

    /*
    * Static method to instantiate a fragment.
    */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
        rootFragment = 12;
        // Created here so the listeners and loadSettings normally find it set; each of them still
        // rebuilds it from the application context if it is null.
        appPreferences = new AppPreferences(ChatApplication.getContext());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Analytics tracking
        if (getActivity() != null) {
            // The cast requires the host to be a MenuActivity; any other activity would throw
            // ClassCastException here and at every other MenuActivity cast in this class.
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Settings", SettingsFragment.this.getClass().getSimpleName());
        }

        // Read again on every resume, so the field holds whatever manager the application has now,
        // not only the one seen in onCreate.
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            // Configuration de la ToolBar
            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.parametersMenu)));
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // In the lifecycle this runs after onCreateView, so the toggle and delete-button fields
        // are already bound; if it ran before the view existed it would throw
        // NullPointerException.
        loadSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The order below matters: initComponents fills the view fields that onClickEvent attaches
        // listeners to. The inflated view is not attached to container because the fragment
        // manager adds it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings, container, false);
        // Without this call onPrepareOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        // Initialisation des composants.
        initComponents(rootView);

        // Chargement d'annonces publicitaires
        loadAds();

        // Listeners & Services
        onClickEvent();

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Disables the host's overflow menu item while this screen prepares the options menu; the
        // menu belongs to the host, and this fragment only switches the item.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialisation des composants de la vue.
     */
    private void initComponents(final ViewGroup rootView) {

        // Settings Title Text View.
        TextView textViewMyAlerts = rootView.findViewById(R.id.textViewSettingsMyAlerts);

        // Vibrator Title Text View.
        TextView textViewMyAlertVibrator = rootView.findViewById(R.id.textViewSettingsMyAlertVibrator);

        // Notification Title Text View.
        TextView textViewMyAlertNotification = rootView.findViewById(R.id.textViewSettingsMyAlertNotification);

        // My privacy settings title Text View.
        TextView textViewMyPrivacySettings = rootView.findViewById(R.id.textViewSettingsMyPrivacySettings);

        // My profile title Text View.
        textViewMyProfile = rootView.findViewById(R.id.textViewSettingsMyProfile);

        // My profile Image View.
        imageViewMyProfile = rootView.findViewById(R.id.imageViewSettingsMyProfile);

        // My account title Text View.
        textViewMyAccount = rootView.findViewById(R.id.textViewSettingsMyAccount);

        // My account Image View.
        imageViewMyAccount = rootView.findViewById(R.id.imageViewSettingsMyAccount);

        // My privacy settings Relative Layout.
        relativeLayoutMyPrivacySettings = rootView.findViewById(R.id.relativeLayoutMyPrivacySettings);

        // My profile Relative Layout.
        relativeLayoutMyProfile = rootView.findViewById(R.id.relativeSettingsLayoutMyProfile);

        // Vibrator switcher toggle button.
        toggleButtonMyAlertVibrate = rootView.findViewById(R.id.toggleButtonSettingsMyAlertVibrate);

        // ToggleButton notify me of new messages.
        toggleButtonMyAlertNotification = rootView.findViewById(R.id.toggleButtonSettingsMyAlertNotification);

        // Button to delete the current profile.
        buttonMyAccountDelete = rootView.findViewById(R.id.settingsMyAccountDeleteButton);

        // Gathers all six title views, including the four held only in locals, so one call
        // restyles them; the list is cleared afterwards because nothing else keeps it.
        ArrayList<TextView> myTextViewList = new ArrayList<>(Arrays.asList(textViewMyAlerts,
                textViewMyProfile, textViewMyAccount, textViewMyAlertVibrator,
                textViewMyAlertNotification, textViewMyPrivacySettings));

        ViewUtils.updateTypeFace(myTextViewList);
        myTextViewList.clear();

        // The privacy row is shown only when Ogury reports that the consent form can be edited;
        // otherwise it is set to GONE, so it also takes no space in the layout.
        relativeLayoutMyPrivacySettings.setVisibility((!OguryChoiceManager.isEditAvailable()) ? View.GONE : View.VISIBLE);
    }

    /**
     * Updates the banner ad visibility and requests a native ad for this screen.
     */
    private void loadAds() {
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).manageBannerAdVisibility();

            // The 12 is the same value stored in rootFragment, and -1 is passed through unchanged;
            // AdvertisingUtils interprets both.
            AdvertisingUtils.requestNativeAd((MenuActivity) getActivity(), manager, 12, -1);
        }
    }

    /**
     * Set listeners to handle user interactions.
     */
    private void onClickEvent() {
        // My profile Relative Layout.
        relativeLayoutMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row, its title and its icon all lead to the same navigation, so a tap
                // anywhere on the entry opens the profile screen.
                goToProfileSettings();
            }
        });

        // My profile title Text View.
        textViewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileSettings();
            }
        });

        // My profile Image View.
        imageViewMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToProfileSettings();
            }
        });

        // My account title Text View.
        textViewMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccountSettings();
            }
        });

        // My account Image View.
        imageViewMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToAccountSettings();
            }
        });

        // Delete profile
        buttonMyAccountDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null) {
                    // Uses the activity's fragment manager, not this fragment's child manager, so
                    // the dialog is owned by the host and registered under the tag
                    // fragment_delete_profile.
                    FragmentManager fragManager = getActivity().getSupportFragmentManager();
                    try {
                        DeleteProfileDialogFragment
                                .newInstance()
                                .show(fragManager, "fragment_delete_profile");
                    } catch (Exception ex) {

                    }
                }
            }
        });

        // Vibrator switcher toggle button.
        toggleButtonMyAlertVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This listener fires on every change of checked state, including setChecked from
            // loadSettings when the stored value differs from the current one. In that case a
            // resume writes the same preference back and increments the action counter.
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (appPreferences == null) {
                    appPreferences = new AppPreferences(ChatApplication.getContext());
                }
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR", isChecked);

                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });

        // Notification switcher toggle button.
        toggleButtonMyAlertNotification.setOnClickListener(new View.OnClickListener() {
            // A click listener, not a checked-change listener, so only user taps reach this code
            // and loadSettings' setChecked never touches the token. By the time onClick runs, the
            // ToggleButton has already flipped, so isChecked gives the new state.
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Bundle params = new Bundle();
                    params.putBoolean("activation", toggleButtonMyAlertNotification.isChecked());
                    ((MenuActivity) getActivity()).getFirebaseAnalytics().logEvent("settings_notification_change", params);
                }

                if (appPreferences == null) {
                    appPreferences = new AppPreferences(ChatApplication.getContext());
                }
                // Stored before the token work, so the preference holds the user's choice even if
                // fetching the token later fails.
                appPreferences.setBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", toggleButtonMyAlertNotification.isChecked());

                if (! toggleButtonMyAlertNotification.isChecked()) {
                    // Switching notifications off deletes the registration token, so this install
                    // gets no pushes until a new token is fetched.
                    FirebaseMessaging.getInstance().deleteToken();
                } else {
                    // getToken is asynchronous; the listener runs when the task completes,
                    // possibly after the user has left this screen, and writes through the
                    // appPreferences field.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (task.isSuccessful()) {
                                        // Get new FCM registration token
                                        String token = task.getResult();
                                        appPreferences.setStringPrefs("PREFERENCES_NOTIFICATIONS_TOKEN_ID", token);
                                    } else {
                                        // On failure only a warning is logged, so the stored token
                                        // id keeps its earlier value while the notification
                                        // preference stays true.
                                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                    }
                                }
                            });
                }

                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });

        // My privacy settings Relative Layout.
        relativeLayoutMyPrivacySettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OguryChoiceManager.edit reopens the consent form and reports back through
                // oguryConsentListener. The action counter below goes up on every tap made while
                // an activity is present, whatever the form's outcome.
                if (getActivity() != null) {
                    // Manage the edit of the privacy policy form
                    OguryChoiceManager.edit(getActivity(), oguryConsentListener);
                }

                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        });
    }

    /**
     * Watches for the privacy form result & passes consent to vendors.
     */
    private final OguryConsentListener oguryConsentListener = new OguryConsentListener() {
        // The answer is recorded in analytics before consent is passed on, and only while an
        // activity is attached.
        @Override
        public void onComplete(final OguryChoiceManager.Answer answer) {
            // Analytics tracking
            if (getActivity() != null) {
                AnalyticsUtils.trackChoiceManagerAnswerEvent(((MenuActivity) getActivity()).getFirebaseAnalytics(), answer);
            }

            passConsentToVendorSdks();
        }

        // An error still passes consent on, so the SDKs receive whatever state TcfV2 holds at that
        // moment even when the form fails.
        @Override
        public void onError(final OguryError oguryError) {
            Log.d(TAG, "oguryConsentListener onError - " + "error: " + oguryError.getErrorCode() + ", " + oguryError.getMessage());

            passConsentToVendorSdks();
        }
    };

    /**
     * Passes the TCFv2 consent state of each vendor to the advertising SDKs.
     */
    private void passConsentToVendorSdks() {
        // Each of the four calls reads the TCF v2 acceptance for one vendor id and hands that
        // boolean to that vendor's SDK; a new vendor needs another call of the same form.
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), AdvertisingUtils.OGURY_APPLOVIN_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_APPLOVIN_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), AdvertisingUtils.OGURY_FACEBOOK_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_FACEBOOK_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), AdvertisingUtils.OGURY_MOPUB_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_MOPUB_VENDOR_ID));
        AdvertisingUtils.passConsentToVendorSdk(getActivity(), AdvertisingUtils.OGURY_UNITY_VENDOR_ID,
                OguryChoiceManager.TcfV2.isAccepted(AdvertisingUtils.OGURY_UNITY_VENDOR_ID));
    }

    /**
     * Display profile settings.
     */
    private void goToProfileSettings() {
        if (getActivity() != null) {
            // Passes rootFragment (12) to the new profile screen; the instance is built even when
            // the guard below skips the transaction.
            Fragment fragment = MyProfileFragment.newInstance(rootFragment);

            FragmentManager fragMngr = getActivity().getSupportFragmentManager();

            // A profile screen already shown on top is not stacked again by repeated taps.
            if (!(fragMngr.findFragmentById(R.id.content_frame) instanceof MyProfileFragment)) {
                try {
                    // add keeps this fragment under the new one, and addToBackStack lets Back pop
                    // it; the four animations are enter, exit, pop-enter and pop-exit.
                    fragMngr.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, fragment)
                            .addToBackStack(null).commit();
                } catch (IllegalStateException e) {
                    // commit throws IllegalStateException once the activity has saved its state;
                    // the retry commits anyway, accepting that the transaction may be lost if the
                    // activity is later restored.
                    fragMngr.beginTransaction()
                            .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                            .add(R.id.content_frame, fragment)
                            .addToBackStack(null).commitAllowingStateLoss();
                }

                // The counter goes up only when a profile screen was actually pushed, not on taps
                // the guard ignored.
                if (getActivity() != null) {
                    ((MenuActivity) getActivity()).incrCounterAction();
                }
            }
        }
    }

    /**
     * Display account settings.
     */
    private void goToAccountSettings() {
        if (getActivity() != null) {
            // Unlike the profile path, nothing checks for an account screen already on top, so
            // each tap adds another instance and another back-stack entry.
            Fragment fragment = SettingsAccountFragment.newInstance();

            FragmentManager fragMngr = getActivity().getSupportFragmentManager();

            try {
                fragMngr.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(null).commit();
            } catch (IllegalStateException e) {
                // Same state-loss fallback as in goToProfileSettings.
                fragMngr.beginTransaction()
                        .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                        .add(R.id.content_frame, fragment)
                        .addToBackStack(null).commitAllowingStateLoss();
            }

            if (getActivity() != null) {
                ((MenuActivity) getActivity()).incrCounterAction();
            }
        }
    }

    /**
     * Loading settings.
     */
    private void loadSettings() {
        if (appPreferences == null) {
            appPreferences = new AppPreferences(ChatApplication.getContext());
        }
        // Read on every resume, so the toggle follows any change to the stored preference made
        // while this screen was away.
        this.toggleButtonMyAlertVibrate.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_VIBRATOR"));

        // The delete button is made visible on every load, whatever visibility the layout gives
        // it.
        this.buttonMyAccountDelete.setVisibility(View.VISIBLE);

        // This setChecked does not trigger the notification click listener, so restoring the state
        // never deletes or fetches a token and logs no analytics event.
        toggleButtonMyAlertNotification.setChecked(appPreferences.getBooleanPrefs("PREFERENCES_PROFILE_NOTIFICATIONS", true));
    }
}
