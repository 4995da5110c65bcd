/*
 * Shows a post announcing a new box, with the box name and a button that subscribes to or
 * unsubscribes from that box, and hides itself for any other post. configureLayout picks the badge
 * icon by whether the box id is among the account's subscribed boxes. It wires the button to
 * AddRemoveBoxHelper through a listener that supplies box and account details and receives
 * progress and results. While a request runs, setProgressVisible swaps the button and badge for a
 * progress bar. Success swaps them back and recomputes the icon; failure only swaps back.
 */
package com.au.talrevio.tiqbiz.activities.home.components;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.AddRemoveBoxHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Box;
import com.au.talrevio.tiqbiz.model.dao.Post;
import com.au.talrevio.tiqbiz.model.managers.BoxManager;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;

import java.sql.SQLException;
import java.util.List;

public class PostSuggestedBoxComponent extends LinearLayout {
    private TextView boxNameTextView;
    private ImageButton addRemoveBoxButton;
    private ImageView addRemoveBoxStatusBadgeImageView;
    private ProgressBar addRemoveBoxProgress;

    private RelativeLayout addRemoveBoxStatusBadgeLayout;

    public PostSuggestedBoxComponent(Context context) {
        super(context);
        commonInit(context);
    }

    public PostSuggestedBoxComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public PostSuggestedBoxComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        commonInit(context);
    }

    /**
     * Inflates the layout and caches the child views that configureLayout and the listener
     * callbacks use.
     */
    public void commonInit(Context context) {
        inflate(context, R.layout.layout_post_suggested_box_component, this);
        boxNameTextView = findViewById(R.id.box_name_text_view);
        addRemoveBoxButton = findViewById(R.id.add_remove_box_button);
        addRemoveBoxProgress = findViewById(R.id.add_remove_box_progress);
        addRemoveBoxStatusBadgeLayout = findViewById(R.id.add_remove_status_badge_layout);
        addRemoveBoxStatusBadgeImageView = findViewById(R.id.add_remove_status_badge_image_view);
    }

    /**
     * Other post types leave the view GONE with no new listener. A visible view gets a fresh click
     * listener on each call, replacing the previous one.
     */
    public void configureLayout(final Activity activity, final Post post, int badgeColour) {
        if (!post.isPostTypeNewBoxAdded()) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        boxNameTextView.setText(String.format("New box: %s", post.getNewBoxName()));
        // Sets the add or remove icon from the current subscriptions before any click.
        setBoxAddRemoveStatus(activity, post);

        addRemoveBoxButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network, an alert is shown and no request is made.
                if (!ConnectionManager.getInstance().hasNetworkConnection(activity)) {
                    new AlertDialog.Builder(activity).setTitle("Not connected")
                            .setMessage("Can only view post details when connected to the internet").setPositiveButton("OK", null).show();
                    return;
                }

                // AddRemoveBoxHelper calls back into this listener. inProgress, failed and both
                // success callbacks toggle the progress bar, and only the success callbacks
                // refresh the icon.
                AddRemoveBoxHelper.AddRemoveBoxListener listener = new AddRemoveBoxHelper.AddRemoveBoxListener() {
                    @Override
                    public boolean hasPassword() { return post.getNewBoxHasPassword(); }

                    @Override
                    public String getBoxId() { return post.getNewBoxId().toString(); }

                    @Override
                    public String getAccountId() { return post.getAccount().getId().toString(); }

                    @Override
                    public String getAccountName() {
                        // The post's account holds only its id until it is refreshed.
                        try {
                            // If the refresh fails, the error is dropped and the name is read
                            // unrefreshed.
                            Account.getDao().refresh(post.getAccount());
                        } catch (SQLException e) {
                        }
                        return post.getAccount().getName();
                    }

                    @Override
                    public void inProgress() {
                        setProgressVisible(true);
                    }

                    @Override
                    public void failed() {
                        setProgressVisible(false);
                    }

                    @Override
                    public void subscribeSuccess(List<Box> subscribedBoxes) {
                        setProgressVisible(false);
                        // Rereads subscriptions so the badge flips between add and remove after
                        // the change.
                        setBoxAddRemoveStatus(activity, post);
                        AnalyticsHelper.getInstance().logScreenName("New Box Post - added box");
                    }

                    @Override
                    public void unSubscribeSuccess(List<Box> newSubscribedBoxList) {
                        setProgressVisible(false);
                        setBoxAddRemoveStatus(activity, post);
                        AnalyticsHelper.getInstance().logScreenName("New Box Post - removed box");
                    }
                };

                // Subscribe or unsubscribe is chosen from the subscribed boxes at click time, not
                // from the icon shown. An already subscribed box is unsubscribed.
                List<Box> subscribedBoxes = BoxManager.getSubscribedBoxes(post.getAccount().getId().toString());
                if (isBoxIdInBoxes(subscribedBoxes, post.getNewBoxId().toString())) {
                    AddRemoveBoxHelper.unSubscribeToBox(activity, listener);
                } else {
                    AddRemoveBoxHelper.subscribeToBox(activity, listener);
                }
            }
        });

        PostComponentHelper.setBadgeBackgroundColour(activity, addRemoveBoxStatusBadgeLayout, badgeColour);
    }

    /**
     * Box 7 among subscribed ids 3 and 7 shows the remove icon, and a box not in the list shows
     * the add icon.
     */
    private void setBoxAddRemoveStatus(Activity activity, Post post) {
        List<Box> subscribedBoxes = BoxManager.getSubscribedBoxes(post.getAccount().getId().toString());
        if (isBoxIdInBoxes(subscribedBoxes, post.getNewBoxId().toString())) {
            addRemoveBoxStatusBadgeImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.post_component_remove));
        } else {
            addRemoveBoxStatusBadgeImageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.post_component_add));
        }
    }

    /**
     * Linear scan comparing ids by their string form with TextUtils.equals; an empty list gives
     * false.
     */
    private boolean isBoxIdInBoxes(List<Box> subscribedBoxes, String boxId) {
        for (Box box : subscribedBoxes) {
            if (TextUtils.equals(box.getId().toString(), boxId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * true hides the button and badge and shows the progress bar, so no second click can start
     * another request; false reverses all three.
     */
    private void setProgressVisible(boolean visible) {
        addRemoveBoxButton.setVisibility((visible) ? View.GONE : View.VISIBLE);
        addRemoveBoxStatusBadgeLayout.setVisibility((visible) ? View.GONE : View.VISIBLE);
        addRemoveBoxProgress.setVisibility((visible) ? View.VISIBLE : View.GONE);
    }
}
