/*
 * Binds one box row: logo, name, optional description, and either an add or a remove button
 * depending on whether the box is subscribed. configure must run first, since it stores the box
 * that the button choice reads. While isLoading is true, a progress wheel replaces both buttons.
 * Taps hand the listener this holder along with the box.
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
import com.au.talrevio.tiqbiz.model.dao.json.BoxJsonDao;
import com.au.talrevio.tiqbiz.networking.ImageManager;

public class SearchAddRemoveBoxViewHolder extends SearchViewHolder {

    private final ImageView logoImageView;
    private final ProgressBar logoProgress;
    private final TextView boxNameTextView;
    private final TextView boxDescriptionTextView;
    private final Button addButton;
    private final Button removeButton;
    private final ProgressBar addRemoveProgress;

    /**
     * Read by showAddRemoveButtonForConfiguredBox; the click listeners use the final parameter
     * captured in configure instead.
     */
    private BoxJsonDao box;

    public SearchAddRemoveBoxViewHolder(View view) {
        super(view);

        logoImageView = view.findViewById(R.id.logo_image_view);
        logoProgress = view.findViewById(R.id.logo_progress);
        boxNameTextView = view.findViewById(R.id.box_name_text_view);
        boxDescriptionTextView = view.findViewById(R.id.box_description_text_view);
        addButton = view.findViewById(R.id.add_button);
        removeButton = view.findViewById(R.id.remove_button);
        addRemoveProgress = view.findViewById(R.id.add_remove_progress);
    }

    public void configure(Context context, final BoxJsonDao box, final OnBoxClickedListener listener, boolean isLoading, boolean isLast) {
        this.box = box;

        addRemoveProgress.setVisibility(View.GONE);
        ImageManager.getInstance().getEndPointImage(context, box.getLogoEndPoint(context), logoImageView, logoProgress, false);

        boxNameTextView.setText(box.getName());

        // Hidden for a null or empty description and made visible again otherwise, since a
        // recycled row may have hidden it.
        if (!TextUtils.isEmpty(box.getDescription())) {
            boxDescriptionTextView.setVisibility(View.VISIBLE);
            boxDescriptionTextView.setText(box.getDescription());
        } else
            boxDescriptionTextView.setVisibility(View.GONE);

        if (isLoading)
            showProgress();
        else
            showAddRemoveButtonForConfiguredBox();

        // Listeners are replaced on each configure so a recycled row reports the box it now shows.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddClicked(SearchAddRemoveBoxViewHolder.this, box);
            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemoveClicked(SearchAddRemoveBoxViewHolder.this, box);
            }
        });

        // Never passed as first, so the top full separator never shows here; the last row gets the
        // full-width bottom line.
        setSeparatorVisibility(false, isLast);
    }

    /**
     * Both buttons disappear while the wheel shows, and only another configure brings one back.
     */
    public void showProgress() {
        addRemoveProgress.setVisibility(View.VISIBLE);

        addButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);
    }

    private void showAddRemoveButtonForConfiguredBox() {
        // Hide the add/remove progress wheel
        addRemoveProgress.setVisibility(View.GONE);

        // Which button should we show?
        addButton.setVisibility(View.GONE);
        removeButton.setVisibility(View.GONE);

        // Exactly one button ends up visible: remove for a subscribed box, add otherwise.
        if (box.isSubscribed())
            removeButton.setVisibility(View.VISIBLE);
        else
            addButton.setVisibility(View.VISIBLE);
    }

    public interface OnBoxClickedListener {
        void onAddClicked(SearchAddRemoveBoxViewHolder holder, BoxJsonDao box);
        void onRemoveClicked(SearchAddRemoveBoxViewHolder holder, BoxJsonDao box);
    }
}
