/*
 * Shows a four-page swipeable introduction and records in preferences that the user has finished
 * it. A static check compares the stored version with the current one, so callers can decide
 * whether to launch this screen. One inner object is both the pager's adapter and its page-change
 * listener. It creates one fragment per page, and on each page change it redraws the dot
 * indicators and cross-fades between the Next and Get Started buttons. Next moves one page
 * forward. Get Started stores the version and opens the main screen.
 */
package com.au.talrevio.tiqbiz.activities.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.DeviceScreenHelper;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;

public class OnboardingActivity extends TBActivity {

    /**
     * Marks onboarding as seen. needToShowOnboarding tests for inequality, so raising this number
     * makes users who stored an older value see the screens again.
     */
    private static final long CURRENT_ONBOARDING_VERSION = 1;
    private static final String ONBOARDING_VERSION_PREF_KEY = "onboarding.version";

    private ViewPagerAdapterListener adapterListener;
    private ViewPager viewPager;

    private Button nextButton;
    private Button getStartedButton;

    /**
     * getCount returns this array's length, so the pager has four pages. The four slots, the four
     * lookups in onCreate and the four branches of getItem must change together.
     */
    private ImageView[] viewPagerIndicators = new ImageView[4];

    public static Intent newIntent(Context context) {
        return new Intent(context, OnboardingActivity.class);
    }

    public static boolean needToShowOnboarding(Context context) {
        // With nothing stored the default is -1, which differs from 1, so a fresh install returns
        // true until getStartedAction saves the version.
        long version = TBPreferences.getLong(context, ONBOARDING_VERSION_PREF_KEY, -1);
        return version != CURRENT_ONBOARDING_VERSION;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        hideStatusBar();

        nextButton = findViewById(R.id.next_button);
        getStartedButton = findViewById(R.id.get_started_button);

        viewPagerIndicators[0] = findViewById(R.id.indicator_1_image_view);
        viewPagerIndicators[1] = findViewById(R.id.indicator_2_image_view);
        viewPagerIndicators[2] = findViewById(R.id.indicator_3_image_view);
        viewPagerIndicators[3] = findViewById(R.id.indicator_4_image_view);

        // Set status bar to be dark green
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int darkgreen = ViewHelper.darkenColor(ViewHelper.getTbGreenColor(), 0.3f);
            // setStatusBarColor exists only from API 21, which is why this sits behind the
            // Lollipop check. Older devices keep the theme's status bar colour.
            getWindow().setStatusBarColor(darkgreen);
        }

        viewPager = findViewById(R.id.view_pager);
        // Nothing here focuses a dot or sets which button is visible, so the starting state for
        // page 0 comes from the layout until the first page change.
        adapterListener = new ViewPagerAdapterListener(getSupportFragmentManager());
        viewPager.setAdapter(adapterListener);
        viewPager.addOnPageChangeListener(adapterListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.getInstance().logScreenName("Onboarding Screen");
    }

    public void nextAction(View v) {
        // With four pages the last index is 3, so pressing Next on page 3 does nothing and no
        // out-of-range item is requested.
        if (viewPager.getCurrentItem() == adapterListener.getCount() - 1) {
            // cannot go further
            return;
        }

        // The smooth scroll fires onPageSelected, which updates the dots and buttons. This method
        // only moves the page.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    public void getStartedAction(View v) {
        // Set version
        TBPreferences.setLong(this, ONBOARDING_VERSION_PREF_KEY, CURRENT_ONBOARDING_VERSION);

        // The version is written before navigating, so the next needToShowOnboarding call returns
        // false. This activity does not call finish itself.
        ActivityHelper.showMainActivity(this);
    }

    private class ViewPagerAdapterListener extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        public ViewPagerAdapterListener(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions run from 0 to getCount() - 1. The default branch serves position 3.
            switch (position) {
                case 0:
                    // On tablets of at least 7 inches held in landscape, the description stays on
                    // one line. Otherwise a newline breaks it after the first two sentences.
                    if (DeviceScreenHelper.isAtLeastTablet7(OnboardingActivity.this) &&
                            DeviceScreenHelper.isLandscape(OnboardingActivity.this)) {
                        return OnboardingFragment.newFragment(R.drawable.onboarding_4,
                                "CONNECT",
                                "Search for your school, club, business or organisation. Add them.  " +
                                        "You're ready to go.");
                    } else {
                        return OnboardingFragment.newFragment(R.drawable.onboarding_4,
                                "CONNECT",
                                "Search for your school, club, business or organisation. Add them.  \n" +
                                        "You're ready to go.");
                    }
                case 1:
                    return OnboardingFragment.newFragment(R.drawable.onboarding_2,
                            "SELECT",
                            "Filter the information that is relevant to you within your school, club, business, " +
                                    "or organisation.");
                case 2:
                    return OnboardingFragment.newFragment(R.drawable.onboarding_1,
                            "NOTIFICATIONS",
                            "Receive information and calendar events from schools, clubs, businesses or " +
                                    "organisations you connect with.");
                default:
                    return OnboardingFragment.newFragment(R.drawable.onboarding_3,
                            "CONVERSE",
                            "Chat directly with your school, club, business or organisation.");
            }
        }

        @Override
        public int getCount() {
            return viewPagerIndicators.length;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Do nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Reset the dots
            for (ImageView indicator : viewPagerIndicators) {
                // Every dot is reset first, then only the one at position is focused. Indexing by
                // position works because the page count equals the array length.
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.pager_view_indicator));
            }
            // Set the focus on the correct dot
            viewPagerIndicators[position].setImageDrawable(getResources().getDrawable(R.drawable.pager_view_indicator_focused));

            // Are we on the last page?
            if (position == 3 && getStartedButton.getVisibility() != View.VISIBLE) {
                crossFadeButtons(nextButton, getStartedButton);
            } else if (nextButton.getVisibility() != View.VISIBLE) {
                crossFadeButtons(getStartedButton, nextButton);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Do nothing
        }

        private void crossFadeButtons(final Button fromButton, final Button toButton) {

            // Fades the outgoing button over 500 ms. The end listener then fades the incoming one
            // over another 500 ms, so a full swap takes about a second.
            final ViewPropertyAnimator anim = fromButton.animate().alpha(0).setDuration(500);
            anim.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    fromButton.setVisibility(View.GONE);
                    // Alpha is zeroed before making the button visible, so it starts from
                    // transparent rather than appearing at full opacity.
                    toButton.setAlpha(0);
                    toButton.setVisibility(View.VISIBLE);
                    toButton.animate().alpha(1).setDuration(500).start();

                    // View.animate() returns the same animator each time for a view. Without
                    // clearing, this listener would fire again when fromButton is later faded back
                    // in, and would hide it at the end.
                    anim.setListener(null);
                }
            }).start();
        }
    }
}
