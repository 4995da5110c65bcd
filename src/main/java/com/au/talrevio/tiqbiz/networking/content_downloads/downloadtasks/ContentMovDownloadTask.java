/*
 * Downloads a video into the cache and passes it to any installed app that can view video content.
 * If no such app exists, postExecuteErrorHandler offers a Play Store search for media players. As
 * in the other download tasks, the Builder constructor shows the progress dialog and starts the
 * download.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.io.File;

public class ContentMovDownloadTask extends ContentDownloadTask {

	private static final int ERROR_NO_MEDIA_PLAYER = -2;

	protected ContentMovDownloadTask(Activity activity, String url, ProgressDialog progress, String fileTypeDescription, String fileNameExtension) {
		super(activity, url, progress, fileTypeDescription, fileNameExtension);
	}

	@Override
	public Integer postDownloadHandler(File mp4OutputFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(mp4OutputFile), "video/*");
        try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return ERROR_NO_MEDIA_PLAYER;
		}
		return null;
	}

	@Override
	public void postExecuteSuccessHandler() {
		//Do nothing - docuement has loaded
	}

	@Override
	public void postExecuteErrorHandler(Integer errorCode) {
		if(errorCode == ERROR_NO_MEDIA_PLAYER) {
			new AlertDialog.Builder(context)
			.setTitle("No video viewer found")
			.setMessage("Search for media players on the Play Store")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Search", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=media+player&c=apps"));
					// Required because the activity is started from the application context rather
					// than from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			})
			.show();
		}
	}
	
	public static class Builder {
		/**
		 * Takes an Activity rather than a Context, which is then used both for the dialog and for
		 * starting the player.
		 */
		public Builder(Activity activity, String url, String fileTypeDescription, String fileNameExtension) {
			ProgressDialog progress = new ProgressDialog(activity);
			ContentMovDownloadTask downloadTask = new ContentMovDownloadTask(activity, url, progress, fileTypeDescription, fileNameExtension);
			ContentDownloadTask.constructBuilder(progress, downloadTask, fileTypeDescription);
		}
	}
}
