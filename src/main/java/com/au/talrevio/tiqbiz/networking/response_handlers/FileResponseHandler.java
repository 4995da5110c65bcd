/*
 * Callback that delivers a downloaded File, an error message and a no-connection flag.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import java.io.File;

public interface FileResponseHandler {

    void handleResponse(File response, String errorMessage, boolean noConnection);

}
