/*
 * Feeds a sticky-header list with the messages of one conversation, taking both rows and section
 * headers from a One2oneDetailSectionsData built for that conversation. reloadData refreshes that
 * data, tells the list it changed, and then, once the list has handled the change, scrolls to a
 * given message or to the last row. getView reuses a recycled row only when its tag matches the
 * row's view type, and fills it through One2oneCellHelper together with the current highlight
 * text.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneCellHelper;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneDetailCellData;
import com.au.talrevio.tiqbiz.activities.one2one.cells.One2oneDetailSectionsData;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.dao.One2oneMessage;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class One2oneDetailListAdapterListener extends BaseAdapter implements StickyListHeadersAdapter {

    private final Activity activity;
    private final One2oneDetailSectionsData sectionsData;
    /**
     * The highlight text is applied only when rows are next drawn, so a caller changing it needs a
     * reload or a data-change notification to see it.
     */
    private String highlightText = "";
    private final StickyListHeadersListView listView;

    public One2oneDetailListAdapterListener(Activity activity, StickyListHeadersListView listView, One2oneConversation conversation) {
        this.activity = activity;
        this.listView = listView;
        sectionsData = new One2oneDetailSectionsData(activity, conversation);
    }

    public void setHighlightText(String highlightText) {
        this.highlightText = highlightText;
    }

    public void reloadData() {
        reloadData(null);
    }

    public void reloadData(final One2oneMessage focusOnMessage) {
        sectionsData.reloadData();
        notifyDataSetChanged();

        // Make sure we showing the right messages
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Scrolling defaults to the last row (10 rows give position 9). A focus message
                // that is not found returns -1 and leaves that default in place. Posting to the
                // list delays this until the list has processed notifyDataSetChanged.
                int scrollPosition = sectionsData.size() - 1;
                if (focusOnMessage != null) {
                    int messagePos = sectionsData.getPositionOfMessage(focusOnMessage);
                    if (messagePos != -1) {
                        scrollPosition = messagePos;
                    }
                }
                listView.setSelection(scrollPosition);
            }
        });
    }

    /**
     * Returns true only when the last row is currently visible, so a user reading older messages
     * is not pulled down. The Handler binds to the calling thread's looper, so this must run on
     * the UI thread.
     */
    public boolean scrollToBottomIfAlreadyAtBottom() {

        if (listView.getLastVisiblePosition() != sectionsData.size() - 1) {
            return false;
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(sectionsData.size() - 1);
            }
        }, 100);

        return true;
    }

    @Override
    public int getCount() {
        return sectionsData.size();
    }

    @Override
    public Object getItem(int position) {
        return sectionsData.getMessage(position);
    }

    @Override
    public long getItemId(int position) {
        // The message id serves as the row id.
        return sectionsData.getMessage(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionsData.getCellData(position).getViewType().type;
    }

    @Override
    public int getViewTypeCount() {
        // The count equals the number of CellViewType values, and each value's type number must
        // lie between 0 and that count minus 1, as the adapter contract requires.
        return One2oneDetailCellData.CellViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final One2oneMessage message = sectionsData.getMessage(position);
        final One2oneDetailCellData cellData = sectionsData.getCellData(position);

        /**
         * Each type of layout is a separate layout file with a known ID.
         * If the view at this position is not the type of view we need then
         * inflate the appropriate type of layout file and set its tag
         * so we can check that we're reusing the right layout type again
         */
        if (!ViewHelper.convertViewHasTag(convertView, cellData.getViewType().type)) {
            // The tag set here is what convertViewHasTag checks on the next reuse of this view.
            convertView = activity.getLayoutInflater().inflate(cellData.getViewType().resId, parent, false);
            convertView.setTag(cellData.getViewType().type);
        }

        One2oneCellHelper.populateMessageCell(activity, convertView, message, highlightText, cellData);

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Every header uses the same layout, so any recycled header view can be reused without a
        // type check.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.cell_one2one_detail_section_header, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.header_text_view);
        textView.setText(sectionsData.getSectionName(position));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Consecutive rows that share a header id are grouped under one sticky header.
        return sectionsData.getHeaderId(position);
    }

}
