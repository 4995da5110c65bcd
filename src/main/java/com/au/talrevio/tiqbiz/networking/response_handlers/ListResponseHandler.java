/*
 * Callback that delivers a typed list, an error message and a no-connection flag.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import java.util.List;

public interface ListResponseHandler<T> {

    void handleResponse(List<T> response, String errorMessage, boolean noConnection);

}
