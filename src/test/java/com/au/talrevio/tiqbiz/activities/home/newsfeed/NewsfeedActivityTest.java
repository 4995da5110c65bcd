package com.au.talrevio.tiqbiz.activities.home.newsfeed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.PostViewHolder;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewsfeedActivityTest extends AppTestBase {

    /** Pinned first, then dated sections; the end of the list pages; rows scrolled into view are read. */
    @Test
    public void newsfeedShowsPinnedThenDatedSectionsPagesAndMarksReadOnScroll() throws Exception {
        addOlderPosts(35);
        NewsfeedActivity activity = openNewsfeed(1);
        NewsfeedAdapter adapter = activity.newsfeedAdapter;
        assertEquals(Arrays.asList("Welcome back to term 3", "YESTERDAY", "Sports day photos", "OLDER", "New canteen menu"), rows(activity, 5));
        // 1 pinned, 2 headers, the first page of 30 and the footer
        assertEquals(34, adapter.getItemCount());
        assertEquals("Older post 24", adapter.getPost(32).getTitle());
        int badge = Account.getDao().queryForId(1L).getBadgeCount();

        RecyclerView list = activity.findViewById(R.id.posts_recycler_view);
        list.scrollToPosition(33);
        waitUntil("the next page", () -> adapter.getItemCount() == 43);
        assertEquals("", activity.nextPageUrl);
        assertEquals("Older post 34", adapter.getPost(42).getTitle());

        list.scrollBy(0, -1);
        waitUntil("a read post", () -> server.data().isRead(1, 1023));
        View row = list.getLayoutManager().findViewByPosition(31);
        assertEquals(View.GONE, row.findViewById(R.id.unread_image_view).getVisibility());
        assertEquals(badge - 1, (int) Account.getDao().queryForId(1L).getBadgeCount());
    }

    /** A page that fails offline or on a server error is asked for again on the next scroll. */
    @Test
    public void failedPageIsFetchedOnTheNextScroll() throws Exception {
        addOlderPosts(35);
        NewsfeedActivity activity = openNewsfeed(1);
        RecyclerView list = activity.findViewById(R.id.posts_recycler_view);
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        list.scrollToPosition(33);
        ShadowLooper.idleMainLooper();
        assertNull(latestDialog());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network);
        server.setMaintenance(true);
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        waitUntil("the error", () -> "Error occurred while connecting to server, please try again later / ".equals(latestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        server.setMaintenance(false);
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        waitUntil("the next page", () -> activity.newsfeedAdapter.getItemCount() == 43);
    }

    /** Offline, a newsfeed visited before shows its stored header, quick links and posts. */
    @Test
    public void newsfeedOpensOfflineFromWhatIsStored() {
        NewsfeedActivity online = openNewsfeed(1);
        waitForQuickLinks(online);
        online.finish();
        Shadows.shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NewsfeedActivity activity = launch(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), 1));
        waitForQuickLinks(activity);
        assertEquals("RIVERSIDE PRIMARY SCHOOL", activity.accountNameTextView.getText().toString());
        assertEquals(Arrays.asList("Welcome back to term 3", "YESTERDAY", "Sports day photos"), rows(activity, 3));
    }

    /** From a push, a business not yet stored is fetched first; one the user can't see says so. */
    @Test
    public void pushOpensABusinessNotYetStored() {
        logInDemoUser();
        NewsfeedActivity activity = launch(NewsfeedActivity.class, NewsfeedActivity.newIntentFromNotification(context(), 2));
        waitUntil("the posts", () -> activity.newsfeedAdapter != null && !activity.isRefreshing);
        assertEquals("HARBOUR SWIM CLUB", activity.accountNameTextView.getText().toString());
        assertEquals(Arrays.asList("YESTERDAY", "Pool closed Monday", "OLDER", "Squad trials"), rows(activity, 4));

        launch(NewsfeedActivity.class, NewsfeedActivity.newIntentFromNotification(context(), 3));
        waitUntil("the error", () -> "Error loading newsfeed / ".equals(latestDialog()));
    }

    /** Pinned posts past a page are all fetched, then the first page of the others once, each at its own path. */
    @Test
    public void pinnedPostsPastAPageComeBeforeOneFetchOfTheOthers() throws Exception {
        for (int i = 0; i < 31; i++) {
            server.data().posts.put(1100L + i, new JSONObject().put("id", 1100 + i).put("business_id", 1).put("post_type", "newsfeed")
                    .put("pinned", true).put("boxes", new JSONArray().put(11)).put("title", "Pinned post " + i).put("body_html", "")
                    .put("published", System.currentTimeMillis() - (10 + i) * 86400000L));
        }
        // Each page stored broadcasts; by the third, both pinned pages have answered
        int[] pages = new int[1];
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pages[0]++;
            }
        }, new IntentFilter(AccountManager.POSTS_UPDATED));
        openNewsfeed(1);
        waitUntil("three pages", () -> pages[0] >= 3);
        finishAppWork();
        List<String> unpinned = new ArrayList<>();
        for (String request : server.requests()) {
            if (request.contains("pinned=false")) {
                unpinned.add(request);
            }
        }
        assertEquals(Arrays.asList("GET /v6/users/1/businesses/1/posts?pinned=false&limit=30"), unpinned);
        assertTrue(server.requests().contains("GET /v6/users/1/businesses?limit=99"));
    }

    /** Signed in with the business stored, as Home leaves it, then the business's newsfeed loaded. */
    public static NewsfeedActivity openNewsfeed(long accountId) {
        logInDemoUser();
        final boolean[] done = new boolean[1];
        AccountManager.updateUserAccountsFromServer(context(), (error, noConnection) -> done[0] = true);
        waitUntil("the accounts", () -> done[0]);
        NewsfeedActivity activity = launch(NewsfeedActivity.class, NewsfeedActivity.newIntent(context(), accountId));
        waitUntil("the posts", () -> !activity.isRefreshing);
        return activity;
    }

    /** Runs until the quick links bar shows its buttons. */
    public static void waitForQuickLinks(NewsfeedActivity activity) {
        ViewGroup bar = activity.findViewById(R.id.quick_links_layout);
        waitUntil("the quick links", () -> bar.getChildCount() > 0);
    }

    /** Unread posts in the Whole school box, a day apart from 10 days back, "Older post 0" newest. */
    private void addOlderPosts(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            server.data().posts.put(1000L + i, new JSONObject().put("id", 1000 + i).put("business_id", 1).put("post_type", "newsfeed")
                    .put("pinned", false).put("boxes", new JSONArray().put(11)).put("title", "Older post " + i).put("body_html", "<p>Older</p>")
                    .put("published", System.currentTimeMillis() - (10 + i) * 86400000L));
        }
    }

    /** What the first rows show: a header's title or a post's title, or "#type" for the footer and empty cells. */
    static List<String> rows(NewsfeedActivity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.posts_recycler_view);
        NewsfeedAdapter adapter = activity.newsfeedAdapter;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            PostViewHolder holder = adapter.createViewHolder(list, type);
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(type == NewsfeedAdapter.HEADER_ITEM_VIEW_TYPE ? R.id.header_text_view : R.id.title_text_view);
            rows.add(text == null ? "#" + type : text.getText().toString());
        }
        return rows;
    }
}
