package com.au.talrevio.tiqbiz.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.networking.response_handlers.ObjectResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.squareup.okhttp.Request;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Process-wide singleton over Universal Image Loader. Images come either from API endpoints, which
 * are turned into URLs the way ConnectionManager does, or from full URLs. Both are cached in
 * memory and on disk under their URL.
 */
public class ImageManager {

    private static ImageManager instance;

    private final ImageLoader imageLoader = ImageLoader.getInstance();

    private final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .build();

    public synchronized static ImageManager getInstance() {
        if (instance == null) {
            instance = new ImageManager();
        }
        return instance;
    }

    private ImageManager() {
        Context context = TBApplication.getAppContext();
        imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new ApiImageDownloader(context))
                .defaultDisplayImageOptions(displayImageOptions)
                .build());
    }

    public void getEndPointImage(Context context, String endPoint, ImageView imageView, ProgressBar progressBar, boolean forceRefresh) {
        getUrlImage(context, getUrl(endPoint), imageView, progressBar, forceRefresh);
    }

    /**
     * The progress bar, if any, shows while the image loads. forceRefresh drops the cached copy
     * first, so the image is fetched again.
     */
    public void getUrlImage(Context context, String url, ImageView imageView, final ProgressBar progressBar, boolean forceRefresh) {
        if (forceRefresh) {
            clearImageCacheForUrl(context, url);
        }

        imageLoader.displayImage(url, imageView, displayImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                setProgressVisible(progressBar, true);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                setProgressVisible(progressBar, false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setProgressVisible(progressBar, false);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                setProgressVisible(progressBar, false);
            }
        });
    }

    /**
     * Loads without a view. Called from a thread without a looper, the listener runs on a loader
     * thread; from the main thread, on the main thread.
     */
    public void getUrlImage(Context context, String url, ImageLoadingListener listener) {
        imageLoader.loadImage(url, displayImageOptions, listener);
    }

    /**
     * Answers at once with the cached bitmap, or null when the URL is not cached.
     */
    public void getCachedImageForUrl(String url, ObjectResponseHandler<Bitmap> responseHandler) {
        Bitmap bitmap = null;
        List<Bitmap> memoryBitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, imageLoader.getMemoryCache());
        if (!memoryBitmaps.isEmpty()) {
            bitmap = memoryBitmaps.get(0);
        } else {
            File file = DiskCacheUtils.findInCache(url, imageLoader.getDiskCache());
            if (file != null) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        responseHandler.handleResponse(bitmap, "", false);
    }

    /**
     * Gives the cached image, downloading it first when it is not cached. The bitmap is null when
     * it can't be had.
     */
    public void getCachedImageForEndPoint(String endPoint, final ObjectResponseHandler<Bitmap> responseHandler) {
        imageLoader.loadImage(getUrl(endPoint), displayImageOptions, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                responseHandler.handleResponse(null, "Could not load image", false);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                responseHandler.handleResponse(loadedImage, "", false);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                responseHandler.handleResponse(null, "Could not load image", false);
            }
        });
    }

    /**
     * @return the disk cache file for the endpoint's image, or null when it is not cached
     */
    public File getCachedImageFileForEndPoint(String endPoint) {
        return DiskCacheUtils.findInCache(getUrl(endPoint), imageLoader.getDiskCache());
    }

    public void setCachedImageFileForUrl(String url, Bitmap bitmap) {
        try {
            imageLoader.getDiskCache().save(url, bitmap);
        } catch (IOException e) {
            // The image is only missing from the cache.
        }
    }

    public void clearImageCacheForEndPoint(Context context, String endPoint) {
        clearImageCacheForUrl(context, getUrl(endPoint));
    }

    public void clearImageCacheForUrl(Context context, String url) {
        MemoryCacheUtils.removeFromCache(url, imageLoader.getMemoryCache());
        DiskCacheUtils.removeFromCache(url, imageLoader.getDiskCache());
    }

    /**
     * Run on logout, so the next user sees none of the previous user's images.
     */
    public void clearAllImageCache() {
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

    private String getUrl(String endPoint) {
        return ConnectionManager.getInstance().getUrlPrefix(endPoint) + endPoint;
    }

    private static void setProgressVisible(ProgressBar progressBar, boolean visible) {
        if (progressBar != null) {
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Adds the headers ConnectionManager gives every API request, the session's Authorization
     * among them, to requests for the API host. Other hosts get no token.
     */
    private static class ApiImageDownloader extends BaseImageDownloader {

        ApiImageDownloader(Context context) {
            super(context);
        }

        @Override
        protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
            HttpURLConnection connection = super.createConnection(url, extra);
            if (TextUtils.equals(Uri.parse(url).getHost(), ConnectionManager.API_DOMAIN_NAME)) {
                Request request = ConnectionManager.createRequestBuilder(context).url(url).build();
                for (String name : request.headers().names()) {
                    connection.setRequestProperty(name, request.header(name));
                }
            }
            return connection;
        }
    }
}
