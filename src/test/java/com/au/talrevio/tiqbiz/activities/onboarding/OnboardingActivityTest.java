/*
 * Pages through onboarding with Next, finishes with Get started, and checks that a later
 * MainActivity launch goes to WelcomeActivity instead of onboarding.
 */
package com.au.talrevio.tiqbiz.activities.onboarding;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OnboardingActivityTest extends AppTestBase {

    /** Next through the four pages, Get started, and onboarding isn't shown again. */
    @Test
    public void nextThroughFourPagesThenGetStartedIsNotShownAgain() {
        OnboardingActivity onboarding = launch(OnboardingActivity.class, OnboardingActivity.newIntent(context()));
        ViewPager pager = onboarding.findViewById(R.id.view_pager);
        View next = onboarding.findViewById(R.id.next_button);
        View getStarted = onboarding.findViewById(R.id.get_started_button);
        // Four clicks from page 0 reach pages 1, 2 and 3; the fourth leaves the pager on its last
        // index, 3.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals(3, pager.getCurrentItem());
        waitUntil("Get started", () -> getStarted.getVisibility() == View.VISIBLE);

        getStarted.performClick();
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        // A fresh MainActivity with no logged-in user now goes to Welcome.
        launch(MainActivity.class, MainActivity.newIntent(context()));
        assertEquals(WelcomeActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
