/*
 * Turns OkHttp call outcomes into calls on a ConnectionResponseHandler and delivers them on the
 * main thread through a Handler bound to the context's main looper. OkHttp invokes onFailure or
 * onResponse on its own worker thread, where the body is read into a map according to
 * returnDataType before success or failure is posted. A 401 with auto logout and a 503 also raise
 * app-wide local broadcasts. Without a context there is no main Handler, and every result is
 * dropped.
 */
package com.au.talrevio.tiqbiz.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseHandler;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCallback implements Callback {
    private final ConnectionResponseHandler handler;

    /**
     * Used only for BINARY responses and set only through the five-argument constructor.
     */
    private final File destinationFile;

    private final ReturnDataType returnDataType;

    /**
     * When true, a 401 is turned into a session-expired broadcast instead of a failure() call.
     */
    private final boolean autoLogout;
    /**
     * Null when built without a context; both callbacks then return without reaching the handler.
     */
    private Handler mainHandler;

    public DefaultCallback(final Context context, final ConnectionResponseHandler handler, final ReturnDataType returnDataType) {
        this(context, handler, returnDataType, true);
    }

    public DefaultCallback(final Context context, final ConnectionResponseHandler handler, final ReturnDataType returnDataType, final boolean autoLogout) {
        this(context, handler, returnDataType, autoLogout, null);
    }

    public DefaultCallback(final Context context, final ConnectionResponseHandler handler, final ReturnDataType returnDataType, final boolean autoLogout, final File destinationFile) {
        this.handler = handler;
        this.returnDataType = returnDataType;
        this.destinationFile = destinationFile;
        this.autoLogout = autoLogout;

        if (context != null) {
            mainHandler = new Handler(context.getMainLooper());
        }
    }

    @Override
    public void onFailure(Request request, IOException e) {
        if (mainHandler == null)
            return;

        // Both types are checked because SocketTimeoutException is not a SocketException subclass.
        // Either one is treated as lost connectivity, and any other IO error becomes a plain
        // failure with code -1.
        if (e instanceof SocketException || e instanceof SocketTimeoutException) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent broadCastIntent = new Intent("ConnectionChangedReceiver.network_disconnected");
                    LocalBroadcastManager.getInstance(TBApplication.getAppContext()).sendBroadcast(broadCastIntent);

                    handler.noConnection();
                }
            });
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.failure("Could not connect to FlexiBuzz, please check your internet connection", -1, new HashMap<String, Object>());
                }
            });
        }
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        final Map<String, Object> responseMap = new HashMap<String, Object>();

        if (mainHandler == null) {
            // The body is closed even though nothing is reported, so the connection is released.
            response.body().close();
            return;
        }

        // Set when the body can't be read or parsed, so that a 200 fails too.
        boolean bodyFailed = false;
        // The body is read for every status, so the text or JSON of an error response still
        // reaches failure() in the map.
        try {
            if (returnDataType == ReturnDataType.JSON) {
                // body().string() consumes the body, so it can be read only once per response. An
                // empty body, as calls whose answer is ignored may get, leaves the map empty.
                String body = response.body().string();
                if (!body.isEmpty()) {
                    responseMap.put("json", new JSONObject(body));
                }
            } else if (returnDataType == ReturnDataType.STRING) {
                responseMap.put("text", response.body().string());
            } else if (returnDataType == ReturnDataType.BINARY) {
                BufferedSink sink = null;
                try {
                    // Creates any missing parent directories. Okio writes the whole source to the
                    // file, and the finally closes the sink even when writing fails.
                    destinationFile.getParentFile().mkdirs();
                    sink = Okio.buffer(Okio.sink(destinationFile));
                    sink.writeAll(response.body().source());
                } finally {
                    if (sink != null) {
                        sink.close();
                    }
                }
            }
        } catch (JSONException e) {
            bodyFailed = true;
        } catch (IOException e) {
            bodyFailed = true;
        }

        // A 200 whose JSON failed to parse, or whose file was not fully written, reaches
        // failure() with its status code.
        if (response.isSuccessful() && !bodyFailed) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.success(responseMap);
                }
            });
        } else if (autoLogout && response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // This branch posts nothing to the handler: a 401 with autoLogout on, e.g. an expired
            // token, only sends the session-expired broadcast, and it sends it from the OkHttp
            // thread.
            Intent broadCastIntent = new Intent(ConnectionManager.SESSION_EXPIRED_BROADCAST_MESSAGE);
            LocalBroadcastManager.getInstance(TBApplication.getAppContext()).sendBroadcast(broadCastIntent);
        } else {
            // A 503 raises the maintenance broadcast and still reports failure(). A 401 with
            // autoLogout off also lands here, as a failure with code 401.
            if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
                Intent broadCastIntent = new Intent(ConnectionManager.SERVER_MAINTENANCE_BROADCAST_MESSAGE);
                LocalBroadcastManager.getInstance(TBApplication.getAppContext()).sendBroadcast(broadCastIntent);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handler.failure("Error occurred while connecting to server, please try again later", response.code(), responseMap);
                }
            });
        }
    }
}
