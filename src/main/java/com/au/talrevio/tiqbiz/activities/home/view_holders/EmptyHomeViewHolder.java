package com.au.talrevio.tiqbiz.activities.home.view_holders;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.model.dao.Account;

/**
 * Provides an empty View in the {@link android.support.v7.widget.RecyclerView}; it has no
 * child content to populate.
 */
public class EmptyHomeViewHolder extends HomeViewHolder {

    public EmptyHomeViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Rows using this holder show only the shared header filled in by populate(). There are no
     * child views to bind.
     */
    @Override
    protected void populateChild(Activity activity, Account account, Bundle savedInstanceState, boolean allowBoxLinks, PostTextClickableSpan.OnBoxExpandedListener listener) {
        // nothing to do here
    }
}
