/*
 * Edits the signed-in user's sex, birth date, country, department and password, and sends the
 * changes to the manager on a worker thread. onCreateView fills the form from manager.getUser. It
 * then calls loadCountries, which fetches the countries and the user's departments off the main
 * thread. Every worker ends by posting a Message whose arg1 names the job, and WeakRefHandler
 * hands it to updateView on the main thread. Choosing another country starts loadDepartments, and
 * Save checks the form before starting the update thread. While any job runs the progress bar
 * shows and Save is disabled, and every result message undoes both.
 */
package com.m123.chat.android.library.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.bean.User;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.utils.AdvertisingUtils;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.DateUtils;
import com.m123.chat.android.library.utils.NavigationUtils;
import com.m123.chat.android.library.utils.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Account settings: sex, birth date, country and department, password.
 */
public class SettingsAccountFragment extends Fragment {

    /** Message types carried in Message.arg1 from the worker threads to updateView. */
    private static final int MSG_TYPE_COUNTRIES_LOADED   = 1;
    private static final int MSG_TYPE_DEPARTMENTS_LOADED = 2;
    /**
     * MSG_TYPE_SAVED messages also carry the manager's result code in arg2.
     */
    private static final int MSG_TYPE_SAVED              = 3;

    private Manager manager;
    /**
     * Created once and kept across view recreations; initHandler only points it at the current
     * fragment.
     */
    private WeakRefHandler weakRefHandler;

    private Spinner spinnerSex;
    private EditText editTextDay;
    private EditText editTextMonth;
    private EditText editTextYear;
    private Spinner spinnerCountry;
    private Spinner spinnerDepartment;
    private EditText editTextPassword;
    private EditText editTextPasswordConfirm;
    private TextView textViewError;
    private Button buttonSave;
    private ProgressBar progressBarWait;

    /** The lists shown by the spinners. */
    private List<Country> countries = new ArrayList<>();
    /**
     * displayDepartments replaces this with the manager's list, or with an empty list, so it is
     * never null. saveAccount indexes it by the department spinner position.
     */
    private List<Department> departments = new ArrayList<>();

    /** The country whose departments are listed (ISO alpha-3). */
    private String departmentsCountry;

    /** The password sent with the last save, stored on success. */
    private String passwordSent;

    /**
     * Static method to instantiate a fragment.
     */
    public static SettingsAccountFragment newInstance() {
        return new SettingsAccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_settings_account, container, false);
        setHasOptionsMenu(true);

        // The handler must exist before loadCountries starts a worker that posts to it.
        initHandler();
        initComponents(rootView);
        // Runs after initComponents because it writes into the spinner and date fields found
        // there.
        displayAccount();
        onClickEvent();

        if (getActivity() != null) {
            AdvertisingUtils.requestNativeAd((MenuActivity) getActivity(), manager, 122, -1);
        }

        // Started last, once views, listeners and handler are ready; it keeps Save disabled until
        // the first result arrives.
        loadCountries();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Settings Account", SettingsAccountFragment.this.getClass().getSimpleName());

            getActivity().setTitle(NavigationUtils.getBoldAndUpperCaseScreenTitle(ChatApplication.getInstance().getString(R.string.settingsAccountTitle)));
            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The overflow menu entry stays disabled while this screen prepares its menu.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Initialises the views.
     */
    private void initComponents(ViewGroup rootView) {
        spinnerSex              = rootView.findViewById(R.id.spinnerSettingsAccountSex);
        editTextDay             = rootView.findViewById(R.id.editTextSettingsAccountDay);
        editTextMonth           = rootView.findViewById(R.id.editTextSettingsAccountMonth);
        editTextYear            = rootView.findViewById(R.id.editTextSettingsAccountYear);
        spinnerCountry          = rootView.findViewById(R.id.spinnerSettingsAccountCountry);
        spinnerDepartment       = rootView.findViewById(R.id.spinnerSettingsAccountDepartment);
        editTextPassword        = rootView.findViewById(R.id.editTextSettingsAccountPassword);
        editTextPasswordConfirm = rootView.findViewById(R.id.editTextSettingsAccountPasswordConfirm);
        textViewError           = rootView.findViewById(R.id.textViewSettingsAccountError);
        buttonSave              = rootView.findViewById(R.id.buttonSettingsAccountSave);
        progressBarWait         = rootView.findViewById(R.id.progressBarSettingsAccount);

        ViewUtils.updateTypeFace(new ArrayList<TextView>(Arrays.asList(textViewError, buttonSave,
                (TextView) rootView.findViewById(R.id.textViewSettingsAccountSex),
                (TextView) rootView.findViewById(R.id.textViewSettingsAccountBirthDate),
                (TextView) rootView.findViewById(R.id.textViewSettingsAccountCountry),
                (TextView) rootView.findViewById(R.id.textViewSettingsAccountPassword))));
    }

