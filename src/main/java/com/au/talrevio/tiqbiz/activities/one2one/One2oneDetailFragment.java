/*
 * Shows one one-to-one conversation, or the flow for starting a new one, depending on the
 * fragment's arguments. In new-conversation mode it loads the boxes the user can message, filters
 * them as the create-conversation child fragment reports text, and after a pick swaps the box list
 * for the message area. Otherwise it loads the conversation from the local database, marks it
 * read, lists its messages and refreshes them from the server. The toolbar child fragment calls
 * back here for attach, send and scrolling, and send either replies or creates a conversation. The
 * static activityStarted flag, set in onStart and cleared in onStop, makes the server callbacks
 * and the message-sent receiver return early after a stop, while onResume and onPause register the
 * receivers and publish the shown id in currentConversationId.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;
import com.au.talrevio.tiqbiz.views.LayoutListener;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class One2oneDetailFragment extends Fragment implements One2oneCreateConversationFragment.CreateConversationFragmentListener,
        One2oneCreateConversationListViewAdapterListener.CreateConversationListViewAdapterListener, One2oneDetailToolbarFragment.One2oneDetailToolbarFragmentListener {

    /**
     * The host must set this through setDetailFragmentListener before the invalid-data dialogs,
     * attach or create-conversation callbacks run, because those call it directly; only the
     * imagePickerSetConversation call at the end of onActivityCreated checks for null.
     */
    public interface One2oneDetailFragmentListener {
        void onLoadError();
        String getSubject();
        BoxJsonDao getSelectedBox();
        void onNewMessageCreated(long conversationId);
        void imagePickerShowOptions();
        void imagePickerSetConversation(One2oneConversation conversation);
    }

    private One2oneDetailFragmentListener detailFragmentListener;

    /**
     * Looked up in onActivityCreated; every toolbar callback and send path below uses it without a
     * null check.
     */
    public One2oneDetailToolbarFragment toolbarFragment;
    private One2oneDetailConversationInfoFragment conversationInfoFragment;
    /**
     * Set only in new-conversation mode, so it is null when a conversation is shown;
     * onToolbarAttachButtonClicked checks for that.
     */
    public One2oneCreateConversationFragment createConversationFragment;
    private RelativeLayout messageListLayout;
    private RelativeLayout createConversationLayout;
    private StickyListHeadersListView messagesListView;
    private ListView createConversationListView;
    private ProgressBar createConversationProgress;

    private LayoutListener layoutListener;

    /**
     * Null in new-conversation mode and after a failed load; the options menu and
     * onToolbarSendButtonClicked use null to tell the two modes apart.
     */
    public One2oneConversation conversation;
    /**
     * Filled only when the arguments carry "message_id"; it is handed to reloadData after each
     * server refresh.
     */
    public One2oneMessage message;

    private One2oneCreateConversationListViewAdapterListener createConversationListViewAdapterListener;
    /**
     * Null in new-conversation mode, which is why scrollToBottom checks it.
     */
    public One2oneDetailListAdapterListener messagesListViewAdapterListener;

    /**
     * Both receivers are created only when a conversation loads, so they stay null in
     * new-conversation mode and after invalid data.
     */
    private BroadcastReceiver messageSentReceiver;
    private BroadcastReceiver messageUpdatedReceiver;
    /**
     * Holds the conversation id while this fragment is resumed and -1 while paused; a
     * new-conversation fragment has no "conversation_id" argument, so it publishes -1.
     */
    public static long currentConversationId;
    /**
     * Static, so every instance of this fragment shares it and the latest onStart or onStop among
     * them sets its value.
     */
    private static boolean activityStarted;

    /**
     * Set by scrollToBottom when the list was already at its end, and consumed once by
     * onKeyboardShown.
     */
    private boolean scrollToBottomAfterScreenResized;

    public void setDetailFragmentListener(One2oneDetailFragmentListener detailFragmentListener) {
        this.detailFragmentListener = detailFragmentListener;
    }

    /**
     * Both factories set "not_wrapped_in_activity", so onActivityCreated installs the toolbar as
     * the action bar; neither sets "highlight_text" or "message_id", so fragments they build read
     * null and -1 for those.
     */
    public static One2oneDetailFragment newFragment(long conversationId) {
        One2oneDetailFragment fragment = new One2oneDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("conversation_id", conversationId);
        bundle.putBoolean("not_wrapped_in_activity", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Passing false gives a fragment with no "conversation_id", which onActivityCreated reads as
     * -1 and reports as invalid data.
     */
    public static One2oneDetailFragment newFragment(boolean newConversation) {
        One2oneDetailFragment fragment = new One2oneDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("new_conversation", newConversation);
        bundle.putBoolean("not_wrapped_in_activity", true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * An empty bundle means the getArguments() reads below have a bundle even without a factory,
     * and every key then falls back to its default, e.g. conversation_id -1.
     */
    public One2oneDetailFragment() {
        setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_one2one_detail, container, false);
    }

    /**
     * All setup happens here because it needs getView() and the child fragments declared in the
     * layout.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        messageListLayout = getView().findViewById(R.id.message_list_layout);
        messagesListView = getView().findViewById(R.id.one2one_list_view);
        createConversationLayout = getView().findViewById(R.id.create_conversation_layout);
        createConversationListView = getView().findViewById(R.id.create_conversation_list_view);
        createConversationProgress = getView().findViewById(R.id.create_conversation_progress);
        // The toolbar fragment comes from the layout and gets its listener before any toolbar
        // callback can reach this fragment.
        toolbarFragment = (One2oneDetailToolbarFragment)getChildFragmentManager().findFragmentById(R.id.toolbar_fragment);
        toolbarFragment.setListener(this);

        Toolbar toolbar = getView().findViewById(R.id.tb_toolbar);
        // The cast requires the host activity to be a TBActivity whenever the flag is set.
        if (getArguments().getBoolean("not_wrapped_in_activity", false)) {
            ((TBActivity) getActivity()).setSupportActionBar(toolbar);
        }

        TextView titleTextView = toolbar.findViewById(R.id.tb_toolbar_title);
        TextView subtitleTextView = getView().findViewById(R.id.tb_toolbar_subtitle);

        if (getArguments().getBoolean("new_conversation", false)) {
            titleTextView.setText("NEW CONVERSATION");
            subtitleTextView.setVisibility(View.GONE);
            createConversationFragment = (One2oneCreateConversationFragment)getChildFragmentManager().findFragmentById(R.id.new_conversation_fragment);
            createConversationFragment.setListener(this);
            toolbarFragment.setCreateConversationFragment(createConversationFragment);
            // Toolbar and message list stay hidden until a box is picked in
            // onCreateConversationListViewItemClicked.
            toolbarFragment.setToolbarVisible(false);
            messageListLayout.setVisibility(View.GONE);

            createConversationListViewAdapterListener = new One2oneCreateConversationListViewAdapterListener(getActivity(), this);
            createConversationListView.setAdapter(createConversationListViewAdapterListener);
            createConversationListView.setOnItemClickListener(createConversationListViewAdapterListener);
            // Any change of scroll state on the box list hides the soft keyboard.
            createConversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    ViewHelper.hideSoftKeyboard(getActivity());
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });

            // The searching state and progress bar stay on until the box request answers.
            createConversationListViewAdapterListener.setIsSearching(true);
            createConversationProgress.setVisibility(View.VISIBLE);
            createConversationLayout.setVisibility(View.VISIBLE);
            One2oneManager.getAllOne2oneBoxes(getActivity(), new ListResponseHandler<BoxJsonDao>() {
                @Override
                public void handleResponse(List<BoxJsonDao> list, String errorMessage, boolean noConnection) {

                    // After a stop the callback returns at once, leaving the progress bar and
                    // searching state as they were.
                    if (!activityStarted) {
                        return;
                    }

                    createConversationListViewAdapterListener.setIsSearching(false);
                    createConversationProgress.setVisibility(View.GONE);

                    // An error is shown in a dialog, but the list is still passed on and its size
                    // read, so this relies on the handler supplying a list, possibly empty, also
                    // on error.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(errorMessage)
                                .setPositiveButton("OK", null)
                                .show();
                    }

                    createConversationListViewAdapterListener.setBoxes(list);

                    // No boxes shows the no-boxes text and hides both the subject fragment and the
                    // box list; otherwise both are shown.
                    if (list.size() == 0) {
                        getView().findViewById(R.id.no_boxes_text_view).setVisibility(View.VISIBLE);
                        createConversationFragment.setConversationFragmentVisible(false);
                        createConversationLayout.setVisibility(View.GONE);
                    }
                    else {
                        createConversationFragment.setConversationFragmentVisible(true);
                        createConversationLayout.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
        else {
            // May be null; it is passed straight to the adapter's setHighlightText.
            String highlightText = getArguments().getString("highlight_text");
            final long conversationId = getArguments().getLong("conversation_id", -1);

            // -1 is the default for a missing id; returning here leaves conversation and both
            // receivers null, so onResume skips registration and no menu is inflated.
            if (conversationId == -1) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Invalid data")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detailFragmentListener.onLoadError();
                            }
                        })
                        .show();
                return;
            }

            // The notification for this conversation is cleared before the data is read.
            FCMHelper.clearOne2oneConversationNotification(getActivity(), conversationId);

            try {
                Dao<One2oneConversation, Long> conversationDao = One2oneConversation.getDao();
                conversation = conversationDao.queryForId(conversationId);
                // A conversation missing from the database is invalid data, as a failed query is.
                if (conversation == null) {
                    throw new SQLException("No conversation " + conversationId);
                }
                // Marking the conversation read is saved to the database at once through the same
                // Dao.
                conversation.setUnread(false);
                conversationDao.update(conversation);
            }
            catch (SQLException e) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Invalid data")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                detailFragmentListener.onLoadError();
                            }
                        })
                        .show();
                return;
            }

            // Optional; -1 means no message was given and message stays null.
            long messageId = getArguments().getLong("message_id", -1);
            if (messageId != -1) {
                try {
                    // ORMLite returns null for an id with no row, which leaves message null
                    // without any dialog; only a thrown SQLException shows one.
                    message = One2oneMessage.getDao().queryForId(messageId);
                }
                catch (SQLException e) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Invalid data")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    detailFragmentListener.onLoadError();
                                }
                            })
                            .show();
                    return;
                }
            }

            // Subject and box name of the stored conversation must be non-null here, as both are
            // uppercased directly.
            titleTextView.setText(conversation.getSubject().toUpperCase());
            subtitleTextView.setText(conversation.getBoxName().toUpperCase());

            conversationInfoFragment = (One2oneDetailConversationInfoFragment)getChildFragmentManager().findFragmentById(R.id.conversation_info_fragment);
            conversationInfoFragment.setConversation(conversation);

            // The toolbar is told about a closed conversation, and onToolbarSendButtonClicked
            // checks getCanReply again before replying.
            if (!conversation.getCanReply()) {
                toolbarFragment.setConversationClosed();
            }

            messageListLayout.setVisibility(View.VISIBLE);
            createConversationLayout.setVisibility(View.GONE);

            // Tells a tap on the message list apart from a drag, hiding the keyboard only on a
            // tap.
            messagesListView.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private float startY;

                // MotionEvent coordinates are pixels: down at (100, 200) and up at (103, 204)
                // differ by 3 and 4, both under 5, so it counts as a tap; up at (100, 210) differs
                // by 10 and does not.
                private static final int CLICK_ACTION_THRESHOLD = 5;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = event.getX();
                            startY = event.getY();
                            break;
                        case MotionEvent.ACTION_UP:
                            float endX = event.getX();
                            float endY = event.getY();
                            if (isClick(startX, endX, startY, endY)) {
                                //user just clicked on the listView
                                ViewHelper.hideSoftKeyboard(getActivity());
                            }
                            break;
                    }

                    // Returning false leaves the event to the list, so scrolling and item clicks
                    // still work.
                    return false;
                }

                private boolean isClick(float startX, float endX, float startY, float endY) {
                    float differenceX = Math.abs(startX - endX);
                    float differenceY = Math.abs(startY - endY);
                    return differenceX < CLICK_ACTION_THRESHOLD && differenceY < CLICK_ACTION_THRESHOLD;
                }
            });

            // The highlight text is set before the first reloadData so the first load can use it.
            messagesListViewAdapterListener = new One2oneDetailListAdapterListener(getActivity(), messagesListView, conversation);
            messagesListView.setAdapter(messagesListViewAdapterListener);
            messagesListViewAdapterListener.setHighlightText(highlightText);
            messagesListViewAdapterListener.reloadData();

            // Of the layout callbacks, only onKeyboardShown acts, scrolling to the last message
            // when scrollToBottom asked for it.
            layoutListener = new LayoutListener(getActivity(), getView(), new LayoutListener.OnLayoutChangedListener() {
                @Override
                public void initializeFragments() {}

                @Override
                public void onKeyboardShown(int keyboardHeight, int deviceHeight) {
                    if (scrollToBottomAfterScreenResized) {
                        // Posting defers setSelection until the list has been laid out at its new
                        // height; resetting the flag makes each request scroll only once.
                        messagesListView.post(new Runnable() {
                            @Override
                            public void run() {
                                messagesListView.setSelection(messagesListViewAdapterListener.getCount() - 1);
                            }
                        });
                        scrollToBottomAfterScreenResized = false;
                    }
                }

                @Override
                public void onKeyboardHidden(int keyboardHeight, int deviceHeight) {}
            });

            // First refresh from the server; the list is reloaded with message once it answers.
            One2oneManager.updateMessagesFromServer(getActivity(), conversation, new StringResponseHandler() {
                @Override
                public void handleResponse(String errorMessage, boolean noConnection) {

                    if (!activityStarted) {
                        return;
                    }

                    // An error is shown, yet the list is still reloaded, so local data stays
                    // visible.
                    if (!TextUtils.isEmpty(errorMessage)) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(errorMessage)
                                .setPositiveButton("OK", null)
                                .show();
                    }

                    messagesListViewAdapterListener.reloadData(message);
                }
            });

            messageSentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (!activityStarted) {
                        return;
                    }

                    // An intent without this extra yields -1.
                    long receivedConversationId = intent.getLongExtra("One2oneManager.conversation_message_sent.conversation_id", -1);

                    if (conversation.getId() == receivedConversationId) {
                        messagesListViewAdapterListener.reloadData();
                    }
                }
            };

            // Compares the loaded conversation's id with the id from the arguments, not with
            // anything in the intent, so each conversation_updated broadcast received while
            // registered refreshes this conversation from the server.
            messageUpdatedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (conversation.getId() == conversationId) {
                        // This receiver itself does not test activityStarted; only the server
                        // callback does.
                        One2oneManager.updateMessagesFromServer(getActivity(), conversation, new StringResponseHandler() {
                            @Override
                            public void handleResponse(String errorMessage, boolean noConnection) {

                                if (!activityStarted) {
                                    return;
                                }

                                messagesListViewAdapterListener.reloadData(message);
                            }
                        });
                    }
                }
            };
        }

        // Runs in both modes, so in new-conversation mode the host receives a null conversation.
        if (detailFragmentListener != null) {
            detailFragmentListener.imagePickerSetConversation(conversation);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Published here and reset in onPause, so it holds a real id only while this fragment is
        // resumed.
        currentConversationId = getArguments().getLong("conversation_id", -1);
        // The receivers exist only for a loaded conversation, not in the new-conversation mode or
        // after invalid data.
        if (messageSentReceiver == null) {
            return;
        }
        // Registration is paired with the unregistration in onPause, so broadcasts are handled
        // only while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageSentReceiver, new IntentFilter("One2oneManager.conversation_message_sent"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageUpdatedReceiver, new IntentFilter("TBGcmListenerService.conversation_updated"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared first so the id no longer shows this conversation once the fragment leaves the
        // foreground.
        currentConversationId = -1;
        ViewHelper.hideSoftKeyboard(getActivity());
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageSentReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageUpdatedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        activityStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        activityStarted = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The info menu appears only when a conversation has loaded.
        if (conversation != null) {
            inflater.inflate(R.menu.menu_one2one_detail, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.conversation_info_item) {

            if (conversation != null) {
                // The icon follows the panel's new state, and the list gets top padding equal to
                // the panel's height so its first rows are not covered.
                conversationInfoFragment.toggleVisibility();
                item.setIcon(getResources().getDrawable(
                        conversationInfoFragment.isConversationInfoShown() ?
                                R.drawable.one2one_details_info_highlighted :
                                R.drawable.one2one_details_info));

                if (conversationInfoFragment.isConversationInfoShown()) {
                    messagesListView.setPadding(0, conversationInfoFragment.getHeight(), 0, 0);
                }
                else {
                    messagesListView.setPadding(0, 0, 0, 0);
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void scrollToBottom() {
        if (messagesListViewAdapterListener != null) {
            // The adapter scrolls only if the list is already at its end and reports whether it
            // did; that result is kept so onKeyboardShown scrolls again after the screen shrinks.
            scrollToBottomAfterScreenResized = messagesListViewAdapterListener.scrollToBottomIfAlreadyAtBottom();
        }
    }

    @Override
    public void onCreateConversationEditTextChanged(String text) {
        // Filters the box list by the text typed in the create-conversation fragment.
        createConversationListViewAdapterListener.setFilterString(text);
    }

    @Override
    public void onCreateConversationEditTextCleared() {
        // Clearing the text returns to the box picker, hiding the toolbar and message area again.
        toolbarFragment.setToolbarVisible(false);
        messageListLayout.setVisibility(View.GONE);
        createConversationLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSubjectEditTextChanged(String text) {
        // A subject change can change whether sending is allowed, so the toolbar re-evaluates its
        // send button.
        toolbarFragment.updateSendButtonEnabled();
    }

    @Override
    public void onCreateConversationListViewItemClicked(BoxJsonDao box) {
        // Picking a box stores it as the recipient, then shows the toolbar and message area in
        // place of the box list.
        createConversationFragment.setSelectedBox(box);

        toolbarFragment.setToolbarVisible(true);
        toolbarFragment.updateLayout();

        messageListLayout.setVisibility(View.VISIBLE);
        createConversationLayout.setVisibility(View.GONE);
    }

    @Override
    public void onToolbarAttachButtonClicked(View v) {

        // Checks run in order: network first, then a subject in new-conversation mode, and only
        // then does the host show the picker.
        if (!ConnectionManager.getInstance().hasNetworkConnection(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Not connected")
                    .setMessage("You must have an internet connection to send files")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        if (createConversationFragment != null && TextUtils.isEmpty(createConversationFragment.getSubject())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("A subject is required before you can create a new conversation")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        detailFragmentListener.imagePickerShowOptions();
    }

    @Override
    public void onToolbarSendButtonClicked(View v) {

        // Empty input, and in new-conversation mode an empty subject, are ignored without a
        // dialog; the network and reply checks come after.
        if (TextUtils.isEmpty(toolbarFragment.getInputEditText().getText())) {
            return;
        }

        if (conversation == null) {
            if (TextUtils.isEmpty(createConversationFragment.getSubject())) {
                return;
            }
        }

        if (!ConnectionManager.getInstance().hasNetworkConnection(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage("Can only send messages when connected to the internet")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        if (conversation != null) {
            if (!conversation.getCanReply()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Can't reply to closed conversation")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            // The toolbar shows the sending state until the server answers, when the callback
            // clears it.
            toolbarFragment.setMessageSending(true);

            One2oneManager.replyToConversation(
                    getActivity(),
                    conversation,
                    toolbarFragment.getInputEditText().getText().toString(),
                    new StringResponseHandler() {
                        @Override
                        public void handleResponse(String errorMessage, boolean noConnection) {

                            // This callback also returns early if the activity is gone or
                            // finishing, leaving the sending state as it was.
                            if (getActivity() == null ||
                                    getActivity().isFinishing() ||
                                    !activityStarted) {
                                return;
                            }

                            toolbarFragment.setMessageSending(false);

                            // When the helper reports it handled an error, the typed text stays in
                            // the input.
                            if (ErrorMessageHelper.handleStandardError(getActivity(), errorMessage, noConnection, "send a message")) {
                                return;
                            }

                            // Only a successful reply clears the input and reloads the list.
                            toolbarFragment.getInputEditText().setText("");
                            messagesListViewAdapterListener.reloadData();
                        }
                    });
        }
        else  {

            BoxJsonDao selectedBox = createConversationFragment.getSelectedBox();

            // A missing recipient stops sending before anything is sent.
            if (selectedBox == null) {
                new AlertDialog.Builder(getActivity())
                        .setMessage("Please select a recipient")
                        .setPositiveButton("OK", null)
                        .show();
                return;
            }

            toolbarFragment.setMessageSending(true);

            One2oneManager.createConversation(
                    getActivity(),
                    selectedBox,
                    createConversationFragment.getSubject(),
                    toolbarFragment.getInputEditText().getText().toString(),
                    new ObjectResponseHandler<Long>() {
                        @Override
                        public void handleResponse(Long conversationId, String errorMessage, boolean noConnection) {

                            if (!activityStarted) {
                                return;
                            }

                            toolbarFragment.setMessageSending(false);

                            if (ErrorMessageHelper.handleStandardError(getActivity(), errorMessage, noConnection, "send a message")) {
                                return;
                            }

                            // The host receives the new conversation's id to take over from here.
                            detailFragmentListener.onNewMessageCreated(conversationId);
                        }
                    });
        }
    }
}
