/*
 * Drives the profile screen's notification-sound controls through Robolectric and checks what
 * NotificationSoundHelper reports afterwards. Each test logs in the demo user and launches
 * ProfileActivity. It then uses chooseSource to open the source dialog and pick either the system
 * ringtone picker or the in-app sound list. Picker answers are fed back with receiveResult, and
 * list choices are confirmed with the dialog's positive button. The main looper is idled after
 * each confirmation so that posted work has run before the helper is read.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.helpers.NotificationSoundHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ProfileNotificationSoundsHelperTest extends AppTestBase {

    /**
     * A media-store content URI handed back as the picker's result; the first test expects the
     * helper to return exactly this URI.
     */
    private static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");

    /**
     * Set by each test at launch and read by chooseSource, so a test must launch before calling
     * it.
     */
    private ProfileActivity profile;

    /**
     * A picked ringtone, then one of the app's sounds after its previews (each stopping the last), is the sound the push service reads; the
     * switch turns sounds off. (On Android 8+ the notification channel's sound wins, so the posted notification has none.)
     */
    @Test
    public void chosenSoundIsTheOnePushesUseUntilSoundsAreOff() {
        logInDemoUser();
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));

        chooseSource("System sounds");
        // Choosing the system source must have started the ringtone picker for a result; the
        // pending request is taken here so its intent can be checked and answered.
        ShadowActivity.IntentForResult picker = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        // Answers that same request as if the user picked RINGTONE, which sends the URI through
        // the activity's result handling.
        shadowOf(profile).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RINGTONE));
        assertEquals(RINGTONE, NotificationSoundHelper.getSelectedNotificationSoundUri(context()));

        // Robolectric's player plays what it is told of: each sound lasts half a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Collects the shadow of each MediaPlayer created from here on, in creation order, so the
        // previews started by row taps can be inspected by index.
        List<ShadowMediaPlayer> previews = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> previews.add(shadow));
        chooseSource("FlexiBuzz sounds");
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = sounds.getListView();
        // Four rows, with the default sound at position 0, so the taps below at 1 and 2 pick the
        // second and third sounds.
        assertEquals("tiqbiz default, tiqbiz twice, tiqbiz 3 times, tiqbiz alert", labels(list));
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        // The first tap's preview has ended and the second's is playing, so each new preview stops
        // the one before.
        assertEquals(ShadowMediaPlayer.State.END, previews.get(0).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, previews.get(1).getState());
        // Confirming saves the last tapped row, position 2, which is the tiqbiz_3times raw
        // resource.
        sounds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("android.resource://" + context().getPackageName() + "/" + R.raw.tiqbiz_3times),
                NotificationSoundHelper.getSelectedNotificationSoundUri(context()));

        // A single click flips the switch, so sounds were on until this point.
        profile.findViewById(R.id.enable_notification_sounds_switch).performClick();
        assertFalse(NotificationSoundHelper.isNotificationSoundsEnabled(context()));
    }

    /** OK with no row tapped, a cancelled picker and a picker answer without a ringtone all keep the current sound. */
    @Test
    public void untouchedPicksKeepTheCurrentSound() {
        logInDemoUser();
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        // The sound before any change is the raw notification resource, and every later step must
        // leave this value in place.
        Uri sound = NotificationSoundHelper.getSelectedNotificationSoundUri(context());
        assertEquals(Uri.parse("android.resource://" + context().getPackageName() + "/" + R.raw.notification), sound);

        chooseSource("FlexiBuzz sounds");
        AlertDialog sounds = (AlertDialog) ShadowDialog.getLatestDialog();
        // The list opens with the current sound's row checked (position 0 here), so OK without a
        // tap keeps it.
        assertEquals(0, sounds.getListView().getCheckedItemPosition());
        sounds.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        chooseSource("System sounds");
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        // A cancelled picker that returns no data intent.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_CANCELED, null);
        chooseSource("System sounds");
        picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        // RESULT_OK, but with an empty Intent that has no picked-URI extra.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals(sound, NotificationSoundHelper.getSelectedNotificationSoundUri(context()));
    }

    /**
     * Opens the source dialog and taps the row whose label equals source. indexOf gives -1 when
     * nothing matches, so the label must be spelled exactly as the adapter shows it. Idling
     * afterwards lets the tap's handler run, which starts the picker or shows the next dialog.
     */
    private void chooseSource(String source) {
        profile.findViewById(R.id.change_notification_sounds_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, Arrays.asList(labels(list).split(", ")).indexOf(source), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Joins the adapter's items with ", " in order; for example, items a, b, c give "a, b, c".
     * chooseSource splits this same string to find a position, so a label that itself contains ",
     * " would shift the positions.
     */
    private static String labels(ListView list) {
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.append(i == 0 ? "" : ", ").append(list.getAdapter().getItem(i));
        }
        return labels.toString();
    }
}
