package com.au.talrevio.tiqbiz.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files the app creates for other apps to write into.
 */
public class FileHelper {

    private FileHelper() {
        // Intentionally blank
    }

    /**
     * Creates an empty, uniquely named JPEG in the app's external Pictures folder for the camera to
     * write a photo into. The FileProvider paths must cover that folder.
     */
    public static File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            throw new IOException("External storage is not available");
        }
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
