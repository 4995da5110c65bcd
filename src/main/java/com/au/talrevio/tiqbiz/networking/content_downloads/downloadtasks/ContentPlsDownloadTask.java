/*
 * Downloads a PLS playlist and keeps its first File1 entry as the streaming URL in streamingUrl. A
 * playlist with no such entry, or one that cannot be read, yields ERROR_INVALID_AUDIO_STREAM, and
 * postExecuteErrorHandler shows that as an alert. As in the other download tasks, constructing the
 * Builder shows the progress dialog and starts the download.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.au.talrevio.tiqbiz.model.dao.Box;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ContentPlsDownloadTask extends ContentDownloadTask {
	private static final String TAG = ContentPlsDownloadTask.class.getName();

	private static final int ERROR_INVALID_AUDIO_STREAM = -2;
	
	private final Box box;
	
	private final String streamName;
	
	private String streamingUrl;

	protected ContentPlsDownloadTask(Context context, String url, Box box, String streamName, ProgressDialog progress, String fileTypeDescription, String fileNameExtension) {
		super(context, url, progress, fileTypeDescription, fileNameExtension);
		this.box = box;
		this.streamName = streamName;
	}
	
	@Override
	public Integer postDownloadHandler(File plsOutputFile) {
		streamingUrl = getStreamingUrl(plsOutputFile);
		// Success only needs a non-null value, so "File1=" with nothing after it yields "" and
		// still counts as found.
		return streamingUrl == null ? ERROR_INVALID_AUDIO_STREAM : null;
	}

	/**
	 * Returns the first File1 value, or null if there is none or the file can't be read. The key
	 * matches case-insensitively and both sides are trimmed, so " FILE1 = x " gives "x".
	 */
	private String getStreamingUrl(File plsOutputFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(plsOutputFile));
			String line;
			while( (line = reader.readLine()) != null) {
				// Split at the first '=' only, so a value that itself contains '=' is kept whole.
				String[] linePieces = line.split("=", 2);
				// Lines without '=', such as a "[playlist]" header, split into one piece and are
				// skipped.
				if(linePieces.length == 2) {
					String key = linePieces[0].trim().toLowerCase();
					String value = linePieces[1].trim();
					// For example, "NumberOfEntries=1" gives key "numberofentries" and is passed
					// over, while "File1=stream" returns "stream". Later entries such as File2 are
					// never read.
					if(TextUtils.equals(key, "file1"))
						return value;
				}
			}
		} catch(IOException ex) {
			// A read failure is treated like a missing entry, so postDownloadHandler reports
			// ERROR_INVALID_AUDIO_STREAM.
			return null;
		} finally {
			// Runs on every exit, including the early return once a value is found.
			if(reader != null)
				try { reader.close(); } catch(IOException ex) {
					Log.w(TAG, "Could not close file reader", ex);
				}
		}
		return null;
	}

	@Override
	public void postExecuteSuccessHandler() {
	}

	@Override
	public void postExecuteErrorHandler(Integer errorCode) {
		// Only this task's own code gets a dialog here. Other codes that are not -1 are ignored.
		if(errorCode == ERROR_INVALID_AUDIO_STREAM) {
			new AlertDialog.Builder(context)
			.setTitle("Invalid audio stream")
			.setMessage("Search for PDF viewers on the Play Store")
			.setPositiveButton("OK", null)
			.show();
		}
	}
	
	public static class Builder {
		/**
		 * The box and streamName values are stored on the task alongside the usual download
		 * arguments. The download starts as soon as this constructor returns.
		 */
		public Builder(Context context, String url, Box box, String streamName, String fileTypeDescription, String fileNameExtension) {
			ProgressDialog progress = new ProgressDialog(context);
			ContentPlsDownloadTask downloadTask = new ContentPlsDownloadTask(context, url, box, streamName, progress, fileTypeDescription, fileNameExtension);
			ContentDownloadTask.constructBuilder(progress, downloadTask, fileTypeDescription);
		}
	}
}
