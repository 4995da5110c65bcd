/*
 * Syncs the country and language lists from the API into the local database and announces the end
 * of each sync with a local broadcast. updateFromServer fetches countries, creates or updates each
 * by id, and marks those the server no longer lists as deleted; only then does it chain to
 * updateLanguages, which does the same for languages keyed by code. Two static flags are shared
 * state: isUpdatingCountriesAndLanguages is raised when the countries response arrives and lowered
 * by every broadcast, and hasUpdatedCountriesAndLanguages is set only after languages are stored.
 * The query helpers read back rows not marked deleted.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.contentprovider.TiqbizContentProviderContract;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;
import com.au.talrevio.tiqbiz.model.dao.json.JsonDao;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryLanguageManager extends ServiceManager {
    private static final String TAG = CountryLanguageManager.class.getName();

    /**
     * Action of the local broadcast sent at every end of an update, whether it succeeded or
     * failed.
     */
    public static final String COUNTRIES_LANGUAGES_UPDATED_BROADCAST_MESSAGE = "CountryManager.countries_update";
    /**
     * Set once the languages response has been processed and its database writes succeeded.
     */
    public static boolean hasUpdatedCountriesAndLanguages = false;
    /**
     * True only from a successful countries response until the next completion broadcast; a
     * request that fails outright never raises it.
     */
    public static boolean isUpdatingCountriesAndLanguages = false;

    /**
     * If the countries request fails, has no connection or can't be stored, the broadcast is sent
     * and the result reported without fetching languages.
     */
    public static void updateFromServer(final Context context,  final StringResponseHandler countries_and_languages_updated) {

        // Countries are stored first, and languages are requested only after that batch has
        // succeeded.
        ConnectionManager.getInstance().getEndPointJson(context, "countries", new HashMap<String, String>(), new ConnectionResponseHandler() {

            @Override
            public void success(final Map<String, Object> response) {
                isUpdatingCountriesAndLanguages = true;

                // For each country received from the server create or update a corresponding database entry
                try {
                    // All the country upserts and soft deletes run inside one ORMLite batch.
                    Country.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            List<Long> received_countries_list = new ArrayList<Long>();

                            // Create or update countries
                            JSONObject json = (JSONObject) response.get("json");
                            JSONArray countries_json_array = json.getJSONArray("data");
                            for (int i = 0; i < countries_json_array.length(); i++) {
                                JSONObject country_json = (JSONObject) countries_json_array.get(i);
                                long country_id = country_json.getLong("id");

                                // Upsert by server id: a missing row is created first, so the
                                // update below applies to new and existing countries alike.
                                Country country = Country.getDao().queryForId(country_id);

                                if (country == null) {
                                    country = new Country(country_id);
                                    Country.getDao().create(country);
                                }

                                country.setName(country_json.getString("country_name"));
                                country.setCountryCode(country_json.getString("country_code"));
                                // sort may be null; only countries with a sort order appear in
                                // getSortedCountries.
                                country.setSortOrder(JsonDao.getNullableInteger(country_json, "sort"));
                                country.setLocalContentOnly(country_json.getBoolean("local_content_only"));
                                // Clearing deleted brings back a country that an earlier sync
                                // flagged but the server now lists again.
                                country.setDeleted(false);
                                Country.getDao().update(country);

                                received_countries_list.add(country_id);
                            }

                            // For all countries that we have and were not loaded from the server,
                            // mark them as deleted
                            List<Country> countries_we_have_but_should_delete = Country.getDao().queryBuilder().where().not().in("_id", received_countries_list).query();

                            // Countries are only flagged, never removed, and every getter below
                            // skips flagged rows.
                            for (Country country_to_delete : countries_we_have_but_should_delete) {
                                country_to_delete.setDeleted(true);
                                Country.getDao().update(country_to_delete);
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    // Ends the update as a failed request does, without the language step.
                    sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                    countries_and_languages_updated.handleResponse("Could not update country from server", false);
                    return;
                }

                // Reached only when the country batch succeeded; the completion broadcast and the
                // handler call happen inside updateLanguages.
                updateLanguages(context, countries_and_languages_updated);
            }

            @Override
            public void failure(String error_message, int status_code, Map<String, Object> response) {
                sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                countries_and_languages_updated.handleResponse(error_message, false);
            }

            @Override
            public void noConnection() {
                sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                countries_and_languages_updated.handleResponse("", true);
            }
        });
    }


    /**
     * Callable on its own to refresh languages only. It never raises the in-progress flag, but its
     * broadcast still clears it.
     */
    public static void updateLanguages(final Context context, final StringResponseHandler countries_and_languages_updated) {
        ConnectionManager.getInstance().getEndPointJson(context, "languages", new HashMap<String, String>(), new ConnectionResponseHandler() {

            @Override
            public void success(final Map<String, Object> response) {

                // For each language received from the server create or update a corresponding database entry
                try {
                    // Runs under the Country DAO's batch even though it writes Language rows.
                    Country.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {

                            List<String> received_languages_list = new ArrayList<String>();

                            // Create or update languages
                            JSONObject json = (JSONObject) response.get("json");
                            JSONArray languages_json_array = json.getJSONArray("data");
                            for (int i = 0; i < languages_json_array.length(); i++) {
                                JSONObject language_json = (JSONObject) languages_json_array.get(i);
                                String language_code = language_json.getString("language");

                                // The match is by languageCode, the only key read from each entry
                                // of the response.
                                Language language = Language.getDao().queryBuilder().where().eq("languageCode", language_code).queryForFirst();

                                if (language == null) {
                                    // A new language gets a generated id, not its position in the response.
                                    language = new Language(i, language_code);
                                    Language.getDao().create(language);
                                }

                                language.setName(language_json.getString("name"));
                                language.setDeleted(false);
                                Language.getDao().update(language);

                                received_languages_list.add(language_code);
                            }

                            // For all languages that we have and were not loaded from the server,
                            // mark them as deleted
                            List<Language> languages_we_have_but_should_delete = Language.getDao().queryBuilder().where().not().in("languageCode", received_languages_list).query();

                            // As with countries, languages missing from the response are flagged
                            // rather than removed.
                            for (Language language_to_delete : languages_we_have_but_should_delete) {
                                language_to_delete.setDeleted(true);
                                Language.getDao().update(language_to_delete);
                            }

                            return null;
                        }
                    });
                } catch (Exception e) {
                    // As with countries, the update ends here as failed, and is not marked done.
                    sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                    countries_and_languages_updated.handleResponse("Could not update country from server", false);
                    return;
                }

                // On success the handler is called before the broadcast, the reverse of the
                // failure paths, and observers of the Country content URI are notified last.
                hasUpdatedCountriesAndLanguages = true;
                countries_and_languages_updated.handleResponse("", false);
                sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                context.getContentResolver().notifyChange(TiqbizContentProviderContract.Country.CONTENT_URI, null);
            }

            @Override
            public void failure(String error_message, int status_code, Map<String, Object> response) {
                sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                countries_and_languages_updated.handleResponse(error_message, false);
            }

            @Override
            public void noConnection() {
                sendCountriesAndLanguagesUpdatedBroadcastMessage(context);
                countries_and_languages_updated.handleResponse("", true);
            }
        });
    }

    /**
     * Every ending of an update passes through here, so clearing the in-progress flag here ends
     * each run whatever its outcome.
     */
    private static void sendCountriesAndLanguagesUpdatedBroadcastMessage(Context context) {
        isUpdatingCountriesAndLanguages = false;
        Intent intent = new Intent(COUNTRIES_LANGUAGES_UPDATED_BROADCAST_MESSAGE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Get sorted countries - i.e. those with a sort order - ordered by it
    public static List<Country> getSortedCountries() {
        // Each getter turns a database error into an empty list, so callers cannot tell a failure
        // from having no rows.
        try {
            // Rows with a null sortOrder and deleted rows are left out; the rest come in ascending
            // sortOrder.
            return Country.getDao().queryBuilder().orderBy("sortOrder", true).where().isNotNull("sortOrder").and().eq("deleted", false).query();
        } catch (SQLException e) {
            return new ArrayList<Country>();
        }
    }

    /**
     * Returns every non-deleted country ordered by name, including those that also have a sort
     * order.
     */
    public static List<Country> getUnSortedCountries() {
        try {
            return Country.getDao().queryBuilder().orderBy("name", true).where().eq("deleted", false).query();
        } catch (SQLException e) {
            return new ArrayList<Country>();
        }
    }

    public static List<Country> getAllCountries() {
        try {
            return Country.getDao().queryBuilder().where().eq("deleted", false).query();
        } catch (SQLException e) {
            return new ArrayList<Country>();
        }
    }

    public static List<Language> getAllLanguages() {
        try {
            return Language.getDao().queryBuilder().where().eq("deleted", false).query();
        } catch (SQLException e) {
            return new ArrayList<Language>();
        }
    }
}
