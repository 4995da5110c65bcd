/*
 * Binds a box-group row: shows the group name and makes the row-wide button report that name to
 * the listener.
 */
package com.au.talrevio.tiqbiz.activities.search.cells;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;

public class SearchBoxGroupViewHolder extends SearchViewHolder {

    private final TextView boxGroupNameTextView;
    private final Button fullButton;

    public SearchBoxGroupViewHolder(View view) {
        super(view);

        boxGroupNameTextView = view.findViewById(R.id.box_name_text_view);
        fullButton = view.findViewById(R.id.full_button);
    }

    public void configure(final String boxGroupName, final OnBoxGroupClickedListener listener, boolean isLast) {
        boxGroupNameTextView.setText(boxGroupName);

        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is captured per configure call, so a recycled holder reports the group
                // it now shows.
                listener.onBoxGroupClicked(boxGroupName);
            }
        });

        // isFirst is always false, so only the last-row or middle-row separators apply.
        setSeparatorVisibility(false, isLast);
    }

    public interface OnBoxGroupClickedListener {
        void onBoxGroupClicked(String boxGroupName);
    }
}
