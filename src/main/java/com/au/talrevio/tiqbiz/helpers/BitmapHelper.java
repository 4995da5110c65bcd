package com.au.talrevio.tiqbiz.helpers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.StringResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, rotates and saves the images the user picks, takes or keeps.
 */
public class BitmapHelper {
    private static final String TAG = BitmapHelper.class.getCanonicalName();

    private static final int JPEG_QUALITY = 90;

    public interface OnBitmapParsedListener {
        /**
         * Called on the UI thread; the bitmap is null if the image could not be read.
         */
        void onBitmapParsed(Bitmap bitmap);
    }

    private BitmapHelper() {
        // Intentionally blank
    }

    /**
     * The clockwise rotation in degrees that the image's EXIF orientation asks for, 0 when it has
     * none or cannot be read. Before API 24 only file uris carry it.
     */
    public static int getImageOrientationAngle(Context context, Uri uri) {
        InputStream inputStream = null;
        try {
            ExifInterface exifInterface;
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                exifInterface = new ExifInterface(uri.getPath());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inputStream = context.getContentResolver().openInputStream(uri);
                exifInterface = new ExifInterface(inputStream);
            } else {
                return 0;
            }

            switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Could not read the orientation of " + uri, e);
            return 0;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Decodes the image off the UI thread, downsampled by a power of two while it stays at least
     * reqWidth by reqHeight.
     */
    public static void getBitmapFromUri(final Activity activity, final Uri uri, final int reqWidth, final int reqHeight,
                                        final OnBitmapParsedListener listener) {
        final ContentResolver contentResolver = activity.getContentResolver();

        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    decodeStream(contentResolver, uri, options);

                    options.inSampleSize = 1;
                    while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                            && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
                        options.inSampleSize *= 2;
                    }

                    options.inJustDecodeBounds = false;
                    return decodeStream(contentResolver, uri, options);
                } catch (IOException | RuntimeException | OutOfMemoryError e) {
                    Log.w(TAG, "Could not decode " + uri, e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                listener.onBitmapParsed(bitmap);
            }
        }.execute();
    }

    /**
     * Rotates clockwise off the UI thread and hands the result back on it. A rotation of 0 hands
     * back the same bitmap; otherwise the source is recycled.
     */
    public static void rotateBitmap(Activity activity, final Bitmap bitmap, final int degrees,
                                    final ObjectResponseHandler<Bitmap> handler) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                if (degrees % 360 == 0) {
                    return bitmap;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (rotatedBitmap != bitmap) {
                    bitmap.recycle();
                }
                return rotatedBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap rotatedBitmap) {
                handler.handleResponse(rotatedBitmap, null, false);
            }
        }.execute();
    }

    /**
     * Writes the bitmap as a JPEG named fileName + extension into the app's external cache, and
     * returns the file, or null if it could not be written.
     */
    public static File saveBitmap(Context context, Bitmap bitmap, String fileName, String extension) {
        File file = new File(context.getExternalCacheDir(), fileName + extension);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)) {
                return null;
            }
            return file;
        } catch (IOException e) {
            Log.w(TAG, "Could not save bitmap to " + file, e);
            return null;
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * Adds the bitmap to the device's pictures through the MediaStore. The handler, if given, is
     * called with a null response once the image is stored, on the calling thread.
     */
    public static void saveImageToGallery(Context context, Bitmap bitmap, StringResponseHandler handler) throws IOException {
        String name = "IMG_" + System.currentTimeMillis() + ".jpg";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

        ContentResolver contentResolver = context.getContentResolver();
        Uri imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (imageUri == null) {
            throw new IOException("The gallery refused a new image");
        }

        OutputStream outputStream = contentResolver.openOutputStream(imageUri);
        if (outputStream == null) {
            throw new IOException("Could not open " + imageUri);
        }
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream)) {
                throw new IOException("Could not write the image to " + imageUri);
            }
        } finally {
            outputStream.close();
        }

        if (handler != null) {
            handler.handleResponse(null, false);
        }
    }

    private static Bitmap decodeStream(ContentResolver contentResolver, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream inputStream = contentResolver.openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("Could not open " + uri);
        }
        try {
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            inputStream.close();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Log.w(TAG, "Could not close stream", e);
        }
    }
}
