/*
 * Shows the user's one-to-one conversations from the local ORMLite store, refreshes them from the
 * server, and opens one either in a side detail pane (when the layout has detail_layout) or in a
 * separate activity. The inner adapter both draws the rows and handles taps, while reloadData
 * re-reads the database and switches between the list and the empty-state views. Receivers created
 * in onActivityCreated are registered in onResume and removed in onPause, so reconnects and
 * message updates refresh the list only while it is in the foreground. The isRefreshing flag, set
 * around each server request, keeps the empty state hidden until the response arrives. As the
 * detail fragments' listener, it passes the box, subject and sending state to whichever detail
 * fragment is active.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.RootFragment;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneCellHelper;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.One2oneParticipant;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class One2oneFragment extends Fragment implements RootFragment, One2oneDetailFragment.One2oneDetailFragmentListener, One2oneDetailImagePickerHelper.One2oneDetailImagePickerHelperListener {

    /**
     * Request code sent with the storage-permission request in onTakenImageSaved; the result is
     * delivered to the host activity.
     */
    public static final int WRITE_STORAGE_REQUEST_CODE = 9838;
    public static final String FRAGMENT_PARAM_CONVERSATION_ID = "conversation_id";
    /**
     * Highlighted row in two-pane mode, -1 for none. It is package-private because the generated
     * Icepick injector reads and writes it directly, and it is kept across recreation by the
     * save/restore calls below.
     */
    int selectedPosition = -1;
    private ListView listView;
    private ListViewAdapterListener listViewAdapterListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    private BroadcastReceiver messagesUpdatedReceiver;
    private BroadcastReceiver connectedReceiver;
    private RelativeLayout detailLayout;
    private One2oneDetailFragment currentFragment;
    private One2oneDetailFragment createNewConversationFragment;
    private Button searchButtonBackground;
    /**
     * True from the start of a server update until its response; reloadData uses it to keep the
     * empty state hidden while a refresh is still running.
     */
    private boolean isRefreshing;
    private SwipeRefreshLayout emptySwipeRefreshLayout;
    private ImageView emptyImageView;
    /**
     * Conversation to open once, taken from the arguments (-1 when absent); postOnResume resets it
     * to -1 so later resumes don't reopen it.
     */
    private long conversationId;

    /**
     * Pass -1 to open no conversation, since postOnResume treats -1 as "nothing pending".
     */
    public static One2oneFragment newFragment(long conversationId) {
        One2oneFragment fragment = new One2oneFragment();
        Bundle args = new Bundle();
        args.putLong(FRAGMENT_PARAM_CONVERSATION_ID, conversationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();

        // These undo the registrations made in onResume. LocalBroadcastManager removes every
        // filter registered for a receiver, so the single call also drops both actions that
        // messagesUpdatedReceiver listens for.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(connectedReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messagesUpdatedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_one2one, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restored before any view is bound, so getView draws the saved highlight on the first
        // reload.
        Icepick.restoreInstanceState(this, savedInstanceState);

        // Missing arguments and a missing key both give -1, the "no pending conversation" value.
        conversationId = getArguments() != null ? getArguments().getLong(FRAGMENT_PARAM_CONVERSATION_ID, -1L) : -1L;

        emptySwipeRefreshLayout = getView().findViewById(R.id.empty_swipe_refresh_layout);
        emptyImageView = getView().findViewById(R.id.empty_image_view);
        swipeRefreshLayout = getView().findViewById(R.id.swipe_refresh_layout);
        listView = getView().findViewById(R.id.one2one_conversations_list_view);
        detailLayout = getView().findViewById(R.id.detail_layout);
        // detail_layout exists only in the two-pane layout. A detail fragment already in the pane,
        // such as one brought back by the FragmentManager, does not get this fragment as its
        // listener on its own, so the listener is set again here.
        if(detailLayout != null){
            One2oneDetailFragment fragment = (One2oneDetailFragment)getFragmentManager().findFragmentById(R.id.detail_layout);
            if(fragment != null){
                fragment.setDetailFragmentListener(this);
            }
        }

        searchButtonBackground = getView().findViewById(R.id.search_button_background);

        Button button = getView().findViewById(R.id.search_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchButtonClicked();
            }
        });

        button = getView().findViewById(R.id.new_message_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNewMessageButtonClicked();
            }
        });

        // After a reconnect, conversations are fetched again from the server; avatar caches are
        // left alone.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadConversations(false);
            }
        };

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);
        emptySwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(emptySwipeRefreshLayout);

        // One object acts as adapter, click listener and long-click listener, so clicks index into
        // the same list the rows were drawn from.
        listViewAdapterListener = new ListViewAdapterListener();
        listView.setAdapter(listViewAdapterListener);
        listView.setOnItemClickListener(listViewAdapterListener);
        listView.setOnItemLongClickListener(listViewAdapterListener);

        // Only re-reads the local database, with no network call, because these broadcasts follow
        // changes the manager has already stored.
        messagesUpdatedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listViewAdapterListener.reloadData(false);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().logScreenName("One2one Tab");

        // Registered here and removed in onPause. onActivityCreated must already have created both
        // receivers, or null would be registered.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(connectedReceiver, new IntentFilter("ConnectionChangedReceiver.network_connected"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messagesUpdatedReceiver, new IntentFilter("One2oneManager.conversation_message_sent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messagesUpdatedReceiver, new IntentFilter("One2oneManager.conversations_updated"));

        // The list is shown, and a pending conversation opened, on every resume.
        postOnResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);
    }

    /**
     * A manual pull clears the conversation notifications and, unlike the other paths, refreshes
     * with reloadLogos true so avatar image caches are rebuilt.
     */
    private void onSwipeRefreshed() {
        MainActivity.showNetworkConnectionMonitorIfRequired();
        FCMHelper.clearAllOne2oneConversationNotifications(getActivity());
        reloadConversations(true);
    }

    /**
     * Reads the local data first so cached conversations appear at once, then opens any pending
     * conversation, then asks the server for updates when online.
     */
    private void postOnResume() {
        listViewAdapterListener.reloadData(false);

        if(conversationId != -1L){
            One2oneConversation conversation;
            try {
                conversation = One2oneConversation.getDao().queryForId(conversationId);
            } catch (SQLException e) {
                // Reset before returning so a failed lookup is not retried on the next resume.
                conversationId = -1L;
                return;
            }

            // Consumed here whatever comes next, so a conversation id that isn't found is also
            // dropped for good.
            conversationId = -1L;
            if(conversation == null){
                return;
            }

            // A conversation absent from the list (for example soft-deleted, which reloadData
            // filters out) gives -1; it is still opened, but row 0 is highlighted instead.
            int index = listViewAdapterListener.getConversationIndex(conversation.getId());
            if(index == -1) {
                listViewAdapterListener.loadConversation(conversation, 0);
            } else{
                listViewAdapterListener.loadConversation(conversation, index);
            }
        }

        if (ConnectionManager.getInstance().hasNetworkConnection(getActivity())) {
            // The spinner is forced on only when the list is empty, because there is then no list
            // content showing that a load is under way; the response handler turns it off.
            if(listViewAdapterListener.getConversations().size() == 0){
                ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
            }
            reloadConversations(false);
        }

    }

    private void reloadConversations(final boolean reloadLogos) {
        if(!UserManager.isUserLoggedIn(getActivity())){
            return;
        }

        // Set before the request so that reloadData calls made while it is running, such as from
        // broadcasts, keep the list in place rather than showing the empty state.
        isRefreshing = true;
        One2oneManager.updateConversationsFromServer(getActivity(), new StringResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {
                // Any non-empty error is reported as a lost connection, whatever its cause.
                if(!TextUtils.isEmpty(errorMessage)){
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(getActivity());
                }
                // Cleared before reloadData so that, if the server returned no conversations
                // either, the empty state can now appear.
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);
                emptySwipeRefreshLayout.setRefreshing(false);
                listViewAdapterListener.reloadData(reloadLogos);
            }
        });
    }

    private void onSearchButtonClicked() {
        // Search opens only when there is at least one conversation to search.
        if(listViewAdapterListener.getConversations().size() > 0){
            Intent intent = One2oneSearchActivity.newIntent(getActivity());
            ActivityHelper.startActivityWithAnimation(getActivity(), intent);
        }
    }

    private void onNewMessageButtonClicked() {
        if(!ConnectionManager.getInstance().hasNetworkConnection(getActivity())){
            new AlertDialog.Builder(getActivity()).setTitle("Not connected").setMessage("Can only send messages when connected to the internet").setPositiveButton("OK", null).show();
            return;
        }

        // Phones, small tablets and single-pane layouts use a separate activity; larger two-pane
        // screens put the new-message form into the side pane, replacing any open conversation.
        if (detailLayout == null || DeviceScreenHelper.isTablet7OrSmaller(getActivity())) {
            Intent intent = One2oneDetailActivity.newIntent(getActivity(), true);
            ActivityHelper.startActivityWithAnimation(getActivity(), intent);
        } else {
            AnalyticsHelper.getInstance().logScreenName("One2one Create Message Screen");
            // Cleared so getSelectedBox and getSubject fall through to the new-message fragment
            // and the sending callbacks no longer reach the replaced conversation.
            currentFragment = null;
            createNewConversationFragment = One2oneDetailFragment.newFragment(true);
            createNewConversationFragment.setDetailFragmentListener(this);
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.detail_layout, createNewConversationFragment);
            fragmentTransaction.commit();

            // No row matches a new conversation, so the highlight is removed and the rows are
            // redrawn.
            selectedPosition = -1;
            listViewAdapterListener.notifyDataSetInvalidated();
        }
    }

    @Override
    public void onLoadError() {

    }

    @Override
    public void onTabBarButtonClickedWhenTabAlreadySelected() {
        // Tapping the active tab again scrolls back to the top.
        listView.setSelection(0);
    }

    @Override
    public void onTabBarTabSelected() {
        FCMHelper.clearAllOne2oneConversationNotifications(getActivity());
        // Goes through the same refresh path as onResume, but registers no receivers, so it
        // depends on onResume having run.
        postOnResume();
    }

    @Override
    public void onTabBarTabUnSelected() {
    }

    @Override
    public void imagePickerSetConversation(One2oneConversation conversation) {
        // Assumes the host is MainActivity; any other host throws ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        activity.imagePickerSetConversation(conversation, this);
    }

    @Override
    public void imagePickerShowOptions() {
        MainActivity activity = (MainActivity) getActivity();
        activity.imagePickerShowOptions();
    }

    @Override
    public void onNewMessageCreated(long conversationId) {
        // Row 0 is highlighted, the top of the newest-first list that reloadData builds.
        loadDetailFragment(conversationId, 0);
    }

    /**
     * Meant for two-pane mode: it replaces whatever is in detail_layout, so callers check
     * detailLayout first (loadConversation) or reach it only from the pane's own fragment.
     */
    private void loadDetailFragment(long conversationId, int position) {
        AnalyticsHelper.getInstance().logScreenName("One2one Details Screen");
        currentFragment = One2oneDetailFragment.newFragment(conversationId);
        currentFragment.setDetailFragmentListener(this);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.detail_layout, currentFragment);
        fragmentTransaction.commit();

        // Saved here and redrawn by invalidating, so getView highlights this row.
        selectedPosition = position;
        listViewAdapterListener.notifyDataSetInvalidated();
    }

    /**
     * currentFragment takes precedence over createNewConversationFragment; it is cleared when the
     * new-message pane opens. Returns null when neither has been created.
     */
    @Override
    public BoxJsonDao getSelectedBox() {
        if(currentFragment != null){
            return currentFragment.createConversationFragment.getSelectedBox();
        }
        if(createNewConversationFragment != null){
            return createNewConversationFragment.createConversationFragment.getSelectedBox();
        }
        return null;
    }

    @Override
    public String getSubject() {
        // Gives "" rather than null when no detail fragment exists, unlike getSelectedBox.
        if(currentFragment != null){
            return currentFragment.createConversationFragment.getSubject();
        }
        if(createNewConversationFragment != null){
            return createNewConversationFragment.createConversationFragment.getSubject();
        }
        return "";
    }

    @Override
    public void onMessageSending() {
        // Only a conversation fragment shows the sending state; while the new-message form is open
        // currentFragment is null and this does nothing.
        if(currentFragment != null){
            currentFragment.toolbarFragment.setMessageSending(true);
        }
    }

    @Override
    public void onMessageFinishedSending() {
        if(currentFragment != null) {
            currentFragment.toolbarFragment.setMessageSending(false);
        }
    }

    @Override
    public void onTakenImageSaved(Bitmap bitmap, boolean rawUriAvailable) {
        // The image is only handed on for gallery saving when it was taken with the camera.
        if (!rawUriAvailable) {
            return;
        }

        // The bitmap is left on the activity so it is still there when a permission result arrives
        // later. It is saved at once if write access is already granted; otherwise the save
        // depends on the activity's result handling.
        MainActivity activity = (MainActivity) getActivity();
        activity.avatarBitmapToSaveToGallery = bitmap;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            activity.saveToGallery();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE);
        }
    }

    @Override
    public One2oneDetailFragment.One2oneDetailFragmentListener getDetailFragmentListener() {
        return this;
    }

    private class ListViewAdapterListener extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

        /**
         * Replaced as a whole by reloadData and never changed in place, so getConversations
         * returns the current snapshot.
         */
        private List<One2oneConversation> conversations = new ArrayList<>();

        public List<One2oneConversation> getConversations() {
            return conversations;
        }

        /**
         * Linear scan over the current list; returns -1 when no row has that id.
         */
        public int getConversationIndex(long conversationId) {
            for (int x = 0; x < getConversations().size(); x++) {
                if (getConversations().get(x).getId() == conversationId) {
                    return x;
                }
            }
            return -1;
        }

        public void reloadData(boolean reloadLogos) {
            try {
                // Only non-deleted conversations, newest updatedAt first; soft-deleted rows stay
                // in the database but disappear from the list.
                conversations = One2oneConversation.getDao().queryBuilder().orderBy("updatedAt", false).where().eq("deleted", false).query();

                // For each conversation, this clears the avatar cache of each distinct participant
                // joined to that conversation's messages, then of each message with its own
                // avatar. That is three queries per conversation, so this runs only on a manual
                // pull.
                if (reloadLogos) {
                    for (One2oneConversation conversation : conversations) {
                        QueryBuilder<One2oneMessage, Long> messageQueryBuilder = One2oneMessage.getDao().queryBuilder();
                        messageQueryBuilder.where().eq("conversation_id", conversation.getId());

                        List<One2oneParticipant> participants = One2oneParticipant.getDao().queryBuilder().join(messageQueryBuilder).distinct().query();
                        for (One2oneParticipant participant : participants) {
                            participant.clearAvatarImageCache(getActivity());
                        }

                        List<One2oneMessage> messages = One2oneMessage.getDao().queryBuilder().where().isNotNull("avatar").and().eq("conversation_id", conversation.getId()).query();

                        for (One2oneMessage message : messages) {
                            message.clearAvatarImageCache(getActivity());
                        }
                    }
                }
            } catch (SQLException e) {
                // A database error shows as an empty list, which brings up the empty state unless
                // a refresh is running.
                conversations = new ArrayList<>();
            }
            // The adapter is notified before the visibility switch, so the list is current when it
            // becomes visible.
            notifyDataSetChanged();

            // Empty state only when nothing is loaded and no refresh is running. On a first launch
            // online, isRefreshing is true, so the list and its spinner stay up until the server
            // replies.
            if (!isRefreshing && conversations.size() == 0) {
                emptySwipeRefreshLayout.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setVisibility(View.GONE);
                searchButtonBackground.setVisibility(View.GONE);
            } else {
                emptySwipeRefreshLayout.setVisibility(View.GONE);
                emptyImageView.setVisibility(View.GONE);
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                searchButtonBackground.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public Object getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return conversations.get(position).getId();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_one2one_conversation, parent, false);
            }

            final One2oneConversation conversation = conversations.get(position);
            // The first-row flag applies only in single-pane mode, and the selection flag only in
            // two-pane mode when this row matches selectedPosition.
            One2oneCellHelper.populateConversationCell(getActivity(), convertView, conversation, detailLayout == null && position == 0, position == conversations.size() - 1, detailLayout != null && position == selectedPosition);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            One2oneConversation conversation = conversations.get(position);
            loadConversation(conversation, position);
        }

        /**
         * Opens the conversation in the side pane when there is one and highlights the given row;
         * otherwise it starts the detail activity.
         */
        public void loadConversation(One2oneConversation conversation, int position) {
            if (detailLayout != null) {
                loadDetailFragment(conversation.getId(), position);
                return;
            }
            Intent intent = One2oneDetailActivity.newIntent(getActivity(), conversation.getId());
            ActivityHelper.startActivityWithAnimation(getActivity(), intent);
        }

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            // Deletion needs two taps: the Delete item, then the confirmation dialog. Returning
            // true keeps the long press from also firing a click. The long-pressed conversation is
            // kept, since a broadcast may reload the list while the dialogs are open.
            final One2oneConversation conversation = conversations.get(position);
            // Deletion takes two taps: the Delete item, then the confirmation dialog.
            new AlertDialog.Builder(getActivity()).setTitle("Conversation").setItems(new String[]{"Delete"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new AlertDialog.Builder(getActivity()).setTitle("Delete conversation?").setMessage("Once you delete your copy of the conversation, it cannot be undone.").setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The conversation is soft-deleted locally first so it disappears
                                // from the list straight away, before the server call finishes.
                                conversation.setDeleted(true);
                                One2oneConversation.getDao().update(conversation);
                            } catch (SQLException e) {
                            }
                            reloadData(false);

                            One2oneManager.deleteConversation(getActivity(), conversation, new StringResponseHandler() {
                                @Override
                                public void handleResponse(String errorMessage, boolean noConnection) {
                                    // handleStandardError returns false when there was nothing to
                                    // handle, which means the delete worked; otherwise the local
                                    // flag is cleared so the conversation reappears.
                                    if (!ErrorMessageHelper.handleStandardError(getActivity(), errorMessage, noConnection, "delete a conversation")) {
                                        Toast.makeText(getActivity(), "Conversation deleted", Toast.LENGTH_LONG).show();
                                    } else {
                                        try {
                                            conversation.setDeleted(false);
                                            One2oneConversation.getDao().update(conversation);
                                        } catch (SQLException e) {
                                        }
                                        reloadData(false);
                                    }

                                    // Called after either outcome to bring the local list back in
                                    // line with the server.
                                    reloadConversations(false);
                                }
                            });
                        }
                    }).setNegativeButton("Cancel", null).show();
                }
            }).show();
            // Returning true marks the long press as handled, so it does not also fire
            // onItemClick.
            return true;
        }
    }
}
