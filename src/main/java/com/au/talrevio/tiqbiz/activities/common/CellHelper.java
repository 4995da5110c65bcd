/*
 * Static helpers shared by list cells: styling a no-results cell, marking the first
 * case-insensitive match of a search query in a text, and choosing which of three separator views
 * a cell shows. Each separator helper looks up top_separator_full, bottom_separator_full and
 * bottom_separator in the given view, so the cell layout must contain all three.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;

import com.au.talrevio.tiqbiz.R;

public class CellHelper {

    public static void populateNoResultsCell(Context context, View view, boolean setWhiteBackground, boolean setSeparatorVisibility) {
        // The background colour is changed only when asked; otherwise the layout keeps its own.
        if (setWhiteBackground) {
            LinearLayout linearLayout = view.findViewById(R.id.linear_layout);
            linearLayout.setBackgroundColor(context.getResources().getColor(android.R.color.white));
        }

        setTopBottomSeparatorVisibility(view, setSeparatorVisibility);
    }

    protected static SpannableStringBuilder getCroppedHighlightedText(Context context, String text, String queryString) {

        // The search is case-insensitive. An empty query is found at index 0, so it falls through
        // uncropped.
        int foundAt = text.toLowerCase().indexOf(queryString.toLowerCase());

        if (foundAt == -1) {
            return getHighlightedText(context, text, queryString);
        } else {
            // Matches near the start are shown whole, while later ones keep only 10 characters of
            // lead-in behind an ellipsis. Example: the text 'The quick brown fox jumps' with query
            // 'jumps' has the match at 20 and becomes '...brown fox jumps', where the match is
            // then highlighted at 13.
            if (foundAt < 10) {
                return getHighlightedText(context, text, queryString);
            } else {
                return getHighlightedText(context, "..." + text.substring(foundAt-10, text.length()), queryString);
            }
        }
    }

    protected static SpannableStringBuilder getHighlightedText(Context context, String text, String queryString) {

        SpannableStringBuilder highlightedText = new SpannableStringBuilder(text);
        if (TextUtils.isEmpty(queryString)) {
            return highlightedText;
        }

        String lowerCase = text.toLowerCase();
        queryString = queryString.toLowerCase();
        // Only the first occurrence is highlighted, with white text on dark grey. Positions come
        // from the lower-cased copy and are applied to the original text.
        if (!lowerCase.contains(queryString)) {
            return highlightedText;
        }

        int index = lowerCase.indexOf(queryString);
        int highlightColor  = context.getResources().getColor(android.R.color.white);
        int backgroundColor  = context.getResources().getColor(R.color.text_dark_grey);
        highlightedText.setSpan(new BackgroundColorSpan(backgroundColor), index, index + queryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        highlightedText.setSpan(new ForegroundColorSpan(highlightColor), index, index + queryString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return highlightedText;
    }

    protected static void setSeparatorVisibility(View view, boolean shouldHaveBackgroundColor, boolean transparent) {
        View topSeparatorFull = view.findViewById(R.id.top_separator_full);
        View bottomSeparatorFull = view.findViewById(R.id.bottom_separator_full);
        View bottomSeparator = view.findViewById(R.id.bottom_separator);

        // All three are hidden first, so each call leaves exactly one combination: top full plus
        // bottom_separator when coloured; otherwise only bottom_separator_full if transparent, or
        // only bottom_separator.
        topSeparatorFull.setVisibility(View.GONE);
        bottomSeparatorFull.setVisibility(View.GONE);
        bottomSeparator.setVisibility(View.GONE);

        if (shouldHaveBackgroundColor) {
            topSeparatorFull.setVisibility(View.VISIBLE);
            bottomSeparator.setVisibility(View.VISIBLE);
        } else {
            if (transparent) {
                bottomSeparatorFull.setVisibility(View.VISIBLE);
            } else {
                bottomSeparator.setVisibility(View.VISIBLE);
            }
        }
    }

    protected static void setTopBottomSeparatorVisibility(View view, boolean shouldHaveBackgroundColor) {
        View topSeparatorFull = view.findViewById(R.id.top_separator_full);
        View bottomSeparatorFull = view.findViewById(R.id.bottom_separator_full);
        View bottomSeparator = view.findViewById(R.id.bottom_separator);
        // bottom_separator is always hidden here, and the two full separators are shown or hidden
        // together.
        bottomSeparator.setVisibility(View.GONE);

        if (shouldHaveBackgroundColor) {
            topSeparatorFull.setVisibility(View.VISIBLE);
            bottomSeparatorFull.setVisibility(View.VISIBLE);
        } else {
            topSeparatorFull.setVisibility(View.GONE);
            bottomSeparatorFull.setVisibility(View.GONE);
        }
    }
}
