/*
 * Robolectric tests of the image preview screen, driven through its intents, its options menu and
 * touch events. open() launches the preview on two image endpoints at index 1 and blocks until the
 * page for the second holds a decoded bitmap. pick() then opens the share item's list dialog and
 * clicks a row: position 0 saves and position 1 shares. The activity field is shared, so open() or
 * a test's own launch must run before pick(). Results are read from Robolectric shadows: started
 * activities, toasts, dialogs, content resolver inserts and permission requests.
 */
package com.au.talrevio.tiqbiz.activities.common;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.au.talrevio.tiqbiz.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class ImagePreviewActivityTest extends AppTestBase {

    /**
     * Assigned by open() or by a test's own launch; pick() reads it, so it has to be set first.
     */
    private ImagePreviewActivity activity;

    /** The post's two images, opened at the second, once it has come from the server. */
    private PhotoView open() {
        // Index 1 selects the second endpoint, so the pager should open on the image ending in
        // 202.
        activity = launch(ImagePreviewActivity.class, ImagePreviewActivity.newIntent(context(),
                Arrays.asList("businesses/1/attachments/201", "businesses/1/attachments/202"), 1,
                "Riverside Primary School", "Sports day photos", MainActivity.class.getName()));
        PhotoView photo = null;
        // Matches on each fragment's endpoint argument rather than on fragment order, so the right
        // page is found whichever pages the manager holds.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getString("image_end_point").endsWith("/202")) {
                photo = fragment.getView().findViewById(R.id.photo_view);
            }
        }
        // Copied into an effectively final local because the lambda below cannot capture photo,
        // which the loop reassigns.
        PhotoView shown = photo;
        // The download is asynchronous, and until the bitmap is decoded and set the drawable is
        // not a BitmapDrawable, so the size checks must wait for this.
        waitUntil("the image", () -> shown.getDrawable() instanceof BitmapDrawable);
        return shown;
    }

    /**
     * Position and id are both the option, so 0 is Save and 1 is Share, as the tests use them.
     */
    private void pick(int option) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_item));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
    }

    /**
     * Sends a down and an up at one point 50 ms apart, then idles the main looper for a second so
     * that tap handling posted with a delay, such as a single-tap confirmation, has run before the
     * caller reads the toolbar.
     */
    private static void tap(PhotoView photo) {
        long now = SystemClock.uptimeMillis();
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The images come from the server in pages from the given index; a tap toggles full screen; Save puts the shown image in the gallery. */
    @Test
    public void showsServerImagesFromIndexTapTogglesFullScreenAndSaveStoresImage() {
        PhotoView photo = open();
        // The pager must honour the index passed to newIntent.
        assertEquals(1, ((ImagePreviewViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        // The decoded bitmap must have the served image's full 480 by 640 pixels.
        assertEquals(480, shown.getWidth());
        assertEquals(640, shown.getHeight());
        // Records the starting state instead of assuming one; the first tap must flip it and the
        // second must flip it back.
        boolean toolbarShown = activity.getSupportActionBar().isShowing();
        tap(photo);
        assertNotEquals(toolbarShown, activity.getSupportActionBar().isShowing());
        tap(photo);
        assertEquals(toolbarShown, activity.getSupportActionBar().isShowing());

        // Granted before the save so that the save runs straight through; the refusal path is
        // covered by the last test.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0);
        // The save finishes asynchronously, and the toast is the signal that the insert has been
        // made.
        waitUntil("the save", () -> "Image saved".equals(ShadowToast.getTextOfLatestToast()));
        // get(0) relies on the save being the first insert of this test.
        ShadowContentResolver.InsertStatement insert = Shadows.shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/jpeg", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** Share: the shown image leaves the app as a JPEG that the receiving app can read. */
    @Test
    public void shareSendsShownImageAsReadableJpeg() throws Exception {
        open();
        // As Android does for an app targeting SDK 24 or later: a file:// URI leaving the app throws
        StrictMode.enableDeathOnFileUriExposure();
        try {
            pick(1);
            waitUntil("the chooser", () -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        } finally {
            StrictMode.disableDeathOnFileUriExposure();
        }
        // The started activity is a chooser, so the send intent itself is the one wrapped in its
        // EXTRA_INTENT.
        Intent send = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading the URI back through the content resolver shows that another app can open it and
        // that it decodes to the full-size image.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertEquals(480, sent.getWidth());
            assertEquals(640, sent.getHeight());
        }
    }

    /** Share: an image opened with no subtitle, as its contract allows, is sent; an image the server lacks is told. */
    @Test
    public void shareWithoutSubtitleSendsAndAMissingImageIsTold() {
        // Uses the single-endpoint newIntent with a null subtitle; the share must still reach the
        // chooser.
        activity = launch(ImagePreviewActivity.class, ImagePreviewActivity.newIntent(context(),
                "businesses/1/attachments/201", "Riverside Primary School", null, MainActivity.class.getName()));
        pick(1);
        waitUntil("the chooser", () -> Shadows.shadowOf(activity).getNextStartedActivity() != null);

        // Endpoint 299 is one the stub server has no image for.
        activity = launch(ImagePreviewActivity.class, ImagePreviewActivity.newIntent(context(),
                "businesses/1/attachments/299", "Riverside Primary School", null, MainActivity.class.getName()));
        pick(1);
        // The error dialog has no title, so its "title / message" text begins with " / ".
        waitUntil("the error", () -> " / Could not load image".equals(latestDialog()));
        // Peeks without consuming: no chooser may have been started for the missing image.
        assertNull(Shadows.shadowOf(activity).peekNextStartedActivity());
    }

    /** Save without the storage permission: it asks, a refusal gives the code's message. */
    @Test
    public void saveWithoutPermissionAsksAndRefusalSaysSo() {
        open();
        // No permission has been granted in this test, so Save must ask for it instead of saving.
        pick(0);
        waitUntil("the request", () -> Shadows.shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system prompt, so the denial is delivered straight to the
        // activity's callback.
        activity.onRequestPermissionsResult(9838, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        // No toast shows that nothing was saved after the refusal.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
