/*
 * List adapter and click handler for box search results. setBoxes stores the full list.
 * setFilterString rebuilds a filtered copy, matching case-insensitively against account name, box
 * group and box name. getCurrentBoxes picks the full list when the filter is empty, otherwise the
 * filtered one. When not refreshing and that list is empty, a single "no results" row is shown.
 * The count, item, id, view-type and click methods all branch on this same condition, so they
 * agree. A click on a box row forwards that box to the listener.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneCellHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;

import java.util.ArrayList;
import java.util.List;

public class One2oneCreateConversationListViewAdapterListener extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final int NO_RESULTS_VIEW_TYPE = 0;
    private static final int BOX_VIEW_TYPE = 1;

    private final Activity activity;
    /**
     * setBoxes keeps the caller's list reference itself rather than a copy.
     */
    private List<BoxJsonDao> boxes = new ArrayList<>();
    private List<BoxJsonDao> filteredBoxes = new ArrayList<>();

    private String filterString = "";
    /**
     * While this is true and the current list is empty, getCount returns 0, so the "no results"
     * row is suppressed during a search.
     */
    private boolean isRefreshing;
    private final CreateConversationListViewAdapterListener listener;

    public One2oneCreateConversationListViewAdapterListener(Activity activity,
                                                            CreateConversationListViewAdapterListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return isRefreshing;
    }

    public void setIsSearching(boolean isSearching) {
        isRefreshing = isSearching;
    }

    /**
     * filteredBoxes is rebuilt from the new boxes with the current filter.
     */
    public void setBoxes(List<BoxJsonDao> boxes) {
        this.boxes = boxes;
        // Re-running the current filter keeps filteredBoxes in step with the new list and triggers
        // notifyDataSetChanged.
        setFilterString(filterString);
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;

        filteredBoxes.clear();
        for (BoxJsonDao box : boxes) {
            // A box is kept if any of the three fields contains the filter as a substring. For
            // example, filter "Sch" matches account "Riverside School" because "sch" occurs in
            // "riverside school".
            if (box.getAccountName().toLowerCase().contains(filterString.toLowerCase()) ||
                    box.getBoxGroup().toLowerCase().contains(filterString.toLowerCase()) ||
                    box.getName().toLowerCase().contains(filterString.toLowerCase())) {
                filteredBoxes.add(box);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Not refreshing with no boxes gives 1 placeholder row. Refreshing with no boxes gives 0
        // rows. Five current boxes give 5 rows.
        if (!isRefreshing && getCurrentBoxes().size() == 0) {
            return 1;
        } else {
            return getCurrentBoxes().size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (!isRefreshing && getCurrentBoxes().size() == 0) {
            return "No boxes found";
        } else {
            return getCurrentBoxes().get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (!isRefreshing && getCurrentBoxes().size() == 0) {
            return 1;
        } else {
            // Box ids are strings parsed as longs, so each id must be numeric or this throws
            // NumberFormatException.
            return Long.parseLong(getCurrentBoxes().get(position).getId());
        }
    }

    public List<BoxJsonDao> getCurrentBoxes() {
        if (TextUtils.isEmpty(filterString)) {
            return boxes;
        } else {
            return filteredBoxes;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle placeholder rows and box rows separately.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (!isRefreshing && getCurrentBoxes().size() == 0) {
            return NO_RESULTS_VIEW_TYPE;
        } else {
            return BOX_VIEW_TYPE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case NO_RESULTS_VIEW_TYPE: {
                // The tag records which layout a recycled view holds. A new view is inflated only
                // when ViewHelper reports the tag does not match this type.
                if (!ViewHelper.convertViewHasTag(convertView, NO_RESULTS_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_one2one_create_conversation_no_results,
                            null);
                    convertView.setTag(NO_RESULTS_VIEW_TYPE);
                }

                return convertView;
            }
            case BOX_VIEW_TYPE: {
                if (!ViewHelper.convertViewHasTag(convertView, BOX_VIEW_TYPE)) {
                    convertView = activity.getLayoutInflater().inflate(R.layout.cell_one2one_create_conversation_box,
                            null);
                    convertView.setTag(BOX_VIEW_TYPE);
                }

                List<BoxJsonDao> boxes = getCurrentBoxes();
                BoxJsonDao box = boxes.get(position);

                // The last-row flag comes from the current list size. With 3 boxes, only position
                // 2 passes true.
                One2oneCellHelper.populateBoxCell(activity, convertView, box, filterString, false, position == (boxes.size() - 1));
                break;
            }
            default:
                return null;
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The "no results" cell has no box behind it
        if (!isRefreshing() &&
                getCurrentBoxes().size() == 0) {
            return;
        } else {
            // The position indexes the same list getView used, so the clicked row and the reported
            // box match.
            BoxJsonDao box = getCurrentBoxes().get(position);

            listener.onCreateConversationListViewItemClicked(box);
        }
    }

    public interface CreateConversationListViewAdapterListener {
        void onCreateConversationListViewItemClicked(BoxJsonDao box);
    }
}
