/*
 * Decides whether a download may start, by counting finished movie downloads in a private
 * preferences file. startDownload first checks for an item of file type 1 and for a remaining
 * count of zero or less. If both hold, it shows a dialog whose OK button opens the URL that the
 * subclass supplies, and the download callback never runs. Otherwise it runs the callback.
 * onDownloadCompleted adds one to the stored count for movie-type downloads, so the gate in
 * startDownload tightens as downloads finish.
 */
package com.a4.multiclip.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;

import app.R;

import com.a4.multiclip.FeatureExecutor;
import com.a4.multiclip.InterestingItemInterface;
import com.a4.multiclip.SGApplication;
import com.a4.multiclip.download.Download;

import java.util.ArrayList;

public abstract class FeatureExecutorImpl implements FeatureExecutor {
	/**
	 * Used by the OK button to open the browser and by getApplicationContext.
	 */
	private SGApplication application;

	/**
	 * Private, so every subclass must pass an application through the public constructor.
	 */
	@SuppressWarnings("unused")
	private FeatureExecutorImpl() {}

	public FeatureExecutorImpl(SGApplication application) {
		this.application = application;
	}

	protected SGApplication getApplication() {
		return application;
	}

	protected Context getApplicationContext() {
		return getApplication().getApplicationContext();
	}

	@Override
	public void startDownload(
		final Context context,
		final ArrayList<InterestingItemInterface> allDownloadableItems,
		Runnable onProceedToDownload
	) {
		// Both parts must hold to block. With a stored count of 20 the remaining count is 0, so a
		// list holding a movie shows the dialog. A list without one proceeds at any count.
		if (itemsContainMovie(allDownloadableItems) &&
			getRemainingDownloadCount(context) <= 0) {
			AlertDialog dialog = new AlertDialog.Builder(context)
					.setMessage(getPleaseBuyMessage())
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The subclass decides which page opens; the dialog itself only relays
							// the click.
							application.openUrlInBrowserApp(context, getNonFreeVersionUrl());
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						// Empty on purpose: the button just closes the dialog, and the download
						// does not start.
						@Override
						public void onClick(DialogInterface dialog, int which) {}
					})
					.setCancelable(true)
					.create();
			dialog.show();
		} else {
			onProceedToDownload.run();
		}
	}

	private boolean itemsContainMovie(ArrayList<InterestingItemInterface> downloadableItems) {
		// Returns on the first match; an empty list gives false, so the download proceeds.
		for (int i = 0, n = downloadableItems.size(); i < n; i++) {
			// file type 1 denotes a movie
			if (downloadableItems.get(i).getFileType() == 1) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onDownloadCompleted(Context context, Download download) {
		// Only downloads whose media type matches the movies directory add to the count.
		if (download.getMediaType() == Environment.DIRECTORY_MOVIES) {
			SharedPreferences prefs = getSharedPreferences(context);
			// commit writes synchronously, so the next startDownload reads the new count.
			prefs.edit()
					.putInt(PREF_KEY_DOWNLOAD_COUNT, getDownloadCount(prefs) + 1)
					.commit();
		}
	}

	private int getRemainingDownloadCount(Context context) {
		// For example, 20 minus a stored count of 23 gives -3, which still counts as no downloads
		// left.
		int downloadLimit = 20;
		return downloadLimit - getDownloadCount(getSharedPreferences(context));
	}

	private static final String PREF_KEY_DOWNLOAD_COUNT = "downloadCount";

	private int getDownloadCount(SharedPreferences prefs) {
		// Reads 0 before any movie download has completed.
		return prefs.getInt(PREF_KEY_DOWNLOAD_COUNT, 0);
	}

	private SharedPreferences getSharedPreferences(Context context) {
		// Both the read path and the increment path use this one file and key, so they see the
		// same count.
		return context.getApplicationContext()
				.getSharedPreferences("FeatureExecutor",	Context.MODE_PRIVATE);
	}

	protected abstract String getNonFreeVersionUrl();
	protected abstract String getPleaseBuyMessage();
}
