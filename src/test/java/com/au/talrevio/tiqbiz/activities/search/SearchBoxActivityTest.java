/*
 * Tests the screen that lists a business's boxes against the fake server, launching it with the
 * business passed as a JSON string. The open helpers launch the screen and wait until the box list
 * has rows. row, name and subscribedShown render a row through the adapter to read its views.
 * subscribed reads the server's stored subscriptions for id 1. Tests click a box's add or remove
 * button, or the business-level remove button, then wait for the screen to change and check the
 * server data and the local Account table.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A business's boxes, opened from a search result as AccountListViewAdapterListener opens it. */
public class SearchBoxActivityTest extends AppTestBase {

    /**
     * Both are set by open and replaced on each call, so after opening a group the helpers read
     * the new screen.
     */
    private SearchBoxActivity activity;
    private ListView list;

    /**
     * Builds a minimal business JSON holding only id and business_name; an empty group means the
     * business's top-level boxes.
     */
    private void open(long businessId, String name, String group) throws Exception {
        String json = new JSONObject().put("id", businessId).put("business_name", name).toString();
        open(SearchBoxActivity.newIntent(context(), json, group, false, false, true, MainActivity.class.getName()));
    }

    private void open(Intent intent) {
        activity = launch(SearchBoxActivity.class, intent);
        list = activity.findViewById(R.id.box_list_view);
        // Boxes load asynchronously, so tests touch rows only after at least one has arrived; a
        // business with no boxes would make this wait fail.
        waitUntil("the boxes", () -> list.getAdapter().getCount() > 0);
    }

    /**
     * Renders a fresh row with no recycled view, so each call reflects the adapter's current data.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.box_name_text_view)).getText().toString();
    }

    private boolean subscribedShown(int position) {
        // A visible remove button is what the tests treat as the box being subscribed on screen.
        return row(position).findViewById(R.id.remove_button).getVisibility() == View.VISIBLE;
    }

    private View removeBusiness() {
        return activity.findViewById(R.id.remove_account_button);
    }

    /**
     * Reads the fake server's store directly, so the check does not depend on what the screen
     * shows.
     */
    private boolean subscribed(long boxId) {
        return server.data().subscriptions(1).contains(boxId);
    }

    @Test
    public void subscribingToABoxAddsTheBusinessAndRemovingTheBusinessDropsIt() throws Exception {
        logInDemoUser();
        open(3, "Kiwi Community Garden", "");
        assertEquals("Volunteers", name(0));
        // The business remove button stays hidden while the user has none of this business's
        // boxes.
        assertEquals(View.GONE, removeBusiness().getVisibility());

        // Row 0 of business 3 is the Volunteers box, which has id 31 on the server.
        row(0).findViewById(R.id.add_button).performClick();
        waitUntil("the subscription", () -> subscribedShown(0));
        assertTrue(subscribed(31));
        // Subscribing to one box also stores the business locally, keyed by its id 3.
        assertNotNull(Account.getDao().queryForId(3L));
        assertEquals(View.VISIBLE, removeBusiness().getVisibility());

        removeBusiness().performClick();
        waitUntil("the removal", () -> !subscribedShown(0));
        assertFalse(subscribed(31));
        assertNull(Account.getDao().queryForId(3L));
        assertEquals(View.GONE, removeBusiness().getVisibility());
    }

    @Test
    public void boxesShowTheUsersSubscriptionsAndAGroupOpensItsOwnBoxes() throws Exception {
        logInDemoUser();
        // The businesses the user has, as Home loads them
        String[] loaded = new String[1];
        // The wait below ends only when the callback's first argument is non-null, so the test
        // relies on a non-null value being passed when loading finishes.
        AccountManager.updateUserAccountsFromServer(context(), (error, noConnection) -> loaded[0] = error);
        waitUntil("the user's businesses", () -> loaded[0] != null);

        // Business 1 is already among the user's businesses, which is why its remove button shows
        // and its third box is subscribed.
        open(1, "Riverside Primary School", "");
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Activities", name(0));
        assertEquals("Classes", name(1));
        assertEquals("Whole school", name(2));
        assertTrue(subscribedShown(2));
        assertEquals(View.VISIBLE, removeBusiness().getVisibility());

        // The Classes row's full button starts another box screen for that group, and open
        // relaunches with that intent so the helpers read the group's boxes.
        row(1).findViewById(R.id.full_button).performClick();
        open(nextStartedActivity());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Year 3", name(0));
        assertTrue(subscribedShown(0));
        assertEquals("Year 4", name(1));
        assertFalse(subscribedShown(1));
    }

