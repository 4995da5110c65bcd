/*
 * Callback that delivers a string response and a flag that is true when there was no connection.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

public interface StringResponseHandler {

    void handleResponse(String response, boolean noConnection);

}
