/*
 * Runs the sign-in screen for existing VIP accounts. It checks the login and password fields
 * locally, then uses a background thread to log in through the Manager and join the live chat. It
 * then refreshes subscription states before moving on to MenuActivity. Worker threads never touch
 * views; they post Message objects to handlerMessage, with one of the MSG_TYPE codes in arg1, and
 * that handler runs on the main looper and updates the button, progress bars, error text and
 * dialogs. A second flow, opened from lostIdButton, shows a dialog that asks the Manager to mail
 * the account identifiers to an entered address, and it reports back through the same handler.
 * initComponents must run before any listener or worker fires, because it binds the views they use
 * and creates handlerMessage.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.rtdn.LastRTDNProductState;
import com.m123.chat.android.library.billing.BillingUtils;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DialogUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class VipEntranceActivity extends Activity {
    private Manager manager;
    private AppPreferences appPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    private TextInputLayout pseudoVipTextInputLayout;
    private TextInputLayout passwordVipTextInputLayout;
    private TextInputLayout emailAccountTextInputLayout;
    private EditText pseudoVipEditText;
    private EditText passwordAccountEditText;
    private EditText emailAccountEditText;
    private Button backButton;
    private Button validateVipButton;
    private Button lostIdButton;
    private ProgressBar connectProgressBar;
    private LinearLayout createAccountLinearLayout;
    private TextView errorAccountTextView;
    /**
     * Text shown in errorAccountTextView. The handler, onResume and the login result set it, and
     * resetDisplayError clears it back to null, so updateDisplayError only shows it while it holds
     * nonempty text.
     */
    private String errorAccountDescription;
    /**
     * Replaced on every displayLostIdsDialog call. The handler's lost-id cases read it together
     * with progressBarLostIds and errorlostIdTextView, and those are only posted by
     * sendIdentifiers, which is only started from this dialog's button, so they always belong to
     * the latest dialog.
     */
    private AlertDialog alertDialogLostIds;
    private ProgressBar progressBarLostIds;
    private TextView errorlostIdTextView;
    private String errorlostIdDescription;
    /**
     * Created in initComponents on the main looper; getHandler returns it to worker threads so
     * that all view changes run on the UI thread.
     */
    private Handler handlerMessage;
    /**
     * These codes travel in Message.arg1, not in Message.what, because the handler switches on
     * arg1; a new code must be set in arg1 and differ from every value here.
     */
    private static final int MSG_TYPE_ERROR = 0;
    private static final int MSG_TYPE_ENDCONNECT = 1;
    private static final int MSG_TYPE_ERROR_LOST_ID = 2;
    private static final int MSG_TYPE_LOST_ID_MAIL_SENT = 3;
    private static final int MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED = 4;
    /**
     * Posted by updateLastRTDNProductsState when no refreshed product is in state 5; like code 6,
     * it re-enables the connect button before leaving the screen.
     */
    protected static final int MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD = 7;
    private static final int MSG_TYPE_ERROR_CONTACT_HOTLINE_EMAIL = 5;
    protected static final int MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD = 6;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: appPreferences must exist before checkLocation,
        // which may read it, and initComponents must bind the views and build the handler before
        // loadUserData fills the fields and onListener attaches listeners.
        super.onCreate(savedInstanceState);
        WindowUtils.updateStatusBarColor(getWindow());
        setContentView(R.layout.activity_vip_entrance);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        checkLocation();
        initComponents();
        loadUserData();
        onListener();
    }

    /**
     * Shows the location prompt when the service is missing, when both the GPS and network
     * providers are off, or when the query throws. A device with either provider on is not
     * prompted.
     */
    private void checkLocation() {
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null || (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                showDialogLocation();
            }
        } catch (Exception e) {
            showDialogLocation();
        }
    }

    private void showDialogLocation() {
        // Once this preference is true the prompt never shows again. It is only written from the
        // two dialog buttons, so closing the dialog another way leaves it unchanged.
        if (!appPreferences.getBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW")) {
            AlertDialog alertDialog;
            // ****** configuration dialoguebox ******
            View view = getLayoutInflater().inflate(R.layout.alertdialog_tips, null);
            TextView textViewMessage = view.findViewById(R.id.textViewMessage);
            textViewMessage.setText(ChatApplication.getInstance().getString(R.string.activateGPS));
            CheckBox checkBoxNotShow = view.findViewById(R.id.checkBoxNotShow);
            TextView textViewNotShow = view.findViewById(R.id.textViewNotShow);
            // Tapping the label flips the checkbox, so the whole text acts as part of its touch
            // target.
            textViewNotShow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    checkBoxNotShow.setChecked(!checkBoxNotShow.isChecked());
                }
            });

            final ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList(textViewMessage, textViewNotShow));
            ViewUtils.updateTypeFace(textViews);
            textViews.clear();
            // Title of alertDialog
            String title = getString(R.string.activateGPSTitle);
            // Button.
            String cancelButton = getString(R.string.cancel);
            String activateText = getString(R.string.activate);
            // ***** Action Button *****
            DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterf, int i) {
                    // Stores the checkbox state even on Cancel, so ticking "do not show" and
                    // cancelling suppresses later prompts.
                    appPreferences.setBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW", checkBoxNotShow.isChecked());
                    dialogInterf.cancel();
                }
            };

            DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterf, int i) {
                    // The preference is stored before leaving for the system settings, so the
                    // choice holds even if the user never comes back to this screen.
                    appPreferences.setBooleanPrefs("PREFERENCES_GPS_ACTIVATION_NOT_SHOW", checkBoxNotShow.isChecked());
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            };
            // The dialog is shown only when a non-null dialog comes back; otherwise nothing
            // appears and no preference is written.
            alertDialog = DialogUtils.createCustomMapAlertDialog(this, title, view, activateText,
                    onClickListenerPositive, cancelButton,
                    onClickListenerNegative);
            if (alertDialog != null) {
                alertDialog.show();
            }
        }
    }

    private void initComponents() {
        TextView titleTextView = findViewById(R.id.titleTextView);
        TextView descriptionTextView = findViewById(R.id.descriptionTextView);
        backButton = findViewById(R.id.backButton);
        TextView alreadyVipTextView = findViewById(R.id.alreadyVipTextView);
        pseudoVipTextInputLayout = findViewById(R.id.pseudoVipTextInputLayout);
        pseudoVipEditText = findViewById(R.id.pseudoVipEditText);
        passwordVipTextInputLayout = findViewById(R.id.passwordVipTextInputLayout);
        passwordAccountEditText = findViewById(R.id.passwordAccountEditText);
        lostIdButton = findViewById(R.id.lostIdButton);
        errorAccountTextView = findViewById(R.id.errorAccountTextView);
        validateVipButton = findViewById(R.id.validateVipButton);
        TextView notVipTextView = findViewById(R.id.notVipTextView);
        TextView createAccountTextView = findViewById(R.id.createAccountTextView);
        connectProgressBar = findViewById(R.id.connectProgressBar);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the form does not
        // shift when ViewUtils.activeProgressBar toggles it during a login.
        connectProgressBar.setVisibility(View.INVISIBLE);
        createAccountLinearLayout = findViewById(R.id.createAccountLinearLayout);
        // These strings are parsed as HTML, so markup in the resources is rendered as styled text
        // and not shown literally.
        titleTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceTitle)));
        alreadyVipTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceAlreadyVip)));
        notVipTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceNotVip)));
        validateVipButton.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceConnect)));
        createAccountTextView.setText(Html.fromHtml(ChatApplication.getInstance().getString(R.string.vipEntranceCreateAccount)));

        final ArrayList<TextView> textViews = new ArrayList<>();
        textViews.add(titleTextView);
        textViews.add(descriptionTextView);
        textViews.add(alreadyVipTextView);
        textViews.add(notVipTextView);
        textViews.add(pseudoVipEditText);
        textViews.add(passwordAccountEditText);
        textViews.add(validateVipButton);
        textViews.add(createAccountTextView);
        textViews.add(lostIdButton);
        // The font change is applied to every text view and input at once; the temporary list is
        // cleared afterwards because it is no longer needed.
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
        // Bound to the main looper, so messages sent from the login, subscription and lost-id
        // threads are handled on the UI thread, where the views may be changed.
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A value of arg1 that matches no case is ignored without any effect.
                switch (msg.arg1) {
                    case MSG_TYPE_ERROR:
                        // msg.obj is the message string chosen by loginUser or connectUser; it is
                        // stored first because updateDisplayError reads the field, not the
                        // message.
                        errorAccountDescription = (String) msg.obj;
                        updateDisplayError();
                        break;
                    // Posted when every login thread ends, whether it succeeded, failed or threw,
                    // so the button always comes back and the spinner stops.
                    case MSG_TYPE_ENDCONNECT:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        break;
                    case MSG_TYPE_ERROR_LOST_ID:
                        // On a failure the dialog stays open: the spinner hides, the error appears
                        // in the dialog and Send is enabled again so the user can retry.
                        progressBarLostIds.setVisibility(View.GONE);
                        errorlostIdDescription = (String) msg.obj;
                        errorlostIdTextView.setVisibility(View.VISIBLE);
                        errorlostIdTextView.setText(errorlostIdDescription);
                        alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        break;
                    // On success a non-empty confirmation is shown as an alert, the dialog is
                    // closed if it is still showing, and the keyboard is hidden. A failure while
                    // closing the dialog is swallowed so that the keyboard is still hidden.
                    case MSG_TYPE_LOST_ID_MAIL_SENT:
                        progressBarLostIds.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty((String) msg.obj)) {
                            ViewUtils.alert((String) msg.obj);
                        }
                        try {
                            if (alertDialogLostIds != null && alertDialogLostIds.isShowing()) {
                                alertDialogLostIds.dismiss();
                            }
                        } catch (Exception ignored) {
                            // do nothing.
                        }
                        KeyboardUtils.hide(getCurrentFocus());
                        break;
                    // Reached when the activation reminder count is 4 or -4. The worker has
                    // already called manager.logout, and it is called again here before the
                    // not-activated error is shown.
                    case MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        errorAccountDescription = getString(R.string.activationAccountNotActivated);
                        manager.logout();
                        updateDisplayError();
                        break;
                    case MSG_TYPE_ERROR_CONTACT_HOTLINE_EMAIL:
                        // msg.obj is a string; an empty or null value shows nothing.
                        String message = (String) msg.obj;
                        if (!TextUtils.isEmpty(message)) {
                            ViewUtils.alert(message);
                        }
                        break;
                    // msg.obj is the sku of the first product found in state 5; the dialog it
                    // opens decides whether the user leaves for the menu or the Play Store.
                    case MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        // On Hold
                        final String storeProductName = (String) msg.obj;
                        displayDialogSubscriptionHold(storeProductName);
                        break;
                    case MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD:
                        validateVipButton.setEnabled(true);
                        ViewUtils.activeProgressBar(connectProgressBar, false);
                        // Not on Hold
                        goToMenuActivity();
                        break;
                }
            }
        };
    }

    /**
     * The fields are filled only when both a login and a password are stored; if one of them is
     * missing, both fields stay empty.
     */
    private void loadUserData() {
        String login = appPreferences.getStringPrefs("PREFERENCES_LOGIN");
        String password = appPreferences.getStringPrefs("PREFERENCES_PASSWORD");
        if (!TextUtils.isEmpty(login) && !TextUtils.isEmpty(password)) {
            pseudoVipEditText.setText(login);
            // Keeps the keyboard from opening over the filled form; the password is then filled
            // the same way.
            KeyboardUtils.close(pseudoVipEditText);
            passwordAccountEditText.setText(password);
        }

    }

    private void onListener() {
        // Same slide-out animation as onBackPressed.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });
        // Each field gets its own watcher, which clears errors on every edit and validates the
        // field it was built for.
        pseudoVipEditText.addTextChangedListener(new MyTextWatcher(pseudoVipEditText));

        passwordAccountEditText.addTextChangedListener(new MyTextWatcher(passwordAccountEditText));

        // While focused, the password is shown as visible-password text; when focus leaves, it
        // goes back to masked password input.
        passwordAccountEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    passwordAccountEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    passwordAccountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        lostIdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                displayLostIdsDialog();
            }
        });

        // Leaves for CreateAccountActivity and finishes this screen, so Back from there does not
        // return here.
        createAccountLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Intent i = new Intent(ChatApplication.getContext(), CreateAccountActivity.class);
                startActivity(i);
                finish();
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // Validation stops at the first empty field, so only one field error shows at a time. When
        // there is no connection the click does nothing more: there is no spinner and no message.
        validateVipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hide the keyboard
                KeyboardUtils.hide(getCurrentFocus());
                resetDisplayError();
                // validate pseudo
                if (!validatePseudo()) {
                    return;
                }
                if (!validatePassword()) {
                    return;
                }
                // Check connectivity
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // The button is disabled before the thread starts so that a second tap cannot
                    // start a parallel login; only a handler message enables it again.
                    validateVipButton.setEnabled(false);
                    ViewUtils.activeProgressBar(connectProgressBar, true);
                    // Manager calls block, so they run here. Each step posts its own error message
                    // when it fails and returns false, which stops the chain at that step.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Boolean success = loginUser();
                                if (success) {
                                    // CONNECT USER TO THE CHAT
                                    success = connectUser();
                                    if (success) {
                                        // Subscribers skip the activation reminder check and go
                                        // straight to saving credentials and refreshing their
                                        // products.
                                        if (manager.isAtLeastOneAdvantageSubscribed()) {
                                            saveUserData();
                                            updateLastRTDNProductsState();
                                        } else {
                                            // Check if activation reminder profile is in progress
                                            int profileReminderCount = getActivationProfileReminderCount();
                                            // A count of exactly 4 or -4 logs the user out and
                                            // reports the not-activated error instead of saving
                                            // credentials. Any other value, for example 0 or 3,
                                            // continues as a normal login.
                                            if (profileReminderCount == 4 || profileReminderCount == -4) {
                                                manager.logout();
                                                final Message message = new Message();
                                                message.arg1 = MSG_TYPE_DISPLAY_ACTIVATION_ACCOUNT_PROFILE_DELETED;
                                                getHandler().sendMessage(message);
                                            } else {
                                                saveUserData();
                                                updateLastRTDNProductsState();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Sent in every case, even while updateLastRTDNProductsState is still
                            // running on its own thread, so its later message may arrive after
                            // this one.
                            final Message message = new Message();
                            message.arg1 = MSG_TYPE_ENDCONNECT;
                            getHandler().sendMessage(message);
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Runs on its own thread, started from the login thread. It first applies every product's last
     * state through BillingUtils.updateSubscribed, and only then looks for state 5, so all
     * products are refreshed before any dialog. Example: states (a,1), (b,5), (c,5) update all
     * three and report b only. A null or empty list goes straight to the not-on-hold path, which
     * opens the menu.
     */
    private void updateLastRTDNProductsState() {
        new Thread(new Runnable() {
            public void run() {
                String onHoldProductName = null;
                // Update last RTDN
                List<LastRTDNProductState> lastRTDNProductStates = manager.getLastRTDNProductsState();
                if (lastRTDNProductStates != null && lastRTDNProductStates.size() > 0) {
                    // Refresh products
                    for (LastRTDNProductState lastRTDNProductState : lastRTDNProductStates) {
                        BillingUtils.updateSubscribed(manager, appPreferences, lastRTDNProductState.getSku(), lastRTDNProductState.getState());
                    }
                    // Display on hold dialog product that has status on hold (state 5)
                    for (LastRTDNProductState lastRTDNProductState : lastRTDNProductStates) {
                        // The first match wins and the loop ends; later products in state 5 are
                        // not reported.
                        if (lastRTDNProductState.getState() == 5) {
                            onHoldProductName = lastRTDNProductState.getSku();
                            break;
                        }
                    }
                    if (!TextUtils.isEmpty(onHoldProductName)) {
                        final Message message = new Message();
                        message.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_ON_HOLD;
                        message.obj = onHoldProductName;
                        getHandler().sendMessage(message);
                    } else {
                        final Message message = new Message();
                        message.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD;
                        getHandler().sendMessage(message);
                    }
                } else {
                    final Message message = new Message();
                    message.arg1 = MSG_TYPE_DISPLAY_SUBSCRIPTION_NOT_ON_HOLD;
                    getHandler().sendMessage(message);
                }
            }
        }).start();


    }

    /**
     * Both buttons are wired here: the negative one closes the dialog and continues to the menu,
     * and the positive one opens the Play Store subscriptions page for the product while keeping
     * this screen open.
     */
    private void displayDialogSubscriptionHold(final String storeProductName) {
        String title = getString(R.string.subscriptionOnHoldTitle);
        String message = getString(R.string.subscriptionOnHoldMessage);
        String cancelButton = getString(R.string.subscriptionOnHoldNegativeButton);
        String acceptButton = getString(R.string.subscriptionOnHoldPositiveButton);
        // ***** Action Button *****
        DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterf, int i) {
                dialogInterf.cancel();
                goToMenuActivity();
            }
        };

        DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // Plain text substitution: sku "abc" in package "x.y" gives the subscriptions URL
                // ending in "sku=abc&package=x.y".
                final String url = "https://play.google.com/store/account/subscriptions?sku={sku}&package={package}"
                        .replace("{sku}", storeProductName)
                        .replace("{package}", getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        };
        AlertDialog alertDialog = DialogUtils.createStandardAlertDialog(this, title, message, acceptButton, onClickListenerPositive, cancelButton, onClickListenerNegative, false);
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Each call inflates fresh views and overwrites the shared lost-id fields, so earlier dialogs
     * are no longer reachable from the handler.
     */
    private void displayLostIdsDialog() {
        // ****** configuration dialoguebox ******
        View view = getLayoutInflater().inflate(R.layout.alertdialog_lost_ids, null);
        emailAccountTextInputLayout = view.findViewById(R.id.emailAccountTextInputLayout);

        emailAccountEditText = view.findViewById(R.id.emailAccountEditText);
        emailAccountEditText.addTextChangedListener(new MyTextWatcher(emailAccountEditText));

        errorlostIdTextView = view.findViewById(R.id.errorlostIdTextView);
        progressBarLostIds = view.findViewById(R.id.progressBarLostIds);
        // The dialog starts with no spinner and no error; errorlostIdDescription is reset with
        // them so an earlier failure does not carry over.
        progressBarLostIds.setVisibility(View.GONE);
        errorlostIdDescription = null;
        errorlostIdTextView.setVisibility(View.GONE);

        final ArrayList<TextView> textViews = new ArrayList<>(Collections.singletonList(emailAccountEditText));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
        // Title of alertDialog
        String title = getString(R.string.sendIdsTitle);
        // Button.
        String cancelButton = getString(R.string.cancel);
        String sendIdsButton = getString(R.string.sendIds);
        // ***** Action Button *****
        DialogInterface.OnClickListener onClickListenerNegative = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterf, int i) {
                dialogInterf.cancel();
            }
        };
        // Left empty on purpose. AlertDialog's own button handling would close the dialog after a
        // tap, so the real listener is placed on the button after show, once getButton returns it,
        // and the dialog then stays open while sending.
        DialogInterface.OnClickListener onClickListenerPositive = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterf, int i) {
                // Replaced after show so that the dialog stays open
            }
        };
        alertDialogLostIds = DialogUtils.createCustomMapAlertDialog(this, title, view, sendIdsButton,
                onClickListenerPositive, cancelButton,
                onClickListenerNegative);
        if (alertDialogLostIds != null) {
            alertDialogLostIds.show();
            // Send starts enabled; the click below disables it until the handler reports a failure
            // or closes the dialog.
            alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // hide the keyboard
                    KeyboardUtils.hide(getCurrentFocus());
                    errorlostIdDescription = null;
                    errorlostIdTextView.setVisibility(View.GONE);
                    // Disabled so that repeated taps cannot send several requests while one is
                    // running.
                    alertDialogLostIds.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    // Check key board
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        // Hides the keyboard tied to the email field's window token, in addition
                        // to the focus-based hide above.
                        imm.hideSoftInputFromWindow(emailAccountEditText.getWindowToken(), 0);
                    }
                    // The address is trimmed but not validated here; even an empty string goes to
                    // the Manager, and its result code chooses the message shown.
                    sendIdentifiers(emailAccountEditText.getText().toString().trim());
                }
            });
        }
    }

    /**
     * Watches one field. Any edit clears the login error and, once a lost-id dialog exists, its
     * error too. afterTextChanged then validates the field by its view id, so clearing a field at
     * once shows its empty-field error and moves focus to it.
     */
    private class MyTextWatcher implements TextWatcher {
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            resetDisplayError();
            // Null until the first lost-id dialog is opened, so the check lets the login fields'
            // watchers run before that.
            if (errorlostIdTextView != null) {
                errorlostIdDescription = null;
                errorlostIdTextView.setVisibility(View.GONE);
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void afterTextChanged(Editable editable) {
            if (view.getId() == R.id.pseudoVipEditText) {
                validatePseudo();
            } else if (view.getId() == R.id.passwordAccountEditText) {
                validatePassword();
            } else if (view.getId() == R.id.emailAccountEditText) {
                validateEmail();
            }
        }
    }

    /**
     * Validating pseudo
     */
    private boolean validatePseudo() {
        // Reads the text through the layout's EditText. Empty text sets the layout error and takes
        // focus; non-empty text turns the error off, which also drops the space it reserved. Used
        // both by the watcher and by the connect click, where false stops the login.
        String username = pseudoVipTextInputLayout.getEditText() != null ? pseudoVipTextInputLayout.getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(username)) {
            pseudoVipTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.loginEmpty));
            requestFocus(pseudoVipTextInputLayout.getEditText());
            return false;
        } else {
            pseudoVipTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    /**
     * Validating password
     */
    private boolean validatePassword() {
        // Same rules as validatePseudo, applied to the password layout and its empty-password
        // message.
        String password = passwordVipTextInputLayout.getEditText() != null ? passwordVipTextInputLayout.getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(password)) {
            passwordVipTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.passwordEmpty));
            requestFocus(passwordVipTextInputLayout.getEditText());
            return false;
        } else {
            passwordVipTextInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    private void validateEmail() {
        // Returns nothing and is only called from the email watcher, so it marks the field but
        // never blocks sending.
        String email = emailAccountTextInputLayout.getEditText() != null ? emailAccountTextInputLayout.getEditText().getText().toString() : null;
        if (TextUtils.isEmpty(email)) {
            emailAccountTextInputLayout.setError(ChatApplication.getInstance().getString(R.string.emailEmpty));
            requestFocus(emailAccountTextInputLayout.getEditText());
        } else {
            emailAccountTextInputLayout.setErrorEnabled(false);
        }
    }

    /**
     * Focus view
     *
     * @param view The view
     */
    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reset display error
     */
    private void resetDisplayError() {
        errorAccountDescription = null;
        errorAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Update display error
     */
    private void updateDisplayError() {
        // A null or empty description leaves the view as it is; otherwise the text is parsed as
        // HTML and shown.
        if (!TextUtils.isEmpty(errorAccountDescription)) {
            errorAccountTextView.setVisibility(View.VISIBLE);
            errorAccountTextView.setText(Html.fromHtml(errorAccountDescription));
        }
    }

    /**
     * Runs on the login thread. Code 0 from Manager.login is success; each listed nonzero code
     * picks its own message resource, 2095 and 2096 share one, and any other value falls back to
     * accountUnknown. On failure it posts MSG_TYPE_ERROR with that text and returns false.
     */
    private Boolean loginUser() {
        String errorDesc = "";
        int result = manager.login(pseudoVipEditText.getText().toString(), passwordAccountEditText.getText().toString());

        switch (result) {
            case 0:// no error
                return true;
            case 2098:
                errorDesc = getString(R.string.activationAccountNotActivated);
                break;
            case 2007:
                errorDesc = getString(R.string.passwordError);
                break;
            case 2011:
                errorDesc = getString(R.string.loginError);
                break;
            case 2033:
                errorDesc = getString(R.string.accountUnknown);
                break;
            case 2013:
                errorDesc = getString(R.string.passwordNotMatch);
                break;
            case 2095:
            case 2096:
                errorDesc = getString(R.string.profileDeleted);
                break;
            default:
                errorDesc = getString(R.string.accountUnknown);
                break;
        }
        if (!TextUtils.isEmpty(errorDesc)) {
            final Message message = new Message();
            message.arg1 = MSG_TYPE_ERROR;
            message.obj = errorDesc;
            getHandler().sendMessage(message);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Connect the user to the live chat at the current position.
     *
     * @return true on success, false otherwise (an error message is posted)
     */
    private Boolean connectUser() {
        // Joins the live chat at the position the Manager holds; any nonzero result is reported as
        // an HTTP failure through MSG_TYPE_ERROR, and false stops the login chain.
        String errorDesc = "";
        int result = manager.connectToLive(manager.getLatitude(), manager.getLongitude());
        switch (result) {
            case 0: // No error;
                return true;
            default:// http failure
                errorDesc = getString(R.string.httpFailure);
                break;
        }
        if (!TextUtils.isEmpty(errorDesc)) {
            final Message message = new Message();
            message.arg1 = MSG_TYPE_ERROR;
            message.obj = errorDesc;
            getHandler().sendMessage(message);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Go to menu activity
     */
    private void goToMenuActivity() {
        // The login event is logged before leaving; finish removes this screen, so Back from the
        // menu does not return here.
        AnalyticsUtils.trackLoginEvent(firebaseAnalytics, "screen_login");
        final Intent i = new Intent(ChatApplication.getContext(), MenuActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    /**
     * Save user data
     */
    private void saveUserData() {
        // First save the preferences
        this.appPreferences.setStringPrefs("PREFERENCES_LOGIN", pseudoVipEditText.getText().toString());
        // The values are read from the fields again when saving, so what was typed is stored as
        // is, and the auto-login flag is set with them. loadUserData reads these same two keys
        // back on the next launch.
        this.appPreferences.setStringPrefs("PREFERENCES_PASSWORD", passwordAccountEditText.getText().toString());
        this.appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
    }

    /**
     * Called on the UI thread: it shows the dialog spinner, then asks the Manager on a worker
     * thread. Result 0 posts MSG_TYPE_LOST_ID_MAIL_SENT with the confirmation text; 2004 and 2016
     * pick their own messages, and any other value is reported as an HTTP failure via
     * MSG_TYPE_ERROR_LOST_ID.
     */
    private void sendIdentifiers(final String email) {
        progressBarLostIds.setVisibility(View.VISIBLE);
        progressBarLostIds.animate();
        new Thread(new Runnable() {
            public void run() {
                String errorDesc = "";
                int error = manager.sendIdentifiers(email);
                switch (error) {
                    case 0: // success
                        errorDesc = "";
                        break;
                    case 2004:
                        errorDesc = getString(R.string.emailInvalid);
                        break;
                    case 2016:
                        errorDesc = getString(R.string.emailUnknown);
                        break;
                    default:// error in http
                        // failure
                        errorDesc = getString(R.string.httpFailure);
                        break;
                }
                if (!TextUtils.isEmpty(errorDesc)) {
                    final Message message = new Message();
                    message.arg1 = MSG_TYPE_ERROR_LOST_ID;
                    message.obj = errorDesc;
                    getHandler().sendMessage(message);
                } else {
                    final Message message = new Message();
                    message.arg1 = MSG_TYPE_LOST_ID_MAIL_SENT;
                    // arg2 is set here, but the handler only reads arg1 and obj.
                    message.arg2 = 1;
                    message.obj = getString(R.string.sendIdentifiers);
                    getHandler().sendMessage(message);
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // Uses the same slide-out animation as the back button.
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

    /**
     * Gives the worker threads the main-looper handler.
     */
    private Handler getHandler() {
        return handlerMessage;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with ChatApplication.activityPaused in onPause.
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Log in", getClass().getSimpleName());
        // The Manager is fetched again on every resume instead of relying on the one taken in
        // onCreate.
        this.manager = ChatApplication.getInstance().getManager();
        // Any error left from an earlier attempt is hidden whenever the screen comes back.
        errorAccountTextView.setVisibility(View.GONE);
        Bundle bundle = getIntent().getExtras();
        // Applies only to non-subscribers launched with the reminder extra equal to "true", in any
        // letter case. The not-activated error shows at once, while logout runs on a worker thread
        // whose failures are only printed.
        if (!manager.isAtLeastOneAdvantageSubscribed() && bundle != null && !TextUtils.isEmpty(bundle.getString("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER")) && bundle.getString("BUNDLE_DATA_ACTIVATION_REMINDER_PROFILE_REMINDER").equalsIgnoreCase("true")) {
            // Activation reminder pending: show the error and log the profile out
            errorAccountDescription = getString(R.string.activationAccountNotActivated);
            new Thread(new Runnable() {
                public void run() {
                    try {
                        manager.logout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            updateDisplayError();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Analytics is told about the stop before the superclass handles it, mirroring onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Passes the Manager's count through; the login thread compares it with 4 and -4.
     */
    private int getActivationProfileReminderCount() {
        return manager.getActivationProfileReminderCount();
    }

}
