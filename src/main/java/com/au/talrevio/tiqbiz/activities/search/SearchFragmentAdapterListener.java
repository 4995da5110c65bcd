/*
 * Feeds a ListView with two sections, categories and then accounts near the user, each led by a
 * header row whose button opens the full list for that section. Rows are laid out as position 0
 * for the categories header, then C category rows, then the near-me header, then N near-me rows,
 * where the two inner helpers compute C and N from the adapter's lists and flags. The fragment
 * pushes data and the refreshing and location flags in through the setters, and getCount,
 * getItemViewType and getView recompute the layout from that shared state on every call. Taps on
 * cells come back through the two SearchCellHelper listener methods and start new activities.
 */
package com.au.talrevio.tiqbiz.activities.search;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.search.cells.SearchCellHelper;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;

import java.util.ArrayList;
import java.util.List;

public class SearchFragmentAdapterListener extends BaseAdapter implements SearchCellHelper.OnAccountClickedListener, SearchCellHelper.OnCategoryClickedListener {

    /**
     * Type ids must stay in 0..5 because getViewTypeCount reports 6 and ListView recycles views
     * per type; getView also stores the id as the view's tag.
     */
    private final static int REFRESHING_VIEW_TYPE = 0;
    private final static int NO_RESULTS_VIEW_TYPE = 1;
    private final static int SECTION_HEADER_VIEW_TYPE = 2;
    private final static int CATEGORIES_VIEW_TYPE = 3;
    private final static int NEAR_ME_VIEW_TYPE = 4;
    private final static int LOCATION_SERVICES_DISABLED_VIEW_TYPE = 5;

    /**
     * Both lists start empty so counting works before the fragment supplies data; an empty list
     * yields one no-results row.
     */
    private List<CategoryJsonDao> categories = new ArrayList<>();
    private List<AccountJsonDao> accounts = new ArrayList<>();

    /**
     * Each refreshing flag makes its section show a single refreshing row; for near me,
     * isLocationServicesDisabled takes precedence in getItemViewType.
     */
    private boolean isRefreshingCategories;
    private boolean isRefreshingNearMe;
    private boolean isLocationServicesDisabled;

    private final CategoriesHelper categoriesHelper = new CategoriesHelper();
    private final NearMeHelper nearMeHelper = new NearMeHelper();

    private final SearchFragment searchFragment;

    private final Activity activity;

    public SearchFragmentAdapterListener(Activity activity, SearchFragment searchFragment) {
        this.activity = activity;
        this.searchFragment = searchFragment;
    }

    /**
     * Setters only store the new list or flag and do not call notifyDataSetChanged themselves. A
     * null list would make getCount throw, since the helpers call size() on it.
     */
    public void setCategories(List<CategoryJsonDao> categories) {
        this.categories = categories;
    }

    public void setAccounts(List<AccountJsonDao> accounts) {
        this.accounts = accounts;
    }

    public void setIsRefreshingCategories(boolean isRefreshingCategories) {
        this.isRefreshingCategories = isRefreshingCategories;
    }

    public void setIsRefreshingNearMe(boolean isRefreshingNearMe) {
        this.isRefreshingNearMe = isRefreshingNearMe;
    }

    public boolean isLocationServicesDisabled() {
        return isLocationServicesDisabled;
    }

    public void setIsLocationServicesDisabled(boolean isLocationServicesDisabled) {
        this.isLocationServicesDisabled = isLocationServicesDisabled;
    }

    @Override
    public int getCount() {
        // Two header rows plus each section's cell count. Example: 7 categories and 3 accounts,
        // with nothing refreshing and location on, give 1 + 5 + 1 + 3 = 10 rows, since each
        // section is capped at five.
        return 1 + categoriesHelper.getCategoriesCellCount() + 1 + nearMeHelper.getNearMeCellCount();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of type constants, 0 through 5, since ListView expects every value
        // from getItemViewType to be below this count.
        return 6;
    }

