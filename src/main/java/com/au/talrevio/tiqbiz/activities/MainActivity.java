/*
 * Hosts the tabbed main screen: a ViewPager driven by TabBarAdapterListener, a shared error
 * banner, and unread badges for notifications and one2one conversations. onCreate builds the views
 * and creates three local receivers, onResume registers them, and onPause unregisters them. On
 * each resume the user is sent to onboarding, the migration screen or the welcome screen; only
 * when none of these applies is data refreshed from the server. A session-expiry broadcast shows a
 * single alert whose OK button logs out. Activity results go to HomeFragment and the image picker
 * helper, and a granted storage permission saves the avatar bitmap.
 */
package com.au.talrevio.tiqbiz.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.common.ErrorBannerLayoutHelper;
import com.au.talrevio.tiqbiz.activities.home.HomeFragment;
import com.au.talrevio.tiqbiz.activities.onboarding.OnboardingActivity;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneDetailImagePickerHelper;
import com.au.talrevio.tiqbiz.activities.one2one.One2oneFragment;
import com.au.talrevio.tiqbiz.fcm.FCMHelper;
import com.au.talrevio.tiqbiz.fcm.TBRegistrationIntentService;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.managers.MigrationManager;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;
import com.au.talrevio.tiqbiz.model.managers.TBNotificationManager;
import com.au.talrevio.tiqbiz.model.managers.UserManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.IOException;
import java.sql.SQLException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.b.a.LayoutHelper;

public class MainActivity extends TBActivity
{
    private static final String INTENT_PARAM_ONE2ONE_CONVERSATION_ID = "conversation_id";
    private static final String TAG = MainActivity.class.getName();
    /**
     * Static, so the flag is shared by every MainActivity instance; while one expiry alert is
     * showing, any further expiry broadcasts are ignored.
     */
    private static boolean isDisplayingSessionTimeoutAlert = false;

    /**
     * Static, so showNetworkConnectionMonitorIfRequired can reach the banner without an instance.
     * It hides TBActivity's instance field of the same name, which stays null here, so only this
     * helper gets the onPause and onResume calls.
     */
    public static ErrorBannerLayoutHelper errorBannerLayoutHelper;

    private TabBarAdapterListener tabBarAdapterListener;
    private ViewPager viewPager;
    private BroadcastReceiver sessionExpiredReceiver;
    /**
     * -1 when the activity was started without a conversation id extra.
     */
    private long conversationId;
    private BroadcastReceiver notificationsUpdatedReceiver;
    private BroadcastReceiver one2oneConversationsUpdatedReceiver;
    /**
     * Bitmap written by saveToGallery. This class never assigns it; it is saved once
     * onRequestPermissionsResult sees storage permission granted.
     */
    public Bitmap avatarBitmapToSaveToGallery;
    /**
     * Null until imagePickerSetConversation runs; onActivityResult checks for that, but
     * imagePickerShowOptions does not.
     */
    private One2oneDetailImagePickerHelper imagePickerHelper;


    @Override
    protected void onPause() {

        super.onPause();

        if (MainActivity.errorBannerLayoutHelper != null) {
            MainActivity.errorBannerLayoutHelper.onPause();
        }

        // Pairs with the registrations in onResume, so the receivers only run while this screen is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.sessionExpiredReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.notificationsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.one2oneConversationsUpdatedReceiver);
    }


    public static Intent newIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * With this extra present, each onResume of a logged-in user switches to the one2one tab.
     */
    public static Intent newIntent(Context context, long conversationId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(INTENT_PARAM_ONE2ONE_CONVERSATION_ID, conversationId);
        return intent;
    }

