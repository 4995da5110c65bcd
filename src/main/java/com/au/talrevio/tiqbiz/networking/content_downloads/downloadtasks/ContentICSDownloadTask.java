/*
 * Downloads an iCalendar file, parses it with IcsFile and opens a calendar app's insert-event
 * screen prefilled with the summary, location, description, times and all-day flag. A nonzero
 * parse code is returned unchanged, and a failure to start the calendar returns ERROR_NO_CALENDAR.
 * onPostExecute routes these codes to postExecuteErrorHandler, which shows a dialog for the two
 * codes it recognises.
 */
package com.au.talrevio.tiqbiz.networking.content_downloads.downloadtasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;

import java.io.File;

public class ContentICSDownloadTask extends ContentDownloadTask {
	private static final String TAG = ContentICSDownloadTask.class.getName();

	/**
	 * The values -2 and -3 stay clear of the base class's -1, so they reach
	 * postExecuteErrorHandler rather than the generic alert.
	 */
	private static final int ERROR_NO_CALENDAR = -2;
	
	public static final int ERROR_FILE_IO = -3;
	
	protected ContentICSDownloadTask(Context context, String url, ProgressDialog progress, String fileTypeDescription, String fileNameExtension) {
		super(context, url, progress, fileTypeDescription, fileNameExtension);
	}

	@Override
	public Integer postDownloadHandler(File outputFile) {
		IcsFile icsFile = new IcsFile(outputFile);
		int icsFileInitCode = icsFile.parse();
		// A parse code of -1 would show the base download-failure alert. Any other nonzero code
		// reaches the error handler, which only answers ERROR_FILE_IO.
		if(icsFileInitCode != 0)
			return icsFileInitCode;
		
		// This MIME type asks a calendar app for its event-insert screen. The begin and end extras
		// are in milliseconds since the epoch.
		Intent intent = new Intent(Intent.ACTION_INSERT).setType("vnd.android.cursor.item/event");
		intent.putExtra(CalendarContract.Events.TITLE, icsFile.getSummary());
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, icsFile.getLocation());
		intent.putExtra(CalendarContract.Events.DESCRIPTION, icsFile.getDescription());
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, icsFile.getStartTime().getTime());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, icsFile.getEndTime().getTime());
		intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, icsFile.isAllDayEvent());
		try {
			context.startActivity(intent);
			return null;
		} catch(Exception ex) {
	        return ERROR_NO_CALENDAR;
		}
	}

	@Override
	public void postExecuteSuccessHandler() {
		//Do nothing - calendar has loaded
	}

	@Override
	public void postExecuteErrorHandler(Integer errorCode) {
		if(errorCode == ERROR_NO_CALENDAR) {
			new AlertDialog.Builder(context)
			.setTitle("No calendar found")
			.setMessage("Search for calendars on the Play Store")
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Search", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=calendar&c=apps"));
					// The application context is not an activity, so Android requires NEW_TASK to
					// start an activity from it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			})
			.show();
		}
		else if(errorCode == ERROR_FILE_IO) {
			new AlertDialog.Builder(context)
			.setTitle("Could not read file")
			.setMessage("Pontentially corrupted")
			.setPositiveButton("ok", null)
			.show();
		}
	}
	
	/**
	 * Constructing a Builder starts the download at once, and nothing else needs to be called.
	 */
	public static class Builder {
		public Builder(Context context, String url, String fileTypeDescription, String fileNameExtension) {
			ProgressDialog progress = new ProgressDialog(context);
			ContentICSDownloadTask downloadTask = new ContentICSDownloadTask(context, url, progress, fileTypeDescription, fileNameExtension);
			ContentDownloadTask.constructBuilder(progress, downloadTask, fileTypeDescription);
		}
	}
}
