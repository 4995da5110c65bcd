/*
 * Takes an account as JSON, plus an optional box group, and lists that account's boxes. Loading
 * runs in a fixed order: updateBoxes refreshes the cached subscriptions, findBoxes then fetches
 * the boxes, BoxListViewAdapter.setBoxes builds the rows, and the remove business button is shown
 * or hidden from the cache. An add or remove tap hands a BoxListener to AddRemoveBoxHelper. That
 * listener keeps loadingBoxIds current and, on success, marks every listed box from the
 * subscriptions returned, so the adapter redraws each row's state and progress from those two
 * sources. A group row starts a new instance of this screen with the same account and flags plus
 * the group name.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.common.AddRemoveBoxHelper;
import com.au.talrevio.tiqbiz.activities.search.cells.SearchAddRemoveBoxViewHolder;
import com.au.talrevio.tiqbiz.activities.search.cells.SearchBoxGroupViewHolder;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.model.managers.BoxManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists one account's boxes, each with an add or remove button. Without a box group, boxes that
 * belong to a group are shown as one row per group, which opens this screen again for that group.
 * The remove business button unsubscribes from every box of the account.
 */
public class SearchBoxActivity extends TBActivity implements SearchAddRemoveBoxViewHolder.OnBoxClickedListener, SearchBoxGroupViewHolder.OnBoxGroupClickedListener {

    /**
     * Extra keys written only by newIntent; the parent class name key comes from TBActivity.
     */
    private static final String INTENT_PARAM_ACCOUNT_JSON = "account_json";
    private static final String INTENT_PARAM_BOX_GROUP = "box_group";
    private static final String INTENT_PARAM_SHOW_BACK_ANIMATIONS = "show_back_animations";
    private static final String INTENT_PARAM_HIDES_AUDIO_PLAYER = "hides_audio_player";
    private static final String INTENT_PARAM_SHOW_AUDIO_PLAYER_ON_DESTROY = "show_audio_player_on_destroy";

    /**
     * Parsed from the intent's JSON in onCreate; a parse failure leaves it null and ends the
     * screen.
     */
    private AccountJsonDao account;
    /**
     * Null or empty at the top level; non-empty on a screen opened from a group row.
     */
    private String boxGroup;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button removeAccountButton;
    private BoxListViewAdapter listViewAdapter;
    /**
     * False for the first load; a pull-to-refresh sets it and it stays true for every later load
     * of this screen.
     */
    private boolean refreshLogos;
    /**
     * Boxes whose add or remove request is still running, so a rebound row keeps its progress.
     */
    private final Set<String> loadingBoxIds = new HashSet<>();

