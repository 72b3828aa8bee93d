/*
 * Hosts the download screen: a single XDownloadFragment fills the layout, and the intent that
 * opened or last reached the activity is handed to DownloadIntentHandler once the default
 * DownloadManager reports it is ready. Static factories build the view and enqueue intents; the
 * enqueue form parks the download list in the shared ObjectMap and passes only its id as an extra.
 * Lifecycle callbacks report state to AdViewHooks and the tracker, and each resume starts
 * DownloadService.
 */
package com.a4.multiclip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.R;

import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.DownloadIntentHandler;
import com.a4.multiclip.download.DownloadManager;
import com.common.android.ObjectMap;

import java.util.ArrayList;

public class DownloadActivity extends BaseFragmentActivity implements
        XDownloadFragment.Delegate {

	public static Intent newIntentToView(Activity fromActivity) {
		Intent i = new Intent(fromActivity,
		        CCM.activity(DownloadActivity.class));
		i.setAction(Intent.ACTION_VIEW);
		return i;
	}

	public static Intent newIntentToEnqueue(Activity fromActivity,
	        ArrayList<Download> downloads) {
		Intent i = new Intent(fromActivity,
		        CCM.activity(DownloadActivity.class));
		i.setAction("DOWNLOAD_MULTIPLE_ITEMS");
		final ObjectMap objectMap = ObjectMap.getInstance();
		// Only the id returned by ObjectMap.put travels in the intent, so the receiving side must
		// resolve the list through the same ObjectMap.
		i.putExtra("DOWNLOADS_OBJECT_MAP_ID", objectMap.put(downloads));
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);

		XDownloadFragment f = new XDownloadFragment();

		getSupportFragmentManager().beginTransaction()
		        .replace(R.id.fragmentContainer, f).commit();

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 1);
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		// Only replaces the stored intent; it is processed on the next onStart, once the manager
		// is ready, through getIntent() in handleIntent.
		setIntent(newIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 2);
	}

	@Override
	protected void onStart() {
		super.onStart();

		prepareDialogAd();

		XEasyTracker.getInstance(this).activityStart(this);

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 3);

		final DownloadManager mgr = DownloadManager.getDefaultManager();

		// Intent handling waits for the manager; any status other than STATUS_READY is ignored, so
		// the intent is left unhandled for this start.
		mgr.waitForReady(new DownloadManager.WaitForReadyCallback() {
			@Override
			public void run(int readyStatus) {
				switch (readyStatus) {
				case DownloadManager.STATUS_READY:
					onDownloadManagerReady();
					break;
				default:
					break;
				}
			}
		});
	}

	protected void onDownloadManagerReady() {
		handleIntent();
	}

	private void handleIntent() {
		new DownloadIntentHandler(DownloadManager.getDefaultManager(),
		        new DownloadIntentHandler.Delegate() {
			        @Override
			        public void onError(DownloadIntentHandler.Error error) {
				        // Every error kind maps to the same message; the error value is not
				        // inspected.
				        showErrorDialog(R.string.dl_ff_cannot_find_movie_file);
			        }
		        }).handleIntent(getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();

		XEasyTracker.getInstance(this).activityStop(this);

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 4);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requested on every resume, so DownloadService is started whenever this screen comes to
		// the front.
		startService(DownloadService.intentToStartDownloadService(this));

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 5);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AdViewHooks.getHooks()
		        .onActivityStateChange(this, 6);
	}

	public void onCancelButtonPressed(View view) {
		finish();
	}

	private void showErrorDialog(int msgId) {
		new AlertDialog.Builder(this).setTitle(R.string.dl_error)
		        .setMessage(msgId)
		        .setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        // do nothing
			        }
		        }).show();
	}

	@Override
	public void handleIntentToOpenMedia(Download download,
	        final Intent intent, final Runnable onOpen) {
		// The ad is shown first; the media intent is started and onOpen is run only from the
		// runnable given to showDialogAd.
		showDialogAd(new Runnable() {
			@Override
			public void run() {
				startActivity(intent);
				onOpen.run();
			}
		});
	}
}
