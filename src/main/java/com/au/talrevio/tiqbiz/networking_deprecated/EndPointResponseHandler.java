/*
 * Callbacks for ConnectToEndPointTask: the optional handleSuccessInBackground runs on the worker
 * thread for non-XML responses, then handleSuccess or handleFailure runs on the UI thread.
 */
package com.au.talrevio.tiqbiz.networking_deprecated;

import java.util.Map;

public abstract class EndPointResponseHandler {

    public void handleSuccessInBackground(Map<String, Object> map) { }

    public abstract void handleSuccess(Map<String, Object> map);
    public abstract void handleFailure(String errorMessage, int statusCode);

}
