/*
 * Lists one account's posts for a month, ordered by day, under sticky day headers for the
 * calendar's agenda mode. reloadData rebuilds the flat list of SectionPost rows from the database.
 * When a scroll target has been set, it also posts a selection of the nearest post. With no posts
 * and no refresh running, every data method switches to a single empty row; during a refresh with
 * no posts the list has no rows.
 */
package com.au.talrevio.tiqbiz.activities.home.calendar;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.views.CalendarCellHelper;
import com.au.talrevio.tiqbiz.helpers.DateHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.threeten.bp.LocalDate;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Calendar agenda list view adapter
 */
public class CalendarAgendaListViewAdapter extends BaseAdapter implements PostTextClickableSpan.OnBoxExpandedListener, StickyListHeadersAdapter {

    /**
     * These values serve as both the view types from getItemViewType and the tags on recycled
     * views; getViewTypeCount's 2 matches them.
     */
    private static final int STANDARD_ITEM_VIEW_TYPE = 1;
    private static final int EMPTY_ITEM_VIEW_TYPE = 0;

    /**
     * One row per post. headerId is shared by all posts on the same day, which is how the sticky
     * list groups them under one header.
     */
    private static class SectionPost {
        public final long headerId;
        public final LocalDate date;
        public final Post post;

        private SectionPost(long headerId, LocalDate date, Post post) {
            this.headerId = headerId;
            this.date = date;
            this.post = post;
        }
    }

    private final CalendarActivity activity;
    private final Account account;
    private final List<SectionPost> sectionPosts = new ArrayList<SectionPost>();
    /**
     * Maps a post id to its expanded state. Entries are only ever added as true, and reloadData
     * clears the map.
     */
    private Map<Long,Boolean> expandedPostIdBoxes = new HashMap<Long, Boolean>();
    /**
     * A one-shot target, used and cleared by the next reloadData that finds it set.
     */
    private LocalDate scrollToDate;

    /**
     * Constructor
     *
     * @param activity The base activity
     * @param account The account for displaying agenda posts
     */
    public CalendarAgendaListViewAdapter(CalendarActivity activity, Account account) {
        this.activity = activity;
        this.account = account;
    }

    /**
     * Set scroll to date
     */
    public void setScrollToDate(LocalDate scrollToDate) {
        this.scrollToDate = scrollToDate;
    }

    /**
     * Reload the data
     */
    public void reloadData(final LocalDate month){
        sectionPosts.clear();
        expandedPostIdBoxes.clear();
        LocalDate monthFirstDay = month.withDayOfMonth(1);
        // The end bound is the day after the month's last day, so the loop excludes it: a 30-day
        // month visits days 1 to 30 and stops at the next month's 1st.
        LocalDate monthDayAfterLastDay = month.withDayOfMonth(month.lengthOfMonth()).plusDays(1);

        List<Post> postsInMonth = DateHelper.getPostsInMonth(month, account);
        long headerId = 0;
        int numberOfDaysSearched = 0;
        // The 40-day cap is never reached with these bounds. headerId advances only after a day
        // with posts, so two posts on the 3rd and one on the 7th get ids 0, 0 and 1.
        for(LocalDate day=monthFirstDay; !day.equals(monthDayAfterLastDay) && numberOfDaysSearched<40; day= day.plusDays(1L), numberOfDaysSearched++){
            List<Post> postsInDay = DateHelper.getPostsInDay(day, postsInMonth);
            if(postsInDay.size() <= 0)
                continue;
            for(Post post : postsInDay){
                SectionPost sectionPost = new SectionPost(headerId, day, post);
                sectionPosts.add(sectionPost);
            }
            headerId++;
        }
        notifyDataSetChanged();

        if(scrollToDate != null) {
            // View.post defers the selection to the UI thread's queue, after the
            // notifyDataSetChanged above.
            activity.agendaListView.post(new Runnable() {
                @Override
                public void run() {
                    int indexToScrollTo = -1;
                    long smallestDistance = Long.MAX_VALUE;
                    for (int i = 0; i < sectionPosts.size(); i++) {
                        SectionPost sectionPost = sectionPosts.get(i);
                        // An exact match ends the search; otherwise the smallest distance wins,
                        // and a tie keeps the earlier row because the comparison is strict.
                        long distance = sectionPost.post.getNumberOfDaysBetween(scrollToDate);
                        if(distance == 0){
                            indexToScrollTo = i;
                            break;
                        }
                        else if (distance < smallestDistance) {
                            indexToScrollTo = i;
                            smallestDistance = distance;
                        }
                    }
                    if (indexToScrollTo != -1)
                        activity.agendaListView.setSelectionFromTop(indexToScrollTo+1, 0);
                    scrollToDate = null;
                }
            });
        }
    }

    /******************************************
     *** HEADER *******************************
     ******************************************/

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup viewGroup) {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return new View(activity);
        }

        // Recycle or create new view
        if(convertView == null){
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_calendar_agenda_header, viewGroup, false);
        }

        // Setup date label
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
        Date date = DateHelper.asDate(sectionPosts.get(position).date);
        String dateText = sdf.format(date).toUpperCase();
        TextView dateTextView = convertView.findViewById(R.id.header_text_view);
        dateTextView.setText(dateText);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return STANDARD_ITEM_VIEW_TYPE;
        }

        return sectionPosts.get(position).headerId;
    }

    /******************************************
     *** CELL *********************************
     ******************************************/

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return 1;
        }

        // While a refresh runs with no posts this is 0, so the list shows no rows at all.
        return sectionPosts.size();
    }

    @Override
    public Object getItem(int position) {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return position;
        }

        return sectionPosts.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return position;
        }

        return sectionPosts.get(position).post.getId();
    }

    @Override
    public int getItemViewType(int position) {

        // Check if the agenda is empty and not refreshing
        if(!activity.isRefreshing && sectionPosts.size() == 0){
            return EMPTY_ITEM_VIEW_TYPE;
        }

        return STANDARD_ITEM_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        // Show the empty cell
        if(getItemViewType(position) == EMPTY_ITEM_VIEW_TYPE){

            // Recycle or create new view
            if(!ViewHelper.convertViewHasTag(convertView, EMPTY_ITEM_VIEW_TYPE)) {
                convertView = activity.getLayoutInflater().inflate(R.layout.cell_calendar_agenda_empty, viewGroup, false);
                convertView.setTag(EMPTY_ITEM_VIEW_TYPE);
            }
            return convertView;
        }

        // Recycle or create new view
        if(!ViewHelper.convertViewHasTag(convertView, STANDARD_ITEM_VIEW_TYPE)) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_calendar_agenda, viewGroup, false);
            convertView.setTag(STANDARD_ITEM_VIEW_TYPE);
        }
        SectionPost sectionPost = sectionPosts.get(position);
        // The adapter passes itself as the OnBoxExpandedListener, together with the stored
        // expanded state for this post.
        CalendarCellHelper.populateCalendarCell(activity, convertView, sectionPost.post, sectionPost.date, isPostBoxesExpanded(sectionPost.post), this);

        return convertView;
    }

    /**
     * Check if post boxes for a specific post are expanded
     */
    private boolean isPostBoxesExpanded(Post post){
        // Checked first, so a missing key returns false instead of unboxing a null Boolean.
        if(!expandedPostIdBoxes.containsKey(post.getId()))
            return false;
        return expandedPostIdBoxes.get(post.getId());
    }

    @Override
    public void onBoxExpanded(Post post) {
        expandedPostIdBoxes.put(post.getId(), true);
        notifyDataSetChanged();
    }
}
