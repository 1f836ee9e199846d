/*
 * Shows a multi-choice list of countries and broadcasts the ones the user checks when OK is
 * pressed. onCreate reads the preselection from the arguments, and onCreateDialog builds an empty
 * list and starts loadCountries. loadCountries either fills the rows at once from the Manager's
 * cached list, or fetches the list on a worker thread and fills the rows back on the main thread.
 * displayCountries keeps the countries field in the same order as the rows. sendCountriesFiltered
 * depends on that order to turn checked row positions back into Country objects. Cancel only
 * closes the dialog and sends nothing.
 */
package com.m123.chat.android.library.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.m123.chat.android.library.R;
import com.m123.chat.android.library.application.ChatApplication;
import com.m123.chat.android.library.bean.Country;
import com.m123.chat.android.library.business.Manager;

import java.util.ArrayList;

/**
 * Multi-choice list of the countries for the message filters. The countries chosen are sent back
 * with the broadcast FilterCountriesEvent (extra LIST_COUNTRIES_FILTERED).
 */
public class FilterCountriesDialogFragment extends DialogFragment {

    /**
     * The argument key that newInstance writes and onCreate reads, so both must use this same
     * constant.
     */
    private static final String ARG_COUNTRIES_SELECTED = "COUNTRIES_SELECTED";

    private Manager manager;
    /**
     * The countries shown, in row order: row i of listViewCountries is countries.get(i). Stays
     * null until displayCountries has run.
     */
    private ArrayList<Country> countries;
    /**
     * Only used to check rows at display time, and matched by ISO alpha-3 code rather than by
     * object identity. Null means no row starts checked.
     */
    private ArrayList<Country> countriesSelected;
    private ListView listViewCountries;
    private ArrayAdapter<String> countriesAdapter;

    /**
     * @param countriesSelected the countries checked at opening, may be null
     */
    public static FilterCountriesDialogFragment newInstance(ArrayList<Country> countriesSelected) {
        FilterCountriesDialogFragment fragment = new FilterCountriesDialogFragment();
        Bundle args = new Bundle();
        // A null list is stored as it is; onCreate reads it back as null.
        args.putParcelableArrayList(ARG_COUNTRIES_SELECTED, countriesSelected);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = ChatApplication.getInstance().getManager();
        // No arguments and a null stored list end the same way: countriesSelected is null.
        countriesSelected = (getArguments() != null) ? getArguments().<Country>getParcelableArrayList(ARG_COUNTRIES_SELECTED) : null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        listViewCountries = new ListView(getActivity());
        listViewCountries.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The adapter starts empty so the dialog can be built before the data exists;
        // displayCountries fills it later.
        countriesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        listViewCountries.setAdapter(countriesAdapter);

        // When the list is cached, the rows are filled before the dialog is returned. Otherwise
        // the dialog opens empty and is filled once the fetch ends.
        loadCountries();

        return new AlertDialog.Builder(getActivity(), R.style.StandardAlertDialog)
                .setTitle(R.string.filtersMessageCountries)
                .setView(listViewCountries)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendCountriesFiltered();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The list loaded by the filters screen is used; otherwise it is asked to the server in the
     * background.
     */
    private void loadCountries() {
        // A non-null but empty cached list also goes to the fetch branch, so an empty cache is
        // never shown as the final result.
        if (manager.getCountryList() != null && manager.getCountryList().size() > 0) {
            displayCountries();
        } else {
            // The handler is bound to the main looper because the adapter and the ListView may
            // only be changed on the UI thread, while manager.getCountries() runs on the worker
            // thread.
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.getCountries();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been dismissed during the fetch; without this
                            // check the rows would be set on a dialog that no longer belongs to an
                            // activity.
                            if (isAdded()) {
                                displayCountries();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Fill the list and check the countries already selected
     */
    private void displayCountries() {
        // The list is read again here because the fetch branch gets it only after
        // manager.getCountries(). If it is still null, an empty list is used, so the dialog shows
        // no rows.
        countries = (manager.getCountryList() != null) ? manager.getCountryList() : new ArrayList<Country>();
        // Clearing first keeps a second call from adding the labels twice.
        countriesAdapter.clear();
        for (Country country : countries) {
            countriesAdapter.add(country.getLabel());
        }
        if (countriesSelected != null) {
            for (int i = 0; i < countries.size(); i++) {
                for (Country country : countriesSelected) {
                    // Example: the selection holds FRA and the list is [BEL, FRA, ITA], so only
                    // row 1 is checked. A selected country with a null code never matches.
                    if (country.getIsoApha3Code() != null && country.getIsoApha3Code().equals(countries.get(i).getIsoApha3Code())) {
                        listViewCountries.setItemChecked(i, true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast the checked countries to the filters screen
     */
    private void sendCountriesFiltered() {
        ArrayList<Country> countriesFiltered = new ArrayList<Country>();
        SparseBooleanArray checkedPositions = listViewCountries.getCheckedItemPositions();
        // countries is still null if OK is pressed before the fetch ended; an empty list is then
        // broadcast.
        if (countries != null && checkedPositions != null) {
            for (int i = 0; i < countries.size(); i++) {
                // Row positions match list indexes because displayCountries added the labels in
                // list order.
                if (checkedPositions.get(i)) {
                    countriesFiltered.add(countries.get(i));
                }
            }
        }
        // Without an activity there is no context to broadcast from, so the choice is dropped.
        if (getActivity() != null) {
            Intent intent = new Intent("com.m123.chat.android.library.FilterCountriesEvent");
            intent.putParcelableArrayListExtra("LIST_COUNTRIES_FILTERED", countriesFiltered);
            getActivity().sendBroadcast(intent);
        }
    }
}
