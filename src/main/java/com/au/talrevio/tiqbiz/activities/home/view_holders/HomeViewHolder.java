package com.au.talrevio.tiqbiz.activities.home.view_holders;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.PostTextClickableSpan;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.views.TBTextView;

/**
 * Parent implementation of a
 * {@link android.support.v7.widget.RecyclerView.ViewHolder} for an account row.
 * <p/>
 * {@link #populate(Activity, Account, Bundle, boolean, PostTextClickableSpan.OnBoxExpandedListener)}
 * fills the shared header views and then hands over to the child implementation.
 */
public abstract class HomeViewHolder extends RecyclerView.ViewHolder {

    protected final ImageView logoImageView;
    protected final ProgressBar progress;
    protected final TextView accountNameTextView;
    protected final TextView accountDescTextView;
    protected final View headerBackgroundView;
    protected final ImageView unreadImageView;
    protected final TBTextView unreadTextView;
    protected final Button viewNewsfeedButton;
    protected final TextView titleTextView;
    protected final Button headerButton;

    /**
     * All views are looked up once per holder and reused each time the row is rebound.
     */
    public HomeViewHolder(View itemView) {
        super(itemView);

        logoImageView = itemView.findViewById(R.id.logo_image_view);
        progress = itemView.findViewById(R.id.logo_progress);
        accountNameTextView = itemView.findViewById(R.id.account_name_text_view);
        accountDescTextView = itemView.findViewById(R.id.account_desc_text_view);
        headerBackgroundView = itemView.findViewById(R.id.header_background_view);
        unreadImageView = itemView.findViewById(R.id.unread_image_view);
        unreadTextView = itemView.findViewById(R.id.unread_text_view);
        viewNewsfeedButton = itemView.findViewById(R.id.view_newsfeed_button);
        titleTextView = itemView.findViewById(R.id.title_text_view);
        headerButton = itemView.findViewById(R.id.header_button);
    }

    /**
     * The main populate method. It fills the views shared by all rows and then
     * calls {@link #populateChild(Activity, Account, Bundle, boolean, PostTextClickableSpan.OnBoxExpandedListener)}.
     *
     * @param activity         the {@link Activity} calling this.
     * @param account          the {@link Account} provided
     * @param savedInstance    the savedInstance taken from the {@link Activity}
     * @param allowExpand      passed on to the child implementation
     * @param boxExpandedClick the listener for the click of the expand
     */
    public void populate(final Activity activity, final Account account, Bundle savedInstance, boolean allowExpand, PostTextClickableSpan.OnBoxExpandedListener boxExpandedClick) {
        ImageManager.getInstance().getEndPointImage(activity, account.getLargeBoxLogoEndPoint(),
                logoImageView, progress, false);

        // toUpperCase() uses the default locale.
        accountNameTextView.setText(account.getName().toUpperCase());
        accountDescTextView.setText(account.getDesc());

        // The unread badge shows only for counts above zero.
        unreadImageView.setVisibility(account.getBadgeCount() > 0 ? View.VISIBLE : View.GONE);
        // Not every row layout has this view, so findViewById can return null here.
        if (unreadTextView != null) {
            if (account.getBadgeCount() > 0) {
                unreadTextView.setVisibility(View.VISIBLE);
                // Concatenating with "" turns the count into text. setText(int) would treat the
                // number as a string resource id.
                unreadTextView.setText("" + account.getBadgeCount());
            } else {
                unreadTextView.setVisibility(View.GONE);
            }
        }
        titleTextView.setTextColor(account.getColourObj(activity));
        headerBackgroundView.setBackgroundColor(account.getColourObj(activity));
        viewNewsfeedButton.setTextColor(account.getColourObj(activity));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mutate() keeps the tint from leaking into other buttons that share the same
            // background drawable. This matters because rows are recycled with different account
            // colours.
            LayerDrawable drawableNormal = ((LayerDrawable) viewNewsfeedButton.getBackground().mutate());
            ViewHelper.tintThinButtonBorder(activity, (LayerDrawable) drawableNormal.findDrawableByLayerId(R.id.button_item), account.getColourObj(activity));
            viewNewsfeedButton.setBackground(drawableNormal);
        } else {
            // Before Lollipop, fresh normal and pressed drawables are tinted and wrapped in a
            // state list instead.
            LayerDrawable drawableNormal = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.button_green_thin_background).mutate();
            ViewHelper.tintThinButtonBorder(activity, drawableNormal, account.getColourObj(activity));

            LayerDrawable drawablePressed = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.button_green_thin_focused_background).mutate();
            ViewHelper.tintThinButtonBorder(activity, drawablePressed, account.getColourObj(activity));

            StateListDrawable selectableDrawable = new StateListDrawable();
            selectableDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
            selectableDrawable.addState(new int[]{android.R.attr.state_focused}, drawablePressed);
            // StateListDrawable uses the first matching state, so the empty catch-all state must
            // be added last.
            selectableDrawable.addState(new int[]{}, drawableNormal);

            viewNewsfeedButton.setBackgroundDrawable(selectableDrawable);
        }

        // One listener is shared by the button, title and header. All three open this account's
        // newsfeed.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = NewsfeedActivity.newIntent(activity, account.getId());
                // The result comes back to the activity with request code 5000.
                ActivityHelper.startActivityForResultWithAnimation(activity, intent, 5000);
            }
        };

        viewNewsfeedButton.setOnClickListener(listener);
        titleTextView.setOnClickListener(listener);
        headerButton.setOnClickListener(listener);

        // Runs last, so subclasses bind their views after the shared header is filled.
        populateChild(activity, account, savedInstance, allowExpand, boxExpandedClick);
    }

    /**
     * Implemented by each child of {@link HomeViewHolder} to populate its own views.
     *
     * @param activity      the {@link Activity} needed for methods called
     * @param account       the incoming {@link Account}
     * @param savedInstance the saved instance taken from the {@link Activity}
     * @param allowExpand   the flag passed in to {@link #populate(Activity, Account, Bundle, boolean, PostTextClickableSpan.OnBoxExpandedListener)}
     * @param listener      the listener for when expanded item is clicked
     */
    protected abstract void populateChild(Activity activity, Account account, Bundle savedInstance, boolean allowExpand, PostTextClickableSpan.OnBoxExpandedListener listener);
}
