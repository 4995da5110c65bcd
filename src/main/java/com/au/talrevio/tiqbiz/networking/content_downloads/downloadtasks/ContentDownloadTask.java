/*
 * Downloads one file over HTTP into the app's external cache on a background thread while a
 * horizontal progress dialog shows the percent done, then hands the saved file to a subclass. A
 * subclass's Builder creates the dialog and the task, then calls constructBuilder, which shows the
 * dialog and starts the task. doInBackground streams the response body to a temp file, publishing
 * progress and checking the cancelled flag that the dialog's Cancel button sets, then calls
 * postDownloadHandler. onPostExecute maps the returned code: null or 0 goes to the success
 * handler, -1 to a generic alert, and anything else to the subclass's error handler.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.au.talrevio.tiqbiz.networking_deprecated.ConnectionManagerDeprecated;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Result code -1 is reserved here for connection and download failures, and subclasses use other
 * negative values for their own errors.
 */
public abstract class ContentDownloadTask extends AsyncTask<Void, Integer, Integer> {
	private static final String TAG = ContentDownloadTask.class.getName();

	private static final int ERROR_NO_CONNECTION = -1;
	
	protected final Context context;
	
	private final ProgressDialog progress;
	
	private final String fileTypeDescription;
	
	private final String fileNameExtension;
	
	private final String url;
	
	/**
	 * Set by the Cancel button on the UI thread and read by the download loop. The loop only sees
	 * it between chunks, so a read already waiting on the network is not interrupted.
	 */
	private boolean cancelled = false;
	
	protected ContentDownloadTask(Context context, String url, ProgressDialog progress, String fileTypeDescription, String fileNameExtension) {
		this.url = url;
		this.context = context;
		this.progress = progress;
		this.fileTypeDescription = fileTypeDescription;
		this.fileNameExtension = fileNameExtension;
	}

	/**
	 * Must be called on the UI thread because it shows the dialog and executes the AsyncTask. The
	 * dialog is shown before execute, so progress updates have a visible target from the start.
	 */
	protected static void constructBuilder(final ProgressDialog progress, final ContentDownloadTask downloadTask, String contentName) {
		progress.setTitle("Downloading " + contentName);
		progress.setMessage("Please wait...");
		progress.setIndeterminate(false);
		progress.setMax(100);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				progress.dismiss();
				downloadTask.cancelTask();
			}
		});
		progress.show();
		downloadTask.execute();
	}

	public void cancelTask() {
		cancelled = true;
	}

	@Override
	protected Integer doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            // Connect to the file URL.
        	urlConnection = ConnectionManagerDeprecated.createStandardConnection(url);

            // Expect the response code to be 200. (Everything is fine.)
            urlConnection.connect();
            if(urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	progress.dismiss();
            	return ERROR_NO_CONNECTION;
            }

            // Retrieve the binary input stream.
            input = urlConnection.getInputStream();

            // Create a file to store the downloaded content.
            File storagePath = context.getExternalCacheDir();
            // If getExternalCacheDir returns null, createTempFile falls back to the default temp
            // directory. The random name keeps repeated downloads from overwriting each other.
            File outputFile =
                File.createTempFile("newsletter", "." + fileNameExtension, storagePath);

            // Create a file output stream to store the downloaded file.
            output = new FileOutputStream(outputFile);

            // Reads and writes the file until a whole byte couldn't be read (-1 value).
            final int fileLength = urlConnection.getContentLength();
            byte data[] = new byte[1024];
            int bytes;
            int total = 0;

            // Each pass copies up to 1024 bytes, and reading stops at -1, the end of the stream.
            while( (bytes = input.read(data)) != -1) {
            	total += bytes;
            	output.write(data, 0, bytes);
            	//Update progess dialog, when the server gave the length
            	int progressPercent = (int)(((float)total/fileLength) * 100f);
            	if (fileLength > 0)
            		publishProgress(progressPercent);
            	// Stop right away once the user has cancelled.
            	if(cancelled)
            		return null;
            }
            output.flush();
            progress.dismiss();
            
            // postDownloadHandler runs inside the try on the background thread, so any exception
            // it throws is logged and reported as -1.
            return cancelled ? null : postDownloadHandler(outputFile);
           
        } catch (Exception e) {
        	Log.e(TAG, "Error occurred while downloading " + fileTypeDescription, e);
        	progress.dismiss();
            return ERROR_NO_CONNECTION;
        } finally {
            // Each stream is closed in its own try, so a failure closing the input still lets the
            // output be closed and the connection dropped.
            try {
                if(input != null)
                    input.close();
            } catch (IOException ioe) {
                Log.w(TAG, "Could not close input stream", ioe);
            }
            try {
                if(output != null)
                    output.close();
            } catch (IOException ioe) {
            	Log.w(TAG, "Could not close output stream", ioe);
            }
            if(urlConnection != null)
                urlConnection.disconnect();
        }
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		progress.setProgress(values[0]);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// Null is tested first, so the comparisons after it unbox a non-null value. A null result
		// covers both a successful subclass handler and a cancelled download.
		if(result == null || result == 0)
			postExecuteSuccessHandler();
		else if(result == ERROR_NO_CONNECTION && context != null)
        	new AlertDialog.Builder(context).setMessage("Could not download " + fileTypeDescription + " from server").setPositiveButton("OK", null).show();
		else
			postExecuteErrorHandler(result);
	}
	
	/**
	 * Called on the background thread with the complete file. Return null or 0 for success, or a
	 * code other than -1 to have it passed to postExecuteErrorHandler.
	 */
	public abstract Integer postDownloadHandler(File outputFile);
	public abstract void postExecuteSuccessHandler();
	public abstract void postExecuteErrorHandler(Integer errorCode);
}
