/*
 * Lets the user attach an image to a one-to-one conversation, either by taking a photo or by
 * choosing one from the gallery, and then uploads it. showImagePickerOptions opens a chooser
 * dialog, and the chosen pick starts an external activity. The hosting activity must forward its
 * onActivityResult to handleOnActivityResult, which passes the image Uri to processImage.
 * processImage reads the orientation, asks BitmapHelper for a bitmap with a 1200 by 1200 limit,
 * and rotates it. It then creates a new conversation when none was given, or replies to the
 * existing one. cameraRawUri carries state from the camera launch to its later result, and the
 * listener is told when sending starts and ends.
 */
package com.au.talrevio.tiqbiz.activities.one2one;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.au.talrevio.tiqbiz.helpers.BitmapHelper;
import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;
import com.au.talrevio.tiqbiz.helpers.FileHelper;
import com.au.talrevio.tiqbiz.helpers.ViewHelper;
import com.au.talrevio.tiqbiz.model.dao.One2oneConversation;
import com.au.talrevio.tiqbiz.model.managers.One2oneManager;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.File;
import java.io.IOException;

public class One2oneDetailImagePickerHelper {
    /**
     * Request codes tell the two external pickers apart when their results come back through
     * handleOnActivityResult, so they must not clash with other request codes the hosting activity
     * uses.
     */
    private static final int CAMERA_REQUEST = 1002;
    private static final int GALLERY_REQUEST = 1003;

    private final Activity activity;
    private final One2oneConversation conversation;
    /**
     * File Uri of the photo file the camera writes to. It is set just before the camera launches
     * and read when the result arrives, and a gallery pick resets it to null.
     */
    private Uri cameraRawUri;
    private final One2oneDetailImagePickerHelperListener listener;

    public One2oneDetailImagePickerHelper(Activity activity, One2oneConversation conversation, One2oneDetailImagePickerHelperListener listener) {
        this.activity = activity;
        this.conversation = conversation;
        this.listener = listener;
    }

