/*
 * Feeds a RecyclerView with one row per Account, read from the database ordered by sortOrder, and
 * picks each row's layout by whether the account has a latest post. When
 * DeviceScreenHelper.isAtLeastTablet7 holds, an extra padding row sits at position 0. getItemCount
 * then adds one, and getAccount and getItemViewType shift positions down by one, so every
 * position-to-account lookup must go through that shift. HomeFragment calls reloadData, which
 * calls back refreshEmptyState. Expanded-box flags are kept per account id: the adapter passes
 * itself as listener into every populate call, and onBoxExpanded sets the flags.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.view_holders.EmptyHomeViewHolder;
import com.au.talrevio.tiqbiz.activities.home.view_holders.HomeContentViewHolder;
import com.au.talrevio.tiqbiz.activities.home.view_holders.HomeViewHolder;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.Post;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements PostTextClickableSpan.OnBoxExpandedListener {
    /**
     * View type codes produced by getItemViewType and switched on when creating and binding rows;
     * HomeFragment compares against POST_ITEM_VIEW_TYPE to find rows that hold a post.
     */
    protected static final int EMPTY_ITEM_VIEW_TYPE = 0;
    protected static final int POST_ITEM_VIEW_TYPE = 1;
    protected static final int TOP_PADDING_VIEW_TYPE = 2;
    private final HomeFragment fragment;
    /**
     * Handed unchanged to every populate call; null on a first creation.
     */
    private final Bundle savedInstanceState;
    private List<Account> accounts = new ArrayList<Account>();
    /**
     * Account id to expanded flag; only true is ever stored, and a missing key means collapsed.
     */
    private Map<Long, Boolean> expandedAccountIdBoxes = new HashMap<>();

    public HomeAdapter(HomeFragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
        this.savedInstanceState = savedInstanceState;
    }

    /**
     * Called by HomeFragment.reloadUI just before reloadData, so a full reload collapses every
     * expanded box.
     */
    public void clearExpandedBoxIds() {
        expandedAccountIdBoxes.clear();
    }

    /**
     * Replaces the list with a fresh query. On SQLException the list becomes empty, and the change
     * is notified either way, as refreshEmptyState runs.
     */
    public void reloadData(boolean clearLogoCache) {
        try {
            accounts = Account.getDao().queryBuilder().orderBy("sortOrder", true).query();

            if (clearLogoCache) {
                for (Account oneAccount : accounts) {
                    // Only swipe-to-refresh passes true here, dropping each account's cached logo
                    // image.
                    oneAccount.clearAccountLogoImageCache(fragment.getActivity());
                }
            }

            notifyDataSetChanged();
        } catch (SQLException e) {
            accounts = new ArrayList<Account>();
            notifyDataSetChanged();
        }
        fragment.refreshEmptyState();
    }

    /**
     * Maps an adapter position to an account index: with the padding row, position 3 reads
     * accounts.get(2). Must not be called for the padding row at position 0.
     */
    public Account getAccount(int position) {
        if (DeviceScreenHelper.isAtLeastTablet7(fragment.getActivity())) {
            --position;
        }
        return accounts.get(position);
    }

    public int getAccountSize() {
        return accounts.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The padding row owns position 0; later positions step back one to index the account
        // list.
        if (DeviceScreenHelper.isAtLeastTablet7(fragment.getActivity())) {
            if (position == 0) {
                return TOP_PADDING_VIEW_TYPE;
            }
            --position;
        }

        // An account with no latest post gets the empty-cell layout.
        if (accounts.get(position).getLatestPost() == null) {
            return EMPTY_ITEM_VIEW_TYPE;
        }
        return POST_ITEM_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View view;

        switch (viewType) {
            case EMPTY_ITEM_VIEW_TYPE:
                view = fragment.getActivity().getLayoutInflater().inflate(R.layout.cell_home_account_empty, parent, false);
                viewHolder = new EmptyHomeViewHolder(view);
                break;
            case POST_ITEM_VIEW_TYPE:
                view = fragment.getActivity().getLayoutInflater().inflate(R.layout.cell_home_account, parent, false);
                viewHolder = new HomeContentViewHolder(view);
                break;
            case TOP_PADDING_VIEW_TYPE:
                view = fragment.getActivity().getLayoutInflater().inflate(R.layout.layout_vertical_padding, parent, false);
                viewHolder = new TopPaddingViewHolder(view);
                break;
            // getItemViewType yields only the three codes above, so this branch is not reached by
            // its output.
            default:
                viewHolder = null;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The type is recomputed from the position; the padding row matches no case and keeps its
        // inflated layout unbound.
        switch (getItemViewType(position)) {
            case EMPTY_ITEM_VIEW_TYPE:
                EmptyHomeViewHolder emptyHomeViewHolder = (EmptyHomeViewHolder) viewHolder;
                Account emptyHomeViewHolderAccount = getAccount(position);
                emptyHomeViewHolder.populate(fragment.getActivity(), emptyHomeViewHolderAccount, savedInstanceState, isAccountsBoxesExpanded(emptyHomeViewHolderAccount), this);
                break;
            case POST_ITEM_VIEW_TYPE:
                HomeViewHolder postsViewHolder = (HomeViewHolder) viewHolder;
                Account postsViewHolderAccount = getAccount(position);
                postsViewHolder.populate(fragment.getActivity(), postsViewHolderAccount, savedInstanceState, isAccountsBoxesExpanded(postsViewHolderAccount), this);
                break;
        }
    }


    @Override
    public int getItemCount() {
        // With 4 accounts on a tablet-sized screen this returns 5, the extra item being the
        // padding row.
        int size = accounts.size();
        if (DeviceScreenHelper.isAtLeastTablet7(fragment.getActivity())) {
            ++size;
        }
        return size;
    }

    private boolean isAccountsBoxesExpanded(Account account) {
        // The key check avoids unboxing a null Boolean from get.
        if (!expandedAccountIdBoxes.containsKey(account.getId())) {
            return false;
        }
        return expandedAccountIdBoxes.get(account.getId());
    }

    @Override
    public void onBoxExpanded(Post post) {
        // Marks the whole account of the post as expanded; the full data change rebinds every row
        // so populate receives the new flag.
        expandedAccountIdBoxes.put(post.getAccount().getId(), true);
        notifyDataSetChanged();
    }

    /**
     * Holds the vertical padding layout; it needs no binding.
     */
    private class TopPaddingViewHolder extends RecyclerView.ViewHolder {
        public TopPaddingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
