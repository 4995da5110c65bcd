/*
 * Supplies the list rows for the calendar screen's selected day, drawn from the account's posts
 * for one month. reloadMonthData replaces the month list, and setSelectedDay filters that list
 * into the day list, so a month reload reaches the rows only after setSelectedDay runs again. When
 * the activity is not refreshing and the day has no posts, every row query answers for a single
 * placeholder row. Expanded boxes are tracked per post id through the onBoxExpanded callback that
 * each cell receives, and they are forgotten whenever the day changes.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.views.CalendarCellHelper;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;

public class CalendarListViewAdapter extends BaseAdapter implements PostTextClickableSpan.OnBoxExpandedListener {

    private final CalendarActivity activity;
    private final Account account;

    /**
     * reloadMonthData replaces this list whole, and setSelectedDay filters postsInDay out of it.
     */
    private List<Post> postsInMonth = new ArrayList<Post>();
    private List<Post> postsInDay = new ArrayList<Post>();

    private LocalDate selectedDay;

    /**
     * Only true is ever stored, so a missing id means the post's boxes are collapsed.
     */
    private Map<Long,Boolean> expandedPostIdBoxes = new HashMap<Long,Boolean>();

    /**
     * These values serve both as view types and as convertView tags, so they must stay within 0 to
     * getViewTypeCount() minus 1.
     */
    private static final int EMPTY_ITEM_VIEW_TYPE = 0;
    private static final int STANDARD_ITEM_VIEW_TYPE = 1;


    public CalendarListViewAdapter(CalendarActivity activity, Account account) {
        this.activity = activity;
        this.account = account;
    }

    public void reloadMonthData(LocalDate selectedMonth) {
        postsInMonth = DateHelper.getPostsInMonth(selectedMonth, account);
        notifyDataSetChanged();
    }

    public void setSelectedDay(LocalDate selectedDay) {
        this.selectedDay = selectedDay;
        postsInDay = DateHelper.getPostsInDay(selectedDay, postsInMonth);

        expandedPostIdBoxes.clear();

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // An empty day with no refresh running gives a count of 1 for the placeholder row. An
        // empty day during a refresh gives 0 rows, so the empty message does not show mid-refresh.
        if (!activity.isRefreshing && postsInDay.size() == 0) {
            return 1;
        } else {
            return postsInDay.size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (!activity.isRefreshing && postsInDay.size() == 0) {
            return position;
        } else {
            return postsInDay.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        if (!activity.isRefreshing && postsInDay.size() == 0) {
            return position;
        } else {
            // A position past the end of the list gives an id of 0 instead of an index exception.
            if (position >= postsInDay.size()) {
                return 0;
            } else {
                return postsInDay.get(position).getId();
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (!activity.isRefreshing && postsInDay.size() == 0) {
            return EMPTY_ITEM_VIEW_TYPE;
        } else {
            return STANDARD_ITEM_VIEW_TYPE;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == EMPTY_ITEM_VIEW_TYPE) {
            // A recycled view is reused only when its tag matches the needed type; otherwise the
            // right layout is inflated and tagged.
            if (!ViewHelper.convertViewHasTag(convertView, EMPTY_ITEM_VIEW_TYPE)) {
                convertView = activity.getLayoutInflater().inflate(R.layout.cell_calendar_empty, parent, false);
                convertView.setTag(EMPTY_ITEM_VIEW_TYPE);
            }
            return convertView;
        } else {
            if (!ViewHelper.convertViewHasTag(convertView, STANDARD_ITEM_VIEW_TYPE)) {
                convertView = activity.getLayoutInflater().inflate(R.layout.cell_calendar, parent, false);
                convertView.setTag(STANDARD_ITEM_VIEW_TYPE);
            }
            final Post post = postsInDay.get(position);
            CalendarCellHelper.populateCalendarCell(activity, convertView, post, selectedDay, isPostBoxesExpanded(post), this);
            return convertView;
        }
    }

    private boolean isPostBoxesExpanded(Post post) {
        // The containsKey check keeps a missing id from unboxing null.
        if (!expandedPostIdBoxes.containsKey(post.getId())) {
            return false;
        } else {
            return expandedPostIdBoxes.get(post.getId());
        }
    }

    @Override
    public void onBoxExpanded(Post post) {
        // Redrawing makes getView pass the expanded state to the cell. The map keeps that state
        // across view recycling until the day changes.
        expandedPostIdBoxes.put(post.getId(), true);
        notifyDataSetChanged();
    }
}
