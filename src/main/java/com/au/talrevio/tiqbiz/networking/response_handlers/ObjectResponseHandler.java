/*
 * Callback that delivers a typed object, an error message and a no-connection flag.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

public interface ObjectResponseHandler<T> {

    void handleResponse(T response, String errorMessage, boolean noConnection);

}
