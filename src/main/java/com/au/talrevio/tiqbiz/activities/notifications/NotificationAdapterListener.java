/*
 * Backs the notifications list: it holds a page of non-deleted notifications read from the local
 * database and shows each as a cell, plus one trailing progress row while the owning fragment has
 * a next page URL. The fragment calls loadInitialData for a fresh first page, calls
 * loadAdditionalNotificationIds to merge rows in by id, and reads getNotificationIds to save its
 * state. Tapping a row marks it read and opens its web view. Long-pressing a row offers a delete
 * that hides the row at once and puts it back if the server call fails.
 */
package com.au.talrevio.tiqbiz.activities.notifications;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.TBNotification;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.au.talrevio.tiqbiz.views.webview.TBWebViewActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class NotificationAdapterListener extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Owner of the list. Its nextPageUrl decides whether the footer row exists, and its activity
     * is used for inflating views and showing dialogs.
     */
    private NotificationsFragment notificationsFragment;
    private static final int DEFAULT_ITEM_VIEW_TYPE = 0;
    private static final int LOAD_MORE_ITEM_VIEW_TYPE = 1;
    /**
     * Current rows in display order. The load methods replace this list as a whole rather than
     * editing it; the one exception is the single removal on delete.
     */
    private List<TBNotification> notifications = new ArrayList<>();

    public NotificationAdapterListener(NotificationsFragment notificationsFragment) {
        this.notificationsFragment = notificationsFragment;
    }

    public void loadInitialData() {
        try {
            // Newest first by publishedAt, capped at one page, skipping rows flagged deleted. It
            // replaces whatever was shown, so rows merged in from later pages are dropped.
            notifications = TBNotification.getDao().queryBuilder().orderBy("publishedAt", false).limit((long) TBNotificationManager.NOTIFICATIONS_PAGE_SIZE).where().eq("deleted", false).query();
        } catch (SQLException e) {
            // If the query fails, the list is shown empty rather than keeping stale rows.
            notifications = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public void loadAdditionalNotificationIds(List<Long> ids) {
        // The TreeSet orders rows by TBNotification's own comparison and drops duplicates, so
        // merged ids end up in one sorted list with no repeats.
        SortedSet<TBNotification> mergedNotifications = new TreeSet<>(notifications);
        for (Long id : ids) {
            try {
                TBNotification notification = TBNotification.getDao().queryForId(id);
                // Remove-then-add is needed because TreeSet.add keeps an existing equal element.
                // This way the freshly read copy replaces the one already shown.
                if (mergedNotifications.contains(notification)) {
                    mergedNotifications.remove(notification);
                }
                mergedNotifications.add(notification);
            } catch (SQLException e) {
                // Suppress error
            }
        }
        notifications = new ArrayList<>(mergedNotifications);
        notifyDataSetChanged();
    }

    /**
     * Ids in display order. They are used to save state and to find a row's current index by id.
     */
    public List<Long> getNotificationIds() {
        List<Long> ids = new ArrayList<>();
        for (TBNotification notification : notifications) {
            ids.add(notification.getId());
        }
        return ids;
    }

    @Override
    public int getCount() {
        int baseCount = notifications.size();
        // Adds one row for the load-more footer while another page exists. Example: 20 rows and a
        // non-empty nextPageUrl give a count of 21.
        return !TextUtils.isEmpty(notificationsFragment.nextPageUrl) ? baseCount + 1 : baseCount;
    }

    @Override
    public Object getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the last notification is the footer. With 20 rows, position 20 is type
        // 1.
        if (notifications.size() > position) {
            return DEFAULT_ITEM_VIEW_TYPE;
        }
        return LOAD_MORE_ITEM_VIEW_TYPE;
    }

    @Override
    public long getItemId(int position) {
        if (notifications.size() > position) {
            return notifications.get(position).getId();
        }
        // The footer row reports -1.
        return -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        switch (getItemViewType(position)) {
            case DEFAULT_ITEM_VIEW_TYPE:

                // A recycled view is reused only when ViewHelper finds it tagged with this row
                // type. Otherwise a new cell is inflated and tagged, so a footer view never has
                // notification data bound into it.
                if (!ViewHelper.convertViewHasTag(convertView, DEFAULT_ITEM_VIEW_TYPE)) {
                    convertView = notificationsFragment.getActivity().getLayoutInflater().inflate(R.layout.cell_notification, parent, false);
                    convertView.setTag(DEFAULT_ITEM_VIEW_TYPE);
                }

                TBNotification notification = notifications.get(position);

                NotificationCellHelper.populateNotificationCell(notificationsFragment.getActivity(), convertView, notification);
            break;
            case LOAD_MORE_ITEM_VIEW_TYPE:
                if (!ViewHelper.convertViewHasTag(convertView, LOAD_MORE_ITEM_VIEW_TYPE)) {
                    // The footer only shows progress, and nothing is bound to it.
                    convertView = notificationsFragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_table_view_footer_progress, parent, false);
                    convertView.setTag(LOAD_MORE_ITEM_VIEW_TYPE);
                }
                break;
        }
        return convertView;
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The load-more footer row has no notification behind it
        if (position >= notifications.size()) {
            return;
        }
        TBNotification notification = notifications.get(position);

        // Rows without a web view URL can't be opened and only get an error dialog. Nothing is
        // marked read.
        if (TextUtils.isEmpty(notification.getNotificationWebViewUrl())) {
            new AlertDialog.Builder(notificationsFragment.getActivity()).
                    setMessage("Error loading notification").
                    setPositiveButton("OK", null).
                    show();
            return;
        }
        // The connection is checked before the row is marked read, so an offline tap leaves the
        // row unread.
        if (!ConnectionManager.getInstance().hasNetworkConnection(notificationsFragment.getActivity())) {
            new AlertDialog.Builder(notificationsFragment.getActivity()).
                    setTitle("Not connected").
                    setMessage("Can only view notification when connected to the internet").
                    setPositiveButton("OK", null).
                    show();
            return;
        }
        try {
            // Saved to the database before the view opens, and the cell's background changes when
            // the list next re-binds. A failed update is ignored and the view still opens.
            notification.setRead(true);
            TBNotification.getDao().update(notification);
        } catch (SQLException e) {
            // Suppress error
        }
        // The screen title is the notification title in upper case.
        Intent intent = TBWebViewActivity.newIntent(notificationsFragment.getActivity(),
                notification.getTitle().toUpperCase(),
                notification.getNotificationWebViewUrl());
        notificationsFragment.startActivity(intent);
        FCMHelper.clearPostNotification(notificationsFragment.getActivity(), notification.getPostId());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
        // The load-more footer row has no notification behind it
        if (position >= notifications.size()) {
            // For the footer, returning false leaves the long press unconsumed.
            return false;
        }
        final FragmentActivity activity = notificationsFragment.getActivity();
        // The long-pressed notification is kept, since the list may be reloaded while the dialogs
        // are open.
        final TBNotification notification = notifications.get(position);
        // Two steps: a one-item menu, then a confirmation dialog. Only the confirmation's Delete
        // button changes anything.
        new AlertDialog.Builder(activity)
                .setTitle("Notification")
                .setItems(new String[]{"Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        new AlertDialog.Builder(activity).
                                setTitle("Delete notification?").
                                setMessage("Once you delete your copy of the notification, it cannot be undone.").
                                setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        try {
                                            // The deleted flag is stored locally first, so
                                            // database queries that filter on deleted skip this
                                            // row even before the server replies.
                                            notification.setDeleted(true);
                                            TBNotification.getDao().update(notification);
                                        } catch (SQLException e) {
                                            // Suppress exception
                                        }
                                        // Removed from the list at once, before the server
                                        // answers, wherever it is now.
                                        int index = getNotificationIds().indexOf(notification.getId());
                                        if (index != -1) {
                                            notifications.remove(index);
                                        }
                                        notifyDataSetChanged();
                                        TBNotificationManager.deleteNotification(activity, notification, new StringResponseHandler() {
                                            @Override
                                            public void handleResponse(String errorMessage, boolean noConnection) {
                                                // A true result from handleStandardError is treated
                                                // as failure. The deleted flag is cleared and the
                                                // row is merged back in at its place in the order.
                                                if (ErrorMessageHelper.handleStandardError(activity, errorMessage, noConnection, "delete a notification")) {
                                                    try {
                                                        notification.setDeleted(false);
                                                        TBNotification.getDao().update(notification);
                                                    } catch (SQLException e) {
                                                        // Suppress exception
                                                    }
                                                    loadAdditionalNotificationIds(Collections.singletonList(notification.getId()));
                                                } else {
                                                    // A false result from handleStandardError counts as
                                                    // success here, and the row stays removed.
                                                    Toast.makeText(activity, "Notification deleted", Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }).
                                setNegativeButton("Cancel", null).
                                show();
                    }
                }).
                show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
