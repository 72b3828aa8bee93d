/*
 * Shows the download manager's history as a list and keeps each row's status text and progress bar
 * current from progress, status and history callbacks. Each row view is tagged with its download
 * under R.id.download_info, which lets the context menu, taps and redraw find the download behind
 * a row. Listeners are added in onResume and removed in onPause, so updates are handled only
 * between those calls. A failed download raises an error dialog unless it was canceled, and a
 * download entering the downloading state is checked against free external storage. Subclasses can
 * take over opening through shouldOverrideOpeningDownload and onOpenDownload.
 */
package com.a4.multiclip.download;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.R;

import com.common.media.MediaHandler;

import common.widget.ViewHolder;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadFragment extends ListFragment implements DownloadProgressListener, DownloadStatusListener, DownloadHistoryListener {
	
	public static String TAG = "DownloadFragment";

	/**
	 * Context menu item ids, used both when building the menu and when dispatching a selection, so
	 * the values must stay distinct.
	 */
	static final int MENU_OPEN   = 1;
	static final int MENU_INFO   = 2;
	static final int MENU_CANCEL = 3;
	static final int MENU_DELETE = 4;
	
	protected DownloadManager getDownloadManager() {
		return DownloadManager.getDefaultManager();
	}

	private DownloadConfiguration getDownloadConfiguration() {
		return getDownloadManager().getDownloadConfiguration();
	}
	
	private List<Download> getDownloadHistory() {
		return getDownloadManager().getDownloadHistory();
	}

	/**
	 * Returns the download that getView tagged on a row, or null when the view carries no such tag
	 * or a tag of another type.
	 */
	private DownloadInfo getDownloadInfoForView(View v) {
		Object tagValue = v.getTag(R.id.download_info);
		return (tagValue != null && tagValue instanceof DownloadInfo) ? (DownloadInfo) tagValue : null;
	}
	
	/**
	 * Scans only the rows currently attached to the list, so a download scrolled off screen gives
	 * null and is not redrawn; getView refills it when it comes back. The match is by identity, so
	 * the download must be the same object the history list holds.
	 */
	private View findViewForDownload(Download d) {
		ListView listView = getListView();
		
		int childCount = listView.getChildCount();
		
		for (int i=0; i < childCount; i++) {
			View v = listView.getChildAt(i);
			
			if (v == null)
				continue;
			
			if (v.getTag(R.id.download_info) == d) {
				return v;
			}
		}
		return null;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// targetView is the long-pressed row, and its tag identifies the download the menu is for.
		DownloadInfo di = getDownloadInfoForView(adapterMenuInfo.targetView);
		
		if (di == null)
			return;

		// Finished downloads get Open (only when completed and a media handler accepts them) and
		// Delete, unfinished ones get Cancel, and every row gets Info.
		if (di.isFinished()) {
			// finished item.
			int status = di.getStatus();
				
			if (status == DownloadInfo.STATUS_COMPLETED && canOpenDownloadedItem(di)) {
				// The handler's behaviour picks an Install or Play label; any other behaviour
				// falls back to the generic Open label.
				CharSequence label = menuLabelToOpen(di);
				if (label != null)
					menu.add(0, MENU_OPEN, 0, label);
				else
					menu.add(0, MENU_OPEN, 0, R.string.dl_menu_item_open);
			}
			menu.add(0, MENU_DELETE, 0, R.string.dl_menu_item_delete);
		} else {
			menu.add(0, MENU_CANCEL, 0, R.string.dl_menu_item_cancel);
		}
		menu.add(0, MENU_INFO, 0, R.string.dl_menu_item_info);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The same row lookup as in onCreateContextMenu; an untagged row falls through to the
		// default handling.
		DownloadInfo di = getDownloadInfoForView(adapterMenuInfo.targetView);

		if (di == null)
			return super.onContextItemSelected(item);
			
		switch (item.getItemId()) {
		case MENU_OPEN:
			// The tag is a DownloadInfo, and these branches rely on it also being a Download.
			open((Download)di);
			return true;
			
		case MENU_INFO:
			displayInfo((Download)di);
			return true;
			
		case MENU_CANCEL:
			((Download)di).cancel();
			return true;
			
		case MENU_DELETE:
			getDownloadManager().removeDownload((Download) di);
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		DownloadInfo di = getDownloadInfoForView(v);
		
		if (di == null)
			return;
		
		int status = di.getStatus();
		// Only completed downloads open on a tap; taps on rows in any other state do nothing.
		if (status == DownloadInfo.STATUS_COMPLETED)
			open((Download)di);
	}
	
	/**
	 * Reads the manager's history list on every call, so changes show up only after
	 * notifyDataSetChanged; the row position doubles as the item id.
	 */
	private BaseAdapter historyAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return getDownloadHistory().size();
		}
		
		@Override
		public Object getItem(int position) {
			return getDownloadHistory().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Delegates to the fragment so row building can use getActivity and the fragment's
			// helpers.
			return DownloadFragment.this.getView(this, position, convertView, parent);
		}
	};
	
	/*
	 * GUI details
	 */
	
	private View loadingIndicator;
	private View emptyIndicator;
	
	/*
	 * Lifecycle
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_list, container, false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);
		ViewGroup parentView = (ViewGroup) listView.getParent();
		registerForContextMenu(listView);

		// The empty view starts hidden, and the ListView shows it only while the adapter is empty;
		// it holds the loading and empty indicators that onStart toggles.
		View emptyView = parentView.findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
		listView.setEmptyView(emptyView);
		
		setListAdapter(historyAdapter);
		
		emptyIndicator = emptyView.findViewById(R.id.empty_indicator);
		loadingIndicator = emptyView.findViewById(R.id.loading_indicator);
		
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Both indicators stay hidden until the manager reports whether it is ready.
		loadingIndicator.setVisibility(View.GONE);
		emptyIndicator.setVisibility(View.GONE);
		
		getDownloadManager().waitForReady(new DownloadManager.WaitForReadyCallback() {
			
			public void run(int status) {
				switch (status) {
				// Ready shows the empty indicator and not ready yet shows the loading indicator;
				// any other status leaves both unchanged.
				case DownloadManager.STATUS_READY:
					loadingIndicator.setVisibility(View.GONE);
					emptyIndicator.setVisibility(View.VISIBLE);
					
					break;
				case DownloadManager.STATUS_NOT_READY_YET:
					loadingIndicator.setVisibility(View.VISIBLE);
					emptyIndicator.setVisibility(View.GONE);
					break;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// The history is trimmed before the refresh so the list never shows trimmed entries, and
		// then the list scrolls to its last row.
		getDownloadManager().trimHistory();
		historyAdapter.notifyDataSetChanged();
		
		if (getDownloadHistory().size() > 0) {
			getListView().setSelection(getDownloadHistory().size() - 1);
		}
		
		DownloadManager dm = getDownloadManager();
		// These registrations are paired with the removals in onPause; both sides must change
		// together.
		dm.addProgressListener(this);
		dm.addStatusListener(this);
		dm.addHistoryListener(this, DownloadHistoryListener.ALL_EVENTS);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		getDownloadManager().removeProgressListener(this);
		getDownloadManager().removeStatusListener(this);
		getDownloadManager().removeHistoryListener(this);
	}

	/*
	 * List item views
	 */
	
	private View getView(BaseAdapter adapter, int position, View convertView, ViewGroup parent){
		DownloadInfo item = (DownloadInfo) adapter.getItem(position);
		// Only freshly inflated rows set the maximum to 10000, which matches the scale
		// downloadProgress uses; a recycled row keeps the maximum it was given.
		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(
					R.layout.download_table_row, parent, false);
			
			final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressbar);
			progressBar.setMax(10000);
		}
		
		// The tag is rewritten on every bind because a recycled view may have shown a different
		// download.
		convertView.setTag(R.id.download_info, item);
				
		populateListItemView(convertView, item);
		return convertView;
	}
	
	private void populateListItemView(View v, DownloadInfo di) {
		TextView statusTextView = (TextView)ViewHolder.get(v, R.id.status);
		String status = statusString(di, false);
		statusTextView.setText(status);
		
		final TextView nameView = (TextView)ViewHolder.get(v, R.id.filename);
		nameView.setText(di.getDisplayName());
		
		final ProgressBar pbar = (ProgressBar)ViewHolder.get(v, R.id.progressbar);
		boolean finished = di.isFinished();
		
		if (finished) {
			pbar.setVisibility(View.GONE);
		} else {
			pbar.setVisibility(View.VISIBLE);
			
			// A negative value means the total size is unknown, so the bar becomes indeterminate.
			int prog = downloadProgress(di);

			if (prog < 0) {
				pbar.setIndeterminate(true);
			} else {
				pbar.setIndeterminate(false);
				pbar.setProgress(prog);
			}
		}
	}

	/**
	 * Scales progress to 0..10000; for example, 2,500,000 of 10,000,000 bytes gives 2500, a
	 * quarter of the bar. An unknown (negative) total gives -1.
	 */
	private int downloadProgress(DownloadInfo di) {
		long total = di.getTotalLength();
		
		if (total < 0) {
			return -1;
		} else {
			long down  = di.getReceivedLength();
			return (int)(down * 10000.0 / total);
		}
	}
	
	/*
	 * Protocol DownloadProgressListener
	 */
	public void downloadDidReceiveSomeBytes(Download download) {
		// Progress only refills the visible row and does not refresh the whole adapter.
		redraw(download);
	}
	
	/*
	 * Protocol DownloadHistoryListener
	 */
	public void downloadHistoryDidChange(long event, Map<String,?> extraInfo) {
		// Every history event refreshes the whole list, whatever its type.
		historyAdapter.notifyDataSetChanged();
	}
	
	/*
	 * Protocol DownloadStatusListener
	 */
	public void downloadDidChangeStatus(Download download) {
		// The row is redrawn first, and then a failure shows a dialog or a newly started download
		// gets a disk space check.
		redraw(download);
		
		if (download.getStatus() == DownloadInfo.STATUS_FAILED) {
			downloadDidFail(download);
		} else if (download.getStatus() == DownloadInfo.STATUS_DOWNLOADING) {
			checkDiskCapacity(download);
		}
	}

	/*
	 * Helpers
	 */

	private void redraw(Download download) {
		View v = findViewForDownload(download);
		if (v != null) {
			populateListItemView(v, download);
			v.invalidate();
		}
	}
	
	private void downloadDidFail(Download download) {
		// error code 3: canceled by the user, no dialog needed
		if (download.getErrorCode() == DownloadInfo.ERROR_CANCELED)
			return;
		
		// The message reads as the error text, a colon, and then the download's display name.
		int idString = stringIdForDownloadError(download);
		showErrorDialog(String.format("%s: %s", getResources().getString(idString), download.getDisplayName()));
	}
	
	/**
	 * Maps an error code to a message resource; any code not listed gets the generic failure text.
	 */
	private int stringIdForDownloadError(Download download) {
		int idString;
		switch (download.getErrorCode()) {
		case DownloadInfo.ERROR_STORAGE:
			idString = R.string.dl_no_storage_found;
			break;
		case DownloadInfo.ERROR_PAYMENT_REQUIRED:
			idString = R.string.dl_payment_required;
			break;
		case DownloadInfo.ERROR_WRITE:
			idString = R.string.dl_write_error;
			break;
		case DownloadInfo.ERROR_CANCELED:
			idString = R.string.dl_canceled;
			break;
		default:
			idString = R.string.dl_download_failed;
		}
		return idString;
	}
	
	/**
	 * Shared base for error dialogs, whose OK button only dismisses the dialog.
	 */
	private AlertDialog.Builder buildErrorDialog() {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.dl_error)
		.setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { }
		});
	}
	
	private void showErrorDialog(int msgId) {
		buildErrorDialog()
		.setMessage(msgId)
		.show();		
	}	
	
	private void showErrorDialog(CharSequence message) {
		buildErrorDialog()
		.setMessage(message)
		.show();		
	}
	
	/**
	 * For example, 1,572,864 of 3,145,728 bytes gives "1.5 MB of 3.0 MB (50.0%)". A negative total
	 * drops the total size and the percentage.
	 */
	private String stringFromDownloadProgress(long downloaded, long totalLength) {
		final String str;
		final String sizeStr;
		
		if (totalLength < 0) {
			sizeStr = shapeSize(downloaded) + " (total size unknown)";
			str = sizeStr;
		} else {
			sizeStr = shapeSize(downloaded) + " of " + shapeSize(totalLength);
			double progress = downloaded * 100.0 / (double)totalLength;
			str = sizeStr + " (" + truncateDouble(progress, 1) + "%)";
		}
		
		return str;
	}
	
	/**
	 * Floors rather than rounds, and prints through double concatenation, so 2.349 with two places
	 * gives "2.34", and 3.0 prints as "3.0".
	 */
	private String truncateDouble(double val, int decimalPlaces) {
		double multiplier = Math.pow(10.0, (double) decimalPlaces);
		return "" + (Math.floor(val * multiplier) / multiplier);
	}
	
	private String shapeSize(long sizeInBytes) {
		// Sizes below 1 MiB are shown in KB with one decimal, so 1536 bytes gives "1.5 KB". Larger
		// sizes are shown in MB with two decimals.
		if (sizeInBytes < 1 << 20) {
			return truncateDouble(sizeInBytes / 1024.0, 1) + " KB";
		} else {
			return truncateDouble(sizeInBytes / (1024.0 * 1024.0), 2) + " MB";
		}
	}
	
	private String id2str(int idString, Object... formatArgs) {
		return getResources().getString(idString, formatArgs);
	}
	
	/**
	 * simple selects the short wording used in the info dialog, and the list rows add size or
	 * progress details. A status not listed here yields null.
	 */
	private String statusString(DownloadInfo di, boolean simple) {
		int status = di.getStatus();
		String ret;

		if (status == DownloadInfo.STATUS_PENDING) {
			ret = id2str(R.string.dl_status_pending);
		} else if (status == DownloadInfo.STATUS_PREPARING) {
			ret = id2str(R.string.dl_status_preparing);
		} else if (status == DownloadInfo.STATUS_COMPLETED) {
			if (simple) {
				// This is the status string that appears when the user is
				// on the download info dialog.
				ret = id2str(R.string.dl_status_completed_simple);
			} else {
				// This is the status string that appears while in the list view.
				ret = id2str(R.string.dl_status_completed, shapeSize(di.getReceivedLength()));
			}
		} else if (status == DownloadInfo.STATUS_DOWNLOADING) {
			if (simple) {
				ret = id2str(R.string.dl_status_downloading_simple);
			} else {
				ret = id2str(R.string.dl_status_downloading, stringFromDownloadProgress(di.getReceivedLength(), di.getTotalLength()));
			}
		} else if (status == DownloadInfo.STATUS_FAILED) {
			String reason = failureReasonString(di);
			if (reason == null) {
				ret = id2str(R.string.dl_status_failed_without_reason);
			} else {
				ret = id2str(R.string.dl_status_failed, reason);
			}
		} else {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * The message comes from the same error-code mapping that the failure dialog uses.
	 */
	String failureReasonString(DownloadInfo di) {
		int idString = stringIdForDownloadError((Download) di);
		return getResources().getString(idString);
	}
	
	/*
	 * Dialog routines
	 */
	
	private void displayInfo(Download download) {
		CharSequence msg = generateInfoHtml(download);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
		.setMessage(msg)
		.setTitle(R.string.dl_menu_item_info)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setPositiveButton(R.string.dl_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) { }
		});
		
		alert.show();
	}
		
	/**
	 * Builds three bold label and value pairs separated by blank lines. Labels and values are
	 * HTML-escaped before Html.fromHtml, so paths or URIs containing < or & display literally.
	 */
	private CharSequence generateInfoHtml(Download download) {
		
		File savedPath = download.getSavedPath();
		String savedLocation = null;
		if (savedPath != null) {
			savedLocation = savedPath.toString();
		} else {
			savedLocation = id2str(R.string.dl_undecided);
		}
		
		// key_ids and values are parallel arrays and must keep the same length and order.
		int[] key_ids = {
			R.string.dl_status,
			R.string.dl_saved_location,
			R.string.dl_source_uri
		};    	
		
		String[] values = {
			statusString(download, true),
			savedLocation,
			download.getSourceUri().toString()
		};
		
		StringBuilder sb = new StringBuilder();
		for (int i = 0, n = key_ids.length; i < n; ++i) {
			if (i > 0) {
				sb.append("<br /><br />");
			}
			
			String msg = id2str(key_ids[i]);
			
			sb.append("<b>");
			sb.append(TextUtils.htmlEncode(msg));
			sb.append("</b>: ");
			sb.append(TextUtils.htmlEncode(values[i]));
		}
		
		return Html.fromHtml(sb.toString());
	}
	
	/*
	 * Open routines
	 */
	
	private boolean canOpenDownloadedItem(DownloadInfo di) {
		// Open is offered only when a media handler is configured and accepts this download.
		MediaHandler mh = getDownloadConfiguration().getMediaHandler();
		
		return mh != null && mh.canHandleMedia((Download)di);
	}
	
	/**
	 * Returns true when a subclass handled the download or an activity was launched. It returns
	 * false when there is no handler, no intent, or no activity to receive the intent, and in that
	 * last case it shows an error dialog.
	 */
	private boolean open(DownloadInfo di) {
		Download download = (Download)di;
	
		MediaHandler mh = getDownloadConfiguration().getMediaHandler();
		
		if (mh == null)
			return false;
		
		Intent intent = mh.intentToHandleMedia(download);
		
		if (intent == null)
			return false;

		if (download.getRelItemPageUri() != null ) {
		}
		try {
			// The subclass hook runs first; returning true skips both startActivity and
			// onOpenDownload.
			if (shouldOverrideOpeningDownload(download, intent)) {
				return true;
			}
			
			startActivity(intent);
			
			onOpenDownload(download);
			
			return true;

		} catch (ActivityNotFoundException ex) {
			Log.w(TAG, ex);
			showErrorDialog(R.string.dl_media_cannot_be_opened);
		}
		
		return false;
	}
	
	protected boolean shouldOverrideOpeningDownload(Download download, Intent intent) {
		return false; /* default behavior */
	}
	
	/**
	 * Runs only after startActivity returned without throwing.
	 */
	protected void onOpenDownload(Download download) {
			
	}
	
	private CharSequence menuLabelToOpen(DownloadInfo di) {
		MediaHandler mh = getDownloadConfiguration().getMediaHandler();
		// Assumes a media handler exists; it is reached only after canOpenDownloadedItem returned
		// true.
		String behaviour = mh.behaviourToHandleMedia((Download)di);
		if ("install".equals(behaviour))
			return getString(R.string.dl_menu_item_install);
		else if ("play".equals(behaviour))
			return getString(R.string.dl_menu_item_play);
		else
			return null;
	}
	
	private void checkDiskCapacity(Download download) {
		// Check to see if the total length of the download is larger than the free space available:
		long contentLength = download.getTotalLength();
		// A zero or unknown (negative) length skips the check.
		if (contentLength <= 0)
			return;
		
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		StatFs fileStats = new StatFs(path);
		
		// Both factors are widened to long before multiplying, so 4096-byte blocks times 1,000,000
		// free blocks gives 4,096,000,000 bytes without int overflow. The check measures the
		// external storage root.
		long availableSpace = ((long)fileStats.getBlockSize()) * ((long)fileStats.getAvailableBlocks());
		
		if (availableSpace < contentLength) {
			presentLowDiskSpaceWarning(download);
		}
	}
	
	private void presentLowDiskSpaceWarning(final Download download) {
		// The download's display name is formatted into the warning message resource.
		String message = String.format(getString(R.string.dl_low_disk_space_warning_message), download.getDisplayName());
		
		new AlertDialog.Builder(getActivity())
		.setCancelable(true)
			.setTitle(R.string.dl_low_disk_space_warning_title)
			.setMessage(message)
			.setNegativeButton(R.string.dl_low_disk_space_warning_cancel_download, new DialogInterface.OnClickListener() {
				// Cancel stops the download, and Ignore only dismisses the dialog.
				public void onClick(DialogInterface dialog, int which) {
					download.cancel();
				}
			})
			.setNeutralButton(R.string.dl_low_disk_space_warning_ignore, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
		.show();
	}

}