    /**
     * Fills the sex and birth date of the user (0 man, 1 woman).
     */
    private void displayAccount() {
        User user = manager.getUser();
        if (user == null) {
            return;
        }
        // Sex is used directly as the spinner index. A null value, or one outside 0 to count-1,
        // leaves the spinner on its default item.
        if (user.getSex() != null && user.getSex() >= 0 && user.getSex() < spinnerSex.getCount()) {
            spinnerSex.setSelection(user.getSex());
        }
        if (user.getBirthDate() != null) {
            // Calendar.MONTH is zero-based, hence the +1. For example, a birth date of 5 March
            // 1990 fills the fields with 5, 3 and 1990.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(user.getBirthDate());
            editTextDay.setText(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)));
            editTextMonth.setText(Integer.toString(calendar.get(Calendar.MONTH) + 1));
            editTextYear.setText(Integer.toString(calendar.get(Calendar.YEAR)));
        }
    }

    /**
     * Set listeners to handle user interactions.
     */
    private void onClickEvent() {
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Setting the adapter in updateView also fires this listener. departmentsCountry
                // is set just before that, so the user's own country, whose departments came with
                // the countries, does not load them twice. With no user country,
                // departmentsCountry is null, equalsIgnoreCase(null) is false, and the departments
                // of the first country are fetched.
                String iso3 = countries.get(position).getIsoApha3Code();
                if (!iso3.equalsIgnoreCase(departmentsCountry)) {
                    loadDepartments(iso3);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAccount();
            }
        });
    }

    /**
     * Loads the countries, then the departments of the user's country.
     */
    private void loadCountries() {
        ViewUtils.activeProgressBar(progressBarWait, true);
        buttonSave.setEnabled(false);

        // Read on the main thread before the worker starts. It goes back in msg.obj so updateView
        // can preselect it.
        final String userCountry = manager.getUser() != null ? manager.getUser().getCountry() : null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getCountries();
                    if (!TextUtils.isEmpty(userCountry)) {
                        manager.getDepartments(userCountry);
                    }
                } catch (Exception e) {
                    // A failed fetch still posts its message, so the progress bar is hidden and
                    // Save is enabled again. updateView then shows whatever lists the manager
                    // holds.
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = MSG_TYPE_COUNTRIES_LOADED;
                message.obj = userCountry;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    private void loadDepartments(final String country) {
        ViewUtils.activeProgressBar(progressBarWait, true);
        buttonSave.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    manager.getDepartments(country);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Message message = new Message();
                message.arg1 = MSG_TYPE_DEPARTMENTS_LOADED;
                // The country travels in msg.obj so updateView can record which country the
                // department list belongs to.
                message.obj = country;
                weakRefHandler.sendMessage(message);
            }
        }).start();
    }

    /**
     * Checks the form, then sends it. An empty password leaves the password unchanged.
     */
    private void saveAccount() {
        textViewError.setVisibility(View.GONE);

        // parseNumber turns each empty or non-numeric field into 0.
        Date birthDate = DateUtils.parseValidBirthDate(parseNumber(editTextDay), parseNumber(editTextMonth), parseNumber(editTextYear));
        ArrayList<Integer> limit = DateUtils.getTodayMinusEighteeYears();
        // The limit list is read as day, month and year, in the same order as the form fields.
        Date maxBirthDate = DateUtils.parseValidBirthDate(limit.get(0), limit.get(1), limit.get(2));
        String password = editTextPassword.getText().toString();

        // The checks run in this order, and only the first failing one is shown. For example, an
        // invalid date hides a password mismatch.
        if (birthDate == null) {
            showError(getString(R.string.settingsAccountBirthDateInvalid));
        } else if (birthDate.after(maxBirthDate)) {
            showError(getString(R.string.settingsAccountUnder18));
        } else if (!password.equals(editTextPasswordConfirm.getText().toString())) {
            showError(getString(R.string.settingsAccountPasswordMismatch));
        } else if (spinnerCountry.getSelectedItemPosition() < 0) {
            showError(getString(R.string.searchCountry));
        } else {
            // The spinner position is sent as the sex value, the same index displayAccount
            // selects.
            final int sex = spinnerSex.getSelectedItemPosition();
            final Date date = birthDate;
            final Country country = countries.get(spinnerCountry.getSelectedItemPosition());
            // The department is null when nothing is selected or the list is empty; null id and
            // label are then sent.
            final Department department = spinnerDepartment.getSelectedItemPosition() >= 0 && !departments.isEmpty()
                    ? departments.get(spinnerDepartment.getSelectedItemPosition()) : null;
            // Kept in a field so the main thread can store it in preferences when the result
            // returns.
            passwordSent = TextUtils.isEmpty(password) ? null : password;

            ViewUtils.activeProgressBar(progressBarWait, true);
            buttonSave.setEnabled(false);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Starts at 1, so an exception reports the same HTTP failure message as result
                    // code 1.
                    int result = 1;
                    try {
                        result = manager.updateSettingsAccount(sex, date, country.getIsoApha3Code(),
                                department != null ? department.getId() : null, passwordSent, country.getLabel(),
                                department != null ? department.getLabel() : null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Message message = new Message();
                    message.arg1 = MSG_TYPE_SAVED;
                    message.arg2 = result;
                    weakRefHandler.sendMessage(message);
                }
            }).start();

            // Counted once per request sent, whatever its result.
            if (getActivity() != null) {
                ((MenuActivity) getActivity()).incrCounterAction();
            }
        }
    }

    private void showError(String error) {
        textViewError.setText(error);
        textViewError.setVisibility(View.VISIBLE);
    }

    /**
     * An empty or non-numeric field counts as 0, which no date accepts.
     */
    private static int parseNumber(EditText editText) {
        try {
            // The trim lets " 7 " parse as 7, while "" or "abc" yields 0.
            return Integer.parseInt(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs on the main thread for every result message.
     */
    private void updateView(Message msg) {
        // A result may arrive after the fragment's view is gone; nothing is updated then.
        if (getView() == null) {
            return;
        }
        ViewUtils.activeProgressBar(progressBarWait, false);
        buttonSave.setEnabled(true);

        switch (msg.arg1) {
            case MSG_TYPE_COUNTRIES_LOADED:
                // When the manager has no list, the previous countries stay.
                if (manager.getCountryList() != null) {
                    countries = manager.getCountryList();
                }
                List<String> labels = new ArrayList<>();
                int selected = -1;
                for (int i = 0; i < countries.size(); i++) {
                    labels.add(countries.get(i).getLabel());
                    // Compares ISO alpha-3 codes, ignoring case, with the user's country carried
                    // in msg.obj. If nothing matches, selected stays -1 and the spinner keeps its
                    // first item.
                    if (countries.get(i).getIsoApha3Code().equalsIgnoreCase((String) msg.obj)) {
                        selected = i;
                    }
                }
                // The user's departments are already loaded, so selecting the country keeps them.
                departmentsCountry = (String) msg.obj;
                spinnerCountry.setAdapter(createAdapter(labels));
                if (selected >= 0) {
                    spinnerCountry.setSelection(selected);
                }
                // Rebuilds the department spinner from whatever department list the manager now
                // holds.
                displayDepartments();
                break;

            case MSG_TYPE_DEPARTMENTS_LOADED:
                departmentsCountry = (String) msg.obj;
                displayDepartments();
                break;

            case MSG_TYPE_SAVED:
                // Result 0 is success: a non-empty new password is stored in preferences and both
                // password fields are cleared. Codes 1 and 2 have fixed messages. Any other code
                // is written into the {code} slot of the error text, so result 5 shows that text
                // with 5.
                if (msg.arg2 == 0) {
                    if (passwordSent != null) {
                        new AppPreferences(ChatApplication.getContext()).setStringPrefs(AppPreferences.KEY_PREFS_PASSWORD, passwordSent);
                    }
                    editTextPassword.setText("");
                    editTextPasswordConfirm.setText("");
                    ViewUtils.alert(getString(R.string.settingsAccountSaved));
                } else if (msg.arg2 == 1) {
                    showError(getString(R.string.httpFailure));
                } else if (msg.arg2 == 2) {
                    showError(getString(R.string.noInternetAccessExplanation));
                } else {
                    showError(getString(R.string.settingsAccountError).replace("{code}", Integer.toString(msg.arg2)));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Lists the departments of the selected country, selecting the user's one.
     */
    private void displayDepartments() {
        departments = manager.getDepartmentList() != null ? manager.getDepartmentList() : new ArrayList<Department>();
        // The user's department is matched against each department id, not against its label.
        String userDepartment = manager.getUser() != null ? manager.getUser().getDepartment() : null;

        List<String> labels = new ArrayList<>();
        int selected = -1;
        for (int i = 0; i < departments.size(); i++) {
            labels.add(departments.get(i).getLabel());
            if (departments.get(i).getId() != null && departments.get(i).getId().equals(userDepartment)) {
                selected = i;
            }
        }
        spinnerDepartment.setAdapter(createAdapter(labels));
        // With no departments the spinner is hidden, and saveAccount then sends no department.
        spinnerDepartment.setVisibility(departments.isEmpty() ? View.GONE : View.VISIBLE);
        if (selected >= 0) {
            spinnerDepartment.setSelection(selected);
        }
    }

    private ArrayAdapter<String> createAdapter(List<String> labels) {
        // requireActivity throws when the fragment is detached; updateView only gets here after
        // its view check.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void initHandler() {
        // On a recreated view the existing handler is pointed at this fragment rather than
        // replaced, so messages already queued on it still arrive.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(SettingsAccountFragment.this);
        } else {
            weakRefHandler.setTarget(SettingsAccountFragment.this);
        }
    }

    /**
     * Bound to the main looper so that updateView runs on the UI thread. The fragment is held
     * weakly so a pending message does not keep it alive.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<SettingsAccountFragment> weakReference;

        private WeakRefHandler(SettingsAccountFragment fragment) {
            // The main looper makes handleMessage, and so updateView, run on the UI thread
            // whichever worker sent the message.
            super(Looper.getMainLooper());
            this.weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(SettingsAccountFragment fragment) {
            // The old reference is cleared before being replaced, so it no longer points at the
            // previous fragment.
            this.weakReference.clear();
            this.weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Null once the fragment has been collected; the message is then dropped.
            SettingsAccountFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }
}
