/*
 * Central HTTP gateway for the app: one lazily created instance owns an OkHttp client with
 * 20-second timeouts and a cookie manager backed by a persistent store. Each request method checks
 * connectivity, builds an https URL on the current API host and attaches the saved Bearer token
 * through createRequestBuilder. It then enqueues the call with a DefaultCallback that parses the
 * body as text or JSON and posts the outcome to the handler; downloads go through an
 * AsyncDownloader instead. The API and web-view host names are mutable statics picked from a
 * stored staging flag. Session state lives in the cookie store and the saved token, and
 * clearAllTokens wipes both.
 */
package com.au.talrevio.tiqbiz.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import com.au.talrevio.tiqbiz.TBApplication;
import com.au.talrevio.tiqbiz.helpers.TBPreferences;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseHandler;
import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseWithProgressHandler;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ConnectionManager {

    /**
     * Every URL builder reads this at request time, so a change takes effect on the next request.
     * It holds the production value until the instance is created or setUsingStagingServer runs.
     */
    public static String API_DOMAIN_NAME = "api.service.example";
    public static String WEB_VIEW_DOMAIN_NAME = "web.service.example";

    private static final String PRODUCTION_API_DOMAIN_NAME = "api.service.example";

    private static final String PRODUCTION_WEB_VIEW_DOMAIN_NAME = "web.service.example";

    private static final String STAGING_API_DOMAIN_NAME = "api-staging.service.example";

    private static final String STAGING_WEB_VIEW_DOMAIN_NAME = "web-staging.service.example";

    /**
     * Preference key for the staging flag. The flag survives restarts, and the constructor reads
     * it to pick the hosts.
     */
    private static final String IS_USING_STAGING_PREF_KEY = "ConnectionManager.is_using_staging_server";

    /**
     * Path segment put in front of any endpoint that does not start with "/"; endpoints starting
     * with "/" are used from the host root.
     */
    public static final String END_POINT_URL_PREFIX = "v6";
    public static final String API_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String API_DATE_FORMAT = "yyyy-MM-dd";

    private final OkHttpClient client;
    private final CookieManager cookieManager;
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ConnectionManager instance;

    /**
     * Local broadcast actions that DefaultCallback sends on a 401 (when auto logout is on) and on
     * a 503.
     */
    public static final String SESSION_EXPIRED_BROADCAST_MESSAGE = "ConnectionChangedReceiver.session_expired";
    public static final String SERVER_MAINTENANCE_BROADCAST_MESSAGE = "ConnectionChangedReceiver.server_maintenance";

    public static boolean isUsingStagingServer(final Context context) {
        return TBPreferences.getBoolean(context, IS_USING_STAGING_PREF_KEY, false);
    }

    /**
     * Stores the flag and swaps both host names together; requests already enqueued keep the URL
     * they were built with.
     */
    public static void setUsingStagingServer(final Context context, final boolean usingStaging) {
        TBPreferences.setBoolean(context, IS_USING_STAGING_PREF_KEY, usingStaging);

        ConnectionManager.API_DOMAIN_NAME = usingStaging ? STAGING_API_DOMAIN_NAME : PRODUCTION_API_DOMAIN_NAME;
        ConnectionManager.WEB_VIEW_DOMAIN_NAME = usingStaging ? STAGING_WEB_VIEW_DOMAIN_NAME : PRODUCTION_WEB_VIEW_DOMAIN_NAME;
    }

    /**
     * synchronized so that two threads calling at once cannot build two clients with separate
     * cookie managers.
     */
    public synchronized static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }

        return instance;
    }

    private ConnectionManager() {
        client = new OkHttpClient();
        client.setConnectTimeout(20, TimeUnit.SECONDS);
        client.setReadTimeout(20, TimeUnit.SECONDS);
        client.setWriteTimeout(20, TimeUnit.SECONDS);

        // Installing the same manager as the process-wide default CookieHandler makes other
        // java.net users share the session cookies. TBApplication's context must be available
        // before the first getInstance call.
        cookieManager = new CookieManager(new PersistentCookieStore(TBApplication.getAppContext()), CookiePolicy.ACCEPT_ALL);
        client.setCookieHandler(cookieManager);
        CookieHandler.setDefault(cookieManager);

        // Both hosts follow the stored flag, so the choice made in an earlier run is restored on
        // start-up.
        ConnectionManager.API_DOMAIN_NAME = isUsingStagingServer(TBApplication.getAppContext()) ? STAGING_API_DOMAIN_NAME : PRODUCTION_API_DOMAIN_NAME;
        ConnectionManager.WEB_VIEW_DOMAIN_NAME = isUsingStagingServer(TBApplication.getAppContext()) ? STAGING_WEB_VIEW_DOMAIN_NAME : PRODUCTION_WEB_VIEW_DOMAIN_NAME;
    }

    /**
     * The STRING and JSON variants differ only in how DefaultCallback stores the body: as a String
     * under "text" or as a JSONObject under "json".
     */
    public void getEndPoint(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        getEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.STRING));
    }

    public void getEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        getEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    public void getUrlJson(final Context context, final String url, final ConnectionResponseHandler handlers) {
        getUrlCommon(context, url, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    private void getEndPointCommon(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers, final Callback callback) {
        // GET parameters go into the query string, built and encoded by HttpUrl before the URL is
        // turned back into a string.
        getUrlCommon(context, createBuilderForGetRequest(endPoint, params).build().toString(), handlers, callback);
    }

    private void getUrlCommon(final Context context, final String url, final ConnectionResponseHandler handlers, final Callback callback) {
        // With no network, the handler gets noConnection() at once on the caller's thread and
        // nothing is sent.
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return;
        }

        Request request = createRequestBuilder(context).url(url).get().build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * @return an async downloader object if connection is possible
     */
    public AsyncDownloader getEndPointBinary(final Context context, final String endPoint, final Map<String, String> params, final File destinationFile, final ConnectionResponseWithProgressHandler handlers) {
        return getUrlBinary(context, createBuilderForGetRequest(endPoint, params).build().toString(), destinationFile, handlers);
    }

    /**
     * @return an async downloader object if connection is possible
     */
    public AsyncDownloader getUrlBinary(final Context context, final String url, final File destinationFile, final ConnectionResponseWithProgressHandler handlers) {
        // Returns null when offline, after calling noConnection(), so callers must check for null
        // before cancelling.
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return null;
        }

        AsyncDownloader downloader = new AsyncDownloader(context, client, url, destinationFile, handlers);
        // execute() starts the task right away, so the returned downloader is already running and
        // can be cancelled but not started again.
        downloader.execute();
        return downloader;
    }

    /**
     * Example: "users/5" gives scheme https, host API_DOMAIN_NAME and segments v6, users, 5. Path
     * segments are added as already encoded, so the endpoint must carry its own percent-encoding,
     * while addQueryParameter encodes the query values.
     */
    private HttpUrl.Builder createBuilderForGetRequest(final String endPoint, final Map<String, String> params) {
        HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host(API_DOMAIN_NAME);
        if (!endPoint.startsWith("/")) {
            builder = builder.addPathSegment(END_POINT_URL_PREFIX);
        }

        // split("/") drops trailing empty strings, so "users/" gives just "users"; a leading "/"
        // yields an empty first element.
        for (final String pathPart : endPoint.split("/")) {
            builder = builder.addEncodedPathSegment(pathPart);
        }

        for (final Map.Entry<String, String> param : params.entrySet()) {
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        return builder;
    }

    public void postEndPoint(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        postEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.STRING));
    }

    public void postEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        postEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    public void postEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final boolean disableAutoLogout, final ConnectionResponseHandler handlers) {
        postEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON, disableAutoLogout));
    }

    /**
     * The params map is sent as an application/x-www-form-urlencoded body. The URL is built by
     * plain concatenation with getUrlPrefix, so unlike GET no query string is added.
     */
    private void postEndPointCommon(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers, Callback callback) {
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return;
        }

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        for (final Map.Entry<String, String> param : params.entrySet()) {
            formEncodingBuilder.add(param.getKey(), param.getValue());
        }
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).post(formEncodingBuilder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * Sends one file part named fieldName, with file name name and type mimeFormat, plus each
     * param as a text part, all in a multipart/form-data POST whose result is always parsed as
     * JSON. It skips the connectivity check, so an offline call reaches the handler through
     * DefaultCallback.onFailure instead of an early noConnection().
     */
    public void postEndPointBinary(final Context context, final String endPoint, final Map<String, String> params, final String fieldName, final String name,
                                   final String mimeFormat, final byte data[], final ConnectionResponseHandler handlers) {
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder = multipartBuilder.addFormDataPart(fieldName, name, RequestBody.create(MediaType.parse(mimeFormat), data));

        for (final Map.Entry<String, String> param : params.entrySet()) {
            multipartBuilder = multipartBuilder.addFormDataPart(param.getKey(), param.getValue());
        }

        RequestBody requestBody = multipartBuilder.build();
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).post(requestBody).build();
        DefaultCallback callback = new DefaultCallback(context, handlers, ReturnDataType.JSON);
        client.newCall(request).enqueue(callback);
    }

    public void putEndPoint(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        putEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.STRING));
    }

    public void putEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        putEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    public void putEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final boolean disableAutoLogout, final ConnectionResponseHandler handlers) {
        putEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON, disableAutoLogout));
    }

    private void putEndPointCommon(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers, Callback callback) {
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return;
        }

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        for (final Map.Entry<String, String> param : params.entrySet()) {
            formEncodingBuilder.add(param.getKey(), param.getValue());
        }
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).put(formEncodingBuilder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * There is no params map here. The only extra part is "_method" set to "PUT", and the request
     * itself still goes out as a POST.
     */
    public void putEndPointBinary(final Context context, final String endPoint, final String fieldName, final String name,
                                  final String mimeFormat, final byte data[], final ConnectionResponseHandler handlers) {
        MultipartBuilder multipartBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
        multipartBuilder = multipartBuilder.addFormDataPart(fieldName, name, RequestBody.create(MediaType.parse(mimeFormat), data));
        multipartBuilder = multipartBuilder.addFormDataPart("_method", "PUT");

        RequestBody requestBody = multipartBuilder.build();
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).post(requestBody).build();
        DefaultCallback callback = new DefaultCallback(context, handlers, ReturnDataType.JSON);
        client.newCall(request).enqueue(callback);
    }

    public void patchEndPoint(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        patchEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.STRING));
    }

    public void patchEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        patchEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    /**
     * PATCH, like PUT above and DELETE below, repeats the POST flow with only the HTTP verb
     * changed.
     */
    private void patchEndPointCommon(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers, Callback callback) {
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return;
        }

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        for (final Map.Entry<String, String> param : params.entrySet()) {
            formEncodingBuilder.add(param.getKey(), param.getValue());
        }
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).patch(formEncodingBuilder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    public void deleteEndPoint(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        deleteEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.STRING));
    }

    public void deleteEndPointJson(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers) {
        deleteEndPointCommon(context, endPoint, params, handlers, new DefaultCallback(context, handlers, ReturnDataType.JSON));
    }

    private void deleteEndPointCommon(final Context context, final String endPoint, final Map<String, String> params, final ConnectionResponseHandler handlers, Callback callback) {
        if (!hasNetworkConnection(context)) {
            handlers.noConnection();
            return;
        }

        FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();

        for (final Map.Entry<String, String> param : params.entrySet()) {
            formEncodingBuilder.add(param.getKey(), param.getValue());
        }
        // DELETE also carries the params as a form body rather than a query string.
        Request request = createRequestBuilder(context).url(getUrlPrefix(endPoint) + endPoint).delete(formEncodingBuilder.build()).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * @return the url prefix depending on which server is being used
     */
    public String getUrlPrefix(String endPoint) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https").append("://").append(API_DOMAIN_NAME);
        if (!endPoint.startsWith("/")) {
            urlBuilder.append("/").append(ConnectionManager.END_POINT_URL_PREFIX).append("/");
        }
        return urlBuilder.toString();

    }

    protected static Request.Builder createRequestBuilder(final Context context) {
        Request.Builder builder = new Request.Builder();
        // Read on every request, so a token saved by setSessionToken applies to the next call; an
        // empty or missing token adds no Authorization header.
        String sessionToken = TBPreferences.getString(context, "session.token");
        if (!TextUtils.isEmpty(sessionToken)) {
            builder.addHeader("Authorization", "Bearer " + sessionToken);
        }
        return builder;
    }

    public boolean hasNetworkConnection(final Context context) {
        // A null context counts as connected, so the request still goes out; a DefaultCallback
        // built with a null context then never reports the result.
        if (context == null) {
            return true;
        }
        // getActiveNetworkInfo() returns null when no network is active, and the null check turns
        // that into false.
        NetworkInfo nwInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return nwInfo != null && nwInfo.isConnected();
    }

    public static void setSessionToken(final Context context, final String token) {
        TBPreferences.setString(context, "session.token", token);
    }

    /**
     * Used for syncing WebView cookies with the OkHttp session cookie, This will force the cookie headers to be sent.
     */
    public void syncOkHttpCookiesWithWebKitCookies(Context context) {
        // Returns before touching any WebView classes when the OkHttp store holds no cookies.
        List<HttpCookie> cookieList = cookieManager.getCookieStore().getCookies();
        if (cookieList.isEmpty()) {
            return;
        }
        // From here on, the local cookieManager is the WebView one, shadowing the field of the
        // same name.
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        CookieSyncManager.createInstance(context);

        for (HttpCookie cookie : cookieList) {
            StringBuilder cookieStringBuilder = new StringBuilder();
            // Each cookie is written as "name=value; domain=<its domain>" under the API host, and
            // the sync is flushed after every cookie.
            cookieStringBuilder.append(cookie.getName()).append("=").append(cookie.getValue()).append("; ").append("domain=").append(cookie.getDomain());
            cookieManager.setCookie(API_DOMAIN_NAME, cookieStringBuilder.toString());
            CookieSyncManager.getInstance().sync();
        }
    }

    public void clearAllTokens(final Context context) {
        // Clears both the cookie session and the Bearer token; the empty token stops
        // createRequestBuilder from adding the header.
        cookieManager.getCookieStore().removeAll();
        setSessionToken(context, "");
    }
}
