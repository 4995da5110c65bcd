/*
 * Home tab screen that lists accounts through HomeAdapter and keeps them in step with the server.
 * onResume runs onTabBarTabSelected, which reloads the adapter from the local database and, if the
 * network is up, calls updateAccountsFromServer. Its response handler calls reloadUI, which stops
 * both spinners, collapses expanded boxes and reloads the adapter, which calls back
 * refreshEmptyState. Local broadcasts drive the rest: network connected starts a server update,
 * accounts or posts updated reloads the UI, and PdfDownloadManager broadcasts update the PDF
 * component of the visible row whose latest post owns the attachment. Receivers are built in
 * onActivityCreated, registered in onResume and unregistered in onPause.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.RootFragment;
import com.au.talrevio.tiqbiz.activities.home.components.PostPdfComponent;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.dao.PostAttachment;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.sql.SQLException;

public class HomeFragment extends Fragment implements RootFragment {
    /**
     * Static, so shared by every instance: true between onStart and onStop. Broadcast handlers,
     * row lookups and server responses drop their work while it is false.
     */
    private static boolean activityStarted = false;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HomeAdapter recyclerViewAdapter;
    private SwipeRefreshLayout emptySwipeRefreshLayout;
    private ImageView emptyImageView;
    private BroadcastReceiver connectedReceiver;
    private BroadcastReceiver accountsUpdatedReceiver;
    private BroadcastReceiver pdfDownloadingReceiver;
    private BroadcastReceiver pdfDownloadFinishedAndStoppedReceiver;
    /**
     * Starts true and is set again for each server call, so refreshEmptyState keeps the list
     * container visible, not the empty placeholder, until a response arrives.
     */
    private boolean isRefreshing;
    private LinearLayoutManager layoutManager;

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registrations in onResume; accountsUpdatedReceiver has two filters there,
        // and this single unregister removes both.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(accountsUpdatedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pdfDownloadingReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pdfDownloadFinishedAndStoppedReceiver);

        // Leaving the screen stops every PDF download; cancelAllDownloads sends no stopped
        // broadcast, and the receivers are already gone here.
        PdfDownloadManager.getInstance().cancelAllDownloads();
    }

    @Override
    public void onStart() {
        super.onStart();
        activityStarted = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Icepick.restoreInstanceState(this, savedInstanceState);

        emptySwipeRefreshLayout = getView().findViewById(R.id.empty_swipe_refresh_layout);
        emptyImageView = getView().findViewById(R.id.empty_image_view);

        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        recyclerView = getView().findViewById(R.id.posts_recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Receivers are only created here; onResume registers them, after this method on a normal
        // start.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the network returns, accounts are fetched again without clearing logo
                // caches.
                updateAccountsFromServer(false);
            }
        };

        accountsUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadUI(false);
            }
        };

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HomeFragment.this.onSwipeRefreshed();
            }
        });

        // Both refresh layouts lead to onSwipeRefreshed; the empty one is the layout visible when
        // there are no accounts.
        ViewHelper.configureSwipeRefreshLayout(emptySwipeRefreshLayout);
        emptySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                HomeFragment.this.onSwipeRefreshed();
            }
        });

        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        pdfDownloadingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Post post = getPost(intent);
                // Progress is -1 when the broadcast carries no progress extra.
                float progress = intent.getFloatExtra(PdfDownloadManager.DOWNLOAD_PROGRESS_KEY, -1);
                // Broadcasts for unknown attachments, or arriving while the screen is stopped, are
                // ignored.
                if (post == null || !activityStarted) {
                    return;
                }
                setPdfViewDownloadStatus(post, progress);
            }
        };

        pdfDownloadFinishedAndStoppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Post post = getPost(intent);
                if (post == null || !activityStarted) {
                    return;
                }
                setPdfViewDownloadFinished(post);
            }
        };

        // Set before the adapter exists, so the first refreshEmptyState does not flash the empty
        // placeholder before any server reply.
        isRefreshing = true;
        recyclerViewAdapter = new HomeAdapter(this, savedInstanceState);
        recyclerView.setAdapter(recyclerViewAdapter);
    }

    /**
     * Resolves a download broadcast to the Post owning the attachment: reads the attachment id
     * extra, loads the attachment, takes its post and reloads the post's fields from the database.
     * Returns null when the id extra is missing (-1) or a query throws SQLException.
     */
    private Post getPost(Intent intent) {
        long attachmentId = intent.getLongExtra(PdfDownloadManager.PDF_ID_KEY, -1);
        if (attachmentId == -1) {
            return null;
        }

        try {
            final PostAttachment attachment = PostAttachment.getDao().queryForId(attachmentId);
            Post post = attachment.getPost();
            Post.getDao().refresh(post);
            return post;
        } catch (SQLException e) {
            return null;
        }
    }

    private void setPdfViewDownloadStatus(Post post, float progress) {
        View convertView = getConvertView(post);
        if (convertView == null) {
            return;
        }
        // Only post rows are returned by getConvertView, and their layout is expected to hold this
        // PdfDownloadComponent id.
        PostPdfComponent pdfComponent = convertView.findViewById(R.id.pdf_attachments_view);
        pdfComponent.setPdfDownloadProgress(progress);
    }

    private void setPdfViewDownloadFinished(Post post) {
        View convertView = getConvertView(post);
        if (convertView == null) {
            return;
        }
        PostPdfComponent pdfComponent = convertView.findViewById(R.id.pdf_attachments_view);
        pdfComponent.hidePdfDownloadProgress();
    }

    /**
     * Finds the on-screen row view showing the post: scans visible adapter positions, skips rows
     * that are not post rows, and matches the account's latest post id against the post's id.
     * Returns null when the screen is stopped or no visible row matches.
     */
    private View getConvertView(Post post) {
        if (!activityStarted) {
            return null;
        }

        int firstVisibleRowPosition = layoutManager.findFirstVisibleItemPosition();
        int lastListVisibleRowPosition = layoutManager.findLastVisibleItemPosition();

        for (int i = firstVisibleRowPosition; i <= lastListVisibleRowPosition; i++) {
            if (recyclerViewAdapter.getItemViewType(i) != HomeAdapter.POST_ITEM_VIEW_TYPE) {
                continue;
            }

            Account account = recyclerViewAdapter.getAccount(i);

            if (account == null || account.getId() == null || account == null || account.getLatestPost().getId().longValue() != post.getId().longValue()) {
                continue;
            }

            // Child views are indexed from the first visible row: with positions 3 to 6 visible
            // and a match at 5, this returns getChildAt(2).
            return recyclerView.getChildAt(i - firstVisibleRowPosition);
        }

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the Icepick restore in onActivityCreated.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Home Tab");

        // Each registration here is undone in onPause; the action strings must match what the
        // senders broadcast.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_connected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountsUpdatedReceiver, new IntentFilter("AccountManager.accounts_updated"));
        // Posts updates use the same receiver as account updates, so both lead to reloadUI(false).
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(accountsUpdatedReceiver, new IntentFilter("AccountManager.posts_updated"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pdfDownloadingReceiver, new IntentFilter(PdfDownloadManager.DOWNLOADING_NOTIF));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pdfDownloadFinishedAndStoppedReceiver, new IntentFilter(PdfDownloadManager.DOWNLOAD_COMPLETED_NOTIF));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pdfDownloadFinishedAndStoppedReceiver, new IntentFilter(PdfDownloadManager.DOWNLOAD_STOPPED_NOTIF));

        // Every resume reloads local data and, when online, fetches from the server.
        onTabBarTabSelected();
    }

    private void onSwipeRefreshed() {
        MainActivity.showNetworkConnectionMonitorIfRequired();
        // A manual swipe passes true, so account logo caches are cleared on the following reload.
        updateAccountsFromServer(true);
    }

    private void updateAccountsFromServer(final boolean reloadLogos) {
        // With no logged-in user no request is made and isRefreshing is left unchanged.
        if (!UserManager.isUserLoggedIn(getActivity())) {
            return;
        }
        isRefreshing = true;
        AccountManager.updateUserAccountsFromServer(getActivity(), new StringResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {
                // Cleared before the started check, so a later refreshEmptyState can show the
                // empty placeholder even when this response arrived while stopped.
                isRefreshing = false;
                if (!activityStarted || getActivity() == null) {
                    return;
                }

                // Any non-empty error message broadcasts a disconnect, whatever noConnection says.
                if (!TextUtils.isEmpty(errorMessage)) {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(getActivity());
                }

                // Unread notifications are fetched after each account update; the result is not
                // used here.
                TBNotificationManager.updateUnreadNotificationsFromServer(getActivity(), new StringResponseHandler() {
                    @Override
                    public void handleResponse(String errorMessage, boolean noConnection) {

                    }
                });
                // Runs whether or not the update reported an error, so the list shows whatever the
                // local database now holds.
                reloadUI(reloadLogos);
            }
        });
    }

    /**
     * Order matters: spinners stop first, expanded boxes are cleared before rebinding, and
     * reloadData ends by calling refreshEmptyState.
     */
    private void reloadUI(boolean clearLogoCache) {
        swipeRefreshLayout.setRefreshing(false);
        emptySwipeRefreshLayout.setRefreshing(false);
        recyclerViewAdapter.clearExpandedBoxIds();
        recyclerViewAdapter.reloadData(clearLogoCache);
    }

    public void refreshEmptyState() {
        // E.g. first open with 0 accounts: isRefreshing is true, so the list container shows its
        // spinner; once the response clears it and accounts are still 0, the placeholder appears.
        if (!isRefreshing && recyclerViewAdapter.getAccountSize() == 0) {
            emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
            emptyImageView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setVisibility(View.GONE);
        } else {
            emptySwipeRefreshLayout.setVisibility(View.GONE);
            emptyImageView.setVisibility(View.GONE);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 5000 returning RESULT_OK is handled here; any other result goes to the
        // superclass.
        if (requestCode != 5000 || resultCode != getActivity().RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // Scroll back to the top after a short delay, on the UI thread, unless the fragment has
        // left its activity by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty list has no position 0 to scroll to.
                        if (recyclerViewAdapter.getAccountSize() == 0) {
                            return;
                        }
                        recyclerView.scrollToPosition(0);
                    }
                });
            }
        }, 500);
    }

    @Override
    public void onTabBarButtonClickedWhenTabAlreadySelected() {
        // Tapping the already selected tab scrolls to the top unless the list is empty.
        if (recyclerViewAdapter.getAccountSize() == 0) {
            return;
        }
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onTabBarTabSelected() {
        // Local data is shown first, so cached accounts appear before any network reply.
        recyclerViewAdapter.reloadData(false);
        if (ConnectionManager.getInstance().hasNetworkConnection(getActivity())) {

            if (recyclerViewAdapter.getAccountSize() == 0) {
                // An empty list shows the refresh spinner while the first fetch runs.
                ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
            }

            updateAccountsFromServer(false);
        }
    }

    @Override
    public void onTabBarTabUnSelected() {

    }
}
