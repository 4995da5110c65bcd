package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.TBActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AnalyticsHelper;
import com.au.talrevio.tiqbiz.helpers.TBAppInfoHelper;

import org.threeten.bp.LocalDate;

public class AboutAppActivity extends TBActivity {
    public static Intent newIntent(Activity activity) {
        return new Intent(activity, AboutAppActivity.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsHelper.getInstance().logScreenName("About App Screen");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_app);
        setupAppBar("ABOUT");

        TextView tbVersionText = findViewById(R.id.app_version);
        tbVersionText.setText("Version " + TBAppInfoHelper.getTiqbizVersionNumber(this));

        LocalDate today = LocalDate.now();
        // The end year is read at creation time, so the screen keeps showing the year in which it
        // was opened.
        TextView copyrightText = findViewById(R.id.copyright_text_view);
        copyrightText.setText("\u00A92011-" + today.getYear());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selected item is not checked, so every menu item acts as up navigation and reports
        // the event as handled.
        NavUtils.navigateUpFromSameTask(this);
        ActivityHelper.addHideNavAnimation(this);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed so the animation applies to the finishing transition.
        ActivityHelper.addHideNavAnimation(this);
    }
}
