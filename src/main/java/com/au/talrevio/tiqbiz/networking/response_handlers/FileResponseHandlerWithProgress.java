/*
 * Extends the file callback with progress byte counts and a method that receives an
 * AsyncDownloader instance.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import com.au.talrevio.tiqbiz.networking.AsyncDownloader;

public interface FileResponseHandlerWithProgress extends FileResponseHandler {

    void progress(long bytesDownloaded, long totalBytes);

    void asyncDownloader(AsyncDownloader asyncDownloader);

}
