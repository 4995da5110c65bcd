/*
 * Runs the main screen's four-page ViewPager and its tab bar as one object: it supplies the pages,
 * listens for page changes and wires each tab button to a page. A tap moves the pager, and the
 * pager's page-selected callback then tints the matching button. That callback also tells the old
 * and new root fragments that they lost or gained the tab. Root fragments are tracked in itemCache
 * only while the pager holds them, so tab callbacks reach just the live pages. The profile button
 * opens a separate activity instead of a page, and an optional conversation id is handed to the
 * chat page the first time it is built.
 */
package com.au.talrevio.tiqbiz.activities;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.home.HomeFragment;
import com.au.talrevio.tiqbiz.activities.notifications.NotificationsFragment;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneFragment;
import com.au.talrevio.tiqbiz.activities.profile.ProfileActivity;
import com.au.talrevio.tiqbiz.activities.search.SearchFragment;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;

import java.util.HashMap;
import java.util.Map;

public class TabBarAdapterListener extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Page positions. They must match the order used in getItem, getPageTitle and onPageSelected,
     * and getCount returns 4 to cover indices 0 to 3.
     */
    public static final int HOME_TAB_BAR_INDEX = 0;
    public static final int SEARCH_TAB_BAR_INDEX = 1;
    public static final int NOTIFICATIONS_TAB_BAR_INDEX = 2;
    public static final int ONE2ONE_TAB_BAR_INDEX = 3;

    private final MainActivity activity;
    private final ViewPager viewPager;
    private final ImageButton homeButton;
    private final ImageButton searchButton;
    private final ImageButton notificationsButton;
    private final ImageButton one2oneButton;
    private final ImageButton profileButton;
    /**
     * Maps each position to its live root fragment. It is filled in instantiateItem and emptied in
     * destroyItem, so a missing key means the pager does not currently hold that page.
     */
    private final Map<Integer, RootFragment> itemCache = new HashMap<>();
    /**
     * Index of the page that last received onTabBarTabSelected, so the next selection knows which
     * page to notify of the loss. It starts at 0 to match the home button selected in the
     * constructor.
     */
    private int selectedFragmentIndex = 0;
    /**
     * -1 means there is no conversation to open. Any other value is used once by getItem and then
     * reset.
     */
    private long conversationId = -1;

    public TabBarAdapterListener(final MainActivity activity, final ViewPager pager, final View tabbar) {
        this(activity, pager, tabbar, -1);
    }

    public TabBarAdapterListener(final MainActivity activity, final ViewPager pager, final View tabbar, final long conversationId) {
        super(activity.getSupportFragmentManager());

        this.activity = activity;
        this.viewPager = pager;
        this.conversationId = conversationId;
        this.homeButton = tabbar.findViewById(R.id.tab_bar_home);
        this.searchButton = tabbar.findViewById(R.id.tab_bar_search);
        this.notificationsButton = tabbar.findViewById(R.id.tab_bar_notifications);
        this.one2oneButton = tabbar.findViewById(R.id.tab_bar_one2one);
        this.profileButton = tabbar.findViewById(R.id.tab_bar_profile);

        this.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabBarButtonClicked(HOME_TAB_BAR_INDEX);
            }
        });

        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabBarButtonClicked(SEARCH_TAB_BAR_INDEX);
            }
        });

        this.notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabBarButtonClicked(NOTIFICATIONS_TAB_BAR_INDEX);
            }
        });

        this.one2oneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTabBarButtonClicked(ONE2ONE_TAB_BAR_INDEX);
            }
        });

        this.profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityHelper.startActivityWithAnimation(activity, ProfileActivity.newIntent(activity));
            }
        });

        // The adapter and listener are attached before the home button is tinted, so the bar
        // starts in step with page 0.
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
        setTabBarButtonSelected(this.homeButton);
    }

    private void onTabBarButtonClicked(int index) {
        // The index is read before moving. If the tapped tab is already shown, the pager does not
        // change page, so the fragment gets a separate re-tap callback instead.
        int oldFragmentIndex = this.viewPager.getCurrentItem();
        this.viewPager.setCurrentItem(index, true);
        if (oldFragmentIndex == index) {
            getFragment(index).onTabBarButtonClickedWhenTabAlreadySelected();
        }
    }

    private RootFragment getFragment(int index) {
        return itemCache.get(index);
    }

    public void setHomeTabSelected() {
        this.viewPager.setCurrentItem(HOME_TAB_BAR_INDEX, true);
    }

    private void setTabBarButtonSelected(ImageButton selectedButton) {
        MainActivity.showNetworkConnectionMonitorIfRequired();

        // All five buttons, profile included, are cleared before one is marked, so exactly one
        // button ends up selected and tinted.
        ImageButton[] buttons = new ImageButton[]{ this.homeButton, this.searchButton, this.notificationsButton, this.one2oneButton, this.profileButton };
        for (ImageButton button : buttons) {
            button.setSelected(false);
            button.clearColorFilter();
        }

        selectedButton.setSelected(true);
        ViewHelper.tintTbGreen(selectedButton);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The fragment manager may hand back a fragment it already holds rather than calling
        // getItem, so caching here catches both new and restored pages.
        RootFragment fragment = (RootFragment)super.instantiateItem(container, position);
        itemCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        itemCache.remove(position);
    }

    @Override
    public Fragment getItem(final int position) {
        switch(position) {
            case HOME_TAB_BAR_INDEX:
                return new HomeFragment();
            case SEARCH_TAB_BAR_INDEX:
                return new SearchFragment();
            case NOTIFICATIONS_TAB_BAR_INDEX:
                return new NotificationsFragment();
            case ONE2ONE_TAB_BAR_INDEX:
                One2oneFragment fragment;
                // Example: when built with conversation id 42, the first chat page opens
                // conversation 42. Because the id is then set to -1, a later rebuild of this page
                // creates a plain One2oneFragment.
                if (conversationId == -1) {
                    fragment = new One2oneFragment();
                } else {
                    fragment = One2oneFragment.newFragment(conversationId);
                }
                conversationId = -1;
                return fragment;
        }
        // Only reached for positions outside 0 to 3, which getCount never produces.
        return null;
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int fragmentPosition) {
        switch(fragmentPosition) {
            case HOME_TAB_BAR_INDEX:
                onPageSelected(this.homeButton);
                break;
            case SEARCH_TAB_BAR_INDEX:
                onPageSelected(this.searchButton);
                break;
            case NOTIFICATIONS_TAB_BAR_INDEX:
                onPageSelected(this.notificationsButton);
                break;
            case ONE2ONE_TAB_BAR_INDEX:
                onPageSelected(this.one2oneButton);
                break;
        }
    }

    private void onPageSelected(ImageButton imageButton) {
        setTabBarButtonSelected(imageButton);
        // The old page is looked up by the stored index and the new one by the pager's current
        // item. Either may be null if the pager has not instantiated it, in which case its
        // callback is skipped.
        RootFragment oldFragment = getFragment(this.selectedFragmentIndex);
        if (oldFragment != null) {
            oldFragment.onTabBarTabUnSelected();
        }
        RootFragment newFragment = getFragment(this.viewPager.getCurrentItem());
        if (newFragment != null) {
            newFragment.onTabBarTabSelected();
        }
        // Stored last, so the next selection notifies this page as the one losing the tab.
        this.selectedFragmentIndex = this.viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Hiding waits until the pager settles, so a keyboard opened on one page is dismissed once
        // a swipe or tab tap lands on another.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            // lets hide the keyboard
            ViewHelper.hideSoftKeyboard(this.activity, this.viewPager);
        }
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public CharSequence getPageTitle (int position) {
        switch(position) {
            case HOME_TAB_BAR_INDEX:
                return "Home";
            case SEARCH_TAB_BAR_INDEX:
                return "Search";
            case NOTIFICATIONS_TAB_BAR_INDEX:
                return "Notifications";
            case ONE2ONE_TAB_BAR_INDEX:
                return "Chat";
        }
        return "";
    }
}