    public void showImagePickerOptions() {
        // The menu shrinks to one entry on devices without a camera, which shifts the meaning of
        // the clicked index below.
        final boolean hasCamera = activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        String[] items = hasCamera ?
                new String[]{"Take photo", "Choose existing"} :
                new String[]{"Choose existing"};


        new AlertDialog.Builder(activity)
                .setTitle("Select image")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // With a camera, index 0 is the camera and 1 is the gallery; without one,
                        // index 0 is the gallery.
                        if (hasCamera) {
                            if (which == 0) {
                                pickFromCamera();
                            } else if (which == 1) {
                                pickFromGallery();
                            }
                        } else {
                            if (which == 0) {
                                pickFromGallery();
                            }
                        }
                    }
                })
                .setPositiveButton("Cancel", null)
                .show();
    }

    private void pickFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }

        // Create the File where the photo should go
        File photoFile = null;
        try {
            photoFile = FileHelper.createImageFile(activity);
        } catch (IOException ex) {
            Log.e("pickFromCamera", ex.toString());
        }

        // Continue only if the File was successfully created
        if (photoFile == null) {
            return;
        }

        // The camera app gets a FileProvider content Uri because recent Android versions reject
        // file Uris shared with other apps. The authority string must match a provider declared in
        // the manifest.
        Uri photoURI = FileProvider.getUriForFile(activity, "com.au.talrevio.tiqbiz.fileprovider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // A plain file Uri is kept for this app's own processing. With EXTRA_OUTPUT set, the photo
        // lands in this file rather than in the result Intent.
        cameraRawUri = Uri.fromFile(photoFile);
        activity.startActivityForResult(intent, CAMERA_REQUEST);
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // A gallery image has no raw camera file, whatever an earlier camera pick left here.
        cameraRawUri = null;

        activity.startActivityForResult(intent, GALLERY_REQUEST);
    }

    /**
     * Request codes other than the two above are ignored, so the host can pass every result
     * through here.
     */
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result Intent is not read, because the image is in the file whose
                    // Uri was stored before launch.
                    processImage(cameraRawUri);
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    // Fail silently if the user cancels the activity
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not read image from camera")
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;
            case GALLERY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the chosen image's Uri as the result Intent's data.
                    processImage(data.getData());
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    // Fail silently if the user cancels the activity
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not read image")
                            .setPositiveButton("OK", null)
                            .show();
                }
                break;
        }
    }

    private void processImage(Uri uri) {
        // The orientation is read from the source before decoding, so the decoded bitmap can be
        // turned upright afterwards.
        final int degrees = BitmapHelper.getImageOrientationAngle(activity, uri);
        // The listener switches into its sending state before the asynchronous load. A null bitmap
        // ends that state straight away below, and otherwise the upload handlers end it.
        listener.onMessageSending();
        BitmapHelper.getBitmapFromUri(activity, uri, 1200, 1200, new BitmapHelper.OnBitmapParsedListener() {
            @Override
            public void onBitmapParsed(Bitmap bitmap) {

                if (bitmap == null) {
                    listener.onMessageFinishedSending();
                    new AlertDialog.Builder(activity)
                            .setMessage("Could not load image")
                            .setPositiveButton("OK", null)
                            .show();
                    return;
                }

                // The progress dialog covers only the rotation step and is dismissed first thing
                // in its handler.
                final ProgressDialog progress = ProgressDialog.show(activity, "Processing", "Please wait...");
                BitmapHelper.rotateBitmap(activity, bitmap, degrees, new ObjectResponseHandler<Bitmap>() {
                    @Override
                    public void handleResponse(final Bitmap scaledRotatedBitmap, String errorMessage, boolean noConnection) {

                        ViewHelper.dismissProgressDialog(progress);

                        // rawUriAvailable is true for a camera pick, which sets cameraRawUri.
                        listener.onTakenImageSaved(scaledRotatedBitmap, cameraRawUri != null);

                        // Without a conversation this image is the first message. A conversation
                        // is created from the detail fragment's selected box and subject, and its
                        // new id is reported through onNewMessageCreated.
                        if (conversation == null) {
                            One2oneManager.createConversation(activity, listener.getDetailFragmentListener().getSelectedBox(), listener.getDetailFragmentListener().getSubject(), scaledRotatedBitmap, new ObjectResponseHandler<Long>() {
                                @Override
                                public void handleResponse(Long conversationId, String errorMessage, boolean noConnection) {

                                    listener.onMessageFinishedSending();
                                    // The bitmap is recycled once the upload answers, whether it
                                    // succeeded or not, so the bitmap given to onTakenImageSaved
                                    // must not be drawn after that.
                                    scaledRotatedBitmap.recycle();

                                    // A true result means the error was already reported to the
                                    // user, so the new conversation is not opened.
                                    if (ErrorMessageHelper.handleStandardError(activity, errorMessage, noConnection, " upload an image")) {
                                        return;
                                    }

                                    listener.getDetailFragmentListener().onNewMessageCreated(conversationId);
                                }
                            });
                        } else {
                            One2oneManager.replyToConversation(activity, conversation, scaledRotatedBitmap, new StringResponseHandler() {
                                @Override
                                public void handleResponse(String errorMessage, boolean noConnection) {

                                    listener.onMessageFinishedSending();
                                    scaledRotatedBitmap.recycle();

                                    if (ErrorMessageHelper.handleStandardError(activity, errorMessage, noConnection, " upload an image")) {
                                        return;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Callbacks the host provides: access to the detail fragment's listener, the start and end of
     * sending, and the processed image along with whether it came from a camera file.
     */
    public interface One2oneDetailImagePickerHelperListener {
        One2oneDetailFragment.One2oneDetailFragmentListener getDetailFragmentListener();
        void onMessageSending();
        void onMessageFinishedSending();
        void onTakenImageSaved(Bitmap bitmap, boolean rawUriAvailable);
    }
}
