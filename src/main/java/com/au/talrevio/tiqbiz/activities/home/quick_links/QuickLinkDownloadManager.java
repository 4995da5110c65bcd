/*
 * Tracks the active quick link download and tells quick link fragments about it through local
 * broadcasts. downloadStarted cancels whatever is tracked, which sends the stop broadcast, then
 * adds the new downloader and broadcasts progress 0. downloadProgress reuses the same action with
 * the real percentage, so receivers tell a start from a progress update only by the progress
 * extra. downloadCompleted sends its own action with no id, which every listening fragment
 * handles.
 */
package com.au.talrevio.tiqbiz.activities.home.quick_links;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.model.dao.QuickLink;
import com.au.talrevio.tiqbiz.networking.AsyncDownloader;

import java.util.ArrayList;
import java.util.List;

public class QuickLinkDownloadManager {

    // singleton
    private static QuickLinkDownloadManager instance;

    /**
     * Action shared by start and progress broadcasts; the next two constants are the keys of its
     * id and percentage extras.
     */
    public static final String DOWNLOAD_STARTED_NOTIF = "quick_links.download_started";
    public static final String DOWNLOAD_STARTED_ID_NOTIF = "quick_links.download_started.id";
    public static final String DOWNLOAD_STARTED_PROGRESS_NOTIF = "quick_links.download_started.progress";
    public static final String ALL_DOWNLOADS_STOPPED_NOTIF = "quick_links.all_downloads_stopped";
    public static final String DOWNLOAD_COMPLETED_NOTIF = "quick_links.download_completed";

    // this is just a single quick link download manager
    private List<AsyncDownloader> downloaders;

    public QuickLinkDownloadManager() {
        downloaders = new ArrayList<>();
    }

    /**
     * Creates the shared instance lazily; being synchronized, two first callers still get the same
     * object.
     */
    public static synchronized QuickLinkDownloadManager getInstance() {
        if (instance == null) {
            instance = new QuickLinkDownloadManager();
        }
        return instance;
    }

    public void downloadStarted(Context context, AsyncDownloader asyncDownloader, QuickLink quickLink) {
        // just one download at a time
        cancelAllDownloads(context);
        downloaders.add(asyncDownloader);

        // broadcast notification with quickLink to show which quick link started downloading
        Intent intent = new Intent(DOWNLOAD_STARTED_NOTIF);
        intent.putExtra(DOWNLOAD_STARTED_ID_NOTIF, quickLink.getId());
        intent.putExtra(DOWNLOAD_STARTED_PROGRESS_NOTIF, 0f);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void downloadProgress(Context context, QuickLink quickLink, float progress) {
        // broadcast progress
        Intent intent = new Intent(DOWNLOAD_STARTED_NOTIF);
        intent.putExtra(DOWNLOAD_STARTED_ID_NOTIF, quickLink.getId());
        intent.putExtra(DOWNLOAD_STARTED_PROGRESS_NOTIF, progress);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void downloadCompleted(Context context, QuickLink quickLink) {
        Intent intent = new Intent(DOWNLOAD_COMPLETED_NOTIF);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void cancelAllDownloads(Context context) {
        for (AsyncDownloader downloader : downloaders) {
            downloader.cancel(true);
        }
        // The stop broadcast below goes out even when nothing was tracked, such as on the very
        // first downloadStarted call.
        downloaders.clear();

        // broadcast notification for view to change
        Intent intent = new Intent(ALL_DOWNLOADS_STOPPED_NOTIF);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