    @Override
    public int getItemViewType(int position) {
        // Header checks come first because isCategoriesPosition is also true for position 0. With
        // C = 5 category cells, positions 0 and 6 are headers, 1 to 5 are category rows and 7
        // onward are near-me rows.
        if (position == 0 || position == categoriesHelper.getCategoriesCellCount() + 1)
            return SECTION_HEADER_VIEW_TYPE;
        else if (categoriesHelper.isCategoriesPosition(position)) {
            // Refreshing wins over an empty list, matching getCategoriesCellCount, which reserves
            // exactly one row in either case.
            if (isRefreshingCategories)
                return REFRESHING_VIEW_TYPE;
            else if (categories.size() == 0)
                return NO_RESULTS_VIEW_TYPE;
            else
                return CATEGORIES_VIEW_TYPE;
        } else {
            // Near Me

            if (isLocationServicesDisabled)
                return LOCATION_SERVICES_DISABLED_VIEW_TYPE;

            // The disabled check comes before refreshing, so a near-me refresh still shows the
            // disabled message; getNearMeCellCount gives one row for each of these placeholder
            // states.
            if (isRefreshingNearMe)
                return REFRESHING_VIEW_TYPE;
            else if (accounts.size() == 0)
                return NO_RESULTS_VIEW_TYPE;
            else
                return NEAR_ME_VIEW_TYPE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each case inflates and tags a new view only when convertViewHasTag rejects the recycled
        // one for that type, then fills it in.
        switch (getItemViewType(position)) {
            case REFRESHING_VIEW_TYPE:
                if (!ViewHelper.convertViewHasTag(convertView, REFRESHING_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_refreshing, parent, false);
                    convertView.setTag(REFRESHING_VIEW_TYPE);
                }
                break;

            case NO_RESULTS_VIEW_TYPE:
                if (!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_search_no_results, parent, false);
                    convertView.setTag(NO_RESULTS_VIEW_TYPE);
                }
                break;

            // Shares the no-results layout but has its own type and tag, so a view holding the
            // replaced message is never reused as a plain no-results row, which does not set its
            // text.
            case LOCATION_SERVICES_DISABLED_VIEW_TYPE:
                if (!ViewHelper.convertViewHasTag(convertView, LOCATION_SERVICES_DISABLED_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_search_no_results, parent, false);

                    ((TextView) convertView.findViewById(R.id.no_results_text_view)).setText("Location services disabled, cannot load Near Me");

                    convertView.setTag(LOCATION_SERVICES_DISABLED_VIEW_TYPE);
                }
                break;

            case SECTION_HEADER_VIEW_TYPE: {
                if (!ViewHelper.convertViewHasTag(convertView, SECTION_HEADER_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_search_section_header, parent, false);
                    convertView.setTag(SECTION_HEADER_VIEW_TYPE);
                }

                // Text, icon and listener are reset on every call because one recycled header view
                // can serve either section.
                Button button = convertView.findViewById(R.id.header_button);

                if (position == 0) {
                    button.setText("CATEGORIES");

                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_section_categories, 0, 0, 0);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsHelper.getInstance().logScreenName("All Categories Screen");

                            // Serializes the whole categories list, not only the five rows shown,
                            // with -1.0 for both coordinates.
                            Intent intent = SearchBreakdownActivity.newIntent(activity, SearchBreakdownActivity.SearchBreakdownType.CATEGORIES, CategoryJsonDao.getJsonString(categories), -1.0, -1.0, false);
                            ActivityHelper.startActivityWithAnimation(activity, intent);
                        }
                    });
                } else {
                    button.setText("NEAR ME");

                    button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.search_section_near_me, 0, 0, 0);

                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AnalyticsHelper.getInstance().logScreenName("Near Me Screen");

                            // Each coordinate falls back to -1.0 when the fragment has no current
                            // location yet; the whole accounts list and the disabled flag go
                            // along.
                            double latitude = searchFragment.currentLocation == null ? -1.0 : searchFragment.currentLocation.getLatitude();
                            double longitude = searchFragment.currentLocation == null ? -1.0 : searchFragment.currentLocation.getLongitude();

                            Intent intent = SearchBreakdownActivity.newIntent(activity, SearchBreakdownActivity.SearchBreakdownType.NEAR_ME, AccountJsonDao.getJsonString(accounts), latitude, longitude, isLocationServicesDisabled());
                            ActivityHelper.startActivityWithAnimation(activity, intent);
                        }
                    });
                }

                break;
            }

            case CATEGORIES_VIEW_TYPE: {
                if (!ViewHelper.convertViewHasTag(convertView, CATEGORIES_VIEW_TYPE)) {
                    // The tablet or phone layout is chosen only when inflating; a recycled view
                    // keeps whichever layout it was built with.
                    int categoryLayout = DeviceScreenHelper.isAtLeastTablet7(activity) ? R.layout.cell_search_category_separated : R.layout.cell_search_category;

                    convertView = activity.getLayoutInflater().inflate(categoryLayout, parent, false);
                    convertView.setTag(CATEGORIES_VIEW_TYPE);
                }

                // Category rows start at position 1, so position 1 maps to index 0.
                int positionAdjCategory = categoriesHelper.getPositionAdjCategories(position);

                CategoryJsonDao category = categories.get(positionAdjCategory);

                boolean isFirst = positionAdjCategory == 0;
                // isLast uses the capped cell count, so with 8 categories the fifth row, index 4,
                // gets the last-row separators.
                boolean isLast = positionAdjCategory == categoriesHelper.getCategoriesCellCount() - 1;

                SearchCellHelper.populateCategoryCell(activity, convertView, category, this, isFirst, isLast);

                break;
            }

            case NEAR_ME_VIEW_TYPE: {
                // Subtracts the category cells and both headers: with C = 5, position 7 maps to
                // account index 0.
                int positionAdjAccount = nearMeHelper.getPositionAdjNearMe(position);

                final AccountJsonDao account = accounts.get(positionAdjAccount);

                if (!ViewHelper.convertViewHasTag(convertView, NEAR_ME_VIEW_TYPE)) {
                    int accountLayout = DeviceScreenHelper.isAtLeastTablet7(activity) ? R.layout.cell_search_account_separated : R.layout.cell_search_account;

                    convertView = activity.getLayoutInflater().inflate(accountLayout, parent, false);
                    convertView.setTag(NEAR_ME_VIEW_TYPE);
                }

                boolean isFirst = positionAdjAccount == 0;
                boolean isLast = positionAdjAccount == nearMeHelper.getNearMeCellCount() - 1;

                // Distance stays visible, and an empty search text is passed for the name
                // highlight.
                SearchCellHelper.populateAccountCell(activity, convertView, account, this, false, "", isFirst, isLast);
                break;
            }

            default:
                return null;
        }

        return convertView;
    }

    @Override
    public void onCategoryClicked(CategoryJsonDao category) {
        Intent intent = SearchAccountActivity.newIntent(activity, category.getId(), category.getName());
        ActivityHelper.startActivityWithAnimation(activity, intent);
    }

    @Override
    public void onAccountClicked(AccountJsonDao account) {
        Intent intent = SearchBoxActivity.newIntent(activity, account.getJson().toString(), "", false, false, true, activity.getClass().getName());
        ActivityHelper.startActivityWithAnimation(activity, intent);
    }

    /**
     * As an inner class it reads the adapter's current fields on every call and caches nothing.
     */
    private class CategoriesHelper {
        public int getCategoriesCellCount() {
            if (isRefreshingCategories)
                return 1;
            if (categories.size() == 0)
                return 1;
            // Caps the section at five rows; the header button opens the full list.
            return Math.min(5, categories.size());
        }

        /**
         * Also true for position 0, since -1 is below any count, so callers must test for the
         * headers first.
         */
        public boolean isCategoriesPosition(int position) {
            return getPositionAdjCategories(position) < getCategoriesCellCount();
        }

        public int getPositionAdjCategories(int position) {
            return position - 1;
        }
    }

    private class NearMeHelper {
        public int getNearMeCellCount() {
            if (isRefreshingNearMe)
                return 1;
            if (isLocationServicesDisabled)
                return 1;
            if (accounts.size() == 0)
                return 1;
            return Math.min(5, accounts.size());
        }

        /**
         * True for every position after the category cells, including the near-me header.
         */
        public boolean isNearMePosition(int position) {
            return !categoriesHelper.isCategoriesPosition(position);
        }

        public int getPositionAdjNearMe(int position) {
            return position - categoriesHelper.getCategoriesCellCount() - 2;
        }
    }
}
