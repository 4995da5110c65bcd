/*
 * Reports any successful request to its string handler as an empty string with the no-connection
 * flag false, ignoring the body; failures and missing connections go through the base class.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import org.json.JSONObject;

public class NoActionConnectionResponseHandler extends StandardConnectionResponseHandler {
    public NoActionConnectionResponseHandler(StringResponseHandler stringResponseHandler) {
        super(stringResponseHandler);
    }

    public NoActionConnectionResponseHandler(StringResponseHandler stringResponseHandler, boolean parseError) {
        super(stringResponseHandler, parseError);
    }

    @Override
    public void success(JSONObject response) {
        stringResponseHandler.handleResponse("", false);
    }
}
