/*
 * Tests the profile picture flow: choosing a gallery picture or taking a camera photo, cropping,
 * uploading, saving to the gallery and clearing. Native graphics mode makes bitmaps decode and
 * compress for real, so pixels can be read. choose() taps the avatar and picks a labelled option,
 * and the picker or camera answer is then fed back through the activity's shadow. crop() plays the
 * crop screen by cutting a square from the prepared file, and avatarColour() reads the shown
 * avatar until it turns red, while the server's photos map shows what was uploaded.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.au.talrevio.tiqbiz.AppTestBase;
import com.au.talrevio.tiqbiz.R;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAvatarHelperTest extends AppTestBase {

    /**
     * The content address the gallery answer points at; each test registers the bytes the resolver
     * returns for it.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/42");
    /** The server's own picture for user 1, before any upload. */
    private static final int DEFAULT_AVATAR = 0xFF3D5A7F;

    /**
     * Kept so that the recreate test can rebuild the same screen.
     */
    private ActivityController<ProfileActivity> controller;
    private ProfileActivity profile;

    /** A gallery picture, through the crop screen, is uploaded and shows; Clear removes it on the server. */
    @Test
    public void pickedPictureIsUploadedAndShowsUntilCleared() throws Exception {
        logInDemoUser();
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        // The screen first shows the server's default picture.
        waitUntil("the server's picture", () -> avatarColour() == DEFAULT_AVATAR);

        choose("Choose existing");
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // A 900 by 700 red PNG is served for the picked address.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(picture(Color.RED, 900, 700)));
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        crop();

        waitUntil("the uploaded picture", () -> avatarColour() == Color.RED);
        Bitmap uploaded = BitmapFactory.decodeByteArray(server.data().photos.get(1L), 0, server.data().photos.get(1L).length);
        // The upload is 500 by 500, although crop() returns a square as wide as the prepared
        // picture's shorter side.
        assertEquals(500, uploaded.getWidth());
        assertEquals(500, uploaded.getHeight());

        choose("Clear");
        // Clearing also removes the server's photo, so the avatar goes back to the default.
        waitUntil("the server's picture again", () -> avatarColour() == DEFAULT_AVATAR);
        assertNull(server.data().photos.get(1L));
    }

    /** A camera photo goes the same way, and once storage may be written it is also saved to the gallery. */
    @Test
    public void cameraPhotoIsUploadedAndSavedToTheGallery() throws Exception {
        ShadowActivity.IntentForResult capture = takePhoto();
        // The camera answers with no data intent, because the photo is already at the output
        // address takePhoto wrote to.
        shadowOf(profile).receiveResult(capture.intent, Activity.RESULT_OK, null);
        crop();
        waitUntil("the uploaded photo", () -> avatarColour() == Color.RED);

        // After the upload, the screen asks for storage permission with request code 9838.
        assertEquals(9838, shadowOf(profile).getLastRequestedPermission().requestCode);
        // Granting it saves the photo into the external images collection as a JPEG.
        profile.onRequestPermissionsResult(9838, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowContentResolver.InsertStatement saved = shadowOf(context().getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
        assertEquals("image/jpeg", saved.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
    }

    /** A camera photo still arrives when the screen was recreated while the camera app was in front. */
    @Test
    public void cameraPhotoArrivesAfterTheScreenIsRecreated() throws Exception {
        takePhoto();
        profile = controller.recreate().get();
        // The new instance did not start the capture itself, so the result is handed to
        // onActivityResult directly rather than through the shadow's record of started activities.
        profile.onActivityResult(1002, Activity.RESULT_OK, null);
        crop();
        waitUntil("the uploaded photo", () -> avatarColour() == Color.RED);
    }

    /** Logs in, opens the screen on a device with a camera, takes a photo and lets the camera write it. */
    private ShadowActivity.IntentForResult takePhoto() throws Exception {
        logInDemoUser();
        PackageManager packageManager = context().getPackageManager();
        // With a camera feature and an activity that resolves the capture intent, the take-photo
        // option can start it.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(packageManager).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        controller = Robolectric.buildActivity(ProfileActivity.class, ProfileActivity.newIntent(context())).setup();
        profile = controller.get();

        choose("Take photo");
        ShadowActivity.IntentForResult capture = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Writes a 1600 by 1200 red PNG to the EXTRA_OUTPUT address the screen gave the camera, as
        // a camera app would.
        try (OutputStream out = context().getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(picture(Color.RED, 1600, 1200));
        }
        return capture;
    }

    /**
     * No connection, an odd or cancelled picker answer, an unreadable picture, a crop error and a refused permission
     * are told (or, for a cancel, pass silently); clearing a picture the server does not have counts as done.
     */
    @Test
    public void failedStepsAreToldAndUploadNothing() throws Exception {
        logInDemoUser();
        profile = launch(ProfileActivity.class, ProfileActivity.newIntent(context()));
        ConnectivityManager connectivity = context().getSystemService(ConnectivityManager.class);
        // Kept so the connection can be restored for the later steps.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Offline, tapping the avatar shows the alert at once.
        profile.findViewById(R.id.avatar_image_button).performClick();
        assertEquals("Not connected / You must be connected to the internet to update your profile picture", latestDialog());
        shadowOf(connectivity).setActiveNetworkInfo(connected);

        choose("Choose existing");
        Intent gallery = shadowOf(profile).getNextStartedActivityForResult().intent;
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        // A cancel shows no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
        // A result that is neither OK nor cancelled is told as unreadable.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_FIRST_USER, null);
        assertEquals(" / Could not read image", latestDialog());

        // Three bytes that are no image, so preparing the crop fails.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(PICKED));
        waitUntil("the unreadable picture", () -> " / Could not prepare image to be cropped".equals(latestDialog()));

        // A crop answer with code 404 and an "error" extra shows the exception's message.
        profile.onActivityResult(6709, 404, new Intent().putExtra("error", new IllegalStateException("Crop failed")));
        assertEquals(" / Crop failed", latestDialog());
        profile.onRequestPermissionsResult(9838, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission not granted / Cannot save image to Gallery if permission not granted", latestDialog());

        // Nothing was uploaded in this test, so the server has no photo to clear.
        choose("Clear");
        waitUntil("the avatar", () -> profile.findViewById(R.id.avatar_progress).getVisibility() == View.GONE && avatarColour() == DEFAULT_AVATAR);
        // The latest dialog is still the picture chooser, so no error alert followed.
        assertEquals("Change profile picture / ", latestDialog());
        assertNull(server.data().photos.get(1L));
    }

    /** The crop screen (request 6709) gets the prepared picture, and answers as it does with the square it cut and wrote. */
    private void crop() throws Exception {
        // The prepared file is written before the crop screen starts, so the test waits for that
        // start.
        waitUntil("the crop screen", () -> shadowOf(profile).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(6709, crop.requestCode);
        Bitmap source = BitmapFactory.decodeFile(crop.intent.getData().getPath());
        // The square is cut from the top-left corner using the shorter side, so a 1600 by 1200
        // source gives 1200 by 1200.
        int side = Math.min(source.getWidth(), source.getHeight());
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = new FileOutputStream(output.getPath())) {
            // JPEG at quality 90 shifts the colour slightly, which avatarColour() rounds off.
            Bitmap.createBitmap(source, 0, 0, side, side).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The answer carries the output address in EXTRA_OUTPUT.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private void choose(String option) {
        profile.findViewById(R.id.avatar_image_button).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are matched by label; if none matches, nothing is clicked and the looper is still
        // idled.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling runs what the item click posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] picture(int colour, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG keeps the colour exact until crop() re-encodes it as JPEG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /** The centre pixel of the avatar the screen shows, with JPEG's small shifts rounded off; 0 while none shows. */
    private int avatarColour() {
        Drawable drawable = ((ImageButton) profile.findViewById(R.id.avatar_image_button)).getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            // 0 never equals Color.RED or DEFAULT_AVATAR, so waits go on while no bitmap shows.
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // A pixel with red above 240 and green and blue below 16, such as red 254, green 1, blue
        // 3, counts as Color.RED; others come back unchanged, so the default is compared exactly.
        return Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16 ? Color.RED : pixel;
    }
}
