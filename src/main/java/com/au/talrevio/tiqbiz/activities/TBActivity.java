/*
 * Base activity for the app's screens. It reports every resume and pause to TBApplication for
 * foreground tracking, locks portrait when the resource flag says so, and adds exit animations to
 * back and up navigation. It also manages the audio player: when a stream is loaded it pads the
 * bottom of the content view by the player height, and again on player shown or hidden broadcasts.
 * Screens built with hidesAudioPlayer hide the player instead. Subclasses choose these behaviours
 * through the three-flag constructor.
 */
package com.au.talrevio.tiqbiz.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.activities.common.ErrorBannerLayoutHelper;
import com.au.talrevio.tiqbiz.activities.common.ImagePreviewActivity;
import com.au.talrevio.tiqbiz.helpers.ActivityHelper;
import com.au.talrevio.tiqbiz.helpers.AudioPlayerHelper;

public class TBActivity extends AppCompatActivity
{
    /**
     * Extra key for a parent class name; this class only reads parentClassName and never fills it
     * from the intent.
     */
    protected static final String INTENT_PARAM_PARENT_CLASS_NAME = "parent_class_name";

    /**
     * Null unless a subclass calls setupErrorBannerLayout; onPause and onResume skip it when null.
     */
    protected ErrorBannerLayoutHelper errorBannerLayoutHelper;
    /**
     * Created only when hidesAudioPlayer is false; onResume returns early when it is null.
     */
    private BroadcastReceiver audioPlayerReceiver;
    protected String parentClassName;
    protected boolean showBackAnimations;
    protected boolean showAudioPlayerOnDestroyIfStreamLoaded;
    protected boolean hidesAudioPlayer;

    public TBActivity()
    {
        // Defaults: back animations on, audio player not hidden, player shown again on destroy if
        // a stream is loaded.
        this(true, false, true);
    }

    @Override
    protected void onDestroy() {

        // Runs before super.onDestroy, so closing a screen brings the player back when a stream is
        // loaded.
        if (this.showAudioPlayerOnDestroyIfStreamLoaded == true)
            this.showAudioPlayerIfStreamLoaded();

        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        ((TBApplication)this.getApplication()).onActivityPaused(this);

        if (this.errorBannerLayoutHelper != null)
        {
            this.errorBannerLayoutHelper.onPause();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.audioPlayerReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.audioPlayerReceiver);
    }

