/*
 * Callbacks for a request's outcome: success with a response map, failure with message and code,
 * or no connection.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import java.util.Map;

public interface ConnectionResponseHandler {

    void success(Map<String, Object> response);

    void failure(final String errorMessage, int responseCode, Map<String, Object> response);

    void noConnection();

}
