/*
 * Robolectric tests of the chat tab in MainActivity, run against a test server whose conversation
 * data the tests edit directly through server.data(). Each test first calls openChatTab, which
 * stores the tab's view in the shared tab field; conversations, pull and the view lookups all read
 * that field, so they only work after it. The tests cover list order and styling, refresh after
 * the server drops conversations or fails, delete with confirmation, and navigation on phone and
 * tablet layouts. Checks that depend on a server reply go through waitUntil, since those replies
 * arrive asynchronously.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class One2oneFragmentTest extends One2oneTestBase {

    /** The chat tab's view; other tabs use some of the same ids. */
    private View tab;

    /** Opens the tab and waits for the fetches it starts, so none answers after a later change. */
    private MainActivity openChatTab() throws Exception {
        TBPreferences.setLong(context(), "onboarding.version", 1);
        logInDemoUser();
        MainActivity activity = launch(MainActivity.class, MainActivity.newIntent(context()));
        activity.findViewById(R.id.tab_bar_one2one).performClick();
        // If several One2oneFragment instances are attached, the last one wins; if none is, tab
        // stays null and every helper that reads it fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof One2oneFragment) {
                tab = fragment.getView();
            }
        }
        waitForNetworkCalls();
        return activity;
    }

    /**
     * Waits only for the row count, not the contents, so a test that needs particular rows must
     * check them after this returns.
     */
    private ListView conversations(int count) {
        ListView list = tab.findViewById(R.id.one2one_conversations_list_view);
        waitUntil(count + " conversations", () -> list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Passes a null convertView, so each call inflates a fresh row from the adapter's current data
     * rather than reading an on-screen view.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView text(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * A null typeface counts as not bold, and so does BOLD_ITALIC, because the style must equal
     * BOLD exactly.
     */
    private static boolean isBold(TextView view) {
        return view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Pulls the visible list down, as the user does, and waits for the refresh to end. */
    private void pull() throws Exception {
        SwipeRefreshLayout layout = tab.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing(true) only shows the spinner and does not notify the listener, so the
        // private listener is read by reflection and called by hand, as the pull gesture would
        // call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        // This returns only if the fragment clears the refreshing state on both success and error;
        // otherwise the wait never ends.
        waitUntil("the refresh", () -> !layout.isRefreshing());
    }

    private JSONObject participant(long conversationId) throws Exception {
        // Reads the participants entry under key "1"; the tests set and read its "removed" flag.
        // The long id is boxed to a Long map key.
        return server.data().conversations.get(conversationId).getJSONObject("participants").getJSONObject("1");
    }

    /** Long-presses the row, picks Delete and confirms. */
    private static void delete(ListView list, int position) {
        // The item id passed is the adapter's id for that position at the moment of the press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getAdapter().getItemId(position));
        chooseDialogItem(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listsTheConversationsFromTheServerNewestFirst() throws Exception {
        openChatTab();
        ListView list = conversations(2);

        // Row 0 holds the newest conversation, which is also the unread one, so it gets the bold
        // name and no closed label.
        View unread = row(list, 0);
        assertEquals("Riverside Primary School", text(unread, R.id.account_name_text_view).getText().toString());
        assertEquals("Of course. Reply with the new order by Thursday.", text(unread, R.id.message_preview_text_view).getText().toString());
        assertTrue(isBold(text(unread, R.id.account_name_text_view)));
        assertEquals(View.GONE, unread.findViewById(R.id.conversation_closed_text_view).getVisibility());
        View closed = row(list, 1);
        assertEquals("Members - Dana Demo", text(closed, R.id.box_and_user_text_view).getText().toString());
        assertFalse(isBold(text(closed, R.id.account_name_text_view)));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.conversation_closed_text_view).getVisibility());
    }

    @Test
    public void refreshDropsWhatTheServerNoLongerHoldsButKeepsTheListOnError() throws Exception {
        openChatTab();
        conversations(2);

        // Once 502 is marked removed on the server, the next pull must drop it from the list.
        participant(502).put("removed", true);
        pull();
        conversations(1);
        // In maintenance mode the server fails, and the list must keep its one row instead of
        // emptying.
        server.setMaintenance(true);
        pull();
        conversations(1);
        server.setMaintenance(false);
        participant(501).put("removed", true);
        pull();
        conversations(0);
        // The empty image appears only after the last conversation is gone.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty_image_view).getVisibility());
    }

    @Test
    public void deletesAConversationAfterConfirming() throws Exception {
        openChatTab();
        // Row 0 is 501, so that is the conversation deleted here; 502 is left as the only row.
        delete(conversations(2), 0);

        waitUntil("the toast", () -> "Conversation deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(participant(501).getBoolean("removed"));
        assertEquals(502, conversations(1).getAdapter().getItemId(0));
    }

    @Test
    public void deletesTheLongPressedConversationThoughTheListReloadedMeanwhile() throws Exception {
        openChatTab();
        ListView list = conversations(2);
        // The press passes position 1 with id 502. The server then gives 502 a newer update time
        // and the list is synced again, moving 502 to row 0. Confirming must delete 502 by its id,
        // not whatever now sits at position 1, which is 501.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 502);
        chooseDialogItem(0);
        server.data().conversations.get(502L).put("updated", System.currentTimeMillis());
        syncConversations();
        waitUntil("the reordered list", () -> list.getAdapter().getItemId(0) == 502);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil("the toast", () -> "Conversation deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(participant(502).getBoolean("removed"));
        assertFalse(participant(501).has("removed"));
    }

    @Test
    public void restoresTheConversationWhenTheServerRefusesToDeleteIt() throws Exception {
        openChatTab();
        ListView list = conversations(2);
        // With the server failing, the delete must be undone locally: both rows come back, no
        // toast shows, and 501 is never flagged on the server.
        server.setMaintenance(true);
        delete(list, 0);

        waitUntil("the error", () -> " / Error occurred while connecting to server, please try again later".equals(latestDialog()));
        conversations(2);
        assertFalse(participant(501).has("removed"));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneOpensConversationsAndNewMessagesInTheirOwnScreen() throws Exception {
        openChatTab();
        ListView list = conversations(2);

        // On a phone, a tap opens One2oneDetailActivity with the row's id as conversation_id.
        list.performItemClick(null, 1, 502);
        Intent opened = nextStartedActivity();
        assertEquals(One2oneDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(502, opened.getLongExtra("conversation_id", -1));
        tab.findViewById(R.id.new_message_button).performClick();
        assertTrue(nextStartedActivity().getBooleanExtra("new_conversation", false));
        tab.findViewById(R.id.search_button).performClick();
        assertEquals(One2oneSearchActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Offline, the new-message button shows a dialog and starts no activity.
        setOnline(false);
        tab.findViewById(R.id.new_message_button).performClick();
        assertEquals("Not connected / Can only send messages when connected to the internet", latestDialog());
        assertEquals(null, nextStartedActivity());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletOpensAConversationAndThenANewOneWithAPhotoBesideTheList() throws Exception {
        MainActivity activity = openChatTab();
        conversations(2).performItemClick(null, 0, 501);
        View detail = tab.findViewById(R.id.detail_layout);
        waitUntil("the thread", () -> detail.findViewById(R.id.tb_toolbar_title) != null);
        assertEquals("FRIDAY LUNCH ORDER", text(detail, R.id.tb_toolbar_title).getText().toString());
        tab.findViewById(R.id.new_message_button).performClick();
        // Waits until the progress view is gone as well, so the recipient list is loaded before
        // its first row, id 11, is tapped.
        waitUntil("the recipients", () -> "NEW CONVERSATION".equals(text(detail, R.id.tb_toolbar_title).getText().toString())
                && detail.findViewById(R.id.create_conversation_progress).getVisibility() == View.GONE);
        ((ListView) detail.findViewById(R.id.create_conversation_list_view)).performItemClick(null, 0, 11);
        ((EditText) detail.findViewById(R.id.subject_edit_text)).setText("Sports day");

        // Item 0 of the attach dialog starts a picker for a result. The test returns a 30x10 JPEG
        // to it and makes no further tap, then waits for the created conversation's title, which
        // should leave three conversations on the server.
        detail.findViewById(R.id.attach_image_button).performClick();
        chooseDialogItem(0);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(galleryPhoto(30, 10)));

        waitUntil("the new conversation", () -> "SPORTS DAY".equals(text(detail, R.id.tb_toolbar_title).getText().toString()));
        assertEquals(3, server.data().conversations.size());
    }
}
