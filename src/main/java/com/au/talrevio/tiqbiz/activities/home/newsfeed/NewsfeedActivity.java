/*
 * Looks up the account named by the intent in the local database and, once it is found, fills the
 * header, the quick links bar and the post list from what is stored. When the account is missing
 * and the screen came from a notification, the user's accounts are fetched first and the lookup is
 * tried again; otherwise an error dialog finishes the screen. refreshFromServer runs only when
 * both postCreated is set and an account is present, and whichever of onPostCreate and showAccount
 * comes later calls it, so it runs once. The server answers then rewrite the posts, the header and
 * the quick links in turn.
 */
package com.au.talrevio.tiqbiz.activities.home.newsfeed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.activities.home.quick_links.QuickLinksBarFragment;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.managers.AccountManager;
import com.au.talrevio.tiqbiz.model.managers.BoxManager;
import com.au.talrevio.tiqbiz.networking.ImageManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.sql.SQLException;

/**
 * One account's newsfeed: a collapsing header with the account's logo, name and description, its
 * quick links bar, and its posts, shown from the database first, then refreshed from the server
 * and paged on scroll. NewsfeedAdapter and NewsfeedScrollListener share the package-private fields.
 */
public class NewsfeedActivity extends TBActivity {

    /**
     * Extra keys; only newIntent and newIntentFromNotification write them, and onCreate reads
     * them.
     */
    private static final String INTENT_PARAM_ACCOUNT_ID = "account_id";
    private static final String INTENT_PARAM_LOADED_FROM_NOTIFICATION = "from_notification";

    /**
     * Set true just before the first load and false when the posts refresh answers, even with an
     * error. It is package-private, like the fields below, so NewsfeedAdapter and
     * NewsfeedScrollListener can reach it.
     */
    boolean isRefreshing;
    /**
     * Null until a posts refresh answers with data; an answer without data keeps the previous
     * value.
     */
    String nextPageUrl;
    Account account;
    NewsfeedAdapter newsfeedAdapter;
    ImageView logoImageView;
    TextView accountNameTextView;
    TextView accountDescTextView;
    TextView appBarTitleTextView;

    private ProgressBar logoProgress;
    private View headerLayout;
    private View quickLinksBarLayout;
    private QuickLinksBarFragment quickLinksBarFragment;
    /**
     * Set in onPostCreate; showAccount checks it to decide whether to start the refresh itself.
     */
    private boolean postCreated;

