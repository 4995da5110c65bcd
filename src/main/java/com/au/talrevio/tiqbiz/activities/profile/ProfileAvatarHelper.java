/*
 * Drives the choice of a profile picture. A dialog offers the camera (only when the device reports
 * one), the gallery, or clearing the picture. A chosen image is decoded, rotated by the angle
 * BitmapHelper reads for it, saved, sent to a square crop screen and finally scaled before the
 * listener receives it. The host activity must forward onActivityResult to handleOnActivityResult,
 * and its state saving and restoring to saveState and restoreState. This is needed because every
 * screen is started through the host, and the camera file URI must survive the host being
 * recreated. cameraRawUri also tells avatarPicked whether the image came from the camera.
 */
package com.au.talrevio.tiqbiz.activities.profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.FileHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;

public class ProfileAvatarHelper {
    /**
     * The camera, gallery and Crop.REQUEST_CROP results all arrive through the same switch, so
     * these codes must not collide with one another.
     */
    private static final int CAMERA_REQUEST = 1002;
    private static final int GALLERY_REQUEST = 1003;

    /**
     * FINAL_AVATAR_FILE_NAME is a temp-file prefix, to which createTempFile appends a unique part,
     * and SCALED_ROTATED_FILE_NAME is the name handed to BitmapHelper.saveBitmap for the rotated
     * image.
     */
    private static final String FINAL_AVATAR_FILE_NAME = "avatar";
    private static final String SCALED_ROTATED_FILE_NAME = "scaled";
    private static final String STATE_KEY_CAMERA_RAW_URI = "avatar.camera_raw_uri";

    private final Activity activity;
    private final AvatarHelperListener listener;
    /**
     * The plain file URI where the camera writes its photo; it is set before the camera starts and
     * cleared when the gallery is chosen.
     */
    private Uri cameraRawUri;

    public interface AvatarHelperListener {
        void avatarPicked(Bitmap avatar, boolean cameraImage);
        void clearAvatar();
    }

