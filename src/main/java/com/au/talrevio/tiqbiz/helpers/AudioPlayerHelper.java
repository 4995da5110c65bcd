/*
 * Keeps one stream and its bar in static fields that every method shares, so the process holds at
 * most one stream at a time. playWithUrl calls stop first, then builds the bar and a MediaPlayer,
 * starts preparing the stream asynchronously and shows the bar. onPrepared starts playback and
 * enables play/pause. An error, a failed open or the Stop button all go through stop, which
 * releases the player, removes the bar and clears the fields. setVisibility is the only place the
 * window is added or removed.
 */
package com.au.talrevio.tiqbiz.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.model.dao.QuickLink;
import com.au.talrevio.tiqbiz.views.TBButton;
import com.au.talrevio.tiqbiz.views.TBTextView;

import java.io.IOException;

/**
 * The app-wide player of an audio stream quick link. A MediaPlayer streams the link while a bar
 * with the stream's name, play/pause and stop is drawn over the app in an overlay window.
 * Showing and hiding the bar is broadcast locally, so TBActivity can pad its content by
 * getPlayerHeight while a stream is loaded.
 */
public class AudioPlayerHelper {
    private static final String TAG = AudioPlayerHelper.class.getCanonicalName();

    // Constants
    // ===========================================================

    private static final String AUDIO_PLAYER_SHOWN_NOTIF = "AudioPlayerManager.shown";
    /**
     * Receivers must register for these exact action strings; they go out only through the local
     * broadcast manager.
     */
    private static final String AUDIO_PLAYER_HIDDEN_NOTIF = "AudioPlayerManager.hidden";

    /**
     * Sets both the window height and getPlayerHeight, so the padding an activity adds matches the
     * bar; at a density of 2.0 it is 112 px.
     */
    private static final int PLAYER_HEIGHT_DP = 56;
    private static final int PLAYER_PADDING_DP = 8;
    private static final int PLAYER_BACKGROUND_COLOR = Color.rgb(51, 51, 51);

    // Fields
    // ===========================================================

    private static Context appContext;
    private static MediaPlayer mediaPlayer;
    private static View playerView;
    private static Button playPauseButton;
    /**
     * True only while playerView is attached to the window manager; it keeps each addView paired
     * with one removeView.
     */
    private static boolean playerShown;

    private AudioPlayerHelper() {
        // Intentionally blank
    }

    // Methods
    // ===========================================================

    /**
     * True from playWithUrl until the stream is stopped or fails.
     */
    public static boolean hasStreamLoaded() {
        return mediaPlayer != null;
    }

    public static int getPlayerHeight(Context context) {
        return DeviceScreenHelper.convertDpToPx(context, PLAYER_HEIGHT_DP);
    }

    /**
     * Shows the bar if a stream is loaded, or hides it. The stream keeps playing while the bar is
     * hidden. Only a change is broadcast.
     */
    public static void setVisibility(boolean visible) {
        // A bar with no stream loaded is never shown, and a repeat call while shown does nothing,
        // so each broadcast marks a real change.
        if (visible && hasStreamLoaded() && !playerShown) {
            getWindowManager().addView(playerView, createWindowLayoutParams());
            playerShown = true;
            sendBroadcast(AUDIO_PLAYER_SHOWN_NOTIF);
        } else if (!visible && playerShown) {
            getWindowManager().removeView(playerView);
            playerShown = false;
            sendBroadcast(AUDIO_PLAYER_HIDDEN_NOTIF);
        }
    }

    /**
     * Replaces any stream playing with this one, shows the bar, and starts playing once the stream
     * is ready. The overlay permission must already be granted.
     */
    public static void playWithUrl(Activity activity, String url, QuickLink quickLink) {
        // Must run before playerView is replaced, or the old bar would stay attached with no
        // reference left to remove it and the old player would keep streaming.
        stop();

        // The static fields and the overlay outlive the activity, so they use the application
        // context.
        appContext = activity.getApplicationContext();
        playerView = createPlayerView(appContext, quickLink.getName());

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                // The button starts disabled, so play/pause cannot reach a player that is not
                // prepared yet.
                playPauseButton.setEnabled(true);
                playPauseButton.setText("Pause");
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Log.w(TAG, "Audio stream failed: " + what + ", " + extra);
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true;
            }
        });

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not open audio stream " + url, e);
            // The bar was never added, so stop's hide step does nothing; the return keeps a stream
            // that failed to open from showing a bar.
            stop();
            return;
        }

        setVisibility(true);
    }

    /**
     * Ends the stream and removes the bar.
     */
    private static void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // The bar is removed while playerView still points at it; clearing the field first would
        // leave removeView nothing to act on.
        setVisibility(false);
        playerView = null;
        playPauseButton = null;
    }

    private static void togglePlayPause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playPauseButton.setText("Play");
        } else {
            mediaPlayer.start();
            playPauseButton.setText("Pause");
        }
    }

    private static View createPlayerView(Context context, String streamName) {
        int padding = DeviceScreenHelper.convertDpToPx(context, PLAYER_PADDING_DP);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, 0, padding, 0);
        layout.setBackgroundColor(PLAYER_BACKGROUND_COLOR);

        TextView nameTextView = new TBTextView(context);
        nameTextView.setText(streamName);
        nameTextView.setTextColor(Color.WHITE);
        nameTextView.setSingleLine(true);
        nameTextView.setEllipsize(TextUtils.TruncateAt.END);
        // Width 0 with weight 1 gives the name all the space the two buttons leave, cut with an
        // ellipsis.
        layout.addView(nameTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        // Enabled once the stream is ready to play.
        playPauseButton = new TBButton(context);
        playPauseButton.setText("Play");
        playPauseButton.setEnabled(false);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayPause();
            }
        });
        layout.addView(playPauseButton);

        Button stopButton = new TBButton(context);
        stopButton.setText("Stop");
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stop();
            }
        });
        layout.addView(stopButton);

        return layout;
    }

    private static WindowManager.LayoutParams createWindowLayoutParams() {
        // From Oreo on, app overlay windows must use TYPE_APPLICATION_OVERLAY; older versions take
        // TYPE_PHONE.
        @SuppressWarnings("deprecation")
        int type = AndroidHelper.deviceAtLeastOreo() ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY :
                WindowManager.LayoutParams.TYPE_PHONE;

        // Not focusable, so key input stays with the app's own windows while the bar still takes
        // its taps.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getPlayerHeight(appContext),
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = Gravity.BOTTOM;
        return layoutParams;
    }

    private static WindowManager getWindowManager() {
        return (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
    }

    private static void sendBroadcast(String action) {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(action));
    }
}
