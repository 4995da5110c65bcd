/*
 * Adapts the raw ConnectionResponseHandler callbacks to one of four typed handlers: string, list,
 * object or file. Each constructor stores one of them together with whether failure bodies should
 * be parsed, and subclasses implement success(JSONObject) to turn the JSON body into a result.
 * Failure and no-connection calls fan out to every non-null handler, with an empty list or null as
 * the result, the error text and the connection flag.
 */
package com.au.talrevio.tiqbiz.networking.response_handlers;

import com.au.talrevio.tiqbiz.helpers.ErrorMessageHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public abstract class StandardConnectionResponseHandler implements ConnectionResponseHandler {

    protected StringResponseHandler stringResponseHandler;
    protected ListResponseHandler listResponseHandler;
    protected ObjectResponseHandler objectResponseHandler;
    protected FileResponseHandler fileResponseHandler;

    /**
     * When true, failure tries to turn the response's "json" entry into a message through
     * ErrorMessageHelper instead of passing the raw error text on.
     */
    private final boolean parseError;

    public StandardConnectionResponseHandler(StringResponseHandler stringResponseHandler) {
        this(stringResponseHandler, false);
    }

    public StandardConnectionResponseHandler(StringResponseHandler stringResponseHandler, boolean parseError) {
        this.stringResponseHandler = stringResponseHandler;
        this.parseError = parseError;
    }

    public StandardConnectionResponseHandler(ListResponseHandler listResponseHandler) {
        this(listResponseHandler, false);
    }

    public StandardConnectionResponseHandler(ListResponseHandler listResponseHandler, boolean parseError) {
        this.listResponseHandler = listResponseHandler;
        this.parseError = parseError;
    }

    public StandardConnectionResponseHandler(ObjectResponseHandler objectResponseHandler) {
        this(objectResponseHandler, false);
    }

    public StandardConnectionResponseHandler(ObjectResponseHandler objectResponseHandler, boolean parseError) {
        this.objectResponseHandler = objectResponseHandler;
        this.parseError = parseError;
    }

    public StandardConnectionResponseHandler(FileResponseHandler fileResponseHandler) {
        this(fileResponseHandler, false);
    }

    public StandardConnectionResponseHandler(FileResponseHandler fileResponseHandler, boolean parseError) {
        this.fileResponseHandler = fileResponseHandler;
        this.parseError = parseError;
    }

    public abstract void success(JSONObject response);

    /**
     * A file handler gets an empty JSONObject instead of the map's "json" entry; otherwise a
     * missing entry reaches the subclass as null, and a value of another type throws
     * ClassCastException.
     */
    @Override
    public void success(Map<String, Object> response) {
        if (fileResponseHandler != null) {
            success(new JSONObject());
        } else {
            success((JSONObject) response.get("json"));
        }
    }

    @Override
    public void failure(final String errorMessage, int responseCode, Map<String, Object> response) {
        if (!parseError) {
            handleNonParsedError(errorMessage);
        } else {
            // The error body is expected under the "json" key of the map; if it is absent, the raw
            // message is used instead.
            JSONObject json = (JSONObject) response.get("json");

            if (json == null) {
                handleNonParsedError(errorMessage);
            } else {
                String parsedError = ErrorMessageHelper.parse(json);

                // For string handlers the error text arrives in the response argument, with the
                // no-connection flag false.
                if (stringResponseHandler != null)
                    stringResponseHandler.handleResponse(parsedError, false);

                if (listResponseHandler != null)
                    listResponseHandler.handleResponse(new ArrayList(), parsedError, false);

                if (objectResponseHandler != null)
                    objectResponseHandler.handleResponse(null, parsedError, false);

                if (fileResponseHandler != null)
                    fileResponseHandler.handleResponse(null, parsedError, false);
            }
        }
    }

    /**
     * Same fan-out as the parsed branch in failure, but it passes the caller's message unchanged.
     */
    private void handleNonParsedError(String error) {
        if (stringResponseHandler != null)
            stringResponseHandler.handleResponse(error, false);

        if (listResponseHandler != null)
            listResponseHandler.handleResponse(new ArrayList(), error, false);

        if (objectResponseHandler != null)
            objectResponseHandler.handleResponse(null, error, false);

        if (fileResponseHandler != null)
            fileResponseHandler.handleResponse(null, error, false);
    }

    @Override
    public void noConnection() {
        // Every handler gets an empty message and a true flag, so callers can tell a missing
        // connection from a server failure by the flag alone.
        if (stringResponseHandler != null)
            stringResponseHandler.handleResponse("", true);

        if (listResponseHandler != null)
            listResponseHandler.handleResponse(new ArrayList(), "", true);

        if (objectResponseHandler != null)
            objectResponseHandler.handleResponse(null, "", true);

        if (fileResponseHandler != null)
            fileResponseHandler.handleResponse(null, "", true);
    }

}
