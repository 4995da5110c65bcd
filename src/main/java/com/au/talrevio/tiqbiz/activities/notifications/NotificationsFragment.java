/*
 * Hosts the notifications tab: a list backed by NotificationAdapterListener, pull-to-refresh on
 * both the list and an empty-state layout, and paging as the list nears its end. A refresh asks
 * TBNotificationManager to update the local database from the server, then reloads or merges rows
 * into the adapter. nextPageUrl carries the paging position and also makes the adapter show its
 * footer row. isRefreshing stops a page request from starting while another request runs, and the
 * static activityStarted flag gates callbacks that arrive after onStop. Loaded ids, nextPageUrl
 * and hasLoadedFirstPage survive recreation through saved state.
 */
package com.au.talrevio.tiqbiz.activities.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.RootFragment;
import com.au.talrevio.tiqbiz.activities.TabBarAdapterListener;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;

import org.apache.commons.lang3.ArrayUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements AbsListView.OnScrollListener, RootFragment {
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private NotificationAdapterListener adapterListener;
    /**
     * Empty means there is no further page. It is set from server results, saved by Icepick, and
     * read by the adapter to add its footer row.
     */
    protected String nextPageUrl = "";
    private ImageView emptyImageView;
    private SwipeRefreshLayout emptySwipeRefreshLayout;
    private BroadcastReceiver connectedReceiver;
    /**
     * True while a request is in flight, and onScroll won't start a page request while it is set.
     */
    boolean isRefreshing;
    private BroadcastReceiver translatedLanguageChangedReceiver;
    /**
     * False until a refresh succeeds, and reset by a translated-language change. While it is
     * false, the next refresh rebuilds the first page.
     */
    boolean hasLoadedFirstPage = false;
    public static final String STATE_NOTIFICATION_IDS = "notification_ids";
    boolean hasTranslatedLanguageChanged = false;
    /**
     * Static, so every instance of this fragment shares it. It is set in onStart, cleared in
     * onStop, and checked by server callbacks and the resume receiver before they touch the view.
     */
    private static boolean activityStarted;

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        activityStarted = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(translatedLanguageChangedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notifications, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored before the adapter is attached, so the first getCount already sees the saved
        // nextPageUrl.
        Icepick.restoreInstanceState(this, savedInstanceState);

        emptySwipeRefreshLayout = getView().findViewById(R.id.empty_swipe_refresh_layout);
        emptyImageView = getView().findViewById(R.id.empty_image_view);
        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        listView = getView().findViewById(R.id.notifications_list_view);
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reloads on app resume only while started and while the notifications tab is the
                // selected page.
                if (getActivity() instanceof MainActivity && activityStarted) {
                    if (((MainActivity) getActivity()).getSelectedPageIndex() == TabBarAdapterListener.NOTIFICATIONS_TAB_BAR_INDEX) {
                        reloadNotifications(false);
                    }
                }
            }
        };

        translatedLanguageChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only flags are set here. The reload happens in onResume if the notifications tab
                // is selected, and clearing hasLoadedFirstPage makes the next refresh rebuild the
                // first page.
                hasTranslatedLanguageChanged = true;
                hasLoadedFirstPage = false;
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(translatedLanguageChangedReceiver, new IntentFilter("Profile.translated_language_changed"));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });

        ViewHelper.configureSwipeRefreshLayout(emptySwipeRefreshLayout);
        emptySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });

        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        adapterListener = new NotificationAdapterListener(this);
        listView.setAdapter(adapterListener);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(adapterListener);
        listView.setOnItemLongClickListener(adapterListener);

        // Load the saved instance state, if it exists
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_NOTIFICATION_IDS)) {
            // Saved ids are re-read from the database and merged, so the order comes from the
            // sorted merge, not from the saved array.
            long[] ids = savedInstanceState.getLongArray(STATE_NOTIFICATION_IDS);
            List<Long> idsList = new ArrayList<>();
            for (long id : ids) {
                idsList.add(id);
            }
            adapterListener.loadAdditionalNotificationIds(idsList);
        }
        // Otherwise load the first page from the database
        else {
            adapterListener.loadInitialData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves nextPageUrl and hasLoadedFirstPage; the ids are saved separately below.
        Icepick.saveInstanceState(this, outState);

        // Save loaded notification IDs
        Long[] ids = adapterListener.getNotificationIds().toArray(new Long[]{});
        // ArrayUtils.toPrimitive turns the Long[] into the long[] the Bundle needs.
        outState.putLongArray(STATE_NOTIFICATION_IDS, ArrayUtils.toPrimitive(ids));
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Notifications Tab");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectedReceiver, new IntentFilter("Application.lifecycle.resumed"));

        MainActivity activity = (MainActivity)getActivity();
        // A language change triggers a forced reload only when this tab is showing. The flag is
        // cleared either way.
        if (hasTranslatedLanguageChanged && activity.getSelectedPageIndex() == TabBarAdapterListener.NOTIFICATIONS_TAB_BAR_INDEX) {
            reloadNotifications(true);
        }
        hasTranslatedLanguageChanged = false;

        // Re-binds the rows so changes made while away show, such as the read flag set when a row
        // was opened.
        adapterListener.notifyDataSetChanged();
    }

    private void onSwipeRefreshed() {
        MainActivity.showNetworkConnectionMonitorIfRequired();
        reloadNotifications(true);
    }

    private void reloadNotifications(final boolean force) {
        // Nothing is requested unless a user is logged in.
        if (!UserManager.isUserLoggedIn(getActivity())) {
            return;
        }
        isRefreshing = true;
        // The cached list is cleared on a forced refresh or before the first page has loaded;
        // otherwise only new rows are merged.
        final boolean clearCache = force || !hasLoadedFirstPage;
        TBNotificationManager.updateNotificationsFromServer(getActivity(), clearCache, new ObjectResponseHandler<TBNotificationManager.UpdateNotificationsData>() {
            @Override
            public void handleResponse(TBNotificationManager.UpdateNotificationsData result, String errorMessage, boolean connectionError) {
                // Spinners stop and isRefreshing clears on every response, before the started
                // check.
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                emptySwipeRefreshLayout.setRefreshing(false);
                if (activityStarted && getActivity() != null) {
                    if (connectionError) {
                        // Not connected
                        showEmptyLayoutIfRequired();
                    } else if (!TextUtils.isEmpty(errorMessage)) {
                        // Disconnected from internet
                        NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(getActivity());
                        showEmptyLayoutIfRequired();
                    } else {
                        // Only a forced refresh clears the cached account logos of all non-deleted
                        // notifications, so a pulled-down refresh fetches the logos again.
                        if (force) {
                            try {
                                List<TBNotification> notifications = TBNotification.getDao().queryBuilder().where().eq("deleted", false).query();
                                for (TBNotification notification : notifications) {
                                    notification.clearAccountLogoImageCache(getActivity());
                                }
                            } catch (SQLException e) {
                                // Ignore error
                            }
                        }
                        if (clearCache) {
                            // A rebuilt first page takes the server's next page URL and replaces
                            // the adapter's rows from the database.
                            nextPageUrl = result.nextPageUrl;
                            adapterListener.loadInitialData();
                        }
                        else {
                            // A merge keeps the current paging position and takes the server's URL
                            // only when none is set, so pages already loaded aren't requested
                            // again.
                            if (TextUtils.isEmpty(nextPageUrl)) {
                                nextPageUrl = result.nextPageUrl;
                            }
                            adapterListener.loadAdditionalNotificationIds(result.addedNotificationIds);
                        }
                        hasLoadedFirstPage = true;
                        showEmptyLayoutIfRequired();
                    }
                }
            }
        });

    }

    private void showEmptyLayoutIfRequired() {
        long count;
        try {
            // Counts non-deleted rows in the database, not the adapter's list. On a query error
            // the layouts stay as they are.
            count = TBNotification.getDao().queryBuilder().where().eq("deleted", false).countOf();
        } catch (SQLException e) {
            // do nothing
            return;
        }
        // With zero rows, the empty layout, which has its own pull-to-refresh, replaces the list.
        if (count == 0L) {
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
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Goes on only once the last visible row is within two of the end. Example: with 17 rows
        // including the footer, first 10 and 5 visible gives 17 <= 17 and returns; at first 11 the
        // sum is 18 and a page is requested.
        if (firstVisibleItem + visibleItemCount + 2 <= totalItemCount) return;
        // Skips while another request runs or when there is no next page.
        if (isRefreshing || TextUtils.isEmpty(nextPageUrl)) {
            return;
        }
        isRefreshing = true;
        TBNotificationManager.updateNotificationsFromServer(getActivity(), nextPageUrl, false, false, new ObjectResponseHandler<TBNotificationManager.UpdateNotificationsData>() {
            @Override
            public void handleResponse(TBNotificationManager.UpdateNotificationsData result, String errorMessage, boolean connectionError) {
                // Cleared first, so a failed or dropped page is requested again by a later scroll.
                isRefreshing = false;
                if (connectionError || !activityStarted) {
                    return;
                }
                // Server errors show in a dialog titled with the message. nextPageUrl is kept, so
                // the same page can be tried again.
                if (!TextUtils.isEmpty(errorMessage)) {
                    new AlertDialog.Builder(getActivity()).
                            setTitle(errorMessage).
                            setPositiveButton("OK", null).
                            show();
                    return;
                }
                // Advances the paging position. An empty URL here ends paging and removes the
                // footer.
                nextPageUrl = result.nextPageUrl;
                adapterListener.loadAdditionalNotificationIds(result.addedNotificationIds);
            }
        });
    }

    @Override
    public void onTabBarTabSelected() {
        // A non-forced reload, which merges new rows once the first page has loaded.
        reloadNotifications(false);
    }

    @Override
    public void onTabBarTabUnSelected() {

    }

    @Override
    public void onTabBarButtonClickedWhenTabAlreadySelected() {
        // Scrolls back to the top.
        listView.setSelection(0);
    }
}
