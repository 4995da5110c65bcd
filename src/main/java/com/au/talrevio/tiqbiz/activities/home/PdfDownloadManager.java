/*
 * Singleton that tracks PDF attachment downloads by attachment id: the last reported progress and
 * the AsyncDownloader running each one. Download code reports start, progress and completion; each
 * report updates the maps and sends a local broadcast with the attachment id, plus progress where
 * given, which HomeFragment listens for. cancelDownload stops one download and broadcasts that it
 * stopped, while cancelAllDownloads stops all of them without any broadcast. getInstance is
 * synchronized, but the maps are plain HashMaps.
 */
package com.au.talrevio.tiqbiz.activities.home;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.model.dao.PostAttachment;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;

import java.util.HashMap;
import java.util.Map;

public class PdfDownloadManager {
    public static final String DOWNLOAD_PROGRESS_KEY = "progress";
    public static final String PDF_ID_KEY = "attachment_id";
    public static final String DOWNLOADING_NOTIF = "pdf_post.downloading";
    public static final String DOWNLOAD_COMPLETED_NOTIF = "pdf_post.download_completed";
    public static final String DOWNLOAD_STOPPED_NOTIF = "pdf_post.download_stopped";
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static PdfDownloadManager instance;

    public static synchronized PdfDownloadManager getInstance() {
        if (instance == null) {
            instance = new PdfDownloadManager();
        }
        return instance;
    }

    /**
     * Attachment id to last progress: 0 at start, removed on completion or cancel, so a missing id
     * means no tracked download.
     */
    private Map<Long, Float> pdfDownloadProgress = new HashMap<>();
    /**
     * Attachment id to its running downloader, removed by either cancel method.
     */
    private Map<Long, AsyncDownloader> downloaders = new HashMap<>();

    public void downloadStarted(Context context, AsyncDownloader downloader, PostAttachment attachment) {
        // Registering the downloader first lets cancelDownload find it as soon as the start is
        // reported.
        downloaders.put(attachment.getId(), downloader);
        pdfDownloadProgress.put(attachment.getId(), 0f);
        Intent intent = new Intent(DOWNLOADING_NOTIF);
        intent.putExtra(PDF_ID_KEY, attachment.getId());
        intent.putExtra(DOWNLOAD_PROGRESS_KEY, 0f);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void downloadProgress(Context context, PostAttachment attachment, float progress) {
        pdfDownloadProgress.put(attachment.getId(), progress);
        Intent intent = new Intent(DOWNLOADING_NOTIF);
        intent.putExtra(PDF_ID_KEY, attachment.getId());
        intent.putExtra(DOWNLOAD_PROGRESS_KEY, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void downloadCompleted(Context context, PostAttachment attachment) {
        pdfDownloadProgress.remove(attachment.getId());
        Intent intent = new Intent(DOWNLOAD_COMPLETED_NOTIF);
        intent.putExtra(PDF_ID_KEY, attachment.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns null when the attachment has no tracked download, not 0.
     */
    public Float getDownloadStatus(PostAttachment attachment) {
        return pdfDownloadProgress.get(attachment.getId());
    }

    public void cancelDownload(Context context, PostAttachment attachment) {
        // Progress is dropped even when no downloader is found, but the stopped broadcast is sent
        // only after a downloader was found and cancelled.
        pdfDownloadProgress.remove(attachment.getId());

        AsyncDownloader downloader = downloaders.get(attachment.getId());
        if (downloader == null) {
            return;
        }
        downloader.cancel(true);
        downloaders.remove(attachment.getId());

        Intent intent = new Intent(DOWNLOAD_STOPPED_NOTIF);
        intent.putExtra(PDF_ID_KEY, attachment.getId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * HomeFragment calls this from onPause; no stopped broadcast is sent, so listeners are not
     * told.
     */
    public void cancelAllDownloads() {
        pdfDownloadProgress.clear();

        for (Map.Entry<Long, AsyncDownloader> one : downloaders.entrySet()) {
            if (one.getValue() == null) {
                continue;
            }
            one.getValue().cancel(true);
        }
        downloaders.clear();
    }
}
