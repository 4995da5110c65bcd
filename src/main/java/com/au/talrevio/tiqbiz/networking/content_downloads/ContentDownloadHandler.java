package com.au.talrevio.tiqbiz.networking.content_downloads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.au.talrevio.tiqbiz.networking.AsyncDownloader;
import com.au.talrevio.tiqbiz.networking.ConnectionManager;
import com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks.ContentDownloadTask;
import com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks.ContentICSDownloadTask;
import com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks.ContentPDFDownloadTask;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseWithProgressHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.FileResponseHandlerWithProgress;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads PDF and ICS files through ConnectionManager, with the session's token, into the
 * external cache directory, then opens them: a PDF in a viewer, an ICS file as a new calendar
 * event. Opening is the legacy download tasks' work, so their dialogs show when no app can take
 * the file. Every download ends in exactly one handleResponse: the file, or a null file with a
 * message, or a null file with noConnection set when offline. Progress comes in bytes and the
 * AsyncDownloader is handed over once the download runs, so callers can cancel it.
 */
public class ContentDownloadHandler {

    private static final String PDF_DESCRIPTION = "PDF";
    private static final String ICS_DESCRIPTION = "calendar event";

    /**
     * Hands every link that is not an http or https web address to the system, e.g. mailto:,
     * tel:, geo:, market: or intent:. Callers go on only with web links, whose host they read.
     *
     * @return true when the link was not a web link and has been dealt with here
     */
    public static boolean handleNonWebLink(Context context, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost())) {
            return false;
        }

        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                // Opened as a browser would, so a page can't name a component of this app.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException | URISyntaxException e) {
            // No app takes the link. It is still not one to load as a web page.
        }
        return true;
    }

    /**
     * The end point is an API path such as "businesses/4/attachments/901".
     */
    public static void handlePdfDownloadEndPoint(Context context, String endPoint, FileResponseHandlerWithProgress responseHandler) {
        download(context, endPoint, null, "pdf", new ContentPDFDownloadTask(context, endPoint, null, PDF_DESCRIPTION, "pdf") {}, responseHandler);
    }

    public static void handlePdfDownloadUrl(Context context, String url, FileResponseHandlerWithProgress responseHandler) {
        download(context, null, url, "pdf", new ContentPDFDownloadTask(context, url, null, PDF_DESCRIPTION, "pdf") {}, responseHandler);
    }

    public static void handleIcsDownloadUrl(Context context, String url, FileResponseHandlerWithProgress responseHandler) {
        download(context, null, url, "ics", new ContentICSDownloadTask(context, url, null, ICS_DESCRIPTION, "ics") {}, responseHandler);
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Downloads the end point, or the url when no end point is given, into a new file. The task
     * is never run; only its handling of a downloaded file is used.
     */
    private static void download(Context context, String endPoint, String url, String fileNameExtension,
                                 final ContentDownloadTask fileOpener, final FileResponseHandlerWithProgress responseHandler) {
        final File file;
        try {
            // Each download gets its own file, so one never overwrites a file a viewer has open.
            file = File.createTempFile("download", "." + fileNameExtension, context.getExternalCacheDir());
        } catch (IOException e) {
            responseHandler.handleResponse(null, "Could not save the file", false);
            return;
        }

        ConnectionResponseWithProgressHandler downloadHandler = new ConnectionResponseWithProgressHandler() {
            @Override
            public void progress(long bytesDownloaded, long totalBytes) {
                responseHandler.progress(bytesDownloaded, totalBytes);
            }

            @Override
            public void success(Map<String, Object> response) {
                // null means the file was opened; any other code is the task's error, which it
                // shows itself.
                Integer errorCode = fileOpener.postDownloadHandler(file);
                if (errorCode == null) {
                    responseHandler.handleResponse(file, "", false);
                } else {
                    fileOpener.postExecuteErrorHandler(errorCode);
                    responseHandler.handleResponse(null, "Could not open the file", false);
                }
            }

            @Override
            public void failure(String errorMessage, int responseCode, Map<String, Object> response) {
                responseHandler.handleResponse(null, errorMessage, false);
            }

            @Override
            public void noConnection() {
                responseHandler.handleResponse(null, "", true);
            }
        };

        // Offline, noConnection has already been called and there is no downloader.
        AsyncDownloader asyncDownloader = endPoint != null
                ? ConnectionManager.getInstance().getEndPointBinary(context, endPoint, new HashMap<String, String>(), file, downloadHandler)
                : ConnectionManager.getInstance().getUrlBinary(context, url, file, downloadHandler);
        if (asyncDownloader != null) {
            responseHandler.asyncDownloader(asyncDownloader);
        }
    }
}
