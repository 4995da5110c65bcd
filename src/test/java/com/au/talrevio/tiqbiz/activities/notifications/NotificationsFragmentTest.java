/*
 * Tests the Notifications tab of MainActivity for the demo user against the test server: listing,
 * row text, paging, refresh, tapping and deleting. openTab must run first, since it sets fragment
 * and list. The helpers read rows by building fresh views from the list's adapter. Adapter item
 * ids are the server's notification ids, so one id links a list position, the server's
 * notifications map and the local TBNotification table. Server state is changed before or between
 * actions through server.data(), setMaintenance and setSignInPage. Long presses, taps and pulls
 * are driven by calling the list's and layout's listeners directly.
 */
package com.au.talrevio.tiqbiz.activities.notifications;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NotificationsFragmentTest extends AppTestBase {

    /**
     * Text of the alert shown when the server fails, compared in the paging and delete tests.
     */
    private static final String SERVER_ERROR = "Error occurred while connecting to server, please try again later";

    /**
     * Found among MainActivity's fragments by openTab; its isRefreshing flag is what the tests
     * wait on.
     */
    private NotificationsFragment fragment;
    private ListView list;

    /** The demo user opens the Notifications tab and waits for the server's answer. */
    private void openTab(boolean serverDown) {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        // Set before the tab opens, so the first load already sees the server up or down.
        server.setMaintenance(serverDown);
        MainActivity main = launch(MainActivity.class, MainActivity.newIntent(context()));
        // The last NotificationsFragment found is kept; if none exists, fragment stays null and
        // reading isRefreshing below throws.
        for (Fragment page : main.getSupportFragmentManager().getFragments()) {
            if (page instanceof NotificationsFragment) {
                fragment = (NotificationsFragment) page;
            }
        }
        list = main.findViewById(R.id.notifications_list_view);
        main.findViewById(R.id.tab_bar_notifications).performClick();
        // isRefreshing goes false once the load ends, whether it succeeded or failed, which
        // openTab(true) relies on.
        waitUntil("the notifications", () -> !fragment.isRefreshing);
    }

    /** A published post of the first business in the given boxes, which notifies the demo user. */
    private void addPost(long id, long... boxes) throws Exception {
        // published is now minus id, so a smaller id is newer and lists higher. boxes goes in as a
        // JSON array of box ids.
        JSONObject post = new JSONObject().put("id", id).put("business_id", 1).put("post_type", "newsfeed")
                .put("title", "Post " + id).put("body_html", "").put("published", System.currentTimeMillis() - id)
                .put("boxes", new JSONArray(boxes));
        server.data().posts.put(id, post);
        // User 1 is the demo user, whose notifications path the request test shows.
        server.data().addNotification(1, post);
    }

    private View cell(int position) {
        // A null convert view makes the adapter build a new row from its current data, so the
        // result follows data changes without a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    private String text(int position, int id) {
        return ((TextView) cell(position).findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void longPressAndDelete(int position) {
        // Calls the long-click listener directly with the row's position and id, as a long press
        // would.
        list.getOnItemLongClickListener().onItemLongClick(list, cell(position), position, list.getAdapter().getItemId(position));
        // Item 0 of the options dialog is Delete, which opens the confirmation checked next.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Delete notification?", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so the row's removal is done before the caller
        // counts rows.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pull gesture ends in the layout calling its refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private mListener field. Reading it and
        // calling onRefresh runs the fragment's refresh without a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private void pullToRefresh() throws Exception {
        // The list's own refresh layout; the empty state has a separate one, which the failed-load
        // test pulls through the other overload.
        pullToRefresh(fragment.getView().findViewById(R.id.swipe_refresh_layout));
    }

    /** The tab lists the server's notifications; a tap marks one read and opens its post page. */
    @Test
    public void tabListsServerNotificationsAndTapOpensPostPage() throws Exception {
        openTab(false);
        // The test server's data holds eight notifications for the demo user.
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("Classes posted in Whole school and Year 3 Sports day photos", text(0, R.id.body_text_view));
        assertTrue(text(0, R.id.timestamp_text_view).endsWith("3:00PM"));
        assertEquals("Classes posted in Year 3 Parent-teacher night", text(4, R.id.body_text_view));
        ImageView calendarIcon = cell(4).findViewById(R.id.notification_type_image_view);
        // The type icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.notification_type_calendar, Shadows.shadowOf(calendarIcon.getDrawable()).getCreatedFromResId());
        int unreadTint = context().getResources().getColor(R.color.tiqbiz_green_alpha_10);
        // Row 0 is unread and carries the unread tint; row 7 has been read and does not.
        assertEquals(unreadTint, ((ColorDrawable) cell(0).getBackground()).getColor());
        assertFalse(unreadTint == ((ColorDrawable) cell(7).getBackground()).getColor());

        // Tapping row 0 opens its post in TBWebViewActivity at business 1's newsfeed post 102, and
        // marks the row read in the local table.
        list.performItemClick(cell(0), 0, list.getAdapter().getItemId(0));
        Intent web = nextStartedActivity();
        assertEquals(TBWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://web.service.example/business/1/newsfeed/102", web.getStringExtra("url_string"));
        assertTrue(TBNotification.getDao().queryForId(list.getAdapter().getItemId(0)).getRead());
    }

    /** A pull answered by a network's sign-in page, not the server, keeps the notifications. */
    @Test
    public void aPullAnsweredByASignInPageKeepsTheNotifications() throws Exception {
        openTab(false);
        // The server now answers with a network sign-in page instead of its data.
        server.setSignInPage(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(fragment.getView().findViewById(R.id.swipe_refresh_layout))).onRefresh();
        waitUntil("the refresh", () -> !fragment.isRefreshing);
        // All eight stay undeleted locally, so a response that isn't the server's data isn't taken
        // for an empty list.
        assertEquals(8, TBNotification.getDao().queryBuilder().where().eq("deleted", false).countOf());
    }

    /** The first page is asked at the user's own notifications path. */
    @Test
    public void firstPageIsAskedAtTheUsersNotificationsPath() {
        openTab(false);
        // The request log is the failure message, showing what was asked instead; 15 is the page
        // size the paging test also relies on.
        assertTrue(server.requests().toString(), server.requests().contains("GET /v6/users/1/notifications?limit=15"));
    }

    /** The row text: one group names the poster, else the business; boxes or groups past two are counted; the title is translated for a translation language. */
    @Test
    public void rowNamesOneGroupOrTheBusinessCountsBoxesAndGroupsAndTranslatesTitle() throws Exception {
        // Two more boxes in the new groups Sports and Music; user 1 is subscribed to them along
        // with 13 and 14.
        server.data().boxes.put(15L, new JSONObject().put("id", 15).put("business_id", 1).put("box_name", "Swimming").put("box_group", "Sports"));
        server.data().boxes.put(16L, new JSONObject().put("id", 16).put("business_id", 1).put("box_name", "Band").put("box_group", "Music"));
        server.data().subscriptions(1).addAll(Arrays.asList(13L, 14L, 15L, 16L));
        server.data().users.get(1L).put("translation_language", "fr");
        // Only the notifications added below are listed: 901, 902 and 903 newest first, then post
        // 101.
        server.data().notifications.clear();
        addPost(901, 12, 13, 11);
        addPost(902, 11, 12, 13, 14);
        addPost(903, 11, 12, 14, 15, 16);
        server.data().addNotification(1, server.data().posts.get(101L));
        openTab(false);
        // Three boxes in one group: the group names the poster, two box names are listed and the
        // third is counted as 1 other box.
        assertEquals("Classes posted in Year 3, Year 4 and 1 other box Post 901", text(0, R.id.body_text_view));
        // Boxes from two groups: the business names the poster and both groups are listed.
        assertEquals("Riverside Primary School posted in Activities and Classes Post 902", text(1, R.id.body_text_view));
        // Four groups: two are named and the other two are counted.
        assertEquals("Riverside Primary School posted in Activities, Classes and 2 other groups Post 903", text(2, R.id.body_text_view));
        // With translation_language fr, post 101's title is shown translated.
        assertEquals("Riverside Primary School posted in Whole school Bon retour au trimestre 3", text(3, R.id.body_text_view));
    }

    /** Paging: near the end of the list the server's next page is added; a failing page shows its error, and a later scroll loads it. */
    @Test
    public void scrollNearEndLoadsNextPageAndFailedPageShowsError() throws Exception {
        // 24 more posts give 8 + 24 = 32 notifications, more than two pages of 15.
        for (long id = 1001; id <= 1024; id++) {
            addPost(id, 11);
        }
        openTab(false);
        // The first page of 15, plus one extra row while more pages remain.
        assertEquals(15 + 1, list.getAdapter().getCount());
        // A window ending at row 10 of 16 isn't near the end, so no load starts.
        fragment.onScroll(list, 0, 10, 16);
        assertFalse(fragment.isRefreshing);
        // A window ending at row 15 of 16 is near the end, and the second page brings 30 rows plus
        // the extra one.
        fragment.onScroll(list, 5, 10, 16);
        waitUntil("the second page", () -> list.getAdapter().getCount() == 30 + 1);

        server.setMaintenance(true);
        // With the server down, the third page fails: its alert shows and the 31 rows stay.
        fragment.onScroll(list, 20, 10, 31);
        waitUntil("the error", () -> dialog() != null);
        assertEquals(SERVER_ERROR, ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(31, list.getAdapter().getCount());

        server.setMaintenance(false);
        // The same scroll retries. The last 2 notifications arrive for 32 rows, and the extra row
        // is gone because no page remains.
        fragment.onScroll(list, 20, 10, 31);
        waitUntil("the last page", () -> list.getAdapter().getCount() == 32);
    }

    /** Errors: a failed load shows the empty state, which a pull refreshes; offline, a tap says so and leaves the notification unread. */
    @Test
    public void failedLoadShowsEmptyStateAndOfflineTapShowsNotConnected() throws Exception {
        // The first load fails, so the empty-state layout shows instead of the list's.
        openTab(true);
        SwipeRefreshLayout empty = fragment.getView().findViewById(R.id.empty_swipe_refresh_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.swipe_refresh_layout).getVisibility());

        server.setMaintenance(false);
        // A pull on the empty state's own refresh layout loads the list and swaps the layouts
        // back.
        pullToRefresh(empty);
        waitUntil("the notifications", () -> !fragment.isRefreshing && list.getAdapter().getCount() == 8);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.swipe_refresh_layout).getVisibility());

        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // With no active network, the tap is refused.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        list.performItemClick(cell(0), 0, list.getAdapter().getItemId(0));
        assertEquals("Not connected", ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
        assertNull(nextStartedActivity());
        // Offline, no page starts and the row isn't marked read.
        assertFalse(TBNotification.getDao().queryForId(list.getAdapter().getItemId(0)).getRead());
    }

    /** Long-press, Delete, confirm: the notification is gone on the server and from the list. */
    @Test
    public void longPressDeleteRemovesNotificationOnServerAndFromList() throws Exception {
        openTab(false);
        long id = list.getAdapter().getItemId(0);
        longPressAndDelete(0);
        // Seven rows remain; the toast and the server's flag follow once the request completes.
        assertEquals(7, list.getAdapter().getCount());
        waitUntil("the toast", () -> "Notification deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.data().notifications.get(id).getBoolean("deleted"));
        // The local row is kept but flagged deleted.
        assertTrue(TBNotification.getDao().queryForId(id).getDeleted());
    }

    /** The long-pressed notification is the one deleted, though the list changes while the dialogs are open. */
    @Test
    public void deleteTakesTheLongPressedNotificationAfterTheListChanged() throws Exception {
        openTab(false);
        // Ids are held rather than positions, because the pull below shifts the rows.
        long above = list.getAdapter().getItemId(1);
        long pressed = list.getAdapter().getItemId(2);
        list.getOnItemLongClickListener().onItemLongClick(list, cell(2), 2, pressed);
        dialog().getListView().performItemClick(null, 0, 0);
        // Post 1 has the newest published time, so its notification lists first and pushes the
        // other rows down.
        addPost(1, 11);
        pullToRefresh();
        waitUntil("the new notification", () -> list.getAdapter().getCount() == 9);
        // Confirming now must delete the pressed id, though it no longer sits at position 2.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the toast", () -> "Notification deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.data().notifications.get(pressed).getBoolean("deleted"));
        assertFalse(server.data().notifications.get(above).getBoolean("deleted"));
        assertEquals(8, list.getAdapter().getCount());
        // The adapter's own id list drops it too.
        assertFalse(((NotificationAdapterListener) list.getAdapter()).getNotificationIds().contains(pressed));

        // The last row is pressed, then the server drops the first and the list shrinks: a failed delete puts the row back
        long last = list.getAdapter().getItemId(7);
        list.getOnItemLongClickListener().onItemLongClick(list, cell(7), 7, last);
        dialog().getListView().performItemClick(null, 0, 0);
        // Row 0's notification is deleted on the server, so the next pull drops it and the pressed
        // row moves from position 7 to 6.
        server.data().notifications.get(list.getAdapter().getItemId(0)).put("deleted", true);
        pullToRefresh();
        waitUntil("the shorter list", () -> list.getAdapter().getCount() == 7);
        server.setMaintenance(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Here the server error arrives as the alert's message rather than its title.
        waitUntil("the error", () -> SERVER_ERROR.equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals(7, list.getAdapter().getCount());
        // The failed delete puts the row back at its current position 6, not its old 7, and leaves
        // it undeleted locally.
        assertEquals(last, list.getAdapter().getItemId(6));
        assertFalse(TBNotification.getDao().queryForId(last).getDeleted());
    }

    /** When the server fails, the row comes back at its place and stays on the server. */
    @Test
    public void failedDeleteRestoresRow() throws Exception {
        openTab(false);
        long id = list.getAdapter().getItemId(2);
        // The server is down before the delete, so the request fails.
        server.setMaintenance(true);
        longPressAndDelete(2);
        waitUntil("the error", () -> SERVER_ERROR.equals(((TextView) dialog().findViewById(android.R.id.message)).getText().toString()));
        assertEquals(8, list.getAdapter().getCount());
        // The row returns at position 2, and it is marked deleted neither locally nor on the
        // server.
        assertEquals(id, list.getAdapter().getItemId(2));
        assertFalse(TBNotification.getDao().queryForId(id).getDeleted());
        assertFalse(server.data().notifications.get(id).getBoolean("deleted"));
    }
}
