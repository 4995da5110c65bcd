/*
 * Shows one list on the search screen, either categories or nearby accounts, starting from a JSON
 * array passed in the launching intent and then reloading it from the network through
 * CategoryManager or AccountManager. newIntent packs the extras, and onCreate reads them, picks
 * one of the two inner adapters and starts the first load. Later reloads come from a
 * swipe-to-refresh gesture or from a local "network connected" broadcast, and both go through
 * onSwipeRefreshed. The adapters read the activity's isRefreshing and locationServicesDisabled
 * fields to decide whether to show a single placeholder row or the loaded items. The receiver is
 * registered in onResume and unregistered in onPause, so reloads from it happen only while the
 * screen is in the foreground.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.search.cells.SearchCellHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.CategoryManager;
import com.au.talrevio.tiqbiz.networking.NetworkConnectionChangedReceiver;
import com.au.talrevio.tiqbiz.networking.response_handlers.ListResponseHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchBreakdownActivity extends TBActivity
{
    /**
     * Extra keys shared by newIntent and onCreate; a key changed in only one place makes onCreate
     * fall back to its default values.
     */
    private static final String INTENT_PARAM_TYPE = "type";
    private static final String INTENT_PARAM_SEARCH_RESULTS_JSON = "search_results_json";
    private static final String INTENT_PARAM_CURRENT_LOCATION_LATITUDE = "current_location.latitude";
    private static final String INTENT_PARAM_CURRENT_LOCATION_LONGITUDE = "current_location.longitude";
    private static final String INTENT_PARAM_LOCATION_SERVICES_DISABLED = "location_services_disabled";

    /**
     * Decides the title, the adapter and the manager call; any value other than CATEGORIES,
     * including null when the extra is missing, takes the NEAR_ME path.
     */
    public static enum SearchBreakdownType
    {
        CATEGORIES,
        NEAR_ME
    }

    private SearchBreakdownType searchBreakdownType;

    /**
     * -1 marks a missing coordinate; updateNearMe skips the request only when both are -1, so
     * (10.5, -1) still triggers a lookup.
     */
    private double currentLocationLatitude = -1;
    private double currentLocationLongitude = -1;

    /**
     * When true, the near-me list shows only the location-services-disabled row and no request is
     * made.
     */
    private boolean locationServicesDisabled;

    private SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver connectedReceiver;

    /**
     * Set before each request and cleared on success; both adapters' showEmpty read it so the "No
     * results" row stays hidden while a load is in flight.
     */
    private boolean isRefreshing;
    /**
     * False for the first load from onCreate; any swipe or connection broadcast sets it to true
     * and nothing resets it, so every later request passes true.
     */
    private boolean refreshLogos;

    /**
     * Only the adapter matching searchBreakdownType is created; the other stays null.
     */
    private CategoriesListViewAdapterListener categoryAdapterListener;
    private NearMeListViewAdapterListener nearMeAdapterListener;


    /**
     * The type travels as a Serializable extra, and searchResultsJson must parse as a JSON array
     * or onCreate shows an error dialog.
     */
    public static Intent newIntent(final Context context,
                                   final SearchBreakdownType type,
                                   final String searchResultsJson,
                                   final double currentLocationLatitude,
                                   final double currentLocationLongitude,
                                   final boolean locationServicesDisabled)
    {
        final Intent intent = new Intent(context, SearchBreakdownActivity.class);
        intent.putExtra(INTENT_PARAM_TYPE, type);
        intent.putExtra(INTENT_PARAM_SEARCH_RESULTS_JSON, searchResultsJson);

        intent.putExtra(INTENT_PARAM_CURRENT_LOCATION_LATITUDE, currentLocationLatitude);
        intent.putExtra(INTENT_PARAM_CURRENT_LOCATION_LONGITUDE, currentLocationLongitude);

        intent.putExtra(INTENT_PARAM_LOCATION_SERVICES_DISABLED, locationServicesDisabled);

        return intent;
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Pairs with the registration in onResume so the receiver is never left registered while
        // the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedReceiver);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_breakdown);
        setupErrorBannerLayout(R.id.error_banner_layout);

        showBackAnimations = true;

        // Extras are read before any view setup because the title, the adapter choice and the
        // first load all depend on them.
        searchBreakdownType = (SearchBreakdownType) getIntent().getSerializableExtra(INTENT_PARAM_TYPE);
        locationServicesDisabled = getIntent().getBooleanExtra(INTENT_PARAM_LOCATION_SERVICES_DISABLED, false);

        // The default of -1 matches the missing-location marker that updateNearMe checks for.
        currentLocationLatitude = getIntent().getDoubleExtra(INTENT_PARAM_CURRENT_LOCATION_LATITUDE, -1);
        currentLocationLongitude = getIntent().getDoubleExtra(INTENT_PARAM_CURRENT_LOCATION_LONGITUDE, -1);

        String title = "NEAR ME";
        if(searchBreakdownType == SearchBreakdownType.CATEGORIES)
        {
            title = "CATEGORIES";
        }

        setupAppBar(title);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                onSwipeRefreshed();
            }
        });
        ViewHelper.configureSwipeRefreshLayout(swipeRefreshLayout);

        // A connection broadcast runs the same path as a manual swipe, so the list reloads once
        // the network comes back.
        connectedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                onSwipeRefreshed();
            }
        };

        ListView listView = findViewById(R.id.breakdown_list_view);

        // Both branches parse the intent JSON the same way; they differ only in the DAO wrapper,
        // the adapter and the first request.
        if(searchBreakdownType == SearchBreakdownType.CATEGORIES)
        {
            final String jsonString = getIntent().getStringExtra(INTENT_PARAM_SEARCH_RESULTS_JSON);

            // Unpack json into JSONArray.
            JSONArray jsonArray = null;

            // If parsing fails the dialog is shown and onCreate returns before any adapter is set,
            // and pressing OK closes the activity.
            try
            {
                jsonArray = new JSONArray(jsonString);
            }
            catch(JSONException e)
            {
                // Json isn't an array.
                new AlertDialog.Builder(this)
                    .setMessage("Invalid data")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    })
                    .show();

                return;
            }

            // The intent's items are shown at once, and updateCategories then replaces them with
            // the server's list.
            categoryAdapterListener = new CategoriesListViewAdapterListener();
            categoryAdapterListener.items = CategoryJsonDao.createWrappedArray(jsonArray);

            listView.setAdapter(categoryAdapterListener);

            // Shows the spinner for the first load; it stops only when a successful response calls
            // setRefreshing(false).
            ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
            updateCategories();
        }
        else
        {
            final String jsonString = getIntent().getStringExtra(INTENT_PARAM_SEARCH_RESULTS_JSON);

            // Unpack json into JSONArray.
            JSONArray jsonArray = null;

            try
            {
                jsonArray = new JSONArray(jsonString);
            }
            catch(JSONException e)
            {
                // Json isn't an array.
                new AlertDialog.Builder(this)
                    .setMessage("Invalid data")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            finish();
                        }
                    })
                    .show();

                return;
            }

            nearMeAdapterListener = new NearMeListViewAdapterListener();
            nearMeAdapterListener.items = AccountJsonDao.createWrappedArray(jsonArray);

            listView.setAdapter(nearMeAdapterListener);

            // With location services off no lookup is made; notifyDataSetChanged makes the list
            // draw its single disabled row.
            if(!locationServicesDisabled)
            {
                ViewHelper.showSwipeRefreshLayout(swipeRefreshLayout);
                updateNearMe();
            }
            else
            {
                nearMeAdapterListener.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The action string must match the one the sender broadcasts, otherwise onSwipeRefreshed
        // is never called from here.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            connectedReceiver,
            new IntentFilter("ConnectionChangedReceiver.network_connected")
        );

        // Set drawable color.
        Drawable drawable = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        // SRC_ATOP tints the back arrow's pixels with the colour while keeping its shape, and it
        // is reapplied on every resume.
        drawable.setColorFilter(getResources().getColor(R.color.tiqbiz_green), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
    }


    /**
     * Shared handler for both the swipe gesture and the connection broadcast.
     */
    private void onSwipeRefreshed()
    {
        errorBannerLayoutHelper.showNetworkConnectionMonitorIfRequired();

        // From here on, requests pass true for the logo flag, which the first load in onCreate
        // does not.
        refreshLogos = true;

        if(searchBreakdownType == SearchBreakdownType.CATEGORIES)
        {
            updateCategories();
        }
        else
        {
            if(!locationServicesDisabled)
            {
                updateNearMe();
            }
            else
            {
                // The swipe gesture starts the spinner itself, and since no request will stop it
                // here it is turned off directly.
                swipeRefreshLayout.setRefreshing(false);
                nearMeAdapterListener.notifyDataSetChanged();
            }
        }

    }


    /**
     * Sets isRefreshing first so that, while the request runs, an empty list gives zero rows
     * instead of the "No results" row.
     */
    private void updateCategories()
    {
        isRefreshing = true;

        CategoryManager.getAllCategories(this, refreshLogos, new ListResponseHandler<CategoryJsonDao>()
        {
            @Override
            public void handleResponse(List<CategoryJsonDao> items, String errorMessage, boolean noConnection)
            {
                // On error a disconnected broadcast is sent and the method returns before clearing
                // isRefreshing or the spinner, so the earlier items stay on screen.
                if(!TextUtils.isEmpty(errorMessage))
                {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(SearchBreakdownActivity.this);
                    return;
                }

                // Clearing isRefreshing before notifyDataSetChanged lets an empty response show
                // the "No results" row.
                isRefreshing = false;
                swipeRefreshLayout.setRefreshing(false);

                categoryAdapterListener.items = items;
                categoryAdapterListener.notifyDataSetChanged();
            }
        });
    }


    private void updateNearMe()
    {
        // Returning here means no request is made, and the spinner shown by onCreate is not turned
        // off by this method.
        if(currentLocationLatitude == -1 && currentLocationLongitude == -1)
        {
            // Current location is invalid.

            return;
        }

        // Set before the request, as for the categories, so the 'No results' row stays hidden
        // while loading.
        isRefreshing = true;

        AccountManager.findClosestAccounts(this, refreshLogos, currentLocationLatitude, currentLocationLongitude, new ListResponseHandler<AccountJsonDao>()
        {
            @Override
            public void handleResponse(List<AccountJsonDao> items, String errorMessage, boolean noConnection)
            {
                // Same error handling as updateCategories: broadcast, then leave the current list
                // and refresh state as they are.
                if(!TextUtils.isEmpty(errorMessage))
                {
                    NetworkConnectionChangedReceiver.sendNetworkDisconnectedBroadcastMessage(SearchBreakdownActivity.this);
                    return;
                }

                swipeRefreshLayout.setRefreshing(false);
                isRefreshing = false;

                // The response list replaces the adapter's list instead of being merged into it.
                nearMeAdapterListener.items = items;
                nearMeAdapterListener.notifyDataSetChanged();
            }
        });
    }


    /**
     * Adapter that is also the click listener passed to each category cell, so taps come back to
     * onCategoryClicked.
     */
    private class CategoriesListViewAdapterListener extends BaseAdapter implements SearchCellHelper.OnCategoryClickedListener
    {
        private static final int NO_RESULTS_VIEW_TYPE = 0;
        private static final int STANDARD_VIEW_TYPE = 1;

        public List<CategoryJsonDao> items = new ArrayList<CategoryJsonDao>();

        /**
         * True only when no load is in flight and the list is empty; for example, isRefreshing
         * false with 0 items gives getCount 1 and the no-results view type.
         */
        private boolean showEmpty()
        {
            return !isRefreshing && items.size() == 0;
        }


        @Override
        public int getCount()
        {
            if(showEmpty())
            {
                return 1;
            }

            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            if(showEmpty())
            {
                return "No results";
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            if(showEmpty())
            {
                return 1;
            }

            // Long.parseLong needs the category id to be a numeric string; otherwise it throws
            // NumberFormatException.
            return Long.parseLong(items.get(position).getId());
        }

        /**
         * Must cover every value getItemViewType returns (0 and 1) so ListView recycles views only
         * within the same type.
         */
        @Override
        public int getViewTypeCount()
        {
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(showEmpty())
            {
                return NO_RESULTS_VIEW_TYPE;
            }

            return STANDARD_VIEW_TYPE;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View returnView = convertView;

            switch(getItemViewType(position))
            {
                case NO_RESULTS_VIEW_TYPE:
                {
                    // A recycled view is reused only when ViewHelper finds it already tagged with
                    // this type; otherwise a new cell is inflated and tagged.
                    if(!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE))
                    {
                        returnView = getLayoutInflater().inflate(R.layout.cell_no_results, parent, false);
                        returnView.setTag(NO_RESULTS_VIEW_TYPE);
                    }

                    break;
                }

                case STANDARD_VIEW_TYPE:
                {
                    if(!ViewHelper.convertViewHasTag(convertView, STANDARD_VIEW_TYPE))
                    {
                        returnView = getLayoutInflater().inflate(R.layout.cell_search_category, parent, false);
                        returnView.setTag(STANDARD_VIEW_TYPE);
                    }

                    final CategoryJsonDao category = items.get(position);
                    // The last argument is true only for the final row; with 5 items, position 4
                    // passes true.
                    SearchCellHelper.populateCategoryCell(SearchBreakdownActivity.this, returnView, category, this, false, (position == getCount() - 1));

                    break;
                }
            }

            return returnView;
        }


        /**
         * Opens the category's account list, passing its id, name and this class's name.
         */
        @Override
        public void onCategoryClicked(CategoryJsonDao category)
        {
            Intent intent = SearchAccountActivity.newIntent(
                SearchBreakdownActivity.this,
                category.getId(),
                category.getName(),
                SearchBreakdownActivity.this.getClass().getName()
            );

            ActivityHelper.startActivityWithAnimation(SearchBreakdownActivity.this, intent);
        }
    }


    /**
     * Three-state adapter: disabled location services take priority over the empty check, which
     * takes priority over the item rows.
     */
    private class NearMeListViewAdapterListener extends BaseAdapter implements SearchCellHelper.OnAccountClickedListener
    {
        private static final int NO_RESULTS_VIEW_TYPE = 0;
        private static final int LOCATION_SERVICES_DISABLED_VIEW_TYPE = 1;
        private static final int STANDARD_VIEW_TYPE = 2;

        public List<AccountJsonDao> items = new ArrayList<AccountJsonDao>();


        private boolean showEmpty()
        {
            return !isRefreshing && items.size() == 0;
        }


        @Override
        public int getCount()
        {
            // While location services are off the list has exactly one row, even if items is not
            // empty.
            if(locationServicesDisabled)
            {
                return 1;
            }
            else if(showEmpty())
            {
                return 1;
            }

            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            if(locationServicesDisabled)
            {
                return "Location services disabled";
            }
            else if(showEmpty())
            {
                return "No results";
            }

            return items.get(position);
        }

        /**
         * The placeholder rows use fixed ids, 1 for disabled and 2 for no results, while item rows
         * use the parsed account id.
         */
        @Override
        public long getItemId(int position)
        {
            if(locationServicesDisabled)
            {
                return 1;
            }
            else if(showEmpty())
            {
                return 2;
            }

            return Long.parseLong(items.get(position).getId());
        }

        /**
         * Matches the three type constants, 0 to 2.
         */
        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(locationServicesDisabled)
            {
                return LOCATION_SERVICES_DISABLED_VIEW_TYPE;
            }
            else if(showEmpty())
            {
                return NO_RESULTS_VIEW_TYPE;
            }

            return STANDARD_VIEW_TYPE;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View returnView = convertView;

            switch(getItemViewType(position))
            {
                case NO_RESULTS_VIEW_TYPE:
                {
                    if(!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE))
                    {
                        returnView = getLayoutInflater().inflate(R.layout.cell_no_results, parent, false);
                        returnView.setTag(NO_RESULTS_VIEW_TYPE);
                    }

                    break;
                }

                // Reuses the no-results layout and lets SearchCellHelper fill it with the
                // disabled-location content.
                case LOCATION_SERVICES_DISABLED_VIEW_TYPE:
                {
                    if(!ViewHelper.convertViewHasTag(convertView, LOCATION_SERVICES_DISABLED_VIEW_TYPE))
                    {
                        returnView = getLayoutInflater().inflate(R.layout.cell_no_results, parent, false);
                        returnView.setTag(LOCATION_SERVICES_DISABLED_VIEW_TYPE);
                    }

                    SearchCellHelper.populateLocationServicesDisabledCell(SearchBreakdownActivity.this, returnView, false, false);

                    break;
                }

                case STANDARD_VIEW_TYPE:
                {
                    if(!ViewHelper.convertViewHasTag(convertView, STANDARD_VIEW_TYPE))
                    {
                        returnView = getLayoutInflater().inflate(R.layout.cell_search_account, parent, false);
                        returnView.setTag(STANDARD_VIEW_TYPE);
                    }

                    final AccountJsonDao account = items.get(position);

                    // The last argument is true only for the final row, as in the categories
                    // adapter.
                    SearchCellHelper.populateAccountCell(
                        SearchBreakdownActivity.this,
                        returnView, account,
                        this,
                        false,
                        "",
                        false,
                        (position == getCount() - 1)
                    );

                    break;
                }
            }

            return returnView;
        }


        /**
         * Hands the tapped account's full JSON to SearchBoxActivity as a string, together with
         * this class's name.
         */
        @Override
        public void onAccountClicked(AccountJsonDao account)
        {
            Intent intent = SearchBoxActivity.newIntent(
                SearchBreakdownActivity.this,
                account.getJson().toString(),
                "",
                false,
                false,
                true,
                SearchBreakdownActivity.this.getClass().getName()
            );

            ActivityHelper.startActivityWithAnimation(SearchBreakdownActivity.this, intent);
        }
    }
}
