/*
 * Holds the three separator lines shared by search rows and sets which of them show for a row's
 * place in its list.
 */
package com.au.talrevio.tiqbiz.activities.search.cells;

import android.view.View;

import com.au.talrevio.tiqbiz.R;

public class SearchViewHolder {

    private final View topSeparatorFull;
    private final View bottomSeparatorFull;
    private final View bottomSeparator;

    public SearchViewHolder(View view) {
        topSeparatorFull = view.findViewById(R.id.top_separator_full);
        bottomSeparatorFull = view.findViewById(R.id.bottom_separator_full);
        bottomSeparator = view.findViewById(R.id.bottom_separator);
    }

    /**
     * All three lines are hidden first so a reused row drops its old separators. First wins over
     * last: a single row that is both first and last gets the top full line and the inset bottom
     * line, not the full bottom one.
     */
    protected void setSeparatorVisibility(boolean isFirst, boolean isLast) {
        // Universal separator code
        topSeparatorFull.setVisibility(View.GONE);
        bottomSeparatorFull.setVisibility(View.GONE);
        bottomSeparator.setVisibility(View.GONE);

        if (isFirst) {
            topSeparatorFull.setVisibility(View.VISIBLE);
            bottomSeparator.setVisibility(View.VISIBLE);
        } else if (isLast)
            bottomSeparatorFull.setVisibility(View.VISIBLE);
        else
            bottomSeparator.setVisibility(View.VISIBLE);
    }
}
