/*
 * Checks the app's content provider against a database filled from the fake server. The provider
 * is registered, a country is added, and posts and countries are loaded. Each contract URI is then
 * queried and its second column compared, and an unknown path is expected to be refused.
 */
package com.au.talrevio.tiqbiz.contentprovider;

import android.database.Cursor;
import android.net.Uri;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.CountryLanguageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class TiqbizContentProviderTest extends AppTestBase {

    /** The second column of each row the provider answers, after checking the columns. */
    private static String query(Uri uri, String[] projection) {
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the cursor even when an assertion inside fails.
        try (Cursor cursor = context().getContentResolver().query(uri, projection, null, null, null)) {
            // Column names must equal the projection in the same order, so index 1 below is the
            // projection's second column.
            assertEquals(Arrays.asList(projection), Arrays.asList(cursor.getColumnNames()));
            while (cursor.moveToNext()) {
                // Each row's value is followed by ';', so an empty cursor yields an empty string
                // and a single row yields its value plus one ';'.
                rows.append(cursor.getString(1)).append(';');
            }
        }
        return rows.toString();
    }

    /** Each URI of the contract answers from the database with its declared columns and default order; others are refused. */
    @Test
    public void eachUriAnswersFromTheDatabaseWithItsDeclaredColumns() throws Exception {
        // Registers the provider under the contract's authority so the resolver routes the
        // contract URIs to it.
        Robolectric.setupContentProvider(TiqbizContentProvider.class, TiqbizContentProviderContract.AUTHORITY);
        // Fiji has id 4, above New Zealand's 2, yet it sorts before New Zealand in the list below,
        // which shows the default order is by name, not id.
        server.data().countries.put(4L, new JSONObject().put("id", 4).put("country_name", "Fiji")
                .put("country_code", "FJ").put("local_content_only", false));
        logInDemoUser();
        // A one-element array lets the callback lambda set a flag that the test thread then polls.
        final boolean[] loaded = new boolean[1];
        AccountManager.updatePostsFromServer(context(), new Account(1L), false, (response, message, success) -> loaded[0] = true);
        // Both the posts and the countries must be stored before any query runs.
        waitUntil("the posts and countries", () -> loaded[0] && CountryLanguageManager.hasUpdatedCountriesAndLanguages);

        assertEquals("Australia;Fiji;New Zealand;United Kingdom;",
                query(TiqbizContentProviderContract.Country.CONTENT_URI, TiqbizContentProviderContract.Country.PROJECTION_ALL));
        assertEquals("New Zealand;",
                query(Uri.withAppendedPath(TiqbizContentProviderContract.Country.CONTENT_URI, "2"), TiqbizContentProviderContract.Country.PROJECTION_ALL));
        assertEquals("Year 3;", query(Uri.withAppendedPath(TiqbizContentProviderContract.Box.CONTENT_URI, "12"), TiqbizContentProviderContract.Box.PROJECTION_ALL));
        // The box list's rows are not compared; this call checks only its columns.
        query(TiqbizContentProviderContract.Box.CONTENT_URI, TiqbizContentProviderContract.Box.PROJECTION_ALL);
        assertEquals("", query(TiqbizContentProviderContract.Category.CONTENT_URI, TiqbizContentProviderContract.Category.PROJECTION_ALL));
        assertEquals("", query(TiqbizContentProviderContract.Newsletter.CONTENT_URI, TiqbizContentProviderContract.Newsletter.PROJECTION_ALL));
        // A path outside the contract, here post, makes the query throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> query(Uri.withAppendedPath(TiqbizContentProviderContract.CONTENT_URI, "post"), new String[0]));
    }
}