    /**
     * The flags are read in onCreate, onDestroy, onBackPressed and onOptionsItemSelected, so they
     * must be set here, before any lifecycle call.
     */
    public TBActivity(boolean showBackAnimations, boolean hidesAudioPlayer, boolean showAudioPlayerOnDestroyIfStreamLoaded)
    {
        this.showBackAnimations = showBackAnimations;
        this.hidesAudioPlayer = hidesAudioPlayer;
        this.showAudioPlayerOnDestroyIfStreamLoaded = showAudioPlayerOnDestroyIfStreamLoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lock orientation to portrait via a resource bool
        if (this.getResources().getBoolean(R.bool.portrait_only) == true)
        {
            // ImagePreviewActivity is exempt and can still rotate while other screens stay
            // portrait.
            if (this instanceof ImagePreviewActivity == false)
            {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // A screen that hides the player gets no receiver, so player shown or hidden broadcasts
        // never change its padding.
        if (this.hidesAudioPlayer == true)
        {
            this.hideAudioPlayer();
        }
        else
        {
            // Pads the content view to match the current player state before showing the player,
            // so content is not left under it.
            this.handleAudioPlayerResize();
            this.showAudioPlayerIfStreamLoaded();

            this.audioPlayerReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // Re-reads whether a stream is loaded and pads or clears the bottom padding to
                    // match.
                    TBActivity.this.handleAudioPlayerResize();
                }
            };
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        ((TBApplication)this.getApplication()).onActivityResumed(this);

        if (this.errorBannerLayoutHelper != null)
        {
            this.errorBannerLayoutHelper.onResume();
        }

        // Screens that hide the player never created the receiver.
        if (this.audioPlayerReceiver == null)
            return;

        // The same receiver is registered for both actions; unregisterReceiver in onPause removes
        // both registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.audioPlayerReceiver, new IntentFilter("AudioPlayerManager.shown"));
        LocalBroadcastManager.getInstance(this).registerReceiver(this.audioPlayerReceiver, new IntentFilter("AudioPlayerManager.hidden"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Manually handle the up button - if we have a parent class name, start that
        // activity instead of doing the normal up navigation
        if (item.getItemId() == android.R.id.home)
        {
            // A null or empty parentClassName skips straight to the default up handling below.
            if (TextUtils.isEmpty(this.parentClassName) == false)
            {
                try
                {
                    // Needs a fully qualified class name; if it cannot be found, the code falls
                    // through to the default handling.
                    Class<?> klass = Class.forName(this.parentClassName);
                    Intent parentActivityIntent = new Intent(this, klass);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance in the task and
                    // closes the activities above it, rather than stacking a new copy.
                    parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    this.startActivity(parentActivityIntent);

                    if (this.showBackAnimations == true)
                    {
                        ActivityHelper.addHideNavAnimation(this);
                    }

                    return true;
                }
                catch (ClassNotFoundException e)
                {
                    // fall through to the default handling
                }
            }

            // When back animations are off, the up button falls through to
            // super.onOptionsItemSelected.
            if (this.showBackAnimations == true)
            {
                // Depends on a parent activity being declared for this activity in the manifest.
                NavUtils.navigateUpFromSameTask(this);

                ActivityHelper.addHideNavAnimation(this);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        if (this.showBackAnimations == true)
        {
            // Added after super.onBackPressed has finished the activity, so the exit transition
            // replaces the default one.
            ActivityHelper.addHideNavAnimation(this);
        }
    }

    protected Toolbar setupAppBar()
    {
        Toolbar toolbar = this.findViewById(R.id.tb_toolbar);

        this.setSupportActionBar(toolbar);
        // The layout must contain tb_toolbar; after setSupportActionBar, the support action bar is
        // that toolbar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return toolbar;
    }

    protected void setupAppBar(String title)
    {
        Toolbar toolbar = this.setupAppBar();
        // The title goes into a custom TextView inside the toolbar, not into the action bar's own
        // title.
        TextView titleTextView = toolbar.findViewById(R.id.tb_toolbar_title);
        titleTextView.setText(title);
    }

    protected void hideStatusBar()
    {
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void showStatusBar()
    {
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    protected void setupErrorBannerLayout(int layoutResource)
    {
        RelativeLayout error_banner_layout = findViewById(layoutResource);
        this.errorBannerLayoutHelper = new ErrorBannerLayoutHelper(this, error_banner_layout);
    }

    private void handleAudioPlayerResize()
    {
        this.resizeRootViewForAudioPlayer(AudioPlayerHelper.hasStreamLoaded());
    }

    private void resizeRootViewForAudioPlayer(boolean pad)
    {
        // android.R.id.content holds the setContentView layout; bottom padding ends the content
        // above the player.
        View root = this.getWindow().getDecorView().findViewById(android.R.id.content);

        if (pad == true)
            root.setPadding(0, 0, 0, AudioPlayerHelper.getPlayerHeight(this));
        else
            root.setPadding(0, 0, 0, 0);
    }

    // MARK: - Utility

    public void hideAudioPlayer()
    {
        this.resizeRootViewForAudioPlayer(false);

        AudioPlayerHelper.setVisibility(false);
    }

    public void showAudioPlayerIfStreamLoaded()
    {
        // Nothing changes when no stream is loaded, so any padding and player visibility are left
        // as they are.
        if (AudioPlayerHelper.hasStreamLoaded() == false)
            return;

        this.resizeRootViewForAudioPlayer(true);

        AudioPlayerHelper.setVisibility(true);
    }
}