    public static Intent newIntent(Context context, long accountId) {
        Intent intent = new Intent(context, NewsfeedActivity.class);
        intent.putExtra(INTENT_PARAM_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * A push can name an account that is not stored yet; this screen then fetches the user's
     * accounts before showing it.
     */
    public static Intent newIntentFromNotification(Context context, long accountId) {
        Intent intent = newIntent(context, accountId);
        intent.putExtra(INTENT_PARAM_LOADED_FROM_NOTIFICATION, true);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_newsfeed);

        showBackAnimations = true;
        // The Home list scrolls back to the top when this screen returns RESULT_OK.
        setResult(RESULT_OK);

        Toolbar toolbar = setupAppBar();
        appBarTitleTextView = toolbar.findViewById(R.id.tb_toolbar_title);
        headerLayout = findViewById(R.id.header_layout);
        logoImageView = findViewById(R.id.logo_image_view);
        logoProgress = findViewById(R.id.logo_progress);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        accountDescTextView = findViewById(R.id.account_desc_text_view);
        quickLinksBarLayout = findViewById(R.id.quick_links_bar_container);
        quickLinksBarFragment = (QuickLinksBarFragment) getSupportFragmentManager().findFragmentById(R.id.quick_links_bar_fragment);

        // A missing extra reads as -1.
        final long accountId = getIntent().getLongExtra(INTENT_PARAM_ACCOUNT_ID, -1);
        account = findAccount(accountId);
        if (account != null) {
            showAccount(savedInstanceState);
        } else if (getIntent().getBooleanExtra(INTENT_PARAM_LOADED_FROM_NOTIFICATION, false)) {
            // Dismissed in the callback on every outcome, before the second lookup.
            final ProgressDialog progress = ProgressDialog.show(this, "Loading", "Please wait...");
            AccountManager.updateUserAccountsFromServer(this, new StringResponseHandler() {
                @Override
                public void handleResponse(String errorMessage, boolean noConnection) {
                    ViewHelper.dismissProgressDialog(progress);
                    // The error arguments are ignored: only this second lookup decides between
                    // showing the account and showing the error.
                    account = findAccount(accountId);
                    if (account == null) {
                        showLoadError();
                    } else {
                        showAccount(savedInstanceState);
                    }
                }
            });
        } else {
            // A stored account is required unless the screen came from a notification.
            showLoadError();
        }
    }

    /**
     * The quick links bar binds its views in onStart, and offline a refresh answers at once, so an
     * account shown from onCreate is refreshed from here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set before the check so that a showAccount run later (the notification path) starts the
        // refresh itself.
        postCreated = true;
        if (account != null) {
            refreshFromServer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("Newsfeed Screen");
    }

    /**
     * Hides the bar's container along with the bar, which in landscape is a column of its own.
     */
    public void setQuickLinksBarLandscapeVisibility(boolean visible) {
        quickLinksBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A database failure is treated like a missing account, so callers only ever check for null.
     */
    private Account findAccount(long accountId) {
        try {
            return Account.getDao().queryForId(accountId);
        } catch (SQLException e) {
            return null;
        }
    }

    private void showLoadError() {
        new AlertDialog.Builder(this)
                .setTitle("Error loading newsfeed")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog's only button closes the screen, since nothing can be shown
                        // without an account.
                        finish();
                    }
                })
                .show();
    }

    /**
     * Shows the stored header, quick links and posts; refreshFromServer then updates each.
     */
    private void showAccount(Bundle savedInstanceState) {
        populateHeader();

        // The bar first shows the stored quick links; refreshFromServer sets the account again
        // after the links update.
        quickLinksBarFragment.setAccount(account);

        RecyclerView recyclerView = findViewById(R.id.posts_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The saved state goes to the adapter, and the first load starts below.
        newsfeedAdapter = new NewsfeedAdapter(this, savedInstanceState, account);
        recyclerView.setAdapter(newsfeedAdapter);

        NewsfeedScrollListener scrollListener = new NewsfeedScrollListener(this, layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        ((AppBarLayout) findViewById(R.id.app_bar_layout)).addOnOffsetChangedListener(scrollListener);

        // The footer spins while the first page loads; later pages follow nextPageUrl on scroll.
        isRefreshing = true;
        // This first call shows the stored posts; the posts refresh callback calls it again to
        // show what the server returned.
        newsfeedAdapter.loadInitialData();
        if (postCreated) {
            refreshFromServer();
        }
    }

    private void refreshFromServer() {
        AccountManager.updatePostsFromServer(this, account, true, new ObjectResponseHandler<AccountManager.UpdatePostsData>() {
            @Override
            public void handleResponse(AccountManager.UpdatePostsData data, String errorMessage, boolean noConnection) {
                // Cleared whatever the outcome, so the footer stops spinning on failure as well.
                isRefreshing = false;
                if (data != null) {
                    nextPageUrl = data.nextPageUrl;
                }
                // Reloads from storage even on error, which then shows the same stored posts
                // again.
                newsfeedAdapter.loadInitialData();
            }
        });

        // The quick links are kept only for subscribed boxes, so the subscriptions are refreshed
        // before them. Each step runs whatever the previous one answered.
        AccountManager.updateAccountFromServer(this, account, new StringResponseHandler() {
            @Override
            public void handleResponse(String errorMessage, boolean noConnection) {
                try {
                    // Re-reads the account row so the header picks up what updateAccountFromServer
                    // stored; on failure the header is redrawn from the values already held.
                    Account.getDao().refresh(account);
                } catch (SQLException e) {
                }
                populateHeader();

                // The box manager takes the account id as a String.
                BoxManager.updateSubscribedBoxesFromServer(NewsfeedActivity.this, account.getId().toString(), new StringResponseHandler() {
                    @Override
                    public void handleResponse(String errorMessage, boolean noConnection) {
                        AccountManager.updateQuickLinksFromServer(NewsfeedActivity.this, account, new StringResponseHandler() {
                            @Override
                            public void handleResponse(String errorMessage, boolean noConnection) {
                                // The bar's fragment is gone once the screen is closing.
                                if (isFinishing()) {
                                    return;
                                }
                                quickLinksBarFragment.setAccount(account);
                                // Redraws the bar from the account just set.
                                quickLinksBarFragment.renderQuickLinks(null, false);
                            }
                        });
                    }
                });
            }
        });
    }

    private void populateHeader() {
        // The logo loads into logoImageView, with logoProgress passed along with it.
        ImageManager.getInstance().getEndPointImage(this, account.getLargeBoxLogoEndPoint(), logoImageView, logoProgress, false);
        headerLayout.setBackgroundColor(account.getColourObj(this));
        // The name is upper-cased both here and in the toolbar title below.
        accountNameTextView.setText(account.getName().toUpperCase());
        accountDescTextView.setText(account.getDesc());
        appBarTitleTextView.setText(account.getName().toUpperCase());
    }
}
