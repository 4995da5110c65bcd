/*
 * A section header row in the feed that shows the timeline's name. It reads only timelineName from
 * populate and ignores the post, account and box-expansion arguments.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

public class TitleHeaderViewHolder extends PostViewHolder {

    /**
     * Looked up once in the constructor and then reused on every bind of this holder.
     */
    private final TextView headerTextView;

    public TitleHeaderViewHolder(View contentView) {
        super(contentView);

        headerTextView = contentView.findViewById(R.id.header_text_view);
    }

    /**
     * The header text is replaced on every bind, so a recycled header never keeps an earlier
     * timeline's name.
     */
    @Override
    public void populate(final Activity activity, Bundle savedInstanceState, final String timelineName, final Post post, final Account account, boolean hasExpandedBoxes, PostTextClickableSpan.OnBoxExpandedListener onBoxExpandedListener) {
        headerTextView.setText(timelineName);
    }

}
