/*
 * Checks that calling the application's onCreate again reloads countries and languages from the
 * test server and stores what changed. A country the server no longer lists stays in the local
 * table, flagged deleted. A dropped language leaves the manager's list, and a new one is appended.
 * The test then opens sign-up and reads the country spinner's entries in order.
 */
package com.au.talrevio.tiqbiz.model.managers;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;
import com.au.talrevio.tiqbiz.model.dao.Country;
import com.au.talrevio.tiqbiz.model.dao.Language;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CountryLanguageManagerTest extends AppTestBase {

    /** Process start stores the countries and languages, marking missing ones deleted; the sign-up picker orders them. */
    @Test
    public void startStoresTheListsAndTheSignUpPickerOrdersThem() throws Exception {
        context();
        waitUntil("the first update", () -> CountryLanguageManager.hasUpdatedCountriesAndLanguages);
        // The server data is edited between the two updates, so only the second update can see
        // country 2 and French gone and German added.
        server.data().countries.remove(2L);
        server.data().languages.remove("fr");
        server.data().languages.put("de", new JSONObject().put("language", "de").put("name", "German"));
        // Cleared first, or the wait below would pass at once on the flag left by the first
        // update.
        CountryLanguageManager.hasUpdatedCountriesAndLanguages = false;
        ((TBApplication) context()).onCreate();
        waitUntil("the second update", () -> CountryLanguageManager.hasUpdatedCountriesAndLanguages);
        // The row for country 2 is still found, so the missing country is kept and flagged rather
        // than removed.
        assertTrue(Country.getDao().queryForId(2L).getDeleted());
        List<String> languages = new ArrayList<>();
        for (Language language : CountryLanguageManager.getAllLanguages()) {
            languages.add(language.getName());
        }
        assertEquals("[Vietnamese, Chinese, German]", languages.toString());

        WelcomeActivity activity = launch(WelcomeActivity.class, WelcomeActivity.newIntent(context()));
        activity.findViewById(R.id.welcome_sign_up_button).performClick();
        waitUntil("the sign-up form", () -> activity.findViewById(R.id.country_spinner) != null);
        SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.country_spinner)).getAdapter();
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i));
        }
        // Expected: a blank entry, Australia, a "--" entry, then Australia and the United Kingdom.
        assertEquals("[, Australia, --, Australia, United Kingdom]", names.toString());
    }
}