    /**
     * Does nothing until a MainActivity has been created and has set the static helper.
     */
    public static void showNetworkConnectionMonitorIfRequired() {
        if (MainActivity.errorBannerLayoutHelper != null) {
            MainActivity.errorBannerLayoutHelper.showNetworkConnectionMonitorIfRequired();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        LayoutHelper.applyPadding(this, 20, 30);

        View tab_bar_layout = this.findViewById(R.id.tab_bar_layout);

        this.viewPager = findViewById(R.id.pager);
        // Keeps three pages on each side of the current one alive, so their fragments are not
        // destroyed while the user switches tabs.
        this.viewPager.setOffscreenPageLimit(3);

        // Reads the conversation id passed in by newIntent(context, conversationId), falling back
        // to -1 when it is absent.
        this.conversationId = this.getIntent().getLongExtra(INTENT_PARAM_ONE2ONE_CONVERSATION_ID, -1);

        this.tabBarAdapterListener = new TabBarAdapterListener(this, this.viewPager,tab_bar_layout, this.conversationId);

        //Check status of Google Play Services
        if (this.checkPlayServices()) {

            //Start Intent to register device with FCM
            Intent intent = new Intent(this, TBRegistrationIntentService.class);
            this.startService(intent);
        }

        RelativeLayout error_banner_layout = this.findViewById(R.id.error_banner_layout);
        // Each onCreate replaces the static helper, so it always points at the banner of the most
        // recently created MainActivity.
        MainActivity.errorBannerLayoutHelper = new ErrorBannerLayoutHelper(this, error_banner_layout);

        this.sessionExpiredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // A second expiry broadcast that arrives while the alert is up returns here, so
                // the user is never shown two alerts.
                if (MainActivity.isDisplayingSessionTimeoutAlert) return;

                MainActivity.isDisplayingSessionTimeoutAlert = true;

                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Your session has expired")
                        .setMessage("Please log in again")
                        // Only OK logs out and clears the flag: Back or an outside tap would leave
                        // it set and silence every later expiry.
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The progress dialog is dismissed in the logout callback whatever
                                // the result, including when there is no connection.
                                final ProgressDialog progress = ProgressDialog.show(MainActivity.this, "Logging out", "Please wait...");

                                UserManager.logout(MainActivity.this, new StringResponseHandler(){
                                    @Override
                                    public void handleResponse(String responseObject, boolean noConnection) {

                                        ViewHelper.dismissProgressDialog(progress);
                                        // Cleared only after logout finishes, so a later expiry in
                                        // a new session can show the alert again.
                                        MainActivity.isDisplayingSessionTimeoutAlert = false;
                                        ActivityHelper.showWelcomeActivity(MainActivity.this);
                                    }
                                });
                            }
                        }).show();
            }
        };


        // Sets the badge once before the receiver below is registered in onResume; after that,
        // broadcasts keep it up to date.
        this.updateUnreadNotifications();

        this.notificationsUpdatedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                MainActivity.this.updateUnreadNotifications();
            }
        };

        // Same as the notifications badge: an initial count now, then updates through the
        // receiver.
        this.updateUnreadOne2oneConversations();

        this.one2oneConversationsUpdatedReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                MainActivity.this.updateUnreadOne2oneConversations();
            }
        };

        // Register the FCM id with the server for logged in users
        if (UserManager.isUserLoggedIn(this) == true)
        {
            FCMHelper.registerRegistrationIdWithServer(this, new StringResponseHandler() {
                @Override
                public void handleResponse(String responseObject, boolean noConnection) {
                    // result is ignored
                }
            });
        }
    }

    public int getSelectedPageIndex() {
        return this.viewPager.getCurrentItem();
    }

    private void updateUnreadNotifications()
    {
        TextView textView = this.findViewById(R.id.notifications_unread_text_view);

        long count = TBNotificationManager.getUnreadCount(this);

        // Example: a count of 3 shows "3" and makes the badge visible; a count of 0 hides it
        // entirely rather than showing "0".
        textView.setText("" + count);

        int visibility = count > 0 ? View.VISIBLE : View.GONE;
        textView.setVisibility(visibility);


        // Refreshes the launcher icon badge each time an unread count may have changed.
        FCMHelper.updateAppIconBadgeCount(this);
    }

    private void updateUnreadOne2oneConversations()
    {
        TextView textView = this.findViewById(R.id.one2_one_unread_text_view);

        try
        {
            // Counts conversation rows that are unread and not marked deleted, so deleted
            // conversations never add to the badge.
            long count = One2oneConversation.getDao()
                    .queryBuilder()
                    .where()
                    .eq("unread", true)
                    .and()
                    .eq("deleted", false)
                    .countOf();

            textView.setText("" + count);
            textView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
        catch (SQLException e)
        {
            // If the query fails, the badge is hidden rather than left showing an old number.
            textView.setVisibility(View.GONE);
        }

        FCMHelper.updateAppIconBadgeCount(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (MainActivity.errorBannerLayoutHelper != null) {
            MainActivity.errorBannerLayoutHelper.onResume();
        }

        // These action strings must match exactly the ones the senders broadcast, or the receivers
        // never fire.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.sessionExpiredReceiver, new IntentFilter("ConnectionChangedReceiver.session_expired"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.notificationsUpdatedReceiver, new IntentFilter("NotificationManager.unread_count_updated"));
        // One receiver is registered under two actions; the single unregisterReceiver call in
        // onPause removes both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.one2oneConversationsUpdatedReceiver, new IntentFilter("One2oneManager.conversations_updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.one2oneConversationsUpdatedReceiver, new IntentFilter("One2oneManager.conversation_message_sent"));

        // Checked in order: onboarding first, then the migration, then login. Server refreshes run
        // only when none of the three redirects applies.
        if (OnboardingActivity.needToShowOnboarding(this) == true)
        {
            ActivityHelper.showOnboardingActivity(this);
        }
        else if (MigrationManager.shouldMigrateUserFromTiqbiz5ToTiqbiz6(this) == true)
        {
            // Users upgrading from Tiqbiz 5 are sent to the migration screen
            ActivityHelper.showTiqbiz6MigrationActivity(this);
        }
        else if (UserManager.isUserLoggedIn(this) == false)
        {
            ActivityHelper.showWelcomeActivity(this);
        }
        else
        {
            // The result is ignored here; this only shows the Play Services dialog again on each
            // resume while the problem remains.
            this.checkPlayServices();

            // conversationId keeps its launch value for the life of the activity, so each resume
            // of an activity launched with an id selects the one2one tab again.
            if (this.conversationId != -1)
                this.viewPager.setCurrentItem(TabBarAdapterListener.ONE2ONE_TAB_BAR_INDEX);

            // Trigger unread notifications to get updated
            TBNotificationManager.updateUnreadNotificationsFromServer(this, new StringResponseHandler()
            {
                @Override
                public void handleResponse(String responseObject, boolean noConnection)
                {
                    // no need to do anything here
                }
            });

            One2oneManager.updateConversationsFromServer(this, new StringResponseHandler()
            {
                @Override
                public void handleResponse(String responseObject, boolean noConnection)
                {
                    // no need to do anything here
                }
            });
        }
    }


    // MARK: - Google Play services

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Request code given to the resolution dialog; onActivityResult has no separate handling
        // for it.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false. Resolvable errors get Google's fix dialog,
        // and all others get a plain alert.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {

                new AlertDialog.Builder(this)
                        .setTitle("Google Play Services not installed")
                        .setMessage("Some features won't be available without Google Play services, such as push notifications and location services.")
                        .setPositiveButton("OK", null).show();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from any tab other than Home first returns to the Home tab; only Back on the Home
        // tab leaves the activity.
        if (this.viewPager.getCurrentItem() != TabBarAdapterListener.HOME_TAB_BAR_INDEX)
        {
            this.tabBarAdapterListener.setHomeTabSelected();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The Home list's newsfeed is started from this activity (request 5000), so
        // FragmentActivity never routes its result to the fragment.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        // Every result is passed to the picker, not just its own; only activities that have set a
        // conversation have a picker.
        if (this.imagePickerHelper != null) {
            this.imagePickerHelper.handleOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Storage permission request for saving to the gallery
        if (requestCode == One2oneFragment.WRITE_STORAGE_REQUEST_CODE)
        {
            // An empty grantResults means the request was interrupted, and it is treated the same
            // as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                this.saveToGallery();
            }
            else
            {
                new AlertDialog.Builder(this)
                        .setTitle("Permission not granted")
                        .setMessage("Cannot save image to Gallery if permission not granted")
                        .setPositiveButton("OK", null).show();
            }
        }
    }

    public void saveToGallery()
    {
        try
        {
            // Any IOException from the save is turned into an alert rather than passed to the
            // caller.
            BitmapHelper.saveImageToGallery(this, this.avatarBitmapToSaveToGallery, null);
        }
        catch (IOException e)
        {
            new AlertDialog.Builder(this)
                    .setTitle("Could not save to gallery")
                    .setPositiveButton("OK", null).show();
        }
    }

    public void imagePickerSetConversation(One2oneConversation conversation, One2oneFragment delegate)
    {
        this.imagePickerHelper = new One2oneDetailImagePickerHelper(this, conversation, delegate);
    }

    public void imagePickerShowOptions() {
        // imagePickerSetConversation must be called first; until then imagePickerHelper is null.
        this.imagePickerHelper.showImagePickerOptions();
    }
}
