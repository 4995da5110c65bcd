/*
 * Lets the user pick a notification sound from the profile screen and turn notification sounds on
 * or off. A first dialog offers two sources: system sounds, which opens the platform ringtone
 * picker for the notification type, or bundled sounds, shown as a single-choice list that plays a
 * preview of each tapped entry. The system picker replies asynchronously, so the owning activity
 * must forward its onActivityResult to handleOnActivityResult, which matches the request code and
 * stores the picked URI. A bundled sound is stored only when OK is pressed, and every read and
 * write of the choice goes through NotificationSoundHelper.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ProgressBar;

import com.au.talrevio.tiqbiz.helpers.NotificationSoundHelper;
import com.au.talrevio.tiqbiz.model.dao.TiqbizNotificationSound;

import java.util.ArrayList;
import java.util.List;

public class ProfileNotificationSoundsHelper {

    /**
     * Request code that ties the picker launch in showNotificationSoundsOptions to the check in
     * handleOnActivityResult; results carrying any other code are ignored.
     */
    private static final int SYSTEM_SOUND_SELECTED = 1001;

    /**
     * The owning activity serves as the context for the dialogs, the media players and the stored
     * settings, and it launches the picker.
     */
    private final ProfileActivity activity;

    public ProfileNotificationSoundsHelper(final ProfileActivity activity) {
        this.activity = activity;
    }

    public void showNotificationSoundsOptions() {
        new AlertDialog.Builder(activity)
                .setTitle("Pick notification sound")
                .setItems(new String[]{"System sounds", "FlexiBuzz sounds"}, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // which is the index in the items array: 0 is system sounds and anything
                          // else is the bundled list.
                          if (which == 0) {
                              Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select ringtone for notifications:");
                              // The silent entry is hidden and a default entry is shown; the
                              // existing URI makes the picker preselect the sound stored now.
                              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
                              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, NotificationSoundHelper.getSystemNotificationSoundUri(activity));
                              intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                              // The answer arrives in the activity's onActivityResult, not here,
                              // so handleOnActivityResult must be called from there.
                              activity.startActivityForResult(intent, SYSTEM_SOUND_SELECTED);
                          } else {
                              showDefaultTiqbizNotificationsPicker();
                          }
                      }
                })
                .setPositiveButton("Cancel", null)
                .show();
    }

    private void showDefaultTiqbizNotificationsPicker() {
        // A list is used so the anonymous listeners can change the value while the variable stays
        // final; index 0 holds the latest tapped position, and -1 means nothing was tapped yet.
        final List<Integer> selected = new ArrayList<>();
        selected.add(-1);

        // Holds at most one preview: each tap removes the old player before adding the new one.
        final List<MediaPlayer> mediaPlayers = new ArrayList<>();

        new AlertDialog.Builder(activity)
                .setTitle("Pick FlexiBuzz sounds")
                .setSingleChoiceItems(NotificationSoundHelper.getAllLabels(), NotificationSoundHelper.getTiqbizNotificationSound(activity).getId(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Inserting at index 0 keeps get(0) the newest tap; older entries stay in
                        // the list but are never read.
                        selected.add(0, which);

                        // The previous preview is stopped, released and dropped before a new one
                        // starts, so two sounds never overlap.
                        if (mediaPlayers.size() != 0) {
                            if (mediaPlayers.get(0).isPlaying()) {
                                mediaPlayers.get(0).stop();
                            }
                            mediaPlayers.get(0).release();
                            mediaPlayers.remove(0);
                        }

                        // parse maps the tapped list position back to a sound, whose raw resource
                        // is then created and started right away.
                        TiqbizNotificationSound tiqbizNotificationSound = NotificationSoundHelper.parse(which);
                        mediaPlayers.add(MediaPlayer.create(activity, tiqbizNotificationSound.getRawSoundId()));
                        mediaPlayers.get(0).start();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The preview still held ends with the dialog, however it closes.
                        if (mediaPlayers.size() != 0) {
                            mediaPlayers.get(0).release();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // For example, opening the list and pressing OK without a tap leaves -1,
                        // so the stored sound is kept; tapping position 2 and then OK stores 2.
                        if (selected.get(0) != -1) {
                            NotificationSoundHelper.setTiqbizNotificationSound(activity, selected.get(0));
                        }
                    }
                })
                .show();
    }

    public void handleOnActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A cancelled picker returns a result other than RESULT_OK, so the stored URI is left
        // untouched.
        if (requestCode == SYSTEM_SOUND_SELECTED && resultCode == activity.RESULT_OK) {
            final Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A missing picked URI also leaves the previous choice in place.
            if (ringtoneUri != null) {
                NotificationSoundHelper.setSystemNotificationSoundUri(activity, ringtoneUri);
            }
        }
    }

    /**
     * The setting is written at once; the progress bar is only visual feedback, shown for a fixed
     * 500 ms and not tied to any work finishing.
     */
    public void onEnableNotificationSoundsChanged(final ProgressBar progressBar, final boolean enabledSounds) {
        progressBar.setVisibility(View.VISIBLE);
        NotificationSoundHelper.setNotificationSoundsEnabled(activity, enabledSounds);
        // A Handler built with no arguments uses the calling thread's looper, so this method must
        // run on the main thread for the view change to be legal.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 500);
    }
}
