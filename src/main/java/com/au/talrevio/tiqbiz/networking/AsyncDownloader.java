/*
 * Downloads one URL into a file on an AsyncTask worker thread and reports to a progress handler on
 * the UI thread. doInBackground sends an authorised GET through the shared OkHttp client and
 * streams the body into destinationFile, publishing (bytesRead, totalBytes) pairs as it goes.
 * onProgressUpdate and onPostExecute turn those pairs and the final Boolean into progress, success
 * or failure calls. ConnectionManager.getUrlBinary creates and starts each instance.
 */
package com.au.talrevio.tiqbiz.networking;

import android.content.Context;
import android.os.AsyncTask;

import com.au.talrevio.tiqbiz.networking.response_handlers.ConnectionResponseWithProgressHandler;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

public class AsyncDownloader extends AsyncTask<Void, Long, Boolean> {

    private final String url;
    private final OkHttpClient httpClient;
    private final ConnectionResponseWithProgressHandler responseHandler;
    private final File destinationFile;
    private final Context context;

    public AsyncDownloader(Context context, final OkHttpClient httpClient, final String url, final File destinationFile, final ConnectionResponseWithProgressHandler responseHandler) {
        this.context = context;
        this.httpClient = httpClient;
        this.url = url;
        this.destinationFile = destinationFile;
        this.responseHandler = responseHandler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // createRequestBuilder adds the Bearer header when a session token is saved, so downloads
        // carry the same auth as the other API calls.
        Request request = ConnectionManager.getInstance().createRequestBuilder(context).url(url).get().build();

        Call call = httpClient.newCall(request);

        Response response;
        try {
            // Synchronous execute() is used because doInBackground already runs on a worker
            // thread; enqueueing here would return before the file is written.
            response = call.execute();
            // Only exactly 200 counts as success. Any other status, including other 2xx codes,
            // closes the body and ends as a failure.
            if (response.code() != HttpURLConnection.HTTP_OK) {
                response.body().close();
                return false;
            }
        } catch (IOException e) {
            return false;
        }

        InputStream is = null;
        OutputStream os = null;
        try {
            is = response.body().byteStream();
            os = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[4096];
            int read;
            long totalRead = 0;
            // contentLength() is -1 when the server sends no length. The body then counts as
            // whole once it has been read to its end.
            long totalBytes = response.body().contentLength();
            // This first update, (0, totalBytes), lets the handler show the expected size before
            // any data arrives.
            publishProgress(totalRead, totalBytes);
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
                totalRead += read;
                publishProgress(totalRead, totalBytes);
                // Cancellation is checked only after each chunk of up to 4096 bytes. A cancelled
                // task ends here, and AsyncTask then calls onCancelled instead of onPostExecute,
                // so the handler gets neither success nor failure.
                if (this.isCancelled()) {
                    return false;
                }
            }
            os.flush();
            // With a length, the result is true only when the count matches it, e.g. 10000 read
            // of 10000. Reading 9000 of 10000 gives false.
            return totalBytes < 0 || totalRead == totalBytes;
        } catch (Exception ignore) {
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    @Override
    protected void onProgressUpdate(final Long... progress) {
        // progress[1] is -1 when the size is unknown, so the handler must cope with a negative
        // total.
        responseHandler.progress(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        if (result) {
            responseHandler.success(new HashMap<String, Object>());
        } else {
            // Every failure, from a bad status to a short body, reaches the handler with code -1
            // and an empty map; the HTTP status itself is not passed on.
            responseHandler.failure("Could not download the file", -1, new HashMap<String, Object>());
        }
    }
}
