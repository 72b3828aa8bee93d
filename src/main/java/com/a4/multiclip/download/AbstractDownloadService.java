package com.a4.multiclip.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Map;

abstract public class AbstractDownloadService extends Service implements
        DownloadStatusListener, DownloadHistoryListener {
    public static String TAG = "DownloadService";
    final static int NOTIFICATION_ID_DID_FINISH = 1;
    /**
     * Returned by onBind, so clients in the same process can reach the service through getService.
     */
    private final LocalBinder binder = new LocalBinder();
    /**
     * Downloads started here that have not finished yet; the size of this set is what caps
     * concurrency.
     */
    private HashSet<Download> runningDownloads = new HashSet<Download>();
    private NotificationManager notificationManager;

    public class LocalBinder extends Binder {
        AbstractDownloadService getService() {
            return AbstractDownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        getDownloadManager().addStatusListener(this);
        // 1: todo list updated
        getDownloadManager().addHistoryListener(this, DownloadHistoryListener.ENTRY_ADDED_EVENT);
        // Nothing starts until the manager is ready; on a nonzero readyStatus, scheduling waits for
        // the next status or history event.
        getDownloadManager().waitForReady(new DownloadManager.WaitForReadyCallback() {
            @Override
            public void run(int readyStatus) {
                if (readyStatus == DownloadManager.STATUS_READY) {
                    schedule();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Removes both listeners so the shared manager stops calling into a destroyed service.
        getDownloadManager().removeStatusListener(this);
        getDownloadManager().removeHistoryListener(this);
    }

    private DownloadManager getDownloadManager() {
        return DownloadManager.getDefaultManager();
    }

    private int getConcurrency() {
        return 2;
    }

    /**
     * Example: with one running and three queued, one is taken and started, the set reaches two,
     * and the loop stops with two still queued. A null from dequeueTodoDownload ends the loop
     * early.
     */
    private void schedule() {
        long concurrency = getConcurrency();
        while (runningDownloads.size() < concurrency) {
            Download newDownload = getDownloadManager().dequeueTodoDownload();
            if (newDownload != null) {
                runningDownloads.add(newDownload);
                newDownload.start();
            } else {
                break;
            }
        }
    }

    @Override
    public void downloadDidChangeStatus(Download download) {
        // Only a finished download frees a slot, and that slot is filled again before the
        // notification is posted.
        if (download.isFinished()) {
            runningDownloads.remove(download);
            schedule();
            notifyDownloadFinished(download);
        }
    }

    @Override
    public void downloadHistoryDidChange(long eventId, Map<String, ?> info) {
        if (eventId == DownloadHistoryListener.ENTRY_ADDED_EVENT) {
            schedule();
        }
    }

    protected NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Does nothing when there is no notification manager or when the configuration turns finish
     * notifications off.
     */
    protected void notifyDownloadFinished(Download download) {
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager != null) {
            if (!getDownloadManager().getDownloadConfiguration().postsDownloadDidFinishNotification()) {
                Log.d(TAG, "notification is disabled");
                return;
            }

            // The subclass receives a tuple that already holds the display name and the current
            // time. It may return that tuple changed, return a new one, or return null to skip
            // both the notification and the toast.
            NotificationTuple emptyNotificationTuple = new NotificationTuple();
            emptyNotificationTuple.contentText = download.getDisplayName();
            emptyNotificationTuple.when = System.currentTimeMillis();

            NotificationTuple notificationTuple = notificationTupleForDownload(download,
                    emptyNotificationTuple);
            if (notificationTuple != null) {
                Notification notification = notificationTuple.notificationToPost;
                CharSequence toastText = notificationTuple.toastText;
                // If the subclass gives no toast text, it is built from the content text and the
                // title on two lines, and only when both are set.
                if (toastText == null) {
                    if (notificationTuple.contentText != null && notificationTuple.contentTitle !=
                            null) {
                        toastText = notificationTuple.contentText + "\n" +
                                notificationTuple.contentTitle;
                    }
                }

                // A ready-made notification from the subclass is used as is; otherwise one is
                // built from the tuple fields.
                if (notification == null) {
                    notification = buildNotification(notificationTuple);
                }

                if (notification != null) {
                    // The id is fixed, so each new finish notification replaces the previous one.
                    notificationManager.notify(NOTIFICATION_ID_DID_FINISH, notification);
                }
                if (toastText != null) {
                    Toast.makeText(getApplicationContext(), toastText,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Set of fields that a subclass fills in to describe the finish notification and toast.
     */
    static public class NotificationTuple {
        public Intent intent;
        public Notification notificationToPost;
        public int icon;
        public CharSequence tickerText;
        public long when;
        public CharSequence contentTitle;
        public CharSequence contentText;
        public CharSequence toastText;
    }

    protected abstract NotificationTuple notificationTupleForDownload(Download download,
            NotificationTuple initial);

    private Notification buildNotification(NotificationTuple tuple) {
        // A tuple without an intent gets no notification, because there would be nothing to open
        // when it is tapped.
        if (tuple.intent == null) {
            return null;
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, tuple.intent, 0);
        NotificationCompat.Builder b = new NotificationCompat.Builder(getApplicationContext()
            ).setSmallIcon(tuple.icon
            ).setTicker(tuple.tickerText
            ).setWhen(tuple.when
            ).setContentIntent(contentIntent
            ).setContentTitle(tuple.contentTitle
            ).setContentText(tuple.contentText
            );
        return b.build();
    }
}
