/*
 * Entry points that check connectivity and then start a ConnectToEndPointTask with NONE, XML or
 * JSON parsing, plus the URL and connection helpers that task calls. The three connect methods
 * differ only in the data type they pass. With no network they call handleFailure at once on the
 * caller's thread with code 404 and start no task. Every request is a GET against
 * MOBILE_SERVER_ROOT_URL.
 */
package com.au.talrevio.tiqbiz.networking_deprecated;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class ConnectionManagerDeprecated {
    private static final String TAG = ConnectionManagerDeprecated.class.getName();

    public static final String SERVER_ROOT_URL = "https://appserver.example/";
    public static final String MOBILE_SERVER_ROOT_URL = SERVER_ROOT_URL + "mobile/";

    public static void connectToEndPoint(Context context, String endPoint, Map<String, String> parameters,
                                         EndPointResponseHandler responseHandler) {
        if (!hasNetworkConnection(context)) {
            // The 404 is fixed here and does not come from a server, so the code alone does not
            // tell it apart from a real not-found.
            responseHandler.handleFailure("Could not connect to the Internet, please check your connection settings and try again", 404);
            return;
        }

        ConnectToEndPointTask task = new ConnectToEndPointTask(endPoint, parameters, responseHandler, EndPointDataType.NONE);
        // AsyncTask requires execute on the UI thread; the handler's success and failure callbacks
        // then arrive on that thread.
        task.execute();
    }

    public static void connectToEndPointGetXml(Context context, String endPoint, Map<String, String> parameters,
                                               EndPointResponseHandler responseHandler) {
        if (!hasNetworkConnection(context)) {
            responseHandler.handleFailure("Could not connect to the Internet, please check your connection settings and try again", 404);
            return;
        }

        ConnectToEndPointTask task = new ConnectToEndPointTask(endPoint, parameters, responseHandler, EndPointDataType.XML);
        task.execute();
    }

    public static void connectToEndPointGetJson(Context context, String endPoint, Map<String, String> parameters,
                                                EndPointResponseHandler responseHandler) {
        if (!hasNetworkConnection(context)) {
            responseHandler.handleFailure("Could not connect to the Internet, please check your connection settings and try again", 404);
            return;
        }

        ConnectToEndPointTask task = new ConnectToEndPointTask(endPoint, parameters, responseHandler, EndPointDataType.JSON);
        task.execute();
    }

    /**
     * Returns false when there is no active network, and also while one is still connecting.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Only values are URL-encoded; keys are used as given. Entries follow the map's iteration
     * order, so {q="a b", n="1"} gives "q=a+b&n=1" in a linked map. An empty map gives "".
     */
    public static String constructUrlParameters(Map<String, String> parameters) throws UnsupportedEncodingException {
        String result = "";

        for (Map.Entry<String, String> entry : parameters.entrySet())
        {
            // The '&' goes before every entry except the first.
            result += (result.length() == 0 ? "" : "&") + entry.getKey() + "=" +
                    URLEncoder.encode(entry.getValue(), "utf-8");
        }

        return result;
    }

    /**
     * Sets a 10 s read timeout and a 15 s connect timeout and follows redirects; the caller
     * connects and later disconnects.
     */
    public static HttpURLConnection createStandardConnection(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(15000);
        connection.setDoInput(true);
        connection.setRequestMethod("GET");
        connection.setInstanceFollowRedirects(true);

        return connection;
    }
}