    public ProfileAvatarHelper(Activity activity, AvatarHelperListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The camera's file outlives the activity while the camera app is in front, so its path is
     * kept in the saved state.
     */
    public void saveState(Bundle outState) {
        outState.putParcelable(STATE_KEY_CAMERA_RAW_URI, cameraRawUri);
    }

    /**
     * A null bundle on a fresh start leaves the current URI untouched.
     */
    public void restoreState(Bundle state) {
        if (state != null) {
            cameraRawUri = state.getParcelable(STATE_KEY_CAMERA_RAW_URI);
        }
    }

    public void showAvatarOptions() {
        final boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);

        // With a camera the indexes are 0 camera, 1 gallery and 2 clear; without one they are 0
        // gallery and 1 clear. The click handler mirrors these two layouts.
        final String[] options = hasCamera ? new String[]{"Take photo", "Choose existing", "Clear"} : new String[]{"Choose existing", "Clear"};

        new AlertDialog.Builder(activity)
                .setTitle("Change profile picture")
                .setItems(options, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (hasCamera) {
                            if (which == 0) {
                                pickFromCamera();

                            } else if (which == 1) {
                                pickFromGallery();

                            } else {
                                listener.clearAvatar();
                            }

                        } else {
                            if (which == 0) {
                                pickFromGallery();

                            } else {
                                listener.clearAvatar();
                            }
                        }
                    }
                })
                .setPositiveButton("Cancel", null)
                .show();
    }

    private void pickFromCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle image capture, the choice silently does nothing.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = FileHelper.createImageFile(activity);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("pickFromCamera", ex.toString());
            }

            // Continue only if the File was successfully created
            if (photoFile == null) {
                return;
            }

            // The camera app receives a content URI through FileProvider, which throws if the file
            // lies outside the paths configured for this authority.
            Uri uri = FileProvider.getUriForFile(activity, "com.au.talrevio.tiqbiz.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // The helper keeps a plain file URI for itself, because camera results are read from
            // this saved URI rather than from the returned intent.
            cameraRawUri = Uri.fromFile(photoFile);
            activity.startActivityForResult(takePictureIntent, CAMERA_REQUEST);
        }
    }

    private void pickFromGallery() {
        // A gallery image is no camera image, whatever an earlier capture left here.
        cameraRawUri = null;
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(intent, GALLERY_REQUEST);
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST:
            case GALLERY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Camera results use the saved URI; gallery results take the URI from the
                    // returned intent.
                    Uri imageUri = (requestCode == CAMERA_REQUEST) ? cameraRawUri : data.getData();
                    String imageMessage = (requestCode == CAMERA_REQUEST) ? "from camera" : "";

                    processImage(imageUri, imageMessage);
                }

                else if (resultCode != Activity.RESULT_CANCELED) {
                    String msg = (requestCode == CAMERA_REQUEST) ? "Could not read image from camera" : "Could not read image";

                    new AlertDialog.Builder(activity)
                            .setMessage(msg)
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;

            // Request code of the crop screen
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri croppedImageUri = Crop.getOutput(data);
                    processCroppedImage(croppedImageUri);

                // Result code the crop screen reports on failure
                } else if (resultCode == Crop.RESULT_ERROR) {
                    new AlertDialog.Builder(activity)
                            .setMessage(Crop.getError(data).getMessage())
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;
        }
    }

    private void processImage(final Uri imageUri, String messageEnd) {
        // The rotation angle is read from the source URI before decoding, then applied to the
        // decoded bitmap.
        final int degrees = BitmapHelper.getImageOrientationAngle(activity, imageUri);

        BitmapHelper.getBitmapFromUri(activity, imageUri, 1200, 1200, new BitmapHelper.OnBitmapParsedListener() {
            @Override
            public void onBitmapParsed(Bitmap bitmap) {
                if (bitmap == null) {
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not prepare image to be cropped")
                            .setPositiveButton("OK", null)
                            .show();

                    return;
                }

                // The progress dialog covers only the rotation and is dismissed first thing in its
                // callback.
                final ProgressDialog progress = ProgressDialog.show(activity, "Processing", "Please wait...");
                BitmapHelper.rotateBitmap(activity, bitmap, degrees, new ObjectResponseHandler<Bitmap>() {
                    @Override
                    public void handleResponse(Bitmap rotatedBitmap, String errorMessage, boolean isNetworkError) {
                        ViewHelper.dismissProgressDialog(progress);

                        File rotatedImageFile = BitmapHelper.saveBitmap(activity, rotatedBitmap, SCALED_ROTATED_FILE_NAME, ".jpg");
                        // The rotated bitmap is recycled right after saving; from here on the
                        // saved file is the only copy, and it is what the crop screen opens.
                        rotatedBitmap.recycle();

                        if (rotatedImageFile == null) {
                            new AlertDialog.Builder(activity)
                                    .setMessage("Could not prepare image to be cropped")
                                    .setPositiveButton("OK", null)
                                    .show();
                            return;
                        }

                        try {
                            // The crop output goes to a fresh temp file in the external cache
                            // directory. asSquare forces a 1:1 crop, and the result returns to the
                            // host under Crop.REQUEST_CROP.
                            File destination = File.createTempFile(FINAL_AVATAR_FILE_NAME, ".jpg", activity.getExternalCacheDir());
                            com.soundcloud.android.crop.Crop.of(Uri.fromFile(rotatedImageFile), Uri.fromFile(destination)).asSquare().start(activity);
                        }

                        catch (Exception e) {
                            new AlertDialog.Builder(activity)
                                    .setMessage("Could not prepare image to be cropped")
                                    .setPositiveButton("OK", null)
                                    .show();
                        }
                    }
                });
            }
        });
    }

    private void processCroppedImage(Uri imageUri) {
        final int desiredSize = 500;

        BitmapHelper.getBitmapFromUri(activity, imageUri, desiredSize, desiredSize, new BitmapHelper.OnBitmapParsedListener() {
            @Override
            public void onBitmapParsed(Bitmap bitmap) {
                if (bitmap == null) {
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not load image")
                            .setPositiveButton("OK", null)
                            .show();

                    return;
                }

                // The bitmap is forced to exactly 500 by 500 whatever size the decode returns,
                // with filtering off, and the decoded source is then recycled.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, false);
                bitmap.recycle();

                // True only when the last pick was from the camera, because choosing the gallery
                // resets cameraRawUri to null.
                listener.avatarPicked(scaledBitmap, cameraRawUri != null);
            }
        });
    }
}
