/*
 * Lets the user set the message filters (gender, countries, age range and profile picture) and
 * saves them to AppPreferences. When the view is created, the widgets are bound, the button is
 * disabled and a worker thread fetches the country list if the manager has none cached. The thread
 * then posts a message to a main-looper handler, which re-enables the button and fills the widgets
 * from the stored preferences. Countries are picked in a dialog that reports back through a
 * broadcast, which the receiver registered between onResume and onPause turns into the shared
 * countriesFiltered selection. The button writes every setting back and replaces the content frame
 * with the message list.
 */
package com.m123.chat.android.library.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.m123.chat.android.library.R;
import com.m123.chat.android.library.activity.MenuActivity;
import com.m123.chat.android.library.application.AppPreferences;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;
import com.m123.chat.android.library.fragment.dialog.FilterCountriesDialogFragment;
import com.m123.chat.android.library.utils.AnalyticsUtils;
import com.m123.chat.android.library.utils.ViewUtils;
import com.m123.chat.android.library.widget.RangeSeekBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Keeps the bound views, the loaded country list and the current country selection, which the
 * load, the broadcast receiver and the save all share.
 */
public class MessageFilteringFragment extends Fragment {

    /**
     * Put in Message.arg1 by the loading thread; updateView acts only on messages that carry this
     * value.
     */
    private static final int MSG_TYPE_LOAD_COUNTRIES_ENDED = 1;

    /**
     * Created the first time initHandler runs; if the view is created again, the same handler is
     * pointed at this instance.
     */
    private WeakRefHandler weakRefHandler;
    private CheckBox checkBoxFMGenderWomen;
    private CheckBox checkBoxFMGenderMen;
    private TableRow tableRowFMCountry;
    private TextView textViewFMCountry;
    private RelativeLayout relativeLayoutFMCountryBadge;
    private TextView textViewFMCountryBadge;
    private RangeSeekBar<Integer> seekBarFMAge;
    private CheckBox checkBoxFMProfilePicture;
    private Button buttonFM;
    private ProgressBar progressBarFM;

    private ReceiverMessage receiverMessage;
    /**
     * Stops the receiver from being registered twice across repeated onResume calls, and from
     * being unregistered when it was never registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Full list from the manager, searched by ISO alpha-3 code when the stored selection is
     * rebuilt; it can stay null or empty if the fetch throws.
     */
    private ArrayList<Country> countries;
    /**
     * Current country selection: rebuilt by loadFilters, replaced by ReceiverMessage, handed to
     * the dialog and joined into a string by saveFiltersPreferences; null means nothing is
     * selected.
     */
    private ArrayList<Country> countriesFiltered;

    private Manager manager;
    /**
     * Assigned only in loadFilters; the save button stays disabled until that method has run, so
     * saveFiltersPreferences always finds it assigned.
     */
    private AppPreferences appPreferences;

