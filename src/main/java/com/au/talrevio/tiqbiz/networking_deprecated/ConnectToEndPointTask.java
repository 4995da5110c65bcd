/*
 * Runs one GET request off the UI thread and hands the result to an EndPointResponseHandler.
 * doInBackground builds the URL from the shared root and the encoded parameters, then reads the
 * body. It fills responseMap with an XmlPullParser under "xmlParser" or a JSONArray under "json",
 * and calls handleSuccessInBackground on the worker thread only for the non-XML types. Any failure
 * sets errorMessage and, for a bad status, responseCode; onPostExecute reads both on the UI thread
 * to choose handleSuccess or handleFailure.
 */
package com.au.talrevio.tiqbiz.networking_deprecated;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okio.Okio;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class ConnectToEndPointTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = ConnectToEndPointTask.class.getName();

    private final String endPoint;
    private final Map<String, String> parameters;
    private final EndPointResponseHandler responseHandler;
    private EndPointDataType endPointDataType;

    private Map<String, Object> responseMap;
    private String errorMessage;
    /**
     * Starts at 200, so exceptions that never see a status leave it unchanged and are marked by
     * errorMessage alone.
     */
    private int responseCode = HttpURLConnection.HTTP_OK; //Assume success by default

    public ConnectToEndPointTask(String endPoint, Map<String, String> parameters,
                                 EndPointResponseHandler responseHandler, EndPointDataType endPointDataType) {
        this.endPoint = endPoint;
        this.parameters = parameters;
        this.responseHandler = responseHandler;
        this.endPointDataType = endPointDataType;
        // Created up front so handlers always get a map; for NONE it stays empty.
        this.responseMap = new HashMap<String, Object>();
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        String url = null;
        try {
            // For example, endPoint "news" with {id=5} gives the root followed by "news?id=5"; an
            // empty map leaves a bare trailing "?".
            url = ConnectionManagerDeprecated.MOBILE_SERVER_ROOT_URL + endPoint + "?" +
                    ConnectionManagerDeprecated.constructUrlParameters(parameters);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Could not parse request parameters", e);
            errorMessage = "Error connecting to server";
            // Nothing has been opened yet, so returning here needs no cleanup.
            return null;
        }

        try {
            connection = ConnectionManagerDeprecated.createStandardConnection(url);
            connection.connect();

            // Any status other than 200, even another 2xx, counts as failure, and the real code is
            // passed on to handleFailure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorMessage = "Invalid response from server";
                responseCode = connection.getResponseCode();
                return null;
            } else {
                inputStream = connection.getInputStream();

                if (endPointDataType == EndPointDataType.XML) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // The parser reads a copy of the body, as the stream is closed below before
                    // the handler parses.
                    parser.setInput(new ByteArrayInputStream(Okio.buffer(Okio.source(inputStream)).readByteArray()), null);
                    // Moves past the prolog to the root start tag, so handlers get a parser
                    // already on the root; a body without one throws into the catch below.
                    parser.nextTag();

                    responseMap.put("xmlParser", parser);
                } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line endings are normalised to "\n", which the JSON parse ignores.
                        sb.append(line + "\n");
                    }

                    // For NONE the text is read and discarded.
                    if (endPointDataType == EndPointDataType.JSON) {
                        responseMap.put("json", new JSONArray(sb.toString()));
                    }
                    // Runs before the stream closes; if it throws, the request is reported as a
                    // failure.
                    responseHandler.handleSuccessInBackground(responseMap);
                }
            }
        } catch (Exception e) {
            // Catches JSONException too, for a body that is not a JSON array, while responseCode
            // stays 200.
            Log.e(TAG, "Connection problem", e);
            errorMessage = "Error occurred while connecting to server";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Could not close input stream", e);
                }
            }

            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Success needs both an empty message and a 200 code.
        if (TextUtils.isEmpty(errorMessage) && responseCode == HttpURLConnection.HTTP_OK) {
            responseHandler.handleSuccess(responseMap);
        } else {
            responseHandler.handleFailure(errorMessage, responseCode);
        }
    }
}
