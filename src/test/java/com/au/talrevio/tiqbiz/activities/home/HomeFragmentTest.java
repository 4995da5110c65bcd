/*
 * Tests of the Home tab's business cards against the stub server. Each test seeds or edits server
 * data, opens Home through openHome, then starts refreshes and checks the cards. A refresh comes
 * either from pull(), which reproduces the end of a swipe gesture, or from a network-connected
 * broadcast. Cards are read by position from the RecyclerView, which the tall screen inherited
 * from HomeTab lays out in full.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.model.dao.Post;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HomeFragmentTest extends HomeTab {

    /** Ends a pull on the layout: it shows its spinner and calls its refresh listener. */
    private void pull(int id) throws Exception {
        // Sets the spinner first and then calls the listener kept in the layout's private
        // mListener field, which is what the layout does when a pull ends. The read depends on the
        // support library's field name.
        swipe(id).setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(id))).onRefresh();
        // The fragment clears the spinner when its refresh ends, so the checks that follow see the
        // refreshed cards.
        waitUntil("the refresh", () -> !swipe(id).isRefreshing());
    }

    @Test
    public void homeShowsEachSubscribedBusinessWithItsLatestPostAndDropsOneLeft() throws Exception {
        openHome();

        // The seed subscribes the demo user to two businesses, which gives two cards.
        assertEquals(2, list().getChildCount());
        assertEquals("RIVERSIDE PRIMARY SCHOOL", text(card(0), R.id.account_name_text_view));
        assertEquals("Sports day photos", text(card(0), R.id.title_text_view));
        assertEquals("5", text(card(0), R.id.unread_text_view));
        assertEquals("HARBOUR SWIM CLUB", text(card(1), R.id.account_name_text_view));
        assertEquals("Pool closed Monday", text(card(1), R.id.title_text_view));
        waitUntil("the logo", () -> ((ImageView) card(0).findViewById(R.id.logo_image_view)).getDrawable() != null);
        card(1).findViewById(R.id.view_newsfeed_button).performClick();
        ShadowActivity.IntentForResult newsfeed = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // The newsfeed is started for a result with request code 5000, and it carries the second
        // card's business as account_id 2.
        assertEquals(5000, newsfeed.requestCode);
        assertEquals(2, newsfeed.intent.getLongExtra("account_id", -1));

        // Removing subscription 21, the one that brings the second business, must drop that card
        // on the next refresh.
        server.data().subscriptions(1).remove(21L);
        pull(R.id.swipe_refresh_layout);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("RIVERSIDE PRIMARY SCHOOL", text(card(0), R.id.account_name_text_view));
    }

    @Test
    public void withNoBusinessesTheEmptyStateShowsAndItsPullFetchesAgain() throws Exception {
        // With no subscriptions the fragment hides the list's layout and shows a second refresh
        // layout for the empty state.
        server.data().subscriptions(1).clear();
        openHome();
        assertEquals(View.VISIBLE, swipe(R.id.empty_swipe_refresh_layout).getVisibility());
        assertEquals(View.GONE, swipe(R.id.swipe_refresh_layout).getVisibility());

        server.data().subscriptions(1).add(21L);
        // The pull has to go to the empty-state layout, because the list's layout is hidden.
        pull(R.id.empty_swipe_refresh_layout);
        assertEquals(View.GONE, swipe(R.id.empty_swipe_refresh_layout).getVisibility());
        assertEquals("HARBOUR SWIM CLUB", text(card(0), R.id.account_name_text_view));
    }

    /** The card shows the newest post alone, and the badge counts the unread ones. */
    @Test
    public void aNewerPostTakesTheCardOnReconnecting() throws Exception {
        openHome();
        // Keys "1:101" to "1:108" mark the seeded posts as read for user 1, so the new post alone
        // counts toward the badge.
        for (long post = 101; post <= 108; post++) {
            server.data().reads.add("1:" + post);
        }
        // newPost publishes a minute ago, which makes this the newest post of the first business.
        newPost(901, "newsfeed", "Assembly moved", "<p>Now on Friday.</p>", 12);

        // The connectivity broadcast alone must start a refresh, with no pull.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ConnectionChangedReceiver.network_connected"));
        waitUntil("the new post", () -> text(card(0), R.id.title_text_view).equals("Assembly moved"));
        assertEquals("1", text(card(0), R.id.unread_text_view));

        server.data().reads.add("1:901");
        pull(R.id.swipe_refresh_layout);
        // With no unread posts the badge is hidden rather than shown as 0.
        assertEquals(View.GONE, card(0).findViewById(R.id.unread_text_view).getVisibility());
    }

    @Test
    public void aPostAheadOfTheDevicesClockIsNotShownYet() throws Exception {
        openHome();
        // Sets the user's zone two hours east of the device's. For example, a device at GMT+10
        // gives 600 + 120 = 720 minutes and "GMT+12:00"; one at GMT-03:30 gives -90, with -90 / 60
        // = -1 and |-90 % 60| = 30, which gives "GMT-01:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000 + 120;
        server.data().users.get(1L).put("timezone", String.format(Locale.US, "GMT%+03d:%02d", minutes / 60, Math.abs(minutes % 60)));
        newPost(901, "newsfeed", "Assembly moved", "<p>Now on Friday.</p>", 12);

        pull(R.id.swipe_refresh_layout);
        assertEquals("Sports day photos", text(card(0), R.id.title_text_view));
        // The post must be neither shown on the card nor stored.
        assertNull(Post.getDao().queryForId(901L));
    }

    @Test
    public void aFailedRefreshKeepsTheCardsAndShowsTheBanner() throws Exception {
        openHome();
        // A business without its name makes the refresh fail, and the test expects the cards
        // already shown to stay and the banner to appear.
        server.data().businesses.get(2L).remove("business_name");
        pull(R.id.swipe_refresh_layout);
        assertEquals(2, list().getChildCount());
        assertEquals("No internet connection", text(activity.findViewById(R.id.error_banner_layout), R.id.error_banner_text_view));
    }
}
