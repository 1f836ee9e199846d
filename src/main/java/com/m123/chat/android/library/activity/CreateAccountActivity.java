/*
 * Builds the form, the main-looper handler and the listeners, in that order, then starts the
 * country load. The device's country, kept in countryAndSubdivision, preselects a country, and
 * that selection starts a department load. A create click checks the fields on the main thread,
 * then reads every value and hands them to one worker. That worker checks the e-mail, creates the
 * profile, saves the credentials, signs in and connects. Each worker only posts a Message; the
 * views and the countries and departments lists change only in handlerMessage, after the reply
 * arrives.
 */
package com.m123.chat.android.library.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ConnectivityUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.KeyboardUtils;
import com.m123.chat.android.library.utils.VersioningUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.utils.WindowUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Account creation form: the fields Manager.createProfile takes. On success the new credentials
 * are saved, the user is signed in and taken to MenuActivity (through VersioningUtils).
 * Work runs on plain threads that report back as Messages whose arg1 is one of the MSG_TYPE_ codes.
 */
public class CreateAccountActivity extends Activity {
    /**
     * Shared application Manager; the worker threads call it, and department loads lock on it.
     */
    private Manager manager;
    /**
     * Receives the login, the password and the auto-login flag once the profile is created.
     */
    private AppPreferences appPreferences;
    private FirebaseAnalytics firebaseAnalytics;
    private TextInputLayout pseudoCreateAccountTextInputLayout;
    private TextInputLayout passwordCreateAccountTextInputLayout;
    private TextInputLayout emailCreateAccountTextInputLayout;
    protected EditText pseudoCreateAccountEditText;
    private EditText passwordCreateAccountEditText;
    protected EditText emailCreateAccountEditText;
    protected RadioGroup sexCreateAccountRadioGroup;
    private Spinner dayCreateAccountSpinner;
    private Spinner monthCreateAccountSpinner;
    private Spinner yearCreateAccountSpinner;
    private Spinner countryCreateAccountSpinner;
    private Spinner departmentCreateAccountSpinner;
    private RadioGroup searchSexCreateAccountRadioGroup;
    private Spinner searchTypeCreateAccountSpinner;
    private Spinner datingTypeCreateAccountSpinner;
    private CheckBox acceptEmailsCreateAccountCheckBox;
    private Button validateCreateAccountButton;
    private ProgressBar createAccountProgressBar;
    private TextView errorCreateAccountTextView;
    /**
     * Text of the form-wide error; set before updateDisplayError and cleared by resetDisplayError
     * on every edit and click.
     */
    private String errorAccountDescription;
    /**
     * Written by the countries thread and read on the main thread after MSG_TYPE_COUNTRIES_LOADED;
     * country spinner positions index into it.
     */
    private ArrayList<Country> countries;
    /**
     * Replaced only by a department reply that matches the selected country; department spinner
     * positions index into it.
     */
    private ArrayList<Department> departments;
    /**
     * Country ISO3 code and subdivision id of the device, used to preselect country and department.
     */
    private String[] countryAndSubdivision;
    /**
     * Position given to ConnectToLive; the social form takes the one put in its extras.
     */
    protected String latitude;
    protected String longitude;
    /**
     * Sent to createProfile, and given to the manager after a successful connection.
     */
    protected boolean userFromSns = false;
    /**
     * Created in initComponents; getHandler gives it to every worker thread.
     */
    private Handler handlerMessage;
    /**
     * Codes travel in arg1, not what, and handlerMessage dispatches on them.
     */
    private static final int MSG_TYPE_ERROR = 0;
    private static final int MSG_TYPE_ENDCONNECT = 1;
    private static final int MSG_TYPE_ERROR_EMAIL = 2;
    private static final int MSG_TYPE_COUNTRIES_LOADED = 3;
    private static final int MSG_TYPE_DEPARTMENTS_LOADED = 4;
    private static final int MSG_TYPE_ACCOUNT_CREATED = 5;
    /**
     * Oldest age offered in the year list.
     */
    private static final int MAX_AGE = 100;

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtils.updateStatusBarColor(getWindow());
        setContentView(R.layout.activity_create_account);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        manager = ChatApplication.getInstance().getManager();
        appPreferences = new AppPreferences(ChatApplication.getContext());
        // The manager's position is the default passed to connectToLive; a subclass may overwrite
        // these fields after this method returns.
        latitude = manager.getLatitude();
        longitude = manager.getLongitude();
        // Must run first: onListener and loadCountries use the views and the handler it creates.
        initComponents();
        onListener();
        // The country spinner stays empty until the countries reply fills it.
        loadCountries();
    }

    /**
     * Finds the views, fills the birth date spinners and creates the handler that applies every
     * worker reply.
     */
    private void initComponents() {
        TextView titleTextView = findViewById(R.id.titleCreateAccountTextView);
        pseudoCreateAccountTextInputLayout = findViewById(R.id.pseudoCreateAccountTextInputLayout);
        pseudoCreateAccountEditText = findViewById(R.id.pseudoCreateAccountEditText);
        passwordCreateAccountTextInputLayout = findViewById(R.id.passwordCreateAccountTextInputLayout);
        passwordCreateAccountEditText = findViewById(R.id.passwordCreateAccountEditText);
        emailCreateAccountTextInputLayout = findViewById(R.id.emailCreateAccountTextInputLayout);
        emailCreateAccountEditText = findViewById(R.id.emailCreateAccountEditText);
        sexCreateAccountRadioGroup = findViewById(R.id.sexCreateAccountRadioGroup);
        dayCreateAccountSpinner = findViewById(R.id.dayCreateAccountSpinner);
        monthCreateAccountSpinner = findViewById(R.id.monthCreateAccountSpinner);
        yearCreateAccountSpinner = findViewById(R.id.yearCreateAccountSpinner);
        countryCreateAccountSpinner = findViewById(R.id.countryCreateAccountSpinner);
        departmentCreateAccountSpinner = findViewById(R.id.departmentCreateAccountSpinner);
        searchSexCreateAccountRadioGroup = findViewById(R.id.searchSexCreateAccountRadioGroup);
        searchTypeCreateAccountSpinner = findViewById(R.id.searchTypeCreateAccountSpinner);
        datingTypeCreateAccountSpinner = findViewById(R.id.datingTypeCreateAccountSpinner);
        acceptEmailsCreateAccountCheckBox = findViewById(R.id.acceptEmailsCreateAccountCheckBox);
        errorCreateAccountTextView = findViewById(R.id.errorCreateAccountTextView);
        validateCreateAccountButton = findViewById(R.id.validateCreateAccountButton);
        createAccountProgressBar = findViewById(R.id.createAccountProgressBar);
        // Hidden until a load or the creation starts.
        createAccountProgressBar.setVisibility(View.INVISIBLE);

        // Birth date lists: days, months, then years from today minus 18 years back to MAX_AGE,
        // preselected on today minus 18 years.
        ArrayList<Integer> minusEighteenYears = DateUtils.getTodayMinusEighteeYears();
        ArrayList<String> days = new ArrayList<>();
        for (int day = 1; day <= 31; day++) {
            days.add(Integer.toString(day));
        }
        ArrayList<String> months = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            months.add(Integer.toString(month));
        }
        ArrayList<String> years = new ArrayList<>();
        // With Y the year 18 years back, the loop stops before Y + 18 - 100 = Y - 82, so it lists
        // Y down to Y - 81: 82 years, ages 18 to 99 counted by year.
        for (int year = minusEighteenYears.get(2); year > minusEighteenYears.get(2) + 18 - MAX_AGE; year--) {
            years.add(Integer.toString(year));
        }
        dayCreateAccountSpinner.setAdapter(createAdapter(days));
        // The lists start at 1, so position = value - 1: day 15 of the limit date selects position
        // 14. The year needs no selection, as its position 0 already holds Y.
        dayCreateAccountSpinner.setSelection(minusEighteenYears.get(0) - 1);
        monthCreateAccountSpinner.setAdapter(createAdapter(months));
        monthCreateAccountSpinner.setSelection(minusEighteenYears.get(1) - 1);
        yearCreateAccountSpinner.setAdapter(createAdapter(years));

        // These views get the app typeface; the list is needed only for that call.
        final ArrayList<TextView> textViews = new ArrayList<>(Arrays.asList(titleTextView,
                pseudoCreateAccountEditText, passwordCreateAccountEditText, emailCreateAccountEditText,
                acceptEmailsCreateAccountCheckBox, errorCreateAccountTextView, validateCreateAccountButton));
        ViewUtils.updateTypeFace(textViews);
        textViews.clear();
        handlerMessage = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every case runs on the main thread, so views and the shared lists are only
                // touched here.
                switch (msg.arg1) {
                    case MSG_TYPE_ERROR:
                        // obj holds the text built by sendError.
                        errorAccountDescription = (String) msg.obj;
                        updateDisplayError();
                        break;
                    // createAccount sends this last whatever the outcome, so the button comes back
                    // after an error, an exception or a success.
                    case MSG_TYPE_ENDCONNECT:
                        validateCreateAccountButton.setEnabled(true);
                        ViewUtils.activeProgressBar(createAccountProgressBar, false);
                        break;
                    // The domain check failed: the error goes on the e-mail field instead of the
                    // form-wide text.
                    case MSG_TYPE_ERROR_EMAIL:
                        emailCreateAccountTextInputLayout.setError(getString(R.string.emailInvalid));
                        requestFocus(emailCreateAccountEditText);
                        break;
                    case MSG_TYPE_COUNTRIES_LOADED:
                        // Sent even when loading failed; updateCountries then leaves the spinner
                        // empty.
                        ViewUtils.activeProgressBar(createAccountProgressBar, false);
                        updateCountries();
                        break;
                    case MSG_TYPE_DEPARTMENTS_LOADED:
                        Pair<String, ArrayList<Department>> loaded = (Pair<String, ArrayList<Department>>) msg.obj;
                        // Replies can arrive out of order when the country changes quickly; one
                        // whose ISO3 code is not the selected country's, such as a late reply for
                        // the previous country, is dropped.
                        if (loaded.first.equals(countries.get(countryCreateAccountSpinner.getSelectedItemPosition()).getIsoApha3Code())) {
                            departments = loaded.second;
                            updateDepartments();
                        }
                        break;
                    case MSG_TYPE_ACCOUNT_CREATED:
                        // Only sent after the profile, the login and the live connection all
                        // succeeded.
                        goToMenuActivity();
                        break;
                }
            }
        };
    }

    /**
     * Every spinner of the form uses the same item and dropdown layouts.
     */
    private ArrayAdapter<String> createAdapter(List<String> labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void onListener() {
        // Each watcher revalidates its own field while the user types.
        pseudoCreateAccountEditText.addTextChangedListener(new MyTextWatcher(pseudoCreateAccountEditText));
        passwordCreateAccountEditText.addTextChangedListener(new MyTextWatcher(passwordCreateAccountEditText));
        emailCreateAccountEditText.addTextChangedListener(new MyTextWatcher(emailCreateAccountEditText));

        // This listener also fires when updateCountries sets the adapter and the selection, which
        // starts the first department load.
        countryCreateAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // countries is set here, because the spinner only has items once updateCountries
                // has filled it from that list.
                loadDepartments(countries.get(position).getIsoApha3Code());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        validateCreateAccountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // hide the keyboard
                KeyboardUtils.hide(getCurrentFocus());
                // Hides the error of the previous attempt before checking again.
                resetDisplayError();
                // Short-circuits, so only the first empty field among nickname, password and
                // e-mail gets its error and the focus.
                if (!validatePseudo() || !validatePassword() || !validateEmail()) {
                    return;
                }
                // Null means validateBirthDate has already shown its error.
                final Date birthDate = validateBirthDate();
                if (birthDate == null) {
                    return;
                }
                // RadioGroup returns -1 when no button is checked.
                if (sexCreateAccountRadioGroup.getCheckedRadioButtonId() == -1) {
                    errorAccountDescription = getString(R.string.createAccountSexEmpty);
                    updateDisplayError();
                    return;
                }
                // Null when no country list was loaded.
                if (countryCreateAccountSpinner.getSelectedItem() == null) {
                    errorAccountDescription = getString(R.string.createAccountCountryEmpty);
                    updateDisplayError();
                    return;
                }
                // Check connectivity
                if (ConnectivityUtils.isConnectedAndAvailable()) {
                    // The button stays disabled until MSG_TYPE_ENDCONNECT, which blocks a second
                    // submission while the worker runs.
                    validateCreateAccountButton.setEnabled(false);
                    ViewUtils.activeProgressBar(createAccountProgressBar, true);
                    createAccount(birthDate);
                }
            }
        });
    }

    /**
     * Load the countries and the position of the device (country and subdivision) on a thread.
     */
    private void loadCountries() {
        // Hidden again in the MSG_TYPE_COUNTRIES_LOADED case.
        ViewUtils.activeProgressBar(createAccountProgressBar, true);
        new Thread(new Runnable() {
            public void run() {
                try {
                    // getCountries fills the manager, and its list is read next; an exception
                    // leaves countries and countryAndSubdivision unchanged.
                    manager.getCountries();
                    countries = manager.getCountryList();
                    countryAndSubdivision = manager.getCountryAndSubdivision();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sent in every case, so the progress bar is always hidden.
                final Message message = new Message();
                message.arg1 = MSG_TYPE_COUNTRIES_LOADED;
                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Load the departments of a country on a thread. The manager keeps one list, so loads run one
     * at a time, and the handler drops a list whose country is no longer the selected one.
     *
     * @param countryIso3 The country ISO3 code
     */
    private void loadDepartments(final String countryIso3) {
        new Thread(new Runnable() {
            public void run() {
                ArrayList<Department> loaded = null;
                try {
                    // getDepartments and getDepartmentList share one list in the manager; the lock
                    // keeps another load from replacing it between the two calls.
                    synchronized (manager) {
                        manager.getDepartments(countryIso3);
                        loaded = manager.getDepartmentList();
                    }
                } catch (Exception e) {
                    // On failure loaded stays null and the reply still goes out, so the department
                    // spinner is emptied.
                    e.printStackTrace();
                }
                final Message message = new Message();
                message.arg1 = MSG_TYPE_DEPARTMENTS_LOADED;
                // The country code travels with the list so the handler can drop a stale reply.
                message.obj = Pair.create(countryIso3, loaded);
                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Fill the country list, preselecting the country of the device. Selecting a country loads
     * its departments.
     */
    private void updateCountries() {
        // With no list the spinner keeps no items, and a create click then reports the country as
        // empty.
        if (countries == null || countries.isEmpty()) {
            return;
        }
        ArrayList<String> labels = new ArrayList<>();
        // Position 0 is used when the device country is unknown or absent; codes are compared
        // ignoring case.
        int selection = 0;
        for (int i = 0; i < countries.size(); i++) {
            labels.add(countries.get(i).getLabel());
            if (countryAndSubdivision != null && countries.get(i).getIsoApha3Code().equalsIgnoreCase(countryAndSubdivision[0])) {
                selection = i;
            }
        }
        countryCreateAccountSpinner.setAdapter(createAdapter(labels));
        countryCreateAccountSpinner.setSelection(selection);
    }

    /**
     * Fill the department list, preselecting the subdivision of the device.
     */
    private void updateDepartments() {
        ArrayList<String> labels = new ArrayList<>();
        int selection = 0;
        // A null list from a failed load gives an empty spinner, and createAccount then sends a
        // null department.
        if (departments != null) {
            for (int i = 0; i < departments.size(); i++) {
                labels.add(departments.get(i).getLabel());
                // countryAndSubdivision[1] is the device subdivision id, compared with each
                // department id ignoring case.
                if (countryAndSubdivision != null && departments.get(i).getId().equalsIgnoreCase(countryAndSubdivision[1])) {
                    selection = i;
                }
            }
        }
        departmentCreateAccountSpinner.setAdapter(createAdapter(labels));
        // No selection is set on an empty adapter.
        if (!labels.isEmpty()) {
            departmentCreateAccountSpinner.setSelection(selection);
        }
    }

    /**
     * Check the e-mail, create the profile, then sign the new user in, on a thread.
     *
     * @param birthDate The validated birth date
     */
    private void createAccount(final Date birthDate) {
        // All values are read here on the main thread, before the worker starts.
        final String pseudo = pseudoCreateAccountEditText.getText().toString().trim();
        // Unlike the nickname and the e-mail, the password is not trimmed, so its spaces count.
        final String password = passwordCreateAccountEditText.getText().toString();
        final String email = emailCreateAccountEditText.getText().toString().trim();
        // Sex: 0 = man, 1 = woman; sought sex: -1 = both
        final int sex = sexCreateAccountRadioGroup.getCheckedRadioButtonId() == R.id.manCreateAccountRadioButton ? 0 : 1;
        final int searchSexId = searchSexCreateAccountRadioGroup.getCheckedRadioButtonId();
        // No sought-sex button checked also gives -1.
        final int searchSex = searchSexId == R.id.menSearchCreateAccountRadioButton ? 0
                : (searchSexId == R.id.womenSearchCreateAccountRadioButton ? 1 : -1);
        final String country = countries.get(countryCreateAccountSpinner.getSelectedItemPosition()).getIsoApha3Code();
        final int departmentPosition = departmentCreateAccountSpinner.getSelectedItemPosition();
        // No selection (-1), or a position outside the list, gives a null department.
        final String department = (departments != null && departmentPosition >= 0 && departmentPosition < departments.size())
                ? departments.get(departmentPosition).getId() : null;
        final boolean acceptEmails = acceptEmailsCreateAccountCheckBox.isChecked();
        // The positions of the two choice spinners are sent as their codes.
        final int searchType = searchTypeCreateAccountSpinner.getSelectedItemPosition();
        final int datingType = datingTypeCreateAccountSpinner.getSelectedItemPosition();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The e-mail is checked first; if it fails, no profile is created.
                    if (!manager.checkDnsAndDomainEmailValid(email)) {
                        final Message message = new Message();
                        message.arg1 = MSG_TYPE_ERROR_EMAIL;
                        getHandler().sendMessage(message);
                    } else {
                        // An error code of 0 means success; any other code is turned into text by
                        // getErrorDescription.
                        int result = manager.createProfile(pseudo, password, email, sex, birthDate, country, department,
                                acceptEmails, searchSex, searchType, datingType, userFromSns).getErrorCode();
                        if (result == 0) {
                            // The credentials and auto login are stored before login is tried, so
                            // they stay stored even if login or the connection fails.
                            saveUserData(pseudo, password);
                            // SIGN THE NEW USER IN AND CONNECT HIM TO THE CHAT
                            result = manager.login(pseudo, password);
                            if (result == 0) {
                                // Any non-zero result from connectToLive is shown as an HTTP
                                // failure.
                                if (manager.connectToLive(latitude, longitude) == 0) {
                                    manager.setUserFromSns(userFromSns);
                                    final Message message = new Message();
                                    message.arg1 = MSG_TYPE_ACCOUNT_CREATED;
                                    getHandler().sendMessage(message);
                                } else {
                                    sendError(getString(R.string.httpFailure));
                                }
                            } else {
                                sendError(getErrorDescription(result));
                            }
                        } else {
                            sendError(getErrorDescription(result));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Message message = new Message();
                message.arg1 = MSG_TYPE_ENDCONNECT;
                getHandler().sendMessage(message);
            }
        }).start();
    }

    /**
     * Text of an error code returned by the server.
     *
     * @param result The error code
     * @return the text to display
     */
    private String getErrorDescription(int result) {
        // Used for both createProfile and login codes; any code not listed gives the generic
        // createAccountError text.
        switch (result) {
            case 1:
                return getString(R.string.httpFailure);
            case 2:
                return getString(R.string.noInternetAccessExplanation);
            case 2001:
                return getString(R.string.createAccountPseudoAlreadyUsed);
            case 2002:
                return getString(R.string.createAccountEmailAlreadyUsed);
            case 2004:
                return getString(R.string.emailInvalid);
            case 2007:
                return getString(R.string.passwordError);
            case 2011:
                return getString(R.string.loginError);
            case 2098:
                return getString(R.string.activationAccountNotActivated);
            default:
                return getString(R.string.createAccountError);
        }
    }

    /**
     * Lets a worker thread post the text of the form-wide error.
     */
    private void sendError(String errorDesc) {
        final Message message = new Message();
        message.arg1 = MSG_TYPE_ERROR;
        message.obj = errorDesc;
        getHandler().sendMessage(message);
    }

    /**
     * Bound to one field; the id of that view picks which check runs.
     */
    private class MyTextWatcher implements TextWatcher {
        private final View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Any edit hides the form-wide error of the last attempt.
            resetDisplayError();
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void afterTextChanged(Editable editable) {
            // Emptying a field shows its error and moves the focus there at once.
            if (view.getId() == R.id.pseudoCreateAccountEditText) {
                validatePseudo();
            } else if (view.getId() == R.id.passwordCreateAccountEditText) {
                validatePassword();
            } else if (view.getId() == R.id.emailCreateAccountEditText) {
                validateEmail();
            }
        }
    }

    /**
     * Validating a required text field
     *
     * @param textInputLayout The field
     * @param errorId         The error text shown when it is empty
     */
    private boolean validateNotEmpty(TextInputLayout textInputLayout, int errorId) {
        // Trimmed, so a field holding only spaces counts as empty; a layout with no EditText gives
        // null, which is also empty.
        String text = textInputLayout.getEditText() != null ? textInputLayout.getEditText().getText().toString().trim() : null;
        if (TextUtils.isEmpty(text)) {
            textInputLayout.setError(ChatApplication.getInstance().getString(errorId));
            requestFocus(textInputLayout.getEditText());
            return false;
        } else {
            // Clears an error shown earlier on this field.
            textInputLayout.setErrorEnabled(false);
        }
        return true;
    }

    private boolean validatePseudo() {
        return validateNotEmpty(pseudoCreateAccountTextInputLayout, R.string.loginEmpty);
    }

    private boolean validatePassword() {
        return validateNotEmpty(passwordCreateAccountTextInputLayout, R.string.passwordEmpty);
    }

    private boolean validateEmail() {
        return validateNotEmpty(emailCreateAccountTextInputLayout, R.string.emailEmpty);
    }

    /**
     * Validating birth date: a real date, at least 18 years ago
     *
     * @return the birth date, or null (an error is displayed)
     */
    private Date validateBirthDate() {
        // The latest allowed birth date is today minus 18 years, from the same day, month, year
        // list as the spinner defaults.
        ArrayList<Integer> minusEighteenYears = DateUtils.getTodayMinusEighteeYears();
        Date maxBirthDate = DateUtils.parseValidBirthDate(minusEighteenYears.get(0), minusEighteenYears.get(1), minusEighteenYears.get(2));
        // value = position + 1 for day and month, and the year comes from its label; days 1 to 31
        // are offered for every month, so the date must go through parseValidBirthDate.
        Date birthDate = DateUtils.parseValidBirthDate(dayCreateAccountSpinner.getSelectedItemPosition() + 1,
                monthCreateAccountSpinner.getSelectedItemPosition() + 1,
                Integer.parseInt((String) yearCreateAccountSpinner.getSelectedItem()));
        // after is strict: born on the limit date is accepted, born one day later is rejected.
        if (birthDate == null || birthDate.after(maxBirthDate)) {
            errorAccountDescription = getString(R.string.createAccountBirthDateInvalid);
            updateDisplayError();
            return null;
        }
        return birthDate;
    }

    /**
     * Focus view
     *
     * @param view The view
     */
    private void requestFocus(View view) {
        // The keyboard is forced visible only when the view actually took the focus.
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * Reset display error
     */
    private void resetDisplayError() {
        errorAccountDescription = null;
        errorCreateAccountTextView.setVisibility(View.GONE);
    }

    /**
     * Update display error
     */
    private void updateDisplayError() {
        // A null or empty text leaves the error view as it is; the text is parsed as HTML, so the
        // strings may hold markup.
        if (!TextUtils.isEmpty(errorAccountDescription)) {
            errorCreateAccountTextView.setVisibility(View.VISIBLE);
            errorCreateAccountTextView.setText(Html.fromHtml(errorAccountDescription));
        }
    }

    /**
     * Save user data
     */
    private void saveUserData(String pseudo, String password) {
        // Stored under these keys with auto login on, for the next start of the app.
        this.appPreferences.setStringPrefs("PREFERENCES_LOGIN", pseudo);
        this.appPreferences.setStringPrefs("PREFERENCES_PASSWORD", password);
        this.appPreferences.setBooleanPrefs("PREFERENCES_AUTO_LOGIN", true);
    }

    /**
     * Go to menu activity; navigation is handed to VersioningUtils
     */
    private void goToMenuActivity() {
        // VersioningUtils decides when to start this intent; the form finishes in startActivity
        // below.
        final Intent i = new Intent(ChatApplication.getContext(), MenuActivity.class);
        new VersioningUtils(this, i, manager).showVersioningDialog();
    }

    /**
     * VersioningUtils starts the menu through this method (at once, or after its dialog): the form
     * is done once the new user is in the menu. Other screens (the store) leave it open.
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // An implicit intent, one with no component, never finishes the form.
        if (intent.getComponent() != null && MenuActivity.class.getName().equals(intent.getComponent().getClassName())) {
            finish();
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    @Override
    public void onBackPressed() {
        // super already finishes the activity; the reverse slide is then set.
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        finish();
    }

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
        // Tells the application a screen is in front; onPause reports the opposite.
        ChatApplication.activityResumed();
        AnalyticsUtils.trackScreenView(firebaseAnalytics, "Create account", getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

}
