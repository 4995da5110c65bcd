/*
 * Downloads a PDF into the cache and opens it in a PDF viewer through a content URI from
 * FileProvider. A missing viewer returns ERROR_NO_PDF_VIEWER, which postExecuteErrorHandler turns
 * into an offer to search the Play Store. Constructing the Builder shows the progress dialog and
 * starts the download.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import java.io.File;

public class ContentPDFDownloadTask extends ContentDownloadTask {

	private static final int ERROR_NO_PDF_VIEWER = -2;

	protected ContentPDFDownloadTask(Context context, String url, ProgressDialog progress, String fileTypeDescription, String fileNameExtension) {
		super(context, url, progress, fileTypeDescription, fileNameExtension);
	}

	@Override
	public Integer postDownloadHandler(File pdfOutputFile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared in the app's manifest. If the file lies
        // outside the provider's configured paths, getUriForFile throws, and the base class
        // reports -1.
        intent.setDataAndType(FileProvider.getUriForFile(context, "com.au.talrevio.tiqbiz.fileprovider", pdfOutputFile), "application/pdf");
        // With NO_HISTORY, the viewer is not kept in the back stack once the user leaves it. It
        // may read the file through the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return ERROR_NO_PDF_VIEWER;
		}
		return null;
	}

	@Override
	public void postExecuteSuccessHandler() {
		//Do nothing - docuement has loaded
	}

	@Override
	public void postExecuteErrorHandler(Integer errorCode) {
		if(errorCode == ERROR_NO_PDF_VIEWER) {
			new AlertDialog.Builder(context)
			.setTitle("No PDF viewer found")
			.setMessage("Search for PDF viewers on the Play Store")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Search", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=PDF+reader&c=apps"));
					// NEW_TASK is needed because the search is started from the application
					// context, not from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			})
			.show();
		}
	}
	
	public static class Builder {
		public Builder(Context context, String url, String fileTypeDescription, String fileNameExtension) {
			ProgressDialog progress = new ProgressDialog(context);
			ContentPDFDownloadTask downloadTask = new ContentPDFDownloadTask(context, url, progress, fileTypeDescription, fileNameExtension);
			ContentDownloadTask.constructBuilder(progress, downloadTask, fileTypeDescription);
		}
	}
}
