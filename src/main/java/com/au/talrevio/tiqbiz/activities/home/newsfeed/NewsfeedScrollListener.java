/*
 * Reacts to the newsfeed list scrolling and to the collapsing app bar moving. Every vertical
 * scroll marks posts read once their whole height is on screen. Downward scrolls near the list's
 * end request the next page, with the activity's isRefreshing flag letting only one request run at
 * a time; returned ids go to the adapter's loadAdditionalPostIds. App bar offsets become a
 * collapse percentage that fades the logo, the account texts and the app bar title as thresholds
 * are passed, and boolean fields remember each view's state so each fade starts once per crossing.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed;

import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders.PostContentViewHolder;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;

import java.sql.SQLException;

public class NewsfeedScrollListener extends RecyclerView.OnScrollListener implements AppBarLayout.OnOffsetChangedListener {

    /**
     * Percentages of the app bar's total scroll range at which the logo hides, the account texts
     * hide and the title appears.
     */
    private static final int HEADER_ACCOUNT_LOGO_SHOWN_PERCENTAGE = 20;
    private static final int HEADER_ACCOUNT_TEXT_SHOWN_PERCENTAGE = 70;
    private static final int HEADER_ACCOUNT_APP_BAR_TITLE_SHOWN_PERCENTAGE = 90;
    private final NewsfeedActivity newsfeedActivity;
    private final LinearLayoutManager layoutManager;
    /**
     * Screen height in dp; a post counts as read once its bottom edge is at or above this.
     */
    private final int markPostReadYOffset;
    /**
     * Zero means the app bar's scroll range has not been read yet.
     */
    private int appLayoutMaxScrollHeight = 0;
    /**
     * Initial state: logo and account texts visible, app bar title hidden.
     */
    private boolean isLogoImageViewShown = true;
    private boolean isHeaderAccountTextViewsShown = true;
    private boolean isAppBarTitleShown = false;

    public NewsfeedScrollListener(NewsfeedActivity newsfeedActivity, LinearLayoutManager layoutManager) {
        this.newsfeedActivity = newsfeedActivity;
        this.layoutManager = layoutManager;
        markPostReadYOffset = (int) DeviceScreenHelper.convertPxToDp(newsfeedActivity, DeviceScreenHelper.getScreenHeight(newsfeedActivity));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy != 0) {
            markPostsRead(recyclerView);
        }

        // Upward scrolls can still mark posts read but never trigger loading more.
        if (dy < 0) {
            return;
        }

        // -- load more works --
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        if (!newsfeedActivity.isRefreshing && !TextUtils.isEmpty(newsfeedActivity.nextPageUrl)) {
            // could be more posts to load
            if (layoutManager.findFirstVisibleItemPosition() + visibleItemCount + 2 > totalItemCount) {
                // out of buffer space, load more posts
                newsfeedActivity.isRefreshing = true;
                AccountManager.updatePostsFromServer(newsfeedActivity, newsfeedActivity.nextPageUrl, newsfeedActivity.account, false, false, new ObjectResponseHandler<AccountManager.UpdatePostsData>() {
                    @Override
                    public void handleResponse(AccountManager.UpdatePostsData data, String errorMessage, boolean noConnection) {
                        // Reset on every answer, so a later scroll asks for the page again.
                        newsfeedActivity.isRefreshing = false;
                        if (noConnection) {
                            return;
                        } else if (!TextUtils.isEmpty(errorMessage)) {
                            // there was an error loading more posts
                            new AlertDialog.Builder(newsfeedActivity).setTitle(errorMessage).setPositiveButton("OK", null).show();
                            return;
                        }
                        // An empty next page URL stops further loads, since the check above needs
                        // one.
                        newsfeedActivity.nextPageUrl = data.nextPageUrl;
                        newsfeedActivity.newsfeedAdapter.loadAdditionalPostIds(data.addedPostIds);
                    }
                });
            }
        }
    }

    public void markPostsRead(RecyclerView recyclerView) {
        int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // Inclusive of the last visible position.
        for (int i = firstVisibleItemPosition; i < lastVisibleItemPosition + 1; i++) {
            markPostsRead(recyclerView, i);
        }
    }

    private void markPostsRead(RecyclerView recyclerView, int position) {
        RecyclerView.ViewHolder postHolder = recyclerView.findViewHolderForAdapterPosition(position);
        if (postHolder == null || postHolder.itemView == null) {
            return;
        }

        int[] location = new int[2];
        postHolder.itemView.getLocationInWindow(location);

        // Window coordinates are converted to dp to match markPostReadYOffset.
        int posYToDp = (int) DeviceScreenHelper.convertPxToDp(newsfeedActivity, location[1]);
        int heightToDp = (int) DeviceScreenHelper.convertPxToDp(newsfeedActivity, postHolder.itemView.getHeight());

        // A post whose bottom edge extends below the screen height is not yet fully seen, so it
        // stays unread.
        if (posYToDp + heightToDp > markPostReadYOffset) {
            // mark post read threshold hasn't been reached
            return;
        }

        // Headers, the empty cell and the footer carry no post.
        if (!(postHolder instanceof PostContentViewHolder)) {
            return;
        }
        final PostContentViewHolder postContentViewHolder = (PostContentViewHolder) postHolder;
        final Post post = postContentViewHolder.getPost();
        // The visible updates happen in onPostIsUpdating; the final server answer is ignored.
        AccountManager.updatePostAsRead(newsfeedActivity, post, new AccountManager.MarkPostReadResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {

            }

            @Override
            public void onPostIsUpdating() {
                // hide the unread icon
                postContentViewHolder.getUnreadImageView().setVisibility(View.GONE);

                try {
                    Account account = post.getAccount();
                    // Reloads the account first so the decrement applies to the stored badge
                    // count; the count is clamped at zero, and a database error skips only the
                    // badge update.
                    Account.getDao().refresh(account);
                    account.setBadgeCount(Math.max(0, account.getBadgeCount() - 1));
                    Account.getDao().update(account);
                } catch (SQLException e) {

                }

                // The overall unread count drops by one even when the account badge update failed.
                TBNotificationManager.decrementUnreadCount(newsfeedActivity, 1);
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Header views are not faded in landscape.
        if (DeviceScreenHelper.isLandscape(newsfeedActivity)) {
            return;
        }

        // logo
        if (appLayoutMaxScrollHeight == 0) {
            // Read once and cached; later offsets are measured against this range.
            appLayoutMaxScrollHeight = appBarLayout.getTotalScrollRange();
        }
        // Collapse percentage from 0 when expanded to 100 when fully collapsed; for a range of 400
        // and an offset of -300 it is 75, which hides the logo and the account texts but leaves
        // the title hidden.
        int scrollPercentage = (Math.abs(verticalOffset) * 100) / appLayoutMaxScrollHeight;
        // Each pair of branches checks the stored flag, so an animation starts only when the
        // percentage crosses the threshold and not on every offset event.
        if (scrollPercentage >= HEADER_ACCOUNT_LOGO_SHOWN_PERCENTAGE && isLogoImageViewShown) {
            isLogoImageViewShown = false;
            newsfeedActivity.logoImageView.animate().alpha(0.0f).setDuration(200).start();
        } else if (scrollPercentage <= HEADER_ACCOUNT_LOGO_SHOWN_PERCENTAGE && !isLogoImageViewShown) {
            isLogoImageViewShown = true;
            newsfeedActivity.logoImageView.animate().alpha(1.0f).setDuration(200).start();
        }

        // account text
        if (scrollPercentage >= HEADER_ACCOUNT_TEXT_SHOWN_PERCENTAGE && isHeaderAccountTextViewsShown) {
            isHeaderAccountTextViewsShown = false;
            newsfeedActivity.accountNameTextView.animate().alpha(0.0f).setDuration(200).start();
            newsfeedActivity.accountDescTextView.animate().alpha(0.0f).setDuration(200).start();
        } else if (scrollPercentage <= HEADER_ACCOUNT_TEXT_SHOWN_PERCENTAGE && !isHeaderAccountTextViewsShown) {
            isHeaderAccountTextViewsShown = true;
            newsfeedActivity.accountNameTextView.animate().alpha(1.0f).setDuration(200).start();
            newsfeedActivity.accountDescTextView.animate().alpha(1.0f).setDuration(200).start();
        }

        // app bar title
        if (scrollPercentage >= HEADER_ACCOUNT_APP_BAR_TITLE_SHOWN_PERCENTAGE && !isAppBarTitleShown) {
            isAppBarTitleShown = true;
            newsfeedActivity.appBarTitleTextView.animate().alpha(1.0f).setDuration(200).start();
        } else if (scrollPercentage <= HEADER_ACCOUNT_APP_BAR_TITLE_SHOWN_PERCENTAGE && isAppBarTitleShown) {
            isAppBarTitleShown = false;
            newsfeedActivity.appBarTitleTextView.animate().alpha(0.0f).setDuration(200).start();
        }
    }
}