    @Test
    public void boxesAreAskedAtTheBusinessesOwnPath() throws Exception {
        logInDemoUser();
        open(3, "Kiwi Community Garden", "");
        // The assert message prints every recorded request, which makes a mismatch readable; the
        // boxes must be asked for with limit 99, ordered by sort_order.
        assertTrue(server.requests().toString(), server.requests().contains("GET /v6/businesses/3/boxes?limit=99&orderBy=sort_order"));
    }

    /** Presses a button of the latest dialog, after typing the code into it when it asks for one. */
    private static void answer(String code, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The code field is looked up on the dialog itself, so text is typed only into a dialog
        // that has that field.
        if (code != null) {
            ((EditText) dialog.findViewById(R.id.value_edit_text)).setText(code);
        }
        dialog.getButton(button).performClick();
        // An always-true condition, used as a pause after the click.
        waitUntil("the answer", () -> true);
    }

    @Test
    public void aRestrictedBoxTakesOnlyItsCode() throws Exception {
        logInDemoUser();
        open(2, "Harbour Swim Club", "");
        // Squad is box 22 of business 2; it is restricted and only SWIM22 opens it.
        assertEquals("Squad", name(1));

        row(1).findViewById(R.id.add_button).performClick();
        // A blank code is refused before any request is made, with a validation alert.
        answer("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Validation error / Cannot be blank", latestDialog());
        // Dismisses that alert; passing null types nothing.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        // The latest dialog is again one with the code field, and the wrong code typed into it is
        // sent to the server.
        answer("NOPE", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the refusal", () -> latestDialog().startsWith("Incorrect Password"));
        assertFalse(subscribed(22));
        // After the refusal the add button still shows, so the second try opens a fresh code
        // dialog.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.add_button).getVisibility());

        row(1).findViewById(R.id.add_button).performClick();
        answer("SWIM22", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the subscription", () -> subscribedShown(1));
        assertTrue(subscribed(22));

        // Removing it asks first, since adding it again takes the code
        row(1).findViewById(R.id.remove_button).performClick();
        assertEquals("Remove box / This box has a lock code associated with it, are you sure you want to remove it?", latestDialog());
        // Confirming the warning carries out the removal.
        answer(null, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the removal", () -> !subscribedShown(1));
        assertFalse(subscribed(22));
    }

    @Test
    public void failuresLeaveTheSubscriptionsAsTheyAre() throws Exception {
        logInDemoUser();
        open(3, "Kiwi Community Garden", "");
        row(0).findViewById(R.id.add_button).performClick();
        waitUntil("the subscription", () -> subscribedShown(0));

        // With the server in maintenance the business removal fails, and its error alert has an
        // empty title.
        server.setMaintenance(true);
        removeBusiness().performClick();
        waitUntil("the error", () -> " / Server down for maintenance".equals(latestDialog()));
        server.setMaintenance(false);
        assertTrue(subscribed(31));
        assertTrue(subscribedShown(0));
        assertEquals(View.VISIBLE, removeBusiness().getVisibility());

        // Removing the active network makes the app see no connection; the row's remove then
        // changes neither the server nor the row.
        Shadows.shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(0).findViewById(R.id.remove_button).performClick();
        waitUntil("the answer", () -> true);
        assertTrue(subscribed(31));
        assertTrue(subscribedShown(0));
        // Relaunching with the same intent while offline shows the no-connection alert instead of
        // loading boxes.
        launch(SearchBoxActivity.class, activity.getIntent());
        assertEquals("Not connected / You must be connected to the internet to load boxes", latestDialog());
    }
}
