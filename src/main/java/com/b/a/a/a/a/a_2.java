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
 * Disk cache that stores files named by d under b, or under c when b cannot be created.
 */
public abstract class a_2 implements com.nostra13.universalimageloader.cache.disc.DiskCache {
    public static final Bitmap.CompressFormat a = Bitmap.CompressFormat.PNG;

    protected final File b;
    protected final File c;
    protected final com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator d;

    /**
     * Buffer size in bytes (32 KB) for the output stream and for the stream copy.
     */
    protected int e = 32768;
    protected Bitmap.CompressFormat f = a;
    /**
     * Compression quality. It has no effect with PNG, which is lossless.
     */
    protected int g = 100;

    public a_2(File cacheDir, File reserveCacheDir, com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator fileNameGenerator) {
        if (cacheDir == null) {
            throw new IllegalArgumentException("cacheDir argument must be not null");
        }
        if (fileNameGenerator == null) {
            throw new IllegalArgumentException("fileNameGenerator argument must be not null");
        }

        this.b = cacheDir;
        this.c = reserveCacheDir;
        this.d = fileNameGenerator;
    }

    @Override
    public File get(String imageUri) {
        File image = b(imageUri);
        return image;
    }

    @Override
    public boolean save(String imageUri, InputStream imageStream, IoUtils.CopyListener listener) throws IOException {
        File imageFile = b(imageUri);
        // Writing goes to a ".tmp" file that is renamed at the end, so a partly written image
        // never sits under the final name.
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        boolean loaded = false;
        try {
            OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), e);
            try {
                loaded = IoUtils.copyStream(imageStream, os, listener, e);
            } finally {
                IoUtils.closeSilently(os);
            }
        } finally {
            // This runs in finally, so a copy that throws also deletes the temporary file, and the
            // exception still propagates.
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
        File imageFile = b(imageUri);
        File tmpFile = new File(imageFile.getAbsolutePath() + ".tmp");
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmpFile), e);
        boolean savedSuccessfully = false;
        try {
            savedSuccessfully = bitmap.compress(f, g, os);
        } finally {
            IoUtils.closeSilently(os);
            if (savedSuccessfully && !tmpFile.renameTo(imageFile)) {
                savedSuccessfully = false;
            }
            if (!savedSuccessfully) {
                tmpFile.delete();
            }
        }
        // The bitmap is recycled only when compress and close do not throw, and callers must not
        // use it afterwards.
        bitmap.recycle();
        return savedSuccessfully;
    }

    @Override
    public void clear() {
        // Deletes only files directly in b; c is left untouched. listFiles returns null when b
        // does not exist.
        File[] files = b.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Returns file object (not null) for incoming URL. File object can reference to non-exist file.
     */
    protected File b(String imageUri) {
        String fileName = d.generate(imageUri);
        File dir = b;
        // Falls back to c only when b is missing and cannot be created. If c fails too, the path
        // under b is returned anyway.
        if (!b.exists() && !b.mkdirs()) {
            if (c != null && (c.exists() || c.mkdirs())) {
                dir = c;
            }
        }
        return new File(dir, fileName);
    }
}
