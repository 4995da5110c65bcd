/*
 * Fills recycled list cells straight from their views by id, for the location-disabled message,
 * category rows and account rows. Each populate method writes text, visibility and click listener
 * afresh so stale content from a recycled view does not remain, then sets separators through the
 * inherited CellHelper methods. Row taps reach the caller through the two listener interfaces,
 * carrying the category or account that was bound.
 */
package com.au.talrevio.tiqbiz.activities.search.cells;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.CellHelper;
import com.au.talrevio.tiqbiz.model.dao.json.AccountJsonDao;
import com.au.talrevio.tiqbiz.model.dao.json.CategoryJsonDao;
import com.au.talrevio.tiqbiz.networking.ImageManager;

/**
 * A helper class to reduce duplication in searching.
 */
public class SearchCellHelper extends CellHelper {

    /**
     * The message is written before delegating to populateNoResultsCell, which receives the same
     * view and the first and last flags.
     */
    public static void populateLocationServicesDisabledCell(Context context, View convertView, boolean isFirst, boolean isLast) {
        ((TextView)convertView.findViewById(R.id.no_results_text_view)).setText("Location services disabled.  Please enable to show accounts near you");

        populateNoResultsCell(context, convertView, isFirst, isLast);
    }

    public static void populateCategoryCell(Context context, View convertView, final CategoryJsonDao category, final OnCategoryClickedListener listener, boolean isFirst, boolean isLast) {
        ImageView logoImageView = convertView.findViewById(R.id.logo_image_view);
        ProgressBar logoProgress = convertView.findViewById(R.id.logo_progress);
        ImageManager.getInstance().getEndPointImage(context, category.getLogoEndPoint(context), logoImageView, logoProgress, false);

        ((TextView)convertView.findViewById(R.id.category_name_text_view)).setText(category.getName());

        TextView categoryDescriptionTextView = convertView.findViewById(R.id.category_description_text_view);
        categoryDescriptionTextView.setText(category.getDescription());
        // Text is set even when empty, and the view is hidden for a null or empty description so a
        // recycled cell does not keep an old one.
        categoryDescriptionTextView.setVisibility(TextUtils.isEmpty(category.getDescription()) ? View.GONE : View.VISIBLE);

        Button fullButton = convertView.findViewById(R.id.full_button);
        // A new listener per call binds the button to this category, replacing any listener set on
        // the recycled view.
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCategoryClicked(category);
            }
        });

        setSeparatorVisibility(convertView, isFirst, isLast);
    }

    public interface OnCategoryClickedListener {
        void onCategoryClicked(CategoryJsonDao category);
    }

    /**
     * hideDistance hides the distance view, and searchText goes to getHighlightedText together
     * with the account name.
     */
    public static void populateAccountCell(Context context, View convertView, final AccountJsonDao account, final OnAccountClickedListener listener, boolean hideDistance, String searchText, boolean isFirst, boolean isLast) {
        ImageView logoImageView = convertView.findViewById(R.id.logo_image_view);
        ProgressBar logoProgress = convertView.findViewById(R.id.logo_progress);
        // Accounts use the small logo end point, unlike categories.
        ImageManager.getInstance().getEndPointImage(context, account.getSmallLogoEndPoint(context), logoImageView, logoProgress, false);

        ((TextView)convertView.findViewById(R.id.account_name_text_view)).setText(getHighlightedText(context, account.getName(), searchText));
        ((TextView)convertView.findViewById(R.id.account_description_text_view)).setText(account.getDescription());

        TextView distanceTextView = convertView.findViewById(R.id.distance_text_view);
        // A recycled cell may have had its distance view hidden, so the other branch shows it
        // again.
        if (hideDistance)
            distanceTextView.setVisibility(View.GONE);
        else {
            distanceTextView.setVisibility(View.VISIBLE);
            distanceTextView.setText(account.getFormattedDistance(context));
        }

        Button fullButton = convertView.findViewById(R.id.full_button);
        // As with categories, the listener is replaced so the recycled cell reports the account it
        // now shows.
        fullButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAccountClicked(account);
            }
        });

        setSeparatorVisibility(convertView, isFirst, isLast);
    }

    public interface OnAccountClickedListener {
        void onAccountClicked(AccountJsonDao account);
    }
}
