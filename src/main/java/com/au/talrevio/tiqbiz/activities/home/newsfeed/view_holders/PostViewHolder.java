package com.au.talrevio.tiqbiz.activities.home.newsfeed.view_holders;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

/**
 * Base for every timeline row holder. All subclasses receive the same argument list and use only
 * what they need; the header, for example, reads only timelineName.
 */
public abstract class PostViewHolder extends RecyclerView.ViewHolder {

    public PostViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Main method for populating a timeline post.
     *
     * @param post      The timeline post.
     * @param hasExpandedBoxes Whether the boxes included in this post's body text should be expanded.
     */
    public abstract void populate(Activity activity, Bundle savedInstanceState, String timelineName, Post post, Account account, boolean hasExpandedBoxes, PostTextClickableSpan.OnBoxExpandedListener onBoxExpandedListener);
}
