/*
 * Stores cached image data on disk as one file per URI, named by the supplied generator and placed
 * under cacheDir. When cacheDir is missing and cannot be created, reserveCacheDir is used instead.
 * Both save methods write to a ".tmp" sibling first and rename it into place only after a
 * successful write. Because of this, a reader of get never sees a half-written file under the
 * final name. clear empties cacheDir, and get returns the path whether or not the file exists.
 */
package com.b.a.a.a.a;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk cache that stores files named by fileNameGenerator under cacheDir, or under reserveCacheDir when cacheDir cannot
 * be created.
 */
public abstract class BaseDiskCache implements com.nostra13.universalimageloader.cache.disc.DiskCache {
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.PNG;

    protected final File cacheDir;
    protected final File reserveCacheDir;
    protected final com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator;

    /**
     * Buffer size in bytes for both the output stream and the stream copy: 32768 is 32 KB.
     */
    protected int bufferSize = 32768;
    protected Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    /**
     * Passed to Bitmap.compress; the PNG default is lossless and ignores this quality value.
     */
    protected int compressQuality = 100;

    public BaseDiskCache(File cacheDir, File reserveCacheDir, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }

        this.cacheDir = cacheDir;
        this.reserveCacheDir = reserveCacheDir;
        this.fileNameGenerator = fileNameGenerator;
    }

    @Override
    public File get(String imageUri) {
        return getFile(imageUri);
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        File imageFile = getFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
            try {
                // A false result from copyStream leaves loaded false, so the temporary file is
                // deleted below and save reports failure.
                loaded = IoUtils.copyStream(imageStream, os, listener, bufferSize);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            // Also runs when copying throws: loaded is still false, so the partial temporary file
            // is removed before the exception propagates.
            if (loaded && !tmpFile.renameTo(imageFile)) {
                loaded = false;
            }
            if (!loaded) {
                tmpFile.delete();
            }
        }
        return loaded;
    }

    @Override
    public boolean save(String imageUri, Bitmap bitmap) throws IOException {
        File imageFile = getFile(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        // The stream is opened before the try, so if opening it throws, there is no temporary file
        // to clean up.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), bufferSize);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(compressFormat, compressQuality, os);
        } finally {
            IoUtils.closeSilently(os);
            if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        // Reached only when no exception was thrown. The bitmap is recycled whether or not the
        // save succeeded, so the caller must not use it afterwards.
        bitmap.recycle();
        return savedSuccessfully;
    }

    @Override
    public void clear() {
        // Deletes only files directly in cacheDir; reserveCacheDir is left untouched. listFiles returns
        // null when cacheDir does not exist.
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Returns file object (not null) for incoming URL. File object can reference to non-exist file.
     */
    protected File getFile(String imageUri) {
        String fileName = fileNameGenerator.generate(imageUri);
        File dir = cacheDir;
        // Falls back to reserveCacheDir only when cacheDir is missing and cannot be created. If
        // reserveCacheDir fails too, the path under cacheDir is returned anyway.
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            if (reserveCacheDir != null && (reserveCacheDir.exists() || reserveCacheDir.mkdirs())) {
                dir = reserveCacheDir;
            }
        }
        return new File(dir, fileName);
    }
}
