/*
 * Feeds a RecyclerView with one account's newsfeed. Pinned posts come first, then unpinned posts
 * split under TODAY, YESTERDAY and OLDER headers, then a progress footer while another page may
 * load. loadInitialData fills both lists from the local database, and loadAdditionalPostIds merges
 * more posts by id in the background. Both recompute the per-day counts in updatePostsMetaData
 * before notifyDataSetChanged, because getItemCount, getItemViewType, getTitleHeader and getPost
 * all derive positions from those counts and the two lists. The activity's isRefreshing and
 * nextPageUrl fields decide whether the empty cell or the footer appears.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.EmptyPostViewHolder;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.PostContentViewHolder;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.PostViewHolder;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.TitleHeaderViewHolder;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.j256.ormlite.stmt.PreparedQuery;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.threeten.bp.LocalDate;

public class NewsfeedAdapter extends RecyclerView.Adapter<PostViewHolder> implements PostTextClickableSpan.OnBoxExpandedListener {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the
     * load-more footer reuses the empty cell's holder class with a progress layout.
     */
    public static final int EMPTY_ITEM_VIEW_TYPE = 0;
    public static final int HEADER_ITEM_VIEW_TYPE = 1;
    public static final int POST_ITEM_VIEW_TYPE = 2;
    public static final int LOAD_MORE_ITEM_VIEW_TYPE = 3;

    private final NewsfeedActivity activity;
    private final Bundle savedInstanceState;
    private final Account account;
    /**
     * Shown at the top, before any section header, and never counted by date.
     */
    private List<Post> pinnedPosts = new ArrayList<>();
    /**
     * Unpinned posts. The header arithmetic assumes they are ordered with today's posts first,
     * then yesterday's, then older ones, since only counts are kept and not boundaries.
     */
    private List<Post> posts = new ArrayList<>();
    /**
     * Set by updatePostsMetaData; stale whenever a list is replaced without calling it.
     */
    private int numberOfPostsPublishedToday;
    private int numberOfPostsPublishedYesterday;
    private boolean hasPostsPublishedOlderThanYesterday;
    /**
     * Keyed by post id so a post's expanded boxes stay expanded after its view is recycled and
     * rebound; only ever set to true.
     */
    private Map<Long, Boolean> expandedPostIdBoxes = new HashMap<>();

    public NewsfeedAdapter(NewsfeedActivity activity, Bundle savedInstanceState, Account account) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
        this.account = account;
    }

    public void loadInitialData() {
        try {
            // Up to 30 non-deleted pinned posts of this account in ascending sortOrder; the second
            // query is the same for unpinned posts.
            PreparedQuery<Post> getPinnedPostsQuery = Post.getDao()
                    .queryBuilder()
                    .orderBy("sortOrder", true)
                    .limit(30L)
                    .where()
                    .eq("deleted", false)
                    .and()
                    .eq("account_id", account.getId())
                    .and()
                    .eq("pinned", true)
                    .prepare();
            pinnedPosts = Post.getDao().query(getPinnedPostsQuery);
            PreparedQuery<Post> getPostsQuery = Post.getDao()
                    .queryBuilder()
                    .orderBy("sortOrder", true)
                    .limit(30L)
                    .where()
                    .eq("deleted", false)
                    .and()
                    .eq("account_id", account.getId())
                    .and()
                    .eq("pinned", false)
                    .prepare();
            posts = Post.getDao().query(getPostsQuery);
        } catch (SQLException e) {
            // A failure in either query empties both lists, so the empty cell shows rather than
            // one list without the other.
            pinnedPosts = new ArrayList<>();
            posts = new ArrayList<>();
        }
        updatePostsMetaData();
        notifyDataSetChanged();
    }

    public void loadAdditionalPostIds(final List<Long> postIds) {
        // Snapshots are taken on the calling thread before the task starts. The TreeSets order
        // posts by Post's own compareTo and drop a fetched post that compares equal to one already
        // held, so reloaded ids are not shown twice.
        final SortedSet<Post> sortedPinnedPosts = new TreeSet<>(pinnedPosts);
        final SortedSet<Post> sortedPosts = new TreeSet<>(posts);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A lookup throwing SQLException or finding no post skips that id. Any other
                    // exception ends the batch silently, and whatever was merged so far is shown.
                    Post.getDao().callBatchTasks(new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            for (Long postId : postIds) {
                                try {
                                    // Reads the post from the local database, so the ids must
                                    // already have been stored there; an unknown id yields null
                                    // and is skipped.
                                    Post post = Post.getDao().queryForId(postId);
                                    if (post == null) {
                                        continue;
                                    }
                                    if (post.getPinned()) {
                                        sortedPinnedPosts.add(post);
                                    } else {
                                        sortedPosts.add(post);
                                    }
                                } catch (SQLException e) {
                                }
                            }
                            return null;
                        }
                    });
                } catch (Exception e) {

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after the batch; both lists are replaced wholesale by
                // the merged, sorted snapshots, then counts and views are refreshed.
                pinnedPosts = new ArrayList<>(sortedPinnedPosts);
                posts = new ArrayList<>(sortedPosts);
                updatePostsMetaData();
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Unpinned posts only; pinned ones are left out.
     */
    public List<Long> getPostIds() {
        List<Long> postIds = new ArrayList<>();
        for (Post post : posts) {
            postIds.add(post.getId());
        }
        return postIds;
    }

    private void updatePostsMetaData() {
        this.numberOfPostsPublishedToday = 0;
        this.numberOfPostsPublishedYesterday = 0;
        this.hasPostsPublishedOlderThanYesterday = false;
        // Compared with the device's current date, so a post dated later than today falls into the
        // older group.
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        for (Post post : posts) {
            if (post.getPublishedAtLocalDateTime().toLocalDate().equals(today)) {
                this.numberOfPostsPublishedToday++;
            } else if (post.getPublishedAtLocalDateTime().toLocalDate().equals(yesterday)) {
                this.numberOfPostsPublishedYesterday++;
            } else {
                this.hasPostsPublishedOlderThanYesterday = true;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The empty cell appears only once no refresh is running. With no posts during a refresh,
        // getItemCount gives 1 (the footer) and position 0 falls through to LOAD_MORE because
        // getPost returns null.
        if (pinnedPosts.size() == 0 && posts.size() == 0 && !activity.isRefreshing) {
            // user has no posts, display empty tableview cell
            return EMPTY_ITEM_VIEW_TYPE;
        } else if (!TextUtils.isEmpty(getTitleHeader(position))) {
            return HEADER_ITEM_VIEW_TYPE;
        } else if (getPost(position) == null) {
            // footer loading more
            return LOAD_MORE_ITEM_VIEW_TYPE;
        } else {
            return POST_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public int getItemCount() {
        // Example: 2 pinned, 3 today, 2 yesterday and 4 older posts give 11 posts plus 3 headers,
        // or 14 items, plus 1 footer if another page exists.
        int numberOfItems = pinnedPosts.size() + posts.size();
        if (numberOfItems == 0 && !activity.isRefreshing) {
            // no posts exist. Display a cell to tell the user that no posts exist to display
            return 1;
        }

        // count section headers
        if (numberOfPostsPublishedToday != 0 || numberOfPostsPublishedYesterday != 0) {
            // Headers are added only when something was published today or yesterday; a feed of
            // only older posts gets no OLDER header, matching getTitleHeader.
            if (numberOfPostsPublishedToday > 0) {
                numberOfItems++;
            }
            if (numberOfPostsPublishedYesterday > 0) {
                numberOfItems++;
            }
            if (hasPostsPublishedOlderThanYesterday) {
                numberOfItems++;
            }
        }

        // Footer shown while another page URL exists or a load is in progress.
        if (!TextUtils.isEmpty(activity.nextPageUrl) || activity.isRefreshing) {
            // loading more
            numberOfItems++;
        }

        return numberOfItems;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case EMPTY_ITEM_VIEW_TYPE:
                view = activity.getLayoutInflater().inflate(R.layout.cell_newsfeed_post_empty, parent, false);
                return new EmptyPostViewHolder(view);
            case HEADER_ITEM_VIEW_TYPE:
                view = activity.getLayoutInflater().inflate(R.layout.cell_section_header, parent, false);
                return new TitleHeaderViewHolder(view);
            case POST_ITEM_VIEW_TYPE:
                view = activity.getLayoutInflater().inflate(R.layout.cell_newsfeed_generic_post, parent, false);
                return new PostContentViewHolder(view);
            case LOAD_MORE_ITEM_VIEW_TYPE:
                view = activity.getLayoutInflater().inflate(R.layout.fragment_table_view_footer_progress, parent, false);
                return new EmptyPostViewHolder(view);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        // Empty and load-more cells need no data, so only headers and posts are populated.
        switch (getItemViewType(position)) {
            case HEADER_ITEM_VIEW_TYPE:
                String title = getTitleHeader(position);
                holder.populate(activity, savedInstanceState, title, null, null, false, this);
                break;
            case POST_ITEM_VIEW_TYPE:
                Post post = getPost(position);
                holder.populate(activity, savedInstanceState, "", post, account, isPostBoxesExpanded(post), this);
                break;
        }
    }

    private boolean isPostBoxesExpanded(final Post post) {
        if (!expandedPostIdBoxes.containsKey(post.getId())) {
            return false;
        }
        // Missing ids default to not expanded.
        return expandedPostIdBoxes.get(post.getId());
    }

    private String getTitleHeader(int position) {
        if (pinnedPosts.size() == 0 && posts.size() == 0) {
            return "";
        } else if (numberOfPostsPublishedToday == 0 && numberOfPostsPublishedYesterday == 0) {
            return "";
        }

        // Counts the headers that sit before the one being tested, pushing each later header down
        // one row.
        int offset = 0;
        if (numberOfPostsPublishedToday > 0) {
            if (position == pinnedPosts.size()) {
                return "TODAY";
            }
            offset++;
        }
        if (numberOfPostsPublishedYesterday > 0) {
            // With 2 pinned and 3 today posts, TODAY is at 2 and YESTERDAY at 2 + 3 + 1 = 6; with
            // 2 yesterday posts OLDER is at 2 + 3 + 2 + 2 = 9.
            if (position == pinnedPosts.size() + numberOfPostsPublishedToday + offset){
                return "YESTERDAY";
            }
            offset++;
        }
        if (hasPostsPublishedOlderThanYesterday) {
            if (position == pinnedPosts.size() + numberOfPostsPublishedToday + numberOfPostsPublishedYesterday + offset) {
                return "OLDER";
            }
        }
        return "";
    }

    /**
     * Maps a list position to its post, or null for header and footer rows. Without today or
     * yesterday posts there are no headers, so positions index pinned then unpinned posts
     * directly; otherwise currentOffset adds one for each header above the position.
     */
    public Post getPost(int position) {
        // find if header is correct for position
        if (numberOfPostsPublishedToday == 0 && numberOfPostsPublishedYesterday == 0) {
            // there are no posts published today or yesterday
            if (pinnedPosts.size() > position) {
                return pinnedPosts.get(position);
            } else if (posts.size() > (position - pinnedPosts.size())) {
                return posts.get(position - pinnedPosts.size());
            } else {
                return null;
            }
        } else {
            // there are posts published today or yesterday
            // check if object exists in pinned
            if (position < pinnedPosts.size()) {
                // object isn't past todays header, ok to display
                return pinnedPosts.get(position);
            } else {
                // position is either TODAY, YESTERDAY, OLDER or just a normal post
                int currentOffset = pinnedPosts.size();
                // Example with 2 pinned, 3 today, 2 yesterday: position 7 gives offset 3, then 4
                // because 7 > 6, but not 5 because 7 is not past 9, so index 3, the first
                // yesterday post.
                if (numberOfPostsPublishedToday > 0) {
                    currentOffset++;
                }
                if (numberOfPostsPublishedYesterday > 0 && position > numberOfPostsPublishedToday + currentOffset) {
                    currentOffset++;
                }
                if (hasPostsPublishedOlderThanYesterday && position > numberOfPostsPublishedToday + numberOfPostsPublishedYesterday + currentOffset) {
                    currentOffset++;
                }
                // A header row yields index -1, and a row past the last post yields index ==
                // posts.size(); both return null.
                int index = position - currentOffset;
                if (posts.size() > index && index >= 0) {
                    return posts.get(index);
                } else {
                    return null;
                }
            }
        }
    }

    @Override
    public void onBoxExpanded(Post post) {
        // Rebinding everything makes onBindViewHolder pass expanded=true for this post.
        expandedPostIdBoxes.put(post.getId(), true);
        notifyDataSetChanged();
    }
}
