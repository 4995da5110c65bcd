/*
 * A feed row that displays nothing, for list positions that need a holder but no content. Its
 * populate implementation ignores every argument, so the row's layout stays exactly as it was
 * inflated.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

public class EmptyPostViewHolder extends PostViewHolder {

    public EmptyPostViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Left empty on purpose, so binding any post, account or timeline name to this row changes no
     * view.
     */
    @Override
    public void populate(final Activity activity, Bundle savedInstanceState, final String timelineName, final Post post, final Account account, boolean hasExpandedBoxes, PostTextClickableSpan.OnBoxExpandedListener onBoxExpandedListener) {

    }

}
