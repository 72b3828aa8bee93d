/*
 * Coordinates managed downloads, their listeners and the stored history. manageDownload makes the
 * manager the download's progress delegate and adds the download to three lists: the full history,
 * the unfinished set and the FIFO queue. Status changes come back through downloadDidChangeStatus.
 * A finished download leaves the queues, is saved to DownloadHistoryStore and can be passed to the
 * media scanner. start must run before any call that touches historyStore; waitForReady lets
 * callers learn when the store is open. The first instance constructed becomes the default
 * manager.
 */
package com.a4.multiclip.download;

import android.content.Context;
import android.os.AsyncTask;

import com.common.android.MediaScannerUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadManager implements Download.ProgressDelegate, DownloadHistoryStore.DidTrimEntriesCallback {

	/**
	 * These are the readyStatus values passed to WaitForReadyCallback.
	 */
	public static final int STATUS_READY = 0;
	public static final int STATUS_NOT_READY_YET = 1;
	public static final int STATUS_ABORTED = 2;

	// -- STATIC API, PUBLIC

	private static DownloadManager defaultManager;

	/**
	 * Returns the first instance constructed, or null before any exists; it locks the same monitor
	 * as init.
	 */
	public static DownloadManager getDefaultManager() {
		synchronized (DownloadManager.class) {
			return defaultManager;
		}
	}

	// -- INSTANCE API

	public DownloadManager(Context ctx) {
		this.context = ctx;
		init();
	}

	private Context context;
	private boolean runsMediaScannerOnCompletedDownloads = true;

	private DownloadHistoryStore historyStore;
	/**
	 * Volatile because waitForReady reads it without a lock while start writes it under the
	 * instance monitor.
	 */
	private volatile boolean isReady;
	private DownloadConfiguration configuration;

	/**
	 * Keyed by the caller's listener, so adding the same listener again merges masks instead of
	 * registering it twice.
	 */
	private HashMap<DownloadHistoryListener,WrappedHistoryListener> historyListeners = new HashMap<DownloadHistoryListener,WrappedHistoryListener>();
	private Set<DownloadProgressListener> progressListeners = new LinkedHashSet<DownloadProgressListener>();
	private Set<DownloadStatusListener> statusListeners = new LinkedHashSet<DownloadStatusListener>();

	private List<Download> downloadHistory = new ArrayList<Download>(); // all listed downloads, including unfinished ones
	private List<Download> unfinishedDownloads = new ArrayList<Download>(); // todoDownloads or (are currently) downloading.
	private List<Download> todoDownloads = new LinkedList<Download>(); // FIFO queue for downloads that are waiting to download.

	private DownloadManager() {this(null);}

	private void init() {
		synchronized (DownloadManager.class) {
			// Later instances never replace the first one.
			if (defaultManager == null) {
				defaultManager = this;
			}
		}
	}

	// -- PRODUCTION API

	public void start() {
		// runs on the calling thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Because the thread is run rather than started, the store is open and isReady is
				// true by the time start returns.
				downloadHistoryDidFinishOpening(DownloadHistoryStore.open(context));
			}
		}).run();
	}

	private void downloadHistoryDidFinishOpening(DownloadHistoryStore store) {
		// The callback and capacity are set before trim, so trim uses the configured capacity
		// (clamped to 10..1000), and a trim that deletes rows rebuilds the history through the
		// callback.
		this.historyStore = store;
		this.historyStore
				.setDidTrimEntriesCallback(this)
				.setCapacity(getDownloadConfiguration().getHistoryCapacity());
		store.trim();
		// A trim that deleted rows has already filled the history through its callback.
		downloadHistory.clear();
		// Replaces the list with the stored rows, oldest first, at most the capacity.
		downloadHistory.addAll(store.fetchAll());
		// notifyAll on this monitor wakes WaitTask threads blocked in manager.wait().
		synchronized (this) {
			isReady = true;
			this.notifyAll();
		}
	}

	public static interface WaitForReadyCallback {
		public void run(int readyStatus);
	}

	abstract class WaitTask extends AsyncTask<Void,Void,Integer> { }

	/**
	 * The callback runs at once with READY when the store is open; otherwise it runs twice, first
	 * with NOT_READY_YET and later from onPostExecute with READY or ABORTED.
	 */
	public void waitForReady(final WaitForReadyCallback callback) {
		if (isReady) {
			callback.run(STATUS_READY);
		} else {
			callback.run(STATUS_NOT_READY_YET);
			final DownloadManager manager = this;
			WaitTask task = new WaitTask() {
				@Override
				protected Integer doInBackground(Void... params) {
					Integer result = STATUS_READY;
					// isReady is checked again under the lock after every wake-up, so a spurious
					// wake-up waits again; an interrupt ends the wait with ABORTED.
					for (;;) {
						synchronized (manager) {
							if (!isReady) {
								try {
									manager.wait();
									continue; // NOT && !isReady.
								} catch (InterruptedException e) {
									result = STATUS_ABORTED;
									break;
								}
							}
						}
						break;
					}
					return result;
				}

				@Override
				protected void onPostExecute(Integer readyStatus) {
					callback.run(readyStatus);
				}
			};

			// On HONEYCOMB and later the task runs on TaskExecutionUtil's thread pool; otherwise
			// it uses AsyncTask.execute.
			TaskExecutionUtil.getInstance().execute(task);
		}
	}

	public DownloadConfiguration getDownloadConfiguration() {
		return this.configuration;
	}

	public DownloadManager setDownloadConfiguration(DownloadConfiguration config) {
		this.configuration = config;
		return this;
	}

	public void addProgressListener(DownloadProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(DownloadProgressListener listener) {
		progressListeners.remove(listener);
	}

	public void addStatusListener(DownloadStatusListener listener) {
		statusListeners.add(listener);
	}

	public void removeStatusListener(DownloadStatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Adding A and then B for one listener leaves mask A|B; a new listener whose mask holds no
	 * ALL_EVENTS bits is not stored.
	 */
	public void addHistoryListener(DownloadHistoryListener historyListener, long eventMask) {
		WrappedHistoryListener listener = historyListeners.get(historyListener);
		if (listener != null) {
			listener.addEventMask(eventMask);
		} else {
			listener = new WrappedHistoryListener(eventMask, historyListener);
			if (!listener.hasEmptyMask()) {
				historyListeners.put(historyListener, listener);
			}
		}
	}

	public void removeHistoryListener(DownloadHistoryListener historyListener) {
		removeHistoryListener(historyListener, DownloadHistoryListener.ALL_EVENTS);
	}

	/**
	 * The entry is dropped once no ALL_EVENTS bits remain, so removing part of a mask keeps the
	 * listener for the rest.
	 */
	public void removeHistoryListener(DownloadHistoryListener historyListener, long eventMask) {
		WrappedHistoryListener listener = historyListeners.get(historyListener);
		if (listener != null) {
			listener.removeEventMask(eventMask);
			if (listener.hasEmptyMask()) {
				historyListeners.remove(historyListener);
			}
		}
	}

	private void notifyHistoryListers(long eventType, Map<String,?> info) {
		// Each listener whose mask shares a bit with eventType is called, in HashMap order, which
		// is unspecified.
		for (WrappedHistoryListener listener : historyListeners.values()) {
			if (listener.machesTo(eventType)) {
				listener.listener.downloadHistoryDidChange(eventType, info);
			}
		}
	}

	private static class WrappedHistoryListener {
		private long eventMask;
		public final DownloadHistoryListener listener;

		private WrappedHistoryListener() {this(0, null);}
		WrappedHistoryListener(long eventMask, DownloadHistoryListener listener) {
			// Bits outside ALL_EVENTS are discarded here, but addEventMask
			// keeps them.
			this.eventMask = eventMask & (DownloadHistoryListener.ALL_EVENTS);
			this.listener = listener;
		}

		boolean machesTo(long eventType) {
			return (eventMask & eventType) != 0;
		}

		void addEventMask(long eventMask) {
			this.eventMask |= eventMask;
		}

		void removeEventMask(long eventMask) {
			// XOR with all ones is a bitwise NOT, so mask 0110 minus 0010 leaves 0100.
			this.eventMask &= eventMask ^ 0xFFFFFFFFFFFFFFFFl;
		}

		boolean hasEmptyMask() {
			// Only ALL_EVENTS bits count; extra bits kept by addEventMask do not keep a listener
			// registered.
			return (eventMask & (DownloadHistoryListener.ALL_EVENTS)) == 0;
		}
	}

	public boolean runsMediaScannerOnCompletedDownloads() {
		return runsMediaScannerOnCompletedDownloads;
	}

	public DownloadManager setRunsMediaScannerOnCompletedDownloads(boolean value) {
		runsMediaScannerOnCompletedDownloads = value;
		return this;
	}

	List<Download> getDownloadHistory() {
		return downloadHistory;
	}

	/**
	 * Takes the head of the FIFO queue, or null when it is empty, and leaves unfinishedDownloads
	 * unchanged.
	 */
	Download dequeueTodoDownload() {
		Download result = null;
		if (todoDownloads.size() > 0) {
			result = todoDownloads.get(0);
			todoDownloads.remove(0);
		}
		return result;
	}

	public void addDownload(Download download) {
		// Passing a download that is already running or finished throws, so a download is queued
		// only once per run.
		if (download.isFinished() || download.isRunning()) {
			throw new IllegalStateException("only a fresh Download can be added.");
		}
		// Stores seconds with a fractional part: 1234567 ms becomes 1234.567, which orders
		// fetchAll, trim and the rebuild after a trim.
		download.setCreatedAt(System.currentTimeMillis() / 1000.);
		todoDownloads.add(download);
		unfinishedDownloads.add(download);
		downloadHistory.add(download);
		Map<String,Object> info = new HashMap<String,Object>();
		info.put("download", download);
		notifyHistoryListers(DownloadHistoryListener.ENTRY_ADDED_EVENT, info);
	}

	public boolean removeDownload(Download download) {
		// The store row is deleted and the event sent only when the download was in the in-memory
		// history.
		boolean deleted = getDownloadHistory().remove(download);
		if (deleted) {
			historyStore.delete(download);
			Map<String,Object> info = new HashMap<String,Object>();
			info.put("download", download);
			notifyHistoryListers(DownloadHistoryListener.ENTRY_REMOVED_EVENT, info);
		}
		return deleted;
	}

	@Override
	public void downloadDidChangeStatus(Download download) {
		// downloadDidFinish runs before the status listeners, so they see the download already
		// saved and out of the queues.
		if (download.isFinished()) {
			downloadDidFinish(download);
		}
		for (DownloadStatusListener listener : statusListeners) {
			listener.downloadDidChangeStatus(download);
		}
	}

	@Override
	public void downloadDidReceiveSomeBytes(Download download) {
		for (DownloadProgressListener listener : progressListeners) {
			listener.downloadDidReceiveSomeBytes(download);
		}
	}

	public Download.ProgressDelegate getProgressDelegateProxy() {
		return this;
	}

	public void manageDownload(Download download) {
		download.setProgressDelegate(getProgressDelegateProxy());
		addDownload(download);
	}

	private void downloadDidFinish(Download download) {
		todoDownloads.remove(download);
		unfinishedDownloads.remove(download);
		// The first save inserts the download and records its id; later saves update that row.
		historyStore.save(download);
		// Only completed downloads are scanned; failed ones are saved but not scanned.
		if (runsMediaScannerOnCompletedDownloads && download.getStatus() == DownloadInfo.STATUS_COMPLETED) {
			MediaScannerUtil.scanFile(context, download.getSavedPath().getPath(), null, null);
		}
	}

	@Override
	public void downloadHistoryStoreDidTrimEntries(DownloadHistoryStore store, int numberOfObjectsTrimmed) {
		// Rebuilds the history from the stored rows (capped at the capacity) plus every unfinished
		// download, sorted by createdAt ascending; for example, stored 10.0 and 30.0 with
		// unfinished 20.0 give 10, 20, 30.
		ArrayList<Download> nextHistory = new ArrayList<Download>();
		nextHistory.addAll(historyStore.fetchAll());
		nextHistory.addAll(unfinishedDownloads);
		Collections.sort(nextHistory, new Comparator<Download>() {
			@Override
			public int compare(Download lhs, Download rhs) {
				double rl = lhs.getCreatedAt();
				double rr = rhs.getCreatedAt();
				return rl < rr ? -1 : rl > rr ? 1 : 0;
			}
		});
		downloadHistory.clear();
		downloadHistory.addAll(nextHistory);
		notifyHistoryListers(DownloadHistoryListener.ENTRIES_TRIMMED_EVENT, null);
	}

	public void trimHistory() {
		// Reads the capacity from the configuration again, so a changed limit takes effect; trim
		// calls back into this manager only when it deletes rows.
		historyStore.setCapacity(getDownloadConfiguration().getHistoryCapacity());
		historyStore.trim();
	}

}
