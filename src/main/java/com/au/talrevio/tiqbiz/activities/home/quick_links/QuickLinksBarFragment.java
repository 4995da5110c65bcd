/*
 * Shows a bar of quick-link buttons for one account, plus a calendar button that is shown only
 * when the account's calendar type is not NONE. Each link button is a QuickLinkButtonFragment
 * added to the quick_links_layout container. setAccount must be called before onActivityCreated,
 * because renderQuickLinks does nothing while account is null. The links come from the database,
 * sorted by sortOrder. On a configuration change their ids and button fragment tags are saved in
 * the Bundle, so the rebuild can find the buttons the framework restored and not add them a second
 * time. The host activity must be a NewsfeedActivity, which is told whether the bar is visible.
 */
package com.au.talrevio.tiqbiz.activities.home.quick_links;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import icepick.Icepick;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.newsfeed.NewsfeedActivity;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.model.dao.Account;
import com.au.talrevio.tiqbiz.model.dao.QuickLink;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class QuickLinksBarFragment extends Fragment {

    /**
     * Bundle key for the ids of the displayed quick links, in display order; renderQuickLinks
     * reads it back.
     */
    public static final String STATE_QUICK_LINK_IDS = "quick_links_view.quick_link_ids";
    /**
     * Bundle key for the tags of the button fragments, kept in the same order as the ids.
     */
    public static final String STATE_QUICK_LINK_FRAGMENTS_TAGS = "quick_links_view.button_fragment_tags";

    private Account account;
    /**
     * Links currently rendered, in the order their buttons were added; renderQuickLinks compares
     * them with a fresh query to decide whether to rebuild the buttons.
     */
    private List<QuickLink> quickLinks = new ArrayList<>();

    private QuickLinkButtonFragment calendarButtonFragment;

    /**
     * Holds one button fragment per entry in quickLinks, so the buttons can be removed when the
     * list changes.
     */
    private List<QuickLinkButtonFragment> quickLinkButtonFragments = new ArrayList<>();
    private LinearLayout quickLinksLayout;
    private ProgressBar quickLinksProgress;
    private View calendarSeparator;

    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_quick_links_bar, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Icepick.restoreInstanceState(this, savedInstanceState);

        // The calendar button is found by id in the child fragment manager, whereas the link
        // buttons are added to the activity's support fragment manager.
        calendarButtonFragment = (QuickLinkButtonFragment) getChildFragmentManager().findFragmentById(R.id.quicklink_calendar_button);
        calendarSeparator = getView().findViewById(R.id.calendar_separator);
        quickLinksLayout = getView().findViewById(R.id.quick_links_layout);
        quickLinksProgress = getView().findViewById(R.id.quick_links_progress);

        // Passing false keeps the icon caches; on first creation the Bundle is null, so the
        // restore branch is skipped.
        renderQuickLinks(savedInstanceState, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Icepick.saveInstanceState(this, outState);

        // Ids are stored as ints and cast back to long for the DAO lookup on restore.
        ArrayList<Integer> quickLinkIds = new ArrayList<>();
        for (QuickLink quickLink : quickLinks) {
            quickLinkIds.add(quickLink.getId().intValue());
        }
        outState.putIntegerArrayList(STATE_QUICK_LINK_IDS, quickLinkIds);

        ArrayList<String> fragmentTags = new ArrayList<>();
        for (QuickLinkButtonFragment quickLinkButtonFragment : quickLinkButtonFragments) {
            fragmentTags.add(quickLinkButtonFragment.getFragmentTag());
        }
        outState.putStringArrayList(STATE_QUICK_LINK_FRAGMENTS_TAGS, fragmentTags);
    }

    /**
     * Clears the icon image cache of each link in quickLinks, and only when isForced is true; it
     * acts on whatever quickLinks holds at the time of the call.
     */
    private void clearIconCache(boolean isForced) {
        if (isForced) {
            for (QuickLink quickLink : quickLinks) {
                quickLink.clearQuickLinkIconImageCache(getActivity());
            }
        }
    }

    /**
     * Restores the previous list and fragments if a Bundle is given, then queries the current
     * links and replaces the buttons only when the list differs. It then sets the calendar button,
     * the bar's visibility and its portrait width. Passing isForced as true also clears the links'
     * icon caches.
     */
    public void renderQuickLinks(Bundle savedInstanceState, boolean isForced) {
        if (account == null) {
            return;
        }
        // Restoring the old list lets the comparison below see the list as unchanged after a
        // configuration change, so the restored button fragments are kept rather than added again.
        if (savedInstanceState != null) {
            quickLinks = new ArrayList<>();
            List<Integer> quickLinkIds = savedInstanceState.getIntegerArrayList(STATE_QUICK_LINK_IDS);
            for (int quickLinkId : quickLinkIds) {
                try {
                    QuickLink quickLink = QuickLink.getDao().queryForId((long) quickLinkId);
                    // Links deleted since the save, or whose lookup throws, are dropped; the list
                    // gets shorter, which forces a rebuild.
                    if (quickLink != null) {
                        quickLinks.add(quickLink);
                    }
                } catch (SQLException ignored) {
                }
            }

            clearIconCache(isForced);

            quickLinkButtonFragments.clear();

            List<String> fragmentTags = savedInstanceState.getStringArrayList(STATE_QUICK_LINK_FRAGMENTS_TAGS);
            if (fragmentTags != null) {
                for (String fragmentTag : fragmentTags) {
                    // Looked up in this fragment's own manager by the tag each button was added
                    // with.
                    QuickLinkButtonFragment quickLinkButtonFragment = (QuickLinkButtonFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                    quickLinkButtonFragments.add(quickLinkButtonFragment);
                }
            }
        }

        // The query below runs synchronously, so the progress bar can be hidden at once.
        quickLinksProgress.setVisibility(View.GONE);

        List<QuickLink> oldQuickLinks = new ArrayList<>(quickLinks);
        quickLinks = getQuickLinks(account);

        // Example: old [A,B] and new [A,C] differ at index 1, so every button is replaced; [A,B]
        // against [A,B] leaves the buttons as they are.
        if (haveQuickLinksChanged(oldQuickLinks, quickLinks)) {

            // Each old button is removed in its own transaction before the container's views are
            // cleared.
            for (QuickLinkButtonFragment quickLinkButtonFragment : quickLinkButtonFragments) {
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(quickLinkButtonFragment);
                fragmentTransaction.commit();
            }

            quickLinksLayout.removeAllViews();

            clearIconCache(isForced);

            quickLinkButtonFragments.clear();

            for (int i = 0; i < quickLinks.size(); i++) {
                QuickLink quickLink = quickLinks.get(i);
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                QuickLinkButtonFragment quickLinkButtonFragment = new QuickLinkButtonFragment();
                quickLinkButtonFragment.setQuickLink(quickLink);
                quickLinkButtonFragment.setAccount(account);
                // Only the last button gets the footer margin, and only in landscape; with three
                // links that is index 2.
                boolean showFooterMargin = DeviceScreenHelper.isLandscape(getActivity()) && (i == quickLinks.size() - 1);
                quickLinkButtonFragment.setShowFooter(showFooterMargin);
                // The tag from getFragmentTag is what onSaveInstanceState stores, so the button
                // can be found again after a restore.
                fragmentTransaction.add(R.id.quick_links_layout, quickLinkButtonFragment, quickLinkButtonFragment.getFragmentTag());
                fragmentTransaction.commit();
                quickLinkButtonFragments.add(quickLinkButtonFragment);
            }
        }

        calendarButtonFragment.setAccount(account);
        // The separator is shown or hidden together with the calendar button.
        if (account.getAccountCalendarType() == Account.AccountCalendarType.NONE) {
            calendarButtonFragment.setButtonVisibility(false);
            calendarSeparator.setVisibility(View.GONE);
        } else {
            calendarButtonFragment.setButtonVisibility(true);
            calendarSeparator.setVisibility(View.VISIBLE);
        }

        // Stops here if there is no root view, because the visibility and width steps below act on
        // it.
        if (getView() == null) {
            return;
        }

        NewsfeedActivity newsfeedActivity = (NewsfeedActivity) getActivity();

        // The bar is hidden only when there are no links and no calendar, so a calendar button
        // alone keeps it visible.
        if (quickLinks.size() == 0 && account.getAccountCalendarType() == Account.AccountCalendarType.NONE) {
            getView().setVisibility(View.GONE);
            newsfeedActivity.setQuickLinksBarLandscapeVisibility(false);
        } else {
            getView().setVisibility(View.VISIBLE);
            newsfeedActivity.setQuickLinksBarLandscapeVisibility(true);

            // just ensure that the quicklinks bar in portrait mode is still fluid if using a large phone or small tablet (ie. the scroll view is working)
            if (DeviceScreenHelper.isPortrait(getActivity()) && DeviceScreenHelper.isAtLeastTablet7(getActivity())) {
                float quickLinkButtonWidth = getResources().getDimension(R.dimen.quick_links_button_width);
                float scrollviewContentLayoutWidth = getResources().getDimension(R.dimen.scroll_view_content_layout_width);
                // Example: 3 links at 80px, with 1dp as 2px, give 3*80+80+2 = 322px. With a
                // content width of 400 the bar is set to 400. With a screen width of 1200 it is
                // set to 322, and above the screen width it matches the parent.
                float sumWidth = (quickLinks.size() * quickLinkButtonWidth) + quickLinkButtonWidth + DeviceScreenHelper.convertDpToPx(getActivity(), 1);

                LinearLayout quickLinkBarLayout = getView().findViewById(R.id.quick_link_bar_layout);
                LinearLayout.LayoutParams quickLinkBarLayoutParams = (LinearLayout.LayoutParams) quickLinkBarLayout.getLayoutParams();

                if(sumWidth < scrollviewContentLayoutWidth){
                    quickLinkBarLayoutParams.width = (int) scrollviewContentLayoutWidth;
                } else if(sumWidth > DeviceScreenHelper.getScreenWidth(getActivity())){ // should never fall to here but just in case
                    quickLinkBarLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                } else{
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    quickLinkBarLayoutParams.width = (int) (sumWidth + 0.5);
                }
                quickLinkBarLayout.setLayoutParams(quickLinkBarLayoutParams);
            }
        }
    }

    /**
     * Returns the account's links that are not marked deleted, ascending by sortOrder; a null
     * account or an SQLException gives an empty list.
     */
    private List<QuickLink> getQuickLinks(Account account) {
        List<QuickLink> result = new ArrayList<>();
        if (account == null) {
            return result;
        }

        try {
            result = QuickLink.getDao().queryBuilder()
                    .orderBy("sortOrder", true)
                    .where()
                    .eq("account_id", account.getId())
                    .and()
                    .eq("deleted", false)
                    .query();
        } catch (SQLException e) {
        }

        return result;
    }

    /**
     * The check depends on order: equal sizes and equals at every index mean unchanged, so a
     * reordered list counts as changed.
     */
    private boolean haveQuickLinksChanged(List<QuickLink> oldQuickLinks, List<QuickLink> newQuickLinks) {
        if (oldQuickLinks.size() != newQuickLinks.size()) {
            return true;
        }
        for (int i = 0; i < oldQuickLinks.size(); i++) {
            if (!oldQuickLinks.get(i).equals(newQuickLinks.get(i))) {
                return true;
            }
        }
        return false;
    }
}
