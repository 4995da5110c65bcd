/*
 * Checks how the category list and a category's business list react when the fake server is in
 * maintenance. The first test waits for the error banner and sees the list stay empty. It then
 * clears maintenance and sends a connectivity broadcast, after which the three categories must
 * load. The second test checks that a category's business list stops loading and shows a single No
 * results row.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SearchBreakdownActivityTest extends AppTestBase {

    @Test
    public void aServerErrorKeepsTheListLoadingUntilTheConnectionIsBack() {
        logInDemoUser();
        server.setMaintenance(true);
        SearchBreakdownActivity activity = launch(SearchBreakdownActivity.class, SearchBreakdownActivity.newIntent(context(),
                SearchBreakdownActivity.SearchBreakdownType.CATEGORIES, "[]", -1.0, -1.0, false));
        TextView banner = activity.findViewById(R.id.error_banner_text_view);
        // Maintenance, or no connection when the 503 outruns the screen's receivers
        waitUntil("the banner", banner::isShown);
        ListAdapter list = ((ListView) activity.findViewById(R.id.breakdown_list_view)).getAdapter();
        // Still loading: no "No results" row
        assertEquals(0, list.getCount());

        server.setMaintenance(false);
        // The screen reloads on this broadcast; maintenance is cleared first so the retry
        // succeeds.
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil("the categories", () -> list.getCount() == 3);
        View row = list.getView(0, null, null);
        assertEquals("Community", ((TextView) row.findViewById(R.id.category_name_text_view)).getText().toString());
    }

    @Test
    public void aServerErrorEndsTheLoadingOfACategorysBusinesses() {
        logInDemoUser();
        server.setMaintenance(true);
        // Category id "2", labelled Sports clubs.
        SearchAccountActivity activity = launch(SearchAccountActivity.class, SearchAccountActivity.newIntent(context(), "2", "Sports clubs"));
        ListAdapter list = ((ListView) activity.findViewById(R.id.breakdown_list_view)).getAdapter();
        // A single No results row means loading has ended, unlike the first test's empty list that
        // is still loading.
        waitUntil("the empty list", () -> list.getCount() == 1);
        assertEquals("No results", list.getItem(0));
    }
}