    /**
     * The three flags are TBActivity's, in the order of its constructor.
     */
    public static Intent newIntent(final Context context, final String accountJson, final String boxGroup, final boolean showBackAnimations, final boolean hidesAudioPlayer, final boolean showAudioPlayerOnDestroyIfStreamLoaded, final String parentClassName) {
        Intent intent = new Intent(context, SearchBoxActivity.class);
        intent.putExtra(INTENT_PARAM_ACCOUNT_JSON, accountJson);
        intent.putExtra(INTENT_PARAM_BOX_GROUP, boxGroup);
        intent.putExtra(INTENT_PARAM_SHOW_BACK_ANIMATIONS, showBackAnimations);
        intent.putExtra(INTENT_PARAM_HIDES_AUDIO_PLAYER, hidesAudioPlayer);
        intent.putExtra(INTENT_PARAM_SHOW_AUDIO_PLAYER_ON_DESTROY, showAudioPlayerOnDestroyIfStreamLoaded);
        // Kept so that a screen opened from a group row can pass on its own class name.
        intent.putExtra(INTENT_PARAM_PARENT_CLASS_NAME, parentClassName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before TBActivity.onCreate, which hides or shows the audio player from them.
        showBackAnimations = getIntent().getBooleanExtra(INTENT_PARAM_SHOW_BACK_ANIMATIONS, true);
        hidesAudioPlayer = getIntent().getBooleanExtra(INTENT_PARAM_HIDES_AUDIO_PLAYER, false);
        showAudioPlayerOnDestroyIfStreamLoaded = getIntent().getBooleanExtra(INTENT_PARAM_SHOW_AUDIO_PLAYER_ON_DESTROY, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_box);

        // Read after TBActivity.onCreate because, unlike the three flags, it isn't needed there.
        parentClassName = getIntent().getStringExtra(INTENT_PARAM_PARENT_CLASS_NAME);
        boxGroup = getIntent().getStringExtra(INTENT_PARAM_BOX_GROUP);
        try {
            account = new AccountJsonDao(new JSONObject(getIntent().getStringExtra(INTENT_PARAM_ACCOUNT_JSON)));
        } catch (JSONException e) {
            new AlertDialog.Builder(this)
                    .setMessage("Invalid data")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .show();
            // Returns before any view is looked up, so the refresh listener, the button and the
            // adapter are never set up and no load starts; the dialog's button finishes the
            // screen.
            return;
        }

        // Example: with the group "staff" the title reads "STAFF"; without a group it is the
        // account name in capitals.
        setupAppBar(TextUtils.isEmpty(boxGroup) ? account.getName().toUpperCase() : boxGroup.toUpperCase());
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Asks findBox to fetch the logos again as well.
                refreshLogos = true;
                updateBoxes();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        removeAccountButton = findViewById(R.id.remove_account_button);
        removeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAccount();
            }
        });

        ListView listView = findViewById(R.id.box_list_view);
        listViewAdapter = new BoxListViewAdapter();
        listView.setAdapter(listViewAdapter);

        // Shows the spinner by hand for the first load; findBoxes hides it again when the boxes
        // answer.
        ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
        updateBoxes();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Show Boxes in Account Screen");
    }

    /**
     * findBox marks the boxes from the cached subscriptions, so those are read from the server
     * first; the boxes load whatever that answers.
     */
    private void updateBoxes() {
        // The error arguments are ignored, so the boxes load even when the subscriptions could not
        // be refreshed, using whatever is cached.
        BoxManager.updateSubscribedBoxesFromServer(this, account.getId(), new StringResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {
                findBoxes();
            }
        });
    }

    private void findBoxes() {
        BoxManager.findBox(this, account.getId(), boxGroup, refreshLogos, new ListResponseHandler<BoxJsonDao>() {
            @Override
            public void handleResponse(List<BoxJsonDao> boxes, String errorMessage, boolean noConnection) {
                // Stopped before the error check, so a failed load still ends the spinner.
                swipeRefreshLayout.setRefreshing(false);
                // When an error is reported, the list and the button keep what they showed before.
                if (ErrorMessageHelper.handleStandardError(SearchBoxActivity.this, errorMessage, noConnection, "load boxes")) {
                    return;
                }
                listViewAdapter.setBoxes(boxes);
                // Runs after the list is set, reading the subscriptions cached by updateBoxes.
                updateRemoveAccountButton();
            }
        });
    }

    /**
     * The business can be removed while the user is subscribed to any of its boxes.
     */
    private void updateRemoveAccountButton() {
        // Reads the cached subscriptions of this account, not the list rows, so boxes hidden
        // inside group rows count too.
        boolean isSubscribed = !BoxManager.getSubscribedBoxes(account.getId()).isEmpty();
        removeAccountButton.setVisibility(isSubscribed ? View.VISIBLE : View.GONE);
    }

    private void removeAccount() {
        // Dismissed in the callback on every outcome.
        final ProgressDialog progress = ProgressDialog.show(this, "Removing", "Please wait...");
        BoxManager.unSubscribeToAllBoxes(this, account, new StringResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {
                ViewHelper.dismissProgressDialog(progress);
                // The rows are marked from the cache even after an error, so they show whatever
                // state was actually stored.
                ErrorMessageHelper.handleStandardError(SearchBoxActivity.this, errorMessage, noConnection, "remove this business");
                onSubscriptionsChanged(BoxManager.getSubscribedBoxes(account.getId()));
            }
        });
    }

    /**
     * Marks each listed box from the subscriptions just read back from the server.
     */
    private void onSubscriptionsChanged(List<Box> subscribedBoxes) {
        // Walks the full box list rather than the rows, so boxes inside group rows are marked as
        // well. The rows hold these same objects, so the redraw below shows the new state.
        for (BoxJsonDao box : listViewAdapter.boxes) {
            boolean isSubscribed = false;
            for (Box subscribedBox : subscribedBoxes) {
                // Compares the ids as strings: a Box id of 42 becomes "42" and matches a
                // BoxJsonDao id of "42". The |= keeps a match found earlier in the loop.
                isSubscribed |= TextUtils.equals(subscribedBox.getId() + "", box.getId());
            }
            box.setIsSubscribed(isSubscribed);
        }
        listViewAdapter.notifyDataSetChanged();
        updateRemoveAccountButton();
    }

    @Override
    public void onAddClicked(SearchAddRemoveBoxViewHolder holder, BoxJsonDao box) {
        AddRemoveBoxHelper.subscribeToBox(this, new BoxListener(holder, box));
    }

    @Override
    public void onRemoveClicked(SearchAddRemoveBoxViewHolder holder, BoxJsonDao box) {
        AddRemoveBoxHelper.unSubscribeToBox(this, new BoxListener(holder, box));
    }

    @Override
    public void onBoxGroupClicked(String boxGroupName) {
        // Passes on this screen's own flags and class name, so the group screen opens the same way
        // and returns here.
        Intent intent = newIntent(this, account.getJson().toString(), boxGroupName, showBackAnimations, hidesAudioPlayer, showAudioPlayerOnDestroyIfStreamLoaded, getClass().getName());
        ActivityHelper.startActivityWithAnimation(this, intent);
    }

    /**
     * Ties one add or remove request to its box and the row that started it.
     */
    private class BoxListener implements AddRemoveBoxHelper.AddRemoveBoxListener {
        /**
         * The row that was tapped; inProgress only shows progress on it, and every later state
         * comes from the adapter redrawing from loadingBoxIds and the boxes.
         */
        private final SearchAddRemoveBoxViewHolder holder;
        private final BoxJsonDao box;

        BoxListener(SearchAddRemoveBoxViewHolder holder, BoxJsonDao box) {
            this.holder = holder;
            this.box = box;
        }

        @Override
        public boolean hasPassword() {
            return box.hasPassword();
        }

        @Override
        public String getBoxId() {
            return box.getId();
        }

        @Override
        public String getAccountId() {
            return account.getId();
        }

        @Override
        public String getAccountName() {
            return account.getName();
        }

        @Override
        public void inProgress() {
            // Recorded before the progress is shown, so a row that is redrawn during the request
            // still shows progress.
            loadingBoxIds.add(box.getId());
            holder.showProgress();
        }

        @Override
        public void subscribeSuccess(List<Box> observedBoxes) {
            loadingBoxIds.remove(box.getId());
            // Removed from loadingBoxIds first, so the redraw in onSubscriptionsChanged drops this
            // row's progress.
            onSubscriptionsChanged(observedBoxes);
        }

        @Override
        public void unSubscribeSuccess(List<Box> observedBoxes) {
            loadingBoxIds.remove(box.getId());
            onSubscriptionsChanged(observedBoxes);
        }

        @Override
        public void failed() {
            loadingBoxIds.remove(box.getId());
            // No subscription changed, so the rows are only redrawn, which drops this row's
            // progress.
            listViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are group names (Strings) followed by boxes. Each row view keeps its holder as its tag;
     * ListView only recycles a view into a row of the same type.
     */
    private class BoxListViewAdapter extends BaseAdapter {
        /**
         * Values returned by getItemViewType; ListView needs them to lie between 0 and
         * getViewTypeCount() - 1.
         */
        private static final int BOX_GROUP_VIEW_TYPE = 0;
        private static final int BOX_VIEW_TYPE = 1;

        /**
         * Every box from the last load, including those folded into group rows;
         * onSubscriptionsChanged marks boxes through this list.
         */
        private List<BoxJsonDao> boxes = new ArrayList<>();
        /**
         * Group names (Strings) and BoxJsonDao items, in display order.
         */
        private final List<Object> rows = new ArrayList<>();

        void setBoxes(List<BoxJsonDao> boxes) {
            this.boxes = boxes;
            rows.clear();
            // At the top level the group names come first, then the boxes with no group, in list
            // order. Example: if boxes A (group "Staff"), B (no group) and C (group "Staff") give
            // the group list ["Staff"], the rows are ["Staff", B].
            if (TextUtils.isEmpty(boxGroup)) {
                rows.addAll(BoxJsonDao.getBoxGroups(boxes));
                for (BoxJsonDao box : boxes) {
                    if (TextUtils.isEmpty(box.getBoxGroup())) {
                        rows.add(box);
                    }
                }
            } else {
                // Inside a group, every box findBox returned becomes a row.
                rows.addAll(boxes);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's position, so it changes whenever setBoxes reorders the rows.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the two type constants so that each type is recycled only into its own
            // rows.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof String ? BOX_GROUP_VIEW_TYPE : BOX_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each holder is told whether its row is the last one.
            boolean isLast = position == getCount() - 1;
            if (getItemViewType(position) == BOX_GROUP_VIEW_TYPE) {
                if (convertView == null) {
                    // A view is inflated and given its holder only once; a recycled view of the
                    // same type already carries its holder.
                    convertView = getLayoutInflater().inflate(R.layout.cell_search_box_group, parent, false);
                    convertView.setTag(new SearchBoxGroupViewHolder(convertView));
                }
                ((SearchBoxGroupViewHolder) convertView.getTag()).configure((String) rows.get(position), SearchBoxActivity.this, isLast);
            } else {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.cell_search_box, parent, false);
                    convertView.setTag(new SearchAddRemoveBoxViewHolder(convertView));
                }
                // Rows of the box type are always BoxJsonDao, because setBoxes adds only those and
                // Strings.
                BoxJsonDao box = (BoxJsonDao) rows.get(position);
                ((SearchAddRemoveBoxViewHolder) convertView.getTag()).configure(SearchBoxActivity.this, box, SearchBoxActivity.this, loadingBoxIds.contains(box.getId()), isLast);
            }
            return convertView;
        }
    }
}
