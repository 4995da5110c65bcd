/*
 * Fills a country spinner, and optionally a language spinner, from CountryLanguageManager, loading
 * the data first if it is not ready. Picks and the final setup outcome are reported through
 * PickerHelperListener. setupSpinners either uses data already loaded, waits for a local broadcast
 * from an update in progress, or starts an update; each success path ends in
 * countriesAndLanguagesLoaded. That method builds allCountries and allLanguages, whose indices
 * match spinner positions one to one, so the placeholder entries shift the indices used by the
 * listeners and the lookup methods. The owner calls onDestroy to unregister the receiver.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;
import com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.util.ArrayList;
import java.util.List;

public class PickerHelper {
    /**
     * Set only while waiting for an update already in progress; otherwise it stays null.
     */
    private BroadcastReceiver countriesAndLanguagesUpdatedReceiver;

    private final Activity activity;
    private final Spinner countrySpinner;
    private final Spinner languageSpinner;
    /**
     * When true, the country list starts with a blank entry.
     */
    private final boolean showBlankCountry;
    /**
     * The message shown for every failure, including ones that are not about the connection.
     */
    private final String noConnectionError;
    private final PickerHelperListener listener;

    /**
     * Backs the country spinner: the entry at index i is the item at spinner position i.
     */
    private List<Country> allCountries = new ArrayList<>();
    private List<Language> allLanguages = new ArrayList<>();

    /**
     * Country-only form: with languageSpinner null, language setup is skipped.
     */
    public PickerHelper(Activity activity, Spinner countrySpinner, String noConnectionError, boolean showBlankCountry, PickerHelperListener listener) {
        this(activity, countrySpinner, null, noConnectionError, showBlankCountry, listener);
    }

    public PickerHelper(Activity activity, Spinner countrySpinner, Spinner languageSpinner, String noConnectionError, boolean showBlankCountry, PickerHelperListener listener) {
        this.activity = activity;
        this.countrySpinner = countrySpinner;
        this.languageSpinner = languageSpinner;
        this.showBlankCountry = showBlankCountry;
        this.noConnectionError = noConnectionError;
        this.listener = listener;
    }

    public void onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(countriesAndLanguagesUpdatedReceiver);
    }

    public void setupSpinners() {
        // The data counts as ready only if an update has finished and both lists are non-empty. If
        // either list is empty, the data is loaded again.
        boolean hasCountriesAndLanguages = CountryLanguageManager.hasUpdatedCountriesAndLanguages &&
                CountryLanguageManager.getAllCountries().size() > 0 &&
                CountryLanguageManager.getAllLanguages().size() > 0;

        if (hasCountriesAndLanguages) {
            countriesAndLanguagesLoaded();
        } else {
            final ProgressDialog progress = ProgressDialog.show(activity, "Loading", "Please wait...");
            progress.setCanceledOnTouchOutside(false);
            if (CountryLanguageManager.isUpdatingCountriesAndLanguages) {
                // We have an update in progress - just wait for the broadcast receiver for countries being loaded
                countriesAndLanguagesUpdatedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        ViewHelper.dismissProgressDialog(progress);
                        countriesAndLanguagesLoaded();
                    }
                };
                // The receiver does not inspect the intent. If the update left no countries,
                // countriesAndLanguagesLoaded reports failure instead.
                LocalBroadcastManager.getInstance(activity).registerReceiver(countriesAndLanguagesUpdatedReceiver, new IntentFilter("CountryManager.countries_update"));

            } else {
                CountryLanguageManager.updateFromServer(activity, new StringResponseHandler() {
                    @Override
                    public void handleResponse(String errorString, boolean noConnection) {
                        // No connection counts as a failure, the same as an error string.
                        if (TextUtils.isEmpty(errorString) && !noConnection) {
                            ViewHelper.dismissProgressDialog(progress);
                            countriesAndLanguagesLoaded();
                        } else {
                            ViewHelper.dismissProgressDialog(progress);
                            handleSpinnersFailed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Called once countries and languages have been loaded
     */
    private void countriesAndLanguagesLoaded() {
        // Unregistering here stops a later broadcast from rebuilding the spinners a second time.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(countriesAndLanguagesUpdatedReceiver);

        // Example with showBlankCountry true, sorted countries A and B, and unsorted country C:
        // the list becomes blank, A, B, "--", C, at positions 0 to 4.
        if (CountryLanguageManager.getAllCountries().size() > 0) {
            allCountries = new ArrayList<>();
            if (showBlankCountry) {
                allCountries.add(Country.emptyCountry(""));
            }
            List<Country> sortedCountries = CountryLanguageManager.getSortedCountries();
            allCountries.addAll(sortedCountries);
            if (sortedCountries.size() > 0) {
                // The "--" separator is added only when a sorted section exists to separate from
                // the rest.
                allCountries.add(Country.emptyCountry("--"));
            }
            allCountries.addAll(CountryLanguageManager.getUnSortedCountries());

            String[] countriesArray = getCountryStrings(allCountries);
            AdapterView.OnItemSelectedListener countryListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The blank and "--" entries are Country objects built by emptyCountry, so
                    // selecting them also reaches onCountryPicked.
                    Country country = allCountries.get(position);
                    listener.onCountryPicked(country);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            };
            ViewHelper.createSpinner(activity, countrySpinner, countriesArray, countryListener);
        } else {
            handleSpinnersFailed();
            return;
        }

        if (languageSpinner != null) {
            // Setup Languages spinner
            allLanguages = CountryLanguageManager.getAllLanguages();
            if (allLanguages.size() > 0) {
                // A null at index 0 stands for "No translation". Picking it passes null to
                // onLanguagePicked, and getLanguageSpinnerPosition maps an empty code to it.
                allLanguages.add(0, null);
                String[] languagesArray = getLanguageStrings(allLanguages);
                AdapterView.OnItemSelectedListener languageListener = new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Language language = allLanguages.get(position);
                        listener.onLanguagePicked(language);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                };
                ViewHelper.createSpinner(activity, languageSpinner, languagesArray, languageListener);
            } else {
                handleSpinnersFailed();
                return;
            }
        }

        // Reached only when every spinner was set up; each failure path returns early after
        // handleSpinnersFailed.
        listener.onSetupSpinnersFinished();
    }

    /**
     * The listener hears about the failure only when the user taps OK on the alert.
     */
    private void handleSpinnersFailed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(noConnectionError).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onSetupSpinnersFailed();
            }
        });
        builder.show();
    }

    private String[] getCountryStrings(List<Country> countries) {
        List<String> strings = new ArrayList<>();
        for (Country country : countries) {
            // A null country is shown as an empty string.
            if (country == null) {
                strings.add("");
            } else {
                strings.add(country.getName());
            }
        }
        return strings.toArray(new String[0]);
    }

    /**
     * Linear search over the spinner's backing list. Returns -1 if no entry has that id, and
     * always -1 before countriesAndLanguagesLoaded has filled the list.
     */
    public int getCountrySpinnerPosition(long countryId) {
        for (int i = 0; i < allCountries.size(); i++) {
            Country country = allCountries.get(i);
            if (country.getId() == countryId) {
                return i;
            }
        }
        return -1;
    }

    private String[] getLanguageStrings(List<Language> languages) {
        List<String> strings = new ArrayList<>();
        for (Language language : languages) {
            if (language == null) {
                strings.add("No translation");
            } else {
                strings.add(language.getName());
            }
        }
        return strings.toArray(new String[0]);
    }

    public int getLanguageSpinnerPosition(String languageCode) {
        // An empty or null code maps to position 0, the "No translation" entry.
        if (TextUtils.isEmpty(languageCode)) {
            return 0;
        }
        // The null placeholder is skipped before its code is read. An unknown code returns -1.
        for (int i = 0; i < allLanguages.size(); i++) {
            Language language = allLanguages.get(i);
            if (language != null && TextUtils.equals(language.getLanguageCode(), languageCode)) {
                return i;
            }
        }
        return -1;
    }

    /**************
     * Interfaces *
     **************/

    public interface PickerHelperListener {
        public void onSetupSpinnersFinished();

        public void onSetupSpinnersFailed();

        public void onCountryPicked(Country country);

        /**
         * A null language means "No translation" was picked.
         */
        public void onLanguagePicked(Language language);
    }
}
