/*
 * Exercises the Search tab inside MainActivity: search by name, the categories section and the
 * Near Me section, with location faked through Robolectric's LocationManager shadow. openSearchTab
 * marks onboarding, logs in and builds MainActivity through an ActivityController kept in a field.
 * It then taps the Search tab and returns the fragment's view once that view exists. Rows are read
 * by rendering them through adapters, and follow-on screens are launched from the intents that
 * taps start. Tests that need location call locationOn before openSearchTab.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchFragmentTest extends AppTestBase {

    /**
     * Kept so a test can pause, stop and restart the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private View openSearchTab() {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        // The user taps, as on a device
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class, MainActivity.newIntent(context())).setup();
        main = controller.get();
        main.findViewById(R.id.tab_bar_search).performClick();
        // The fragment may be added after the click, so the wait needs a SearchFragment whose view
        // has been created, not just the fragment.
        waitUntil("the search tab", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof SearchFragment && f.getView() != null));
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SearchFragment).findFirst().get().getView();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void searchByNameListsMatchingBusinessesAndOpensOne() {
        View tab = openSearchTab();
        // Focusing the placeholder must move focus to the real search field, which the next assert
        // checks.
        tab.findViewById(R.id.incremental_search_placeholder_edit_text).requestFocus();
        EditText field = tab.findViewById(R.id.incremental_search_edit_text);
        assertTrue(field.hasFocus());
        ListView results = tab.findViewById(R.id.incremental_search_list_view);

        field.setText("swim");
        // The list can hold a non-account row while searching, so the wait also needs the first
        // item to be an account.
        waitUntil("the results", () -> results.getAdapter().getCount() > 0 && results.getAdapter().getItem(0) instanceof AccountJsonDao);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("Harbour Swim Club", ((TextView) row(results, 0).findViewById(R.id.account_name_text_view)).getText().toString());
        // The full button must start the box screen for that business.
        row(results, 0).findViewById(R.id.full_button).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(SearchBoxActivity.class.getName(), intent.getComponent().getClassName());

        // Two letters, though they match, are no search
        field.setText("sw");
        waitUntil("no results", () -> "No results".equals(results.getAdapter().getItem(0)));

        // Tapping the background closes search: the text is cleared and both the field and the
        // results are hidden.
        tab.findViewById(R.id.incremental_search_background_view).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, field.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }

    /** The Search tab's own rows, without the list's spacer header. */
    private static ListAdapter sections(View tab) {
        // Unwrapping the header adapter makes position 0 the first section row rather than the
        // spacer.
        return ((HeaderViewListAdapter) ((ListView) tab.findViewById(R.id.list_view)).getAdapter()).getWrappedAdapter();
    }

    /**
     * Renders the row fresh and returns the text of the given view, or null when that row's layout
     * lacks it; waits use this to tell a loaded account row from a placeholder.
     */
    private static String text(ListAdapter adapter, int position, int id) {
        TextView view = adapter.getView(position, null, null).findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    @Test
    public void categoriesOpenAllCategoriesAndTheBusinessesOfOne() {
        View tab = openSearchTab();
        ListAdapter sections = sections(tab);
        // Position 0 is the CATEGORIES header and positions 1 to 3 are the top categories; the
        // wait ends once Schools is in place.
        waitUntil("the top categories", () -> "Schools".equals(text(sections, 1, R.id.category_name_text_view)));
        assertEquals("Sports clubs", text(sections, 2, R.id.category_name_text_view));
        assertEquals("Community", text(sections, 3, R.id.category_name_text_view));

        // The header's button opens the full category list.
        sections.getView(0, null, null).findViewById(R.id.header_button).performClick();
        SearchBreakdownActivity all = launch(SearchBreakdownActivity.class, nextStartedActivity());
        ListView categories = all.findViewById(R.id.breakdown_list_view);
        // First the intent's top categories, then every category from the server, by name
        waitUntil("all categories", () -> "Community".equals(text(categories.getAdapter(), 0, R.id.category_name_text_view)));
        // Sorted by name, the three categories put Sports clubs at position 2, and its only
        // business is Harbour Swim Club.
        categories.getAdapter().getView(2, null, categories).findViewById(R.id.full_button).performClick();

        SearchAccountActivity businesses = launch(SearchAccountActivity.class, nextStartedActivity());
        ListView accounts = businesses.findViewById(R.id.breakdown_list_view);
        // The wait requires an account item, since the list can first show a non-account row.
        waitUntil("the category's businesses", () -> accounts.getAdapter().getItem(0) instanceof AccountJsonDao);
        assertEquals(1, accounts.getAdapter().getCount());
        assertEquals("Harbour Swim Club", text(accounts.getAdapter(), 0, R.id.account_name_text_view));
        accounts.getAdapter().getView(0, null, accounts).findViewById(R.id.full_button).performClick();
        assertEquals(SearchBoxActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    /** Location permission granted, and the platform's network provider on, with a fix if one is given. */
    private static LocationManager locationOn(Location lastKnown) {
        // Permissions are granted on the application, which is where the app's permission checks
        // look.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A null lastKnown leaves no fix, so the tab has to wait for a simulated location.
        Shadows.shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, lastKnown);
        return locationManager;
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void nearMeListsTheClosestBusinessesWithTheirDistances() throws Exception {
        // A fix near the fake businesses: the first shows under a mile away and the second as 1mi.
        locationOn(location(-33.8688, 151.2093));
        View tab = openSearchTab();
        ListAdapter sections = sections(tab);
        // Rows: CATEGORIES, three categories, NEAR ME, then the two businesses shown nearby
        waitUntil("the businesses near me", () -> sections.getCount() == 7 && text(sections, 5, R.id.account_name_text_view) != null);
        assertEquals("Riverside Primary School", text(sections, 5, R.id.account_name_text_view));
        assertEquals("<1mi", text(sections, 5, R.id.distance_text_view));
        assertEquals("Harbour Swim Club", text(sections, 6, R.id.account_name_text_view));
        assertEquals("1mi", text(sections, 6, R.id.distance_text_view));

        // Adds a fourth business by copying business 2's JSON and changing id, name and
        // coordinates; the tab's section is already loaded, so only the full Near Me list can show
        // it.
        server.data().businesses.put(4L, new JSONObject(server.data().businesses.get(2L).toString())
                .put("id", 4).put("business_name", "Corner Cafe").put("latitude", -33.87).put("longitude", 151.21));
        // Row 4 is the NEAR ME header, and its button opens the full list.
        sections.getView(4, null, null).findViewById(R.id.header_button).performClick();
        SearchBreakdownActivity nearMe = launch(SearchBreakdownActivity.class, nextStartedActivity());
        ListAdapter list = ((ListView) nearMe.findViewById(R.id.breakdown_list_view)).getAdapter();
        // Three rows: the two businesses already shown, plus the one just added.
        waitUntil("the full list", () -> list.getCount() == 3);
        assertEquals("Corner Cafe", text(list, 1, R.id.account_name_text_view));
    }

    @Test
    public void nearMeWithoutLocationPermissionSaysSo() {
        View tab = openSearchTab();
        // Opening the tab without granted permissions requests both location permissions; the
        // request is answered here by calling the result callback directly with two denials.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        assertEquals("[android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION]", Arrays.toString(request.requestedPermissions));
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Location permission not granted / Near Me will not work without location permissions", latestDialog());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition, used as a pause after the alert's button.
        waitUntil("the cell", () -> true);

        ListAdapter sections = sections(tab);
        // The last section row holds the Near Me message, and the one before it is the NEAR ME
        // header.
        assertEquals("Location services disabled, cannot load Near Me", text(sections, sections.getCount() - 1, R.id.no_results_text_view));
        sections.getView(sections.getCount() - 2, null, null).findViewById(R.id.header_button).performClick();
        SearchBreakdownActivity nearMe = launch(SearchBreakdownActivity.class, nextStartedActivity());
        ListAdapter list = ((ListView) nearMe.findViewById(R.id.breakdown_list_view)).getAdapter();
        // The full Near Me list shows a single message row instead of loading.
        assertEquals(1, list.getCount());
        assertEquals("Location services disabled.  Please enable to show accounts near you", text(list, 0, R.id.no_results_text_view));
    }

    @Test
    public void nearMeWithoutALastLocationWaitsForTheFirstFix() {
        LocationManager locationManager = locationOn(null);
        View tab = openSearchTab();
        ListAdapter sections = sections(tab);
        // The first fix arrives only now, after the tab opened without a last location.
        Shadows.shadowOf(locationManager).simulateLocation(location(-31.9523, 115.8613));
        waitUntil("the businesses near the fix", () -> sections.getCount() == 7 && text(sections, 5, R.id.account_name_text_view) != null);
        assertEquals("Riverside Primary School", text(sections, 5, R.id.account_name_text_view));
        // This fix is far from the businesses, so the distance runs into thousands and is shown
        // with a grouping comma.
        assertEquals("2,045mi", text(sections, 5, R.id.distance_text_view));
    }

    @Test
    public void nearMeStillWaitingForAFixWhenTheAppLeavesWaitsAgainWhenItComesBack() {
        LocationManager locationManager = locationOn(null);
        View tab = openSearchTab();
        ListAdapter sections = sections(tab);
        // Leaves and returns before any fix arrives; the fix simulated after the return is only
        // seen if the tab listens for location again.
        controller.pause().stop();
        controller.restart().start().resume();
        waitUntil("the location client's reconnection", () -> true);
        Shadows.shadowOf(locationManager).simulateLocation(location(-31.9523, 115.8613));
        waitUntil("the businesses near the fix", () -> sections.getCount() == 7 && text(sections, 5, R.id.account_name_text_view) != null);
    }
}