    public static MessageFilteringFragment newInstance() {
        return new MessageFilteringFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here and again in onResume, so the fragment always works with the manager the
        // application currently holds.
        manager = ChatApplication.getInstance().getManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_messages_filtering, container, false);

        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));
        }
        // Without this, onPrepareOptionsMenu is not called for this fragment, and the overflow
        // item would stay enabled.
        setHasOptionsMenu(true);

        // The order matters: loadCountries uses buttonFM and progressBarFM, which must be bound
        // first, and the worker thread sends to weakRefHandler, which must already exist.
        initComponents(v);

        initHandler();

        loadCountries();

        onClickListener();

        return v;
    }

    /**
     * initialisation des composants
     *
     * @param v ViewGroup
     */
    private void initComponents(final ViewGroup v) {
        final TextView textViewFMDescription = v.findViewById(R.id.textViewFMDescription);
        final RelativeLayout relativeLayoutFMGender = v.findViewById(R.id.relativeLayoutFMGender);
        final TextView textViewFMCountryDescription = v.findViewById(R.id.textViewFMCountryDescription);
        final TextView textViewFMAgeDescription = v.findViewById(R.id.textViewFMAgeDescription);
        checkBoxFMGenderWomen = v.findViewById(R.id.checkBoxFMGenderWomen);
        checkBoxFMGenderMen = v.findViewById(R.id.checkBoxFMGenderMen);
        tableRowFMCountry = v.findViewById(R.id.tableRowFMCountry);
        textViewFMCountry = v.findViewById(R.id.textViewFMCountry);
        relativeLayoutFMCountryBadge = v.findViewById(R.id.relativeLayoutFMCountryBadge);
        textViewFMCountryBadge = v.findViewById(R.id.textViewFMCountryBadge);
        seekBarFMAge = v.findViewById(R.id.seekBarFMAge);
        checkBoxFMProfilePicture = v.findViewById(R.id.checkBoxFMWithProfilePicture);
        buttonFM = v.findViewById(R.id.buttonFM);
        progressBarFM = v.findViewById(R.id.progressBarFM);

        // display
        if (manager.isAppOnlyForMan()) {
            relativeLayoutFMGender.setVisibility(View.GONE);
        }
        buttonFM.setText(Html.fromHtml(getString(R.string.filtersMessageButton)));

        // The CheckBoxes and the Button are TextView subclasses, so all nine widgets can go
        // through the same font update.
        final ArrayList<TextView> textViewToUpdate = new ArrayList<>(Arrays.asList(textViewFMDescription, checkBoxFMGenderWomen,
                checkBoxFMGenderMen, textViewFMCountryDescription, textViewFMCountry, textViewFMCountryBadge, textViewFMAgeDescription,
                checkBoxFMProfilePicture, buttonFM));
        ViewUtils.updateTypeFace(textViewToUpdate);
        textViewToUpdate.clear();
    }

    /**
     * initialisation du handler
     */
    private void initHandler() {
        // A new handler is created only once; after that it is retargeted, so messages still
        // pending from an earlier load reach the current fragment.
        if (weakRefHandler == null) {
            weakRefHandler = new WeakRefHandler(this);
        } else {
            weakRefHandler.setTarget(this);
        }
    }

    /**
     * chargement des pays
     */
    private void loadCountries() {
        // The cached list is read first; the worker thread fetches from the manager only when this
        // is null or empty.
        countries = manager.getCountryList();

        // on désactive le boutton
        buttonFM.setEnabled(false);

        // on affiche la progressBar
        ViewUtils.activeProgressBar(progressBarFM, true);

        // chargement des pays
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from the fetch is only printed; the completion message is still
                // sent, so the button and progress bar are restored even if countries stays empty.
                try {
                    if (countries == null || countries.size() == 0) {
                        manager.getCountries();
                        countries = manager.getCountryList();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }

                // envoi publication à l'UI via le Handler
                final Message completeMessage = new Message();
                completeMessage.arg1 = MSG_TYPE_LOAD_COUNTRIES_ENDED;
                // The handler is bound to the main looper, so updateView and loadFilters run on
                // the UI thread even though the message is sent from this thread.
                weakRefHandler.sendMessage(completeMessage);
            }
        }).start();
    }

    /**
     * Mise à jour de l'affichage après chargement des pays
     *
     * @param msg
     */
    private void updateView(final Message msg) {
        // traitement de réponse de réception du chargement des pays
        if (msg.arg1 == MSG_TYPE_LOAD_COUNTRIES_ENDED) {
            // on active le boutton
            buttonFM.setEnabled(true);
            // on désactive la progressBar
            ViewUtils.activeProgressBar(progressBarFM, false);
            // on charge les préférences de filtres
            loadFilters();
        }
    }

    /**
     * chargement des préférences des filtres
     */
    private void loadFilters() {
        appPreferences = new AppPreferences(ChatApplication.getContext());

        int gender;
        try {
            // Gender is stored as a string; an empty value or one that fails to parse falls back
            // to -2, which leaves both boxes unchecked.
            final String genderString = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_GENDER");
            if (!TextUtils.isEmpty(genderString)) {
                gender = Integer.parseInt(genderString);
            } else {
                gender = -2;
            }
        } catch (final Exception e) {
            gender = -2;
        }
        // A stored age of zero or less counts as unset; for example, a stored minimum of 0 becomes
        // 18, while a stored maximum of 45 stays 45 (unset falls back to 99).
        int ageMin = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE");
        ageMin = ageMin > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MINAGE") : 18;
        int ageMax = appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE");
        ageMax = ageMax > 0 ? appPreferences.getIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE") : 99;
        final boolean profilePicture = appPreferences.getBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE");
        final String storedCountryCodes = appPreferences.getStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3");

        /* genre */
        if (gender > -2) {
            if (gender == 0) {  // mec
                checkBoxFMGenderMen.setChecked(true);
            } else if (gender == 1) {   // femelle
                checkBoxFMGenderWomen.setChecked(true);
            } else {    // tous
                checkBoxFMGenderMen.setChecked(true);
                checkBoxFMGenderWomen.setChecked(true);
            }
        }

        /* pays */
        // The selection is rebuilt from the stored codes each time the view is loaded.
        countriesFiltered = null;
        if (TextUtils.isEmpty(storedCountryCodes)) {
            relativeLayoutFMCountryBadge.setVisibility(View.GONE);
            textViewFMCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
        } else {
            String value = null;
            // Codes are split on commas; the badge shows how many codes are stored, e.g. "FRA,DEU"
            // shows 2, counted before any code is matched against the list.
            final StringTokenizer st = new StringTokenizer(storedCountryCodes, ",");
            relativeLayoutFMCountryBadge.setVisibility(View.VISIBLE);
            textViewFMCountryBadge.setVisibility(View.VISIBLE);
            textViewFMCountryBadge.setText(Integer.toString(st.countTokens()));
            // With no loaded list (the fetch failed) no stored code can be matched.
            while(st.hasMoreTokens() && this.countries != null) {
                if (countriesFiltered == null) {
                    countriesFiltered = new ArrayList<>();
                }

                final String codeIso = st.nextToken();

                // Each stored code is compared, ignoring case, with every loaded country; each
                // match is added to the selection and its label joined into the text, so labels A
                // then B give "A, B".
                for (final Country country : this.countries) {
                    if (country.getIsoApha3Code().equalsIgnoreCase(codeIso)) {
                        countriesFiltered.add(country);

                        if (TextUtils.isEmpty(value)) {
                            value = country.getLabel();
                        } else {
                            if (!TextUtils.isEmpty(value)) {
                                value = value.concat(", ");
                            }
                            value = value.concat(country.getLabel());
                        }
                    }
                }
            }

            // on affiche le contenu des pays
            if (!TextUtils.isEmpty(value)) {
                textViewFMCountry.setText(value);
            }
        }

        /* age */
        seekBarFMAge.setSelectedMinValue(Math.max(ageMin, 18));
        seekBarFMAge.setSelectedMaxValue(Math.min(ageMax, 99));

        /* profile picture */
        checkBoxFMProfilePicture.setChecked(profilePicture);
    }

    private void onClickListener() {
        // Opens the country dialog seeded with the current selection; the result comes back as the
        // FilterCountriesEvent broadcast that ReceiverMessage handles, not as a return value.
        tableRowFMCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    final FragmentManager fm = getActivity().getSupportFragmentManager();
                    try {
                        final FilterCountriesDialogFragment filterCountriesDFrag = FilterCountriesDialogFragment.newInstance(countriesFiltered);
                        // Any exception from creating or showing the dialog is ignored, and no
                        // dialog appears.
                        filterCountriesDFrag.show(fm, "fragment_filter_countries");
                    } catch (final Exception e) {
                        // ignored fragment manager already test
                    }
                }
            }
        });

        buttonFM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // on sauvegarde les filtres
                saveFiltersPreferences();

                if (getActivity() != null) {
                    final FragmentManager fm = getActivity().getSupportFragmentManager();
                    final int backStackEntryCount = fm.getBackStackEntryCount();
                    // Pops the top back stack entry at once, if there is one, before the content
                    // frame is replaced.
                    if (backStackEntryCount > 0) {
                        fm.popBackStackImmediate();
                    }

                    final Fragment messagesFragment = MessageFragment.newInstance();
                    // transaction
                    try {
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content_frame, messagesFragment)
                                .commit();
                    } catch (final IllegalStateException e) {

                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.pull_in_right, R.anim.push_out_left, R.anim.pull_in_left, R.anim.push_out_right)
                                .replace(R.id.content_frame, messagesFragment)
                                .commitAllowingStateLoss();
                    }

                    if (getActivity() != null) {
                        ((MenuActivity) getActivity()).incrCounterAction();
                    }

                    // analytics
                    AnalyticsUtils.trackMessagesFilteringFormListenedEvent(FirebaseAnalytics.getInstance(getContext()));
                }
            }
        });
    }

    /**
     * sauvegarde des préférences des filtres
     */
    private void saveFiltersPreferences() {
        // Gender codes written: -1 for both boxes, 0 for men, 1 for women and -2 for neither;
        // men-only apps always write 0.
        if (manager != null) {
            if (manager.isAppOnlyForMan()) {
                appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(0));
            } else {
                if (checkBoxFMGenderMen.isChecked() && checkBoxFMGenderWomen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(-1));
                } else if (checkBoxFMGenderMen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(0));
                } else if (checkBoxFMGenderWomen.isChecked()) {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(1));
                } else {
                    appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_GENDER", Integer.toString(-2));
                }
            }

            // The selection is joined with bare commas, e.g. two countries give "FRA,DEU"; a null
            // or empty selection stores an empty string, which loadFilters treats as no country
            // filter.
            String value = "";
            if (countriesFiltered != null && countriesFiltered.size() > 0) {
                for (final Country country : countriesFiltered) {
                    if (!TextUtils.isEmpty(value)) {
                        value = value.concat(",");
                    }
                    value = value.concat(country.getIsoApha3Code());
                }
            }
            appPreferences.setStringPrefs("PREFERENCES_FILTER_MSG_COUNTRIES_IOS3", value);

            // Saved straight from the seek bar, so loadFilters' clamping and defaults apply only
            // to values stored outside this range.
            appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MINAGE", seekBarFMAge.getSelectedMinValue());
            appPreferences.setIntPrefs("PREFERENCES_FILTER_MSG_MAXAGE", seekBarFMAge.getSelectedMaxValue());
            appPreferences.setBooleanPrefs("PREFERENCES_FILTER_MSG_WITH_PROFIL_PICTURE", checkBoxFMProfilePicture.isChecked());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The overflow menu item is disabled while this screen is shown.
        if (getActivity() != null) {
            ((MenuActivity) getActivity()).setEnabledMenu(R.id.menu_overflow, false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            AnalyticsUtils.trackScreenView(((MenuActivity) getActivity()).getFirebaseAnalytics(),
                    "Messages filtering", this.getClass().getSimpleName());
        }

        // rechargement du manager
        manager = ChatApplication.getInstance().getManager();

        if (getActivity() != null) {
            getActivity().setTitle(Html.fromHtml(ChatApplication.getInstance().getString(R.string.filtersMessageTitle)));

            ((MenuActivity) getActivity()).isRatingDialogReady();
            ((MenuActivity) getActivity()).manageBannerAdVisibility();
            ((MenuActivity) getActivity()).displayInterstitial();
        }

        // on active les listennes d'affichage
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // on désactive les listennes d'affichage
        unregisterReceiver();
    }

    /**
     * Holds the fragment weakly, so a message still pending from the loading thread does not keep
     * a discarded fragment alive; messages that arrive after the fragment is collected are
     * dropped.
     */
    private static class WeakRefHandler extends Handler {

        private WeakReference<MessageFilteringFragment> weakReference;

        private WeakRefHandler(final MessageFilteringFragment fragment) {
            // Tied to the main looper, so handleMessage runs on the UI thread even though
            // sendMessage is called from the worker thread.
            super(Looper.getMainLooper());
            weakReference = new WeakReference<>(fragment);
        }

        private void setTarget(final MessageFilteringFragment fragment) {
            // Drops the old target before pointing at the new fragment, so only the current
            // instance receives updateView.
            weakReference.clear();
            weakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(final Message msg) {
            // notifie la mise à jour de l'affichage
            MessageFilteringFragment fragment = weakReference.get();
            if (fragment != null) {
                fragment.updateView(msg);
            }
        }
    }

    /*
     ==========================================================================================================================================
     *      					BROADCAST
     ==========================================================================================================================================
     */
    /**
     * enregistrement des receivers
     */
    private void registerReceiver() {
        // The receiver is registered on the activity, so with no activity attached nothing is
        // registered and the flag stays false.
        if (getActivity() != null) {
            if (!isReceiverRegistered) {
                // création du receiver
                receiverMessage = new ReceiverMessage();
                // on s'abonne à la sélection des pays
                getActivity().registerReceiver(receiverMessage, new IntentFilter("com.m123.chat.android.library.FilterCountriesEvent"));
                // receiver are registred
                isReceiverRegistered = true;
            }
        }
    }

    /**
     * desenregistrement des receivers
     */
    private void unregisterReceiver() {
        // The flag is cleared only when unregistering succeeds; if it throws
        // IllegalArgumentException, the trace is printed and the flag stays true.
        if (isReceiverRegistered) {
            if (receiverMessage != null) {
                if (getActivity() != null) {
                    try {
                        getActivity().unregisterReceiver(receiverMessage);
                        // receiver aren't registred
                        isReceiverRegistered = false;
                    } catch (final IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    //Update information
    public class ReceiverMessage extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
                // récupération du broadcast
                if (intent.getAction().equals("com.m123.chat.android.library.FilterCountriesEvent")) {
                    // récupération des données via le bundl
                    final Bundle extras = intent.getExtras();
                    // Replaces the whole selection; with no extras it becomes null, which the else
                    // branch shows as no filter and saving stores as an empty string.
                    countriesFiltered = extras != null ?
                            extras.<Country>getParcelableArrayList("LIST_COUNTRIES_FILTERED") : null;

                    String value = null;
                    if (countriesFiltered != null && countriesFiltered.size() > 0) {
                        relativeLayoutFMCountryBadge.setVisibility(View.VISIBLE);
                        textViewFMCountryBadge.setVisibility(View.VISIBLE);
                        // The badge shows how many countries are in the received list; the labels
                        // are joined with ", " as in loadFilters.
                        textViewFMCountryBadge.setText(Integer.toString(countriesFiltered.size()));

                        for (final Country country : countriesFiltered) {
                            if (TextUtils.isEmpty(value)) {
                                value = country.getLabel();
                            } else {
                                if (!TextUtils.isEmpty(value)) {
                                    value = value.concat(", ");
                                }
                                value = value.concat(country.getLabel());
                            }
                        }

                        if (!TextUtils.isEmpty(value)) {
                            textViewFMCountry.setText(value);
                        }
                    } else {
                        // With a null or empty selection, the badge is hidden and the country row
                        // goes back to the search prompt text.
                        relativeLayoutFMCountryBadge.setVisibility(View.GONE);
                        textViewFMCountry.setText(ChatApplication.getInstance().getString(R.string.searchCountry));
                    }
                }
            }
        }
    }
}
