/*
 * Abstract connection handler that adds a progress callback taking downloaded and total byte
 * counts.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

public abstract class ConnectionResponseWithProgressHandler implements ConnectionResponseHandler {

    public abstract void progress(long bytesDownloaded, long totalBytes);

}
