/*
 * Shows the accounts in one category, with pull-to-refresh. It is started through newIntent with a
 * category id and name, and optionally a parent class name. onCreate wires a non-incremental
 * AccountListViewAdapterListener to the list, shows the refresh spinner and starts the first load.
 * Each load marks the adapter as refreshing and calls AccountManager.findAccount; the callback
 * clears both refreshing states, then either stores the accounts or broadcasts a disconnection,
 * and finally notifies the list.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.widget.ListView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;

import java.util.List;

public class SearchAccountActivity extends TBActivity {

    /**
     * newIntent sets both extras, and the name must be present because onCreate upper-cases it for
     * the app bar title.
     */
    private static final String INTENT_PARAM_CATEGORY_ID = "category_id";
    private static final String INTENT_PARAM_CATEGORY_NAME = "category_name";
    private AccountListViewAdapterListener listViewAdapterListener;
    private String categoryId;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * False for the first load; the first swipe sets it, and since nothing resets it, every later
     * load passes true to findAccount.
     */
    private boolean refreshLogos;

    public static Intent newIntent(final Context context, final String categoryId, final String categoryName) {
        Intent intent = new Intent(context, SearchAccountActivity.class);
        intent.putExtra(INTENT_PARAM_CATEGORY_ID, categoryId);
        intent.putExtra(INTENT_PARAM_CATEGORY_NAME, categoryName);
        return intent;
    }

    /**
     * Adds the parent class name, which onCreate copies into parentClassName.
     */
    public static Intent newIntent(final Context context, final String categoryId, final String categoryName, final String parentClassName) {
        Intent intent = newIntent(context, categoryId, categoryName);
        intent.putExtra(INTENT_PARAM_PARENT_CLASS_NAME, parentClassName);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_breakdown);

        showBackAnimations = true;
        categoryId = getIntent().getStringExtra(INTENT_PARAM_CATEGORY_ID);
        String categoryName = getIntent().getStringExtra(INTENT_PARAM_CATEGORY_NAME);
        parentClassName = getIntent().getStringExtra(INTENT_PARAM_PARENT_CLASS_NAME);

        setupAppBar(categoryName.toUpperCase());
        setupErrorBannerLayout(R.id.error_banner_layout);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        ListView breakdownListView = findViewById(R.id.breakdown_list_view);
        listViewAdapterListener = new AccountListViewAdapterListener(this, false);
        breakdownListView.setAdapter(listViewAdapterListener);

        // The spinner is shown by code because the first load does not come from a swipe gesture.
        ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
        updateAccounts();
    }

    private void onSwipeRefreshed() {
        this.refreshLogos = true;
        // Before reloading, the error banner helper is asked to show its connection monitor if
        // required.
        errorBannerLayoutHelper.showNetworkConnectionMonitorIfRequired();
        updateAccounts();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Show Accounts in Categories Screen");
        // Recolor Up button
        final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.tiqbiz_green), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
    }

    private void updateAccounts() {
        // Set before the request so that an empty list during loading renders blank instead of the
        // 'No results' cell.
        listViewAdapterListener.setIsRefreshing(true);

        AccountManager.findAccount(this, categoryId, refreshLogos, new ListResponseHandler<AccountJsonDao>() {
            @Override
            public void handleResponse(List<AccountJsonDao> accounts, String errorMessage, boolean noConnection) {
                // The refreshing flag must be cleared before notifyDataSetChanged, so an empty
                // list can render the 'No results' cell. On error the adapter keeps its previous
                // accounts.
                listViewAdapterListener.setIsRefreshing(false);
                // The swipe spinner stops whether the load succeeded or failed.
                swipeRefreshLayout.setRefreshing(false);
                if (!TextUtils.isEmpty(errorMessage)) {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(SearchAccountActivity.this);
                } else {
                    listViewAdapterListener.setAccounts(accounts);
                }
                // Runs in both branches so the cleared flag takes effect either way; for example,
                // if the first load fails, the list is still empty and no load is running, so 'No
                // results' appears.
                listViewAdapterListener.notifyDataSetChanged();
            }
        });
    }
}
