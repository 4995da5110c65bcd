package com.au.talrevio.tiqbiz.helpers;

import android.app.Activity;
import android.content.Intent;

import com.au.talrevio.tiqbiz.activities.MainActivity;
import com.au.talrevio.tiqbiz.activities.migration.MigrationActivity;
import com.au.talrevio.tiqbiz.activities.onboarding.OnboardingActivity;
import com.au.talrevio.tiqbiz.activities.welcome.WelcomeActivity;

/**
 * Starts the app's screens with its navigation transitions.
 */
public class ActivityHelper {

    // Constants
    // ===========================================================

    /**
     * The show* screens replace the whole task. MainActivity routes again on every resume, so a
     * screen left below them would bounce the user straight back.
     */
    private static final int NEW_TASK_FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    private ActivityHelper() {
        // Intentionally blank
    }

    // Methods
    // ===========================================================

    public static void startActivityWithAnimation(Activity activity, Intent intent) {
        activity.startActivity(intent);
        addShowNavAnimation(activity);
    }

    /**
     * The result comes back to the activity's own onActivityResult.
     */
    public static void startActivityForResultWithAnimation(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
        addShowNavAnimation(activity);
    }

    /**
     * The reverse of the forward transition, for finishing, back and up.
     */
    public static void addHideNavAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void disableNavAnimation(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static void showMainActivity(Activity activity) {
        showAsNewTask(activity, MainActivity.newIntent(activity));
    }

    public static void showWelcomeActivity(Activity activity) {
        showAsNewTask(activity, WelcomeActivity.newIntent(activity));
    }

    public static void showOnboardingActivity(Activity activity) {
        showAsNewTask(activity, OnboardingActivity.newIntent(activity));
    }

    public static void showTiqbiz6MigrationActivity(Activity activity) {
        showAsNewTask(activity, MigrationActivity.newIntent(activity));
    }

    private static void showAsNewTask(Activity activity, Intent intent) {
        intent.addFlags(NEW_TASK_FLAGS);
        startActivityWithAnimation(activity, intent);
    }

    private static void addShowNavAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
