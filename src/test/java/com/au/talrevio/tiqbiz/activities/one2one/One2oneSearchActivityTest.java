/*
 * Robolectric tests of the chat search screen. openSearch logs in, syncs the conversations into
 * local storage and then launches the activity, so a search runs over that stored data. type sets
 * the query and returns the sticky-header adapter; row and header build fresh views from it. The
 * tests check the section headers, single-span highlighting, opening the thread at the matched
 * message, the no-results row and the empty-query listing.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class One2oneSearchActivityTest extends One2oneTestBase {

    private One2oneSearchActivity search;

    /**
     * Counts are read straight after setText with no wait, so these tests need the adapter to
     * update during the text change.
     */
    private StickyListHeadersAdapter type(String text) {
        ((EditText) search.findViewById(R.id.input_edit_text)).setText(text);
        return ((StickyListHeadersListView) search.findViewById(R.id.search_list_view)).getAdapter();
    }

    private View row(int position) {
        StickyListHeadersListView list = search.findViewById(R.id.search_list_view);
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    private String header(int position) {
        StickyListHeadersListView list = search.findViewById(R.id.search_list_view);
        return ((TextView) list.getAdapter().getHeaderView(position, null, list.getWrappedList()).findViewById(R.id.header_text_view)).getText().toString();
    }

    private void openSearch() {
        logInDemoUser();
        syncConversations();
        search = launch(One2oneSearchActivity.class, One2oneSearchActivity.newIntent(context()));
    }

    /**
     * True only when exactly one background span exists and the text it covers equals match,
     * ignoring case. For example, "Order" matches "order", but two highlighted hits give false.
     * Text without Spanned throws ClassCastException.
     */
    private static boolean highlights(CharSequence text, String match) {
        BackgroundColorSpan[] spans = ((Spanned) text).getSpans(0, text.length(), BackgroundColorSpan.class);
        return spans.length == 1 && text.subSequence(((Spanned) text).getSpanStart(spans[0]), ((Spanned) text).getSpanEnd(spans[0])).toString().equalsIgnoreCase(match);
    }

    @Test
    public void findsSubjectsAndMessagesAndOpensTheConversationAtTheMessage() {
        openSearch();
        // "order" gives two rows, one under the subjects header and one under the messages header.
        assertEquals(2, type("order").getCount());

        assertEquals("SUBJECTS", header(0));
        assertEquals("MESSAGES", header(1));
        assertTrue(highlights(((TextView) row(0).findViewById(R.id.message_preview_text_view)).getText(), "order"));
        assertTrue(highlights(((TextView) row(1).findViewById(R.id.message_preview_text_view)).getText(), "order"));
        // Tapping the message row opens conversation 501 at message 602 and passes the query on as
        // highlight_text.
        row(1).findViewById(R.id.content_button).performClick();
        Intent opened = nextStartedActivity();
        assertEquals(501, opened.getLongExtra("conversation_id", -1));
        assertEquals(602, opened.getLongExtra("message_id", -1));
        assertEquals("order", opened.getStringExtra("highlight_text"));

        One2oneDetailActivity detail = launch(One2oneDetailActivity.class, opened);
        StickyListHeadersListView thread = detail.findViewById(R.id.one2one_list_view);
        // The thread loads asynchronously. Its second message must show the same single highlight.
        waitUntil("the thread", () -> thread.getAdapter() != null && thread.getAdapter().getCount() == 2);
        View message = thread.getAdapter().getView(1, null, thread.getWrappedList());
        assertTrue(highlights(((TextView) message.findViewById(R.id.message_text_view)).getText(), "order"));
    }

    @Test
    public void showsNoResultsForNoMatchAndEverythingNotDeletedForAnEmptyField() throws Exception {
        openSearch();
        // With no match, the adapter still holds one row, which shows the no-results text.
        assertEquals(1, type("zebra").getCount());
        assertEquals("No results found", ((TextView) row(0).findViewById(R.id.no_results_text_view)).getText().toString());

        // Conversation 502 is marked deleted in local storage only, before the empty query runs.
        One2oneConversation closed = One2oneConversation.getDao().queryForId(502L);
        closed.setDeleted(true);
        One2oneConversation.getDao().update(closed);
        StickyListHeadersAdapter all = type("");
        // The empty query gives three rows, headed conversations, subjects and messages in that
        // order.
        assertEquals(3, all.getCount());
        assertEquals("CONVERSATIONS", header(0));
        assertEquals("SUBJECTS", header(1));
        assertEquals("MESSAGES", header(2));
    }
}
