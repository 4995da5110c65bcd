/*
 * Feeds account search results to a ListView and also acts as the click listener for each account
 * cell. It uses two view types: a single 'No results' cell when no load is running and the list is
 * empty, and otherwise one row per account. Callers set the accounts, the refreshing flag and the
 * highlight text, then call notifyDataSetChanged themselves, because the setters do not notify.
 * Tapping an account opens SearchBoxActivity with that account's JSON.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.search.cells.SearchCellHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;

import java.util.ArrayList;
import java.util.List;

public class AccountListViewAdapterListener extends BaseAdapter implements SearchCellHelper.OnAccountClickedListener {

    /**
     * These values are both the view types and the view tags used to check reuse, so they must
     * stay within 0 to getViewTypeCount() - 1.
     */
    private static final int NO_RESULTS_VIEW_TYPE = 0;
    private static final int STANDARD_VIEW_TYPE = 1;

    private final Activity activity;
    /**
     * Starts out empty rather than null so size checks work before the first setAccounts;
     * setAccounts keeps the list reference it is given.
     */
    private List<AccountJsonDao> accounts = new ArrayList<>();
    private boolean isRefreshing;
    private String highlightText;
    /**
     * Fixed at construction and read only when an account is clicked, where its negation is passed
     * to SearchBoxActivity.
     */
    private final boolean isIncrementalSearch;

    public AccountListViewAdapterListener(Activity activity, boolean isIncrementalSearch) {
        this.activity = activity;
        this.isIncrementalSearch = isIncrementalSearch;
    }

    public void setAccounts(List<AccountJsonDao> accounts) {
        this.accounts = accounts;
    }

    public void setIsRefreshing(final boolean isRefreshing) {
        this.isRefreshing = isRefreshing;
    }

    public void setHighlightText(final String highlightText) {
        this.highlightText = highlightText;
    }

    /**
     * To show the 'No results' cell properly, the accounts listview needs to know if its
     * currently loading results, or if there are actually no accounts
     */
    private boolean showEmpty() {
        return !isRefreshing && accounts.size() == 0;
    }

    @Override
    public int getCount() {
        // For example, a load in progress with 0 accounts gives a count of 0 (a blank list), a
        // finished load with 0 accounts gives 1, and 5 accounts give 5.
        if (showEmpty()) {
            return 1;
        } else {
            return accounts.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (showEmpty()) {
            return "No results";
        } else {
            return accounts.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (showEmpty()) {
            return 1;
        } else {
            // Account ids must be numeric strings, because Long.parseLong throws on anything else.
            return Long.parseLong(accounts.get(position).getId());
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (showEmpty()) {
            return NO_RESULTS_VIEW_TYPE;
        } else {
            return STANDARD_VIEW_TYPE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case NO_RESULTS_VIEW_TYPE:
                return setupNoResultsCell(position, convertView, parent);
            case STANDARD_VIEW_TYPE:
                return setupStandardView(position, convertView, parent);
            default:
                return null;
        }
    }

    private View setupNoResultsCell(final int position, View convertView, final ViewGroup parent) {
        // convertView may be null or a recycled cell of the other type; the tag check decides
        // whether it can be reused or a new layout must be inflated.
        if (!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_no_results, parent, false);
            convertView.setTag(NO_RESULTS_VIEW_TYPE);
        }
        return convertView;
    }

    private View setupStandardView(final int position, View convertView, final ViewGroup parent) {
        if (!ViewHelper.convertViewHasTag(convertView, STANDARD_VIEW_TYPE)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_search_account, parent, false);
            convertView.setTag(STANDARD_VIEW_TYPE);
        }

        AccountJsonDao account = accounts.get(position);
        // The last argument is true only for the final row, for example position 4 of 5 accounts;
        // this adapter is passed as the click listener.
        SearchCellHelper.populateAccountCell(activity, convertView, account, this, true, highlightText, false, position == accounts.size() - 1);

        return convertView;
    }

    @Override
    public void onAccountClicked(final AccountJsonDao account) {
        // The account is serialized to a JSON string so it can travel in the intent, and the
        // current activity's class name is passed as the parent.
        Intent intent = SearchBoxActivity.newIntent(activity, account.getJson().toString(), "", false, false, !isIncrementalSearch, activity.getClass().getName());
        ActivityHelper.startActivityWithAnimation(activity, intent);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct view type constants, or ListView recycling breaks.
        return 2;
    }
}
