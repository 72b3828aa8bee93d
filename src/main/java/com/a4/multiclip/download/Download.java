/*
 * Carries one media download from its source URI to a saved file on external storage, or to a
 * failure code. When a file finder is supplied, start() first runs a background lookup that
 * resolves the real resource URI and a filename. Otherwise it downloads the given URI directly.
 * startDownload opens a temporary file beside the destination and runs a background HTTP GET that
 * streams into it and publishes progress. On success the temp file is renamed to a unique final
 * path, and every real status change is reported through setStatus to the progress delegate.
 * Finished downloads convert to and from ContentValues for a history store.
 */
package com.a4.multiclip.download;

import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.common.android.MiscUtil;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;
import com.common.android.filefinder.FindResult;
import com.common.android.http.CookieUtil;
import com.common.media.MediaInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fields are written by the AsyncTask callbacks onPostExecute, onProgressUpdate and onCancelled,
 * which AsyncTask runs on the main thread, while the doInBackground bodies only read fields and
 * write to the output stream.
 */
public class Download implements DownloadInfo, MediaInfo {
    public interface LocalPathDelegate {
        /**
         * Called once after a successful transfer with the planned destination and the finished
         * temp file; returning null or the same path keeps the destination, any other file
         * replaces it before a unique name is reserved.
         */
        public File localPathForDownload(Download download, File destPath, File tmpFilePath);
    }
    /**
     * downloadDidReceiveSomeBytes fires on each progress update and downloadDidChangeStatus only
     * when the status value actually changes.
     */
    public interface ProgressDelegate extends DownloadProgressListener, DownloadStatusListener {}

    public static String TAG = Download.class.getSimpleName();

    /**
     * Names accepted by validateMediaType; each one is also used verbatim as an external-storage
     * subdirectory, except "Downloads", which maps to "Download".
     */
    private static final HashSet<String> supportedMediaTypes = new HashSet<String>();
    static {
        final String[] types = { "Music", "Podcasts", "Ringtones", "Alarms", "Notifications",
                                 "Pictures", "Movies", "Downloads" };
        for (String type : types)
            supportedMediaTypes.add(type);
    }

    private Uri resourceUri;
    private String displayName;
    private String mediaType;
    private String downloadFilename;
    private String contentType;
    private String userAgent;
    // 1 idle, 2 looking up the resource, 3 downloading, 4 saved, 5 failed
    private int status = STATUS_PENDING;
    private long receivedLength;
    /**
     * Set to -1 only by the direct constructors; after the first progress update it holds the
     * entity's content length, which HttpClient reports as negative when unknown.
     */
    private long totalLength;
    private int errorCode;
    private File savedPath;
    /**
     * Stored only when the lookup yields no URI and there is no fallback, just before failing with
     * ERROR_FIND; otherwise it stays null.
     */
    private FindResult findResult;
    private Uri relItemPageUri;

    /**
     * Null until assigned through setPersistentId or restored by fromValues; toContentValues
     * leaves out "id" while it is null.
     */
    private Long persistentId;
    private double createdAt;

    /**
     * The active background task, first the lookup and then the download; cancel() acts on it.
     */
    private AsyncTask<?, ?, ?> currentTask;

    /**
     * A non-null finder makes start() take the lookup path instead of downloading resourceUri
     * directly.
     */
    private FileFinder.LegacyHandler fileFinder;
    private FindOptions fileFinderOptions;
    private Uri fallbackResourceUri;

    private String fallbackBasename;
    private ProgressDelegate progressDelegate;
    private LocalPathDelegate localPathDelegate;

    /**
     * The planned final file; it may be replaced by the path delegate or by a numbered name in
     * ensureUniquenessOfDestPath.
     */
    private File destPath;
    /**
     * Created in the same directory as destPath, so the final renameTo stays inside one directory.
     */
    private File tmpFilePath;

    /**
     * Used only by fromValues, which fills the persisted fields itself.
     */
    private Download() {
    }

    public Download(Uri entryPointUri, String downloadFilename, String mediaType, FindOptions options, FileFinder.LegacyHandler fileFinder) {
        this(entryPointUri, downloadFilename, mediaType, options, fileFinder, null);
    }

    /**
     * Lookup form: contentType and userAgent stay null, so the request sends no User-Agent and
     * skips the content-type check, and totalLength keeps its default 0.
     */
    public Download(Uri entryPointUri, String downloadFilename, String mediaType, FindOptions options, FileFinder.LegacyHandler fileFinder, Uri fallbackResourceUri) {
        this.resourceUri = entryPointUri;
        this.downloadFilename = downloadFilename;
        this.mediaType = mediaType;
        this.fileFinderOptions = options;
        this.fileFinder = fileFinder;
        this.fallbackResourceUri = fallbackResourceUri;
    }

    public Download(Uri resourceUri, String downloadFilename, String mediaType, String contentType, String userAgent) {
        this(resourceUri, downloadFilename, mediaType, contentType, userAgent, null);
    }

    public Download(Uri resourceUri, String downloadFilename, String mediaType, String contentType, String userAgent, Uri relItemPageUri) {
        this.resourceUri = resourceUri;
        this.downloadFilename = downloadFilename;
        this.mediaType = mediaType;
        this.contentType = contentType;
        this.userAgent = userAgent;
        this.relItemPageUri = relItemPageUri;
        status = STATUS_PENDING;
        totalLength = -1;
        receivedLength = 0;
    }

    @Override
    public String getDisplayName() { return (displayName != null) ? displayName : resourceUri.toString(); }
    @Override
    public String getContentType() { return contentType; }
    @Override
    public int getErrorCode() { return errorCode; }
    public FindResult getFindResult() { return findResult; }
    @Override
    public String getMediaType() { return mediaType; }
    @Override
    public Uri getMediaUri() { return Uri.fromFile(getSavedPath()); }
    @Override
    public File getSavedPath() { return savedPath; }
    @Override
    public int getStatus() { return status; }
    @Override
    public boolean isFinished() { return (status == STATUS_COMPLETED || status == STATUS_FAILED); }
    @Override
    public boolean isRunning() { return (status == STATUS_PREPARING || status == STATUS_DOWNLOADING); }
    @Override
    public long getReceivedLength() { return receivedLength; }
    public Uri getRelItemPageUri() { return relItemPageUri; }
    @Override
    public Uri getSourceUri() { return resourceUri; }
    @Override
    public long getTotalLength() { return totalLength; }

    private String getFallbackBasename() { return (fallbackBasename == null) ? "File" : fallbackBasename; }
    public void setFallbackBasename(String value) { fallbackBasename = value; }

    public void setProgressDelegate(ProgressDelegate value) { progressDelegate = value; }
    public DownloadProgressListener getProgressDelegate() { return progressDelegate; }
    public void setLocalPathDelegate(LocalPathDelegate value) { localPathDelegate = value; }

    public void start() {
        if (fileFinder == null) {
            String basename = downloadFilename;
            if (basename == null)
                basename = resourceUri.getLastPathSegment();
            if (basename == null)
                basename = getFallbackBasename();
            startDownload(resourceUri, makeAbsoluteLocalFilePath(basename));
        } else {
            FindMovieFileTask findTask = new FindMovieFileTask() {
                @Override
                protected FindResult doInBackground(Void... args) {
                    return fileFinder.findMovieFile(resourceUri, fileFinderOptions);
                }
                @Override
                protected void onPostExecute(FindResult r) {
                    // A cancelled lookup is reported by onCancelled instead, so its result is
                    // dropped here.
                    if (!isCancelled()) {
                        processFindResult(r);
                    }
                }
                @Override
                protected void onCancelled() {
                    if (isCancelled()) {
                        didFail(ERROR_CANCELED);
                    }
                }
            };
            // Recorded before execution so cancel() can reach the lookup task.
            currentTask = findTask;
            TaskExecutionUtil.getInstance().execute(findTask);
            setStatus(STATUS_PREPARING);
        }
    }

    /**
     * Returns true when a pending download is failed at once or when AsyncTask.cancel succeeds;
     * for a running task the failure status arrives later through the task's onCancelled. Finished
     * downloads return false.
     */
    public boolean cancel() {
        boolean cancelled = false;
        if (!isFinished()) {
            if (getStatus() == STATUS_PENDING) {
                didFail(ERROR_CANCELED);
                cancelled = true;
            } else if (currentTask != null) {
                cancelled = currentTask.cancel(true);
            }
        }
        return cancelled;
    }

    /**
     * The local resourceUri shadows the field, so the resolved or fallback URI is what gets
     * fetched, while the field keeps the entry-point URI.
     */
    private void processFindResult(FindResult result) {
        Uri resourceUri = result.getMovieUri();
        Log.d(TAG, "processFindResult: " + resourceUri);
        if (resourceUri == null && fallbackResourceUri != null) {
            resourceUri = fallbackResourceUri;
            Log.d(TAG, "use fallbackResourceUri: " + resourceUri);
        }
        if (resourceUri == null) {
            findResult = result;
            didFail(ERROR_FIND);
        } else {
            // Basename priority: the finder's preferred name, the explicit filename, the finder's
            // fallback name, the entry URI's last segment, then the "File" default.
            String basename = result.getPreferredDownloadFilename();
            if (basename == null)
                basename = downloadFilename;
            if (basename == null)
                basename = result.getFallbackDownloadFilename();
            if (basename == null)
                basename = this.resourceUri.getLastPathSegment();
            if (basename == null)
                basename = getFallbackBasename();
            startDownload(resourceUri, makeAbsoluteLocalFilePath(basename));
        }
    }

    private void startDownload(Uri resourceUri, File destPath) {
        // A null destination comes from makeAbsoluteLocalFilePath when external storage is not
        // mounted.
        if (destPath == null) {
            didFail(ERROR_STORAGE);
        } else {
            Log.d(TAG, "startDownload: " + destPath.getName() + " " + this.resourceUri);
            this.destPath = destPath;
            this.displayName = destPath.getName().toString();
            OutputStream dest = openTemporaryFile();
            if (dest == null) {
                didFail(ERROR_WRITE);
            } else {
                Log.d(TAG, "use temporary file " + tmpFilePath);
                // The request targets the URI passed in, which on the lookup path differs from the
                // field printed by the log line above.
                HttpGet req = new HttpGet(resourceUri.toString());
                CookieUtil.setHttpRequestCookieUsingAndroidCookieManager(req);
                if (userAgent != null)
                    req.setHeader("User-Agent", userAgent);
                DownloadTask task = setupDownloadTask(dest);
                currentTask = task;
                TaskExecutionUtil.getInstance().execute(task, req);
            }
        }
    }

    private OutputStream openTemporaryFile() {
        // mkdir creates only the last directory level and its result is ignored; if the directory
        // is still missing, createTempFile throws and null is returned, which the caller turns
        // into ERROR_WRITE.
        destPath.getParentFile().mkdir();
        OutputStream dest = null;
        try {
            // The temp name is the destination name plus a dot, a generated part and ".download",
            // e.g. "clip.mp4.<generated>.download".
            tmpFilePath = File.createTempFile(destPath.getName() + ".", ".download", destPath.getParentFile());
            dest = new FileOutputStream(tmpFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dest;
    }

    /**
     * Returns null unless external storage is mounted; otherwise the name, passed through MiscUtil
     * with the target directory, is placed under the media-type directory, e.g. "Downloads" gives
     * <external>/Download/<name>.
     */
    private File makeAbsoluteLocalFilePath(String relativeFilePath) {
        File r = null;
        String s = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(s)) {
            File dir = getStorageDirectoryForMediaType(mediaType);
            r = new File(dir, MiscUtil.makeFilenameFileSystemSafe(relativeFilePath, dir.getPath()));
        }
        return r;
    }

    /**
     * Named subclass fixing the generics: no parameters or progress values, and a FindResult as
     * result.
     */
    private abstract class FindMovieFileTask extends AsyncTask<Void, Void, FindResult> {
    }

    /**
     * Takes one HttpGet, publishes (received, total) pairs of Long and returns an error code.
     */
    private abstract class DownloadTask extends AsyncTask<HttpGet, Long, Integer> {
    }

    /**
     * The output stream is captured here and closed on the main thread in either onPostExecute or
     * onCancelled.
     */
    private DownloadTask setupDownloadTask(final OutputStream dest) {
        return new DownloadTask() {
            // Result is 0 on success, otherwise an error code for didFail
            @SuppressWarnings("resource")
            @Override
            protected Integer doInBackground(HttpGet... paramsa) {
                // A new client serves each download, and its connection manager is shut down
                // before every return.
                DefaultHttpClient client = new DefaultHttpClient();
                HttpResponse resp = null;
                try {
                    resp = client.execute(paramsa[0]);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int r;
                if (resp == null) {
                    r = ERROR_DOWNLOAD;
                } else {
                    int statusCode = resp.getStatusLine().getStatusCode();
                    if (statusCode == 402) {
                        Log.d(TAG, "payment required");
                        r = ERROR_PAYMENT_REQUIRED;
                    } else if (statusCode != 200) {
                        Log.i(TAG, "unexpected status code: " + statusCode);
                        r = ERROR_DOWNLOAD;
                    } else {
                        HttpEntity ent = resp.getEntity();
                        if (contentType != null) {
                            String ctv = null;
                            Header cth = ent.getContentType();
                            if (cth != null)
                                ctv = cth.getValue();
                            // Parameters after ";" are dropped before comparing, so "video/mp4;
                            // charset=x" is tested as "video/mp4"; a missing header fails the
                            // check.
                            if (!matchesContentType(ctv == null ? null : ctv.split(";", 2)[0].trim(), contentType)) {
                                Log.i(TAG, "unexpected content type: " + ctv + ", which should have matched to: " + contentType);
                                client.getConnectionManager().shutdown();
                                return ERROR_DOWNLOAD;
                            }
                        }

                        long total = ent.getContentLength();
                        long completed = 0;
                        // published is the next byte threshold; progress is sent only when
                        // completed passes it, then it advances in 8192 steps past completed. With
                        // 4096-byte reads: 8192 does not pass, 12288 publishes and moves the
                        // threshold to 16384, and 20480 publishes next.
                        long unit = 8192;
                        long published = unit;
                        // This first (0, total) update is what switches the status to downloading
                        // in processDownloadProgress.
                        publishProgress(0L, total);
                        try {
                            InputStream src = ent.getContent();
                            byte[] buf = new byte[4096];
                            for (;;) {
                                // Once the task is cancelled, AsyncTask delivers onCancelled
                                // instead of onPostExecute, so this code is not processed as a
                                // result.
                                if (isCancelled()) {
                                    r = ERROR_CANCELED;
                                    break;
                                }
                                int nread = src.read(buf);
                                if (nread == -1) {
                                    r = ERROR_NONE;
                                    // Flushed before the final update so the reported count
                                    // matches the data handed to the stream.
                                    dest.flush();
                                    publishProgress(completed, total);
                                    break;
                                }
                                try {
                                    dest.write(buf, 0, nread);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    r = ERROR_WRITE;
                                    break;
                                }
                                completed += nread;
                                if (completed > published) {
                                    publishProgress(completed, total);
                                    do {
                                        published += unit;
                                    } while (published < completed);
                                }
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            r = ERROR_DOWNLOAD;
                        } catch (IOException e) {
                            e.printStackTrace();
                            r = ERROR_DOWNLOAD;
                        }
                    }
                }
                client.getConnectionManager().shutdown();
                return r;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                processDownloadProgress(progress);
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Closing before processing makes the temp file complete before it is renamed.
                closeQuietly(dest);
                processDownloadResult(result);
            }

            @Override
            protected void onCancelled() {
                closeQuietly(dest);
                // The cancel path deletes the partial temp file itself, because
                // processDownloadResult does not run.
                tmpFilePath.delete();
                didFail(ERROR_CANCELED);
            }
        };
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index 0 is bytes received and 1 the total; receivedLength is 0 only on the initial update,
     * or on the final one for an empty body, where setStatus changes nothing.
     */
    private void processDownloadProgress(Long... progress) {
        receivedLength = progress[0];
        totalLength = progress[1];
        if (receivedLength == 0)
            setStatus(STATUS_DOWNLOADING);
        if (progressDelegate != null)
            progressDelegate.downloadDidReceiveSomeBytes(this);
    }

    /**
     * Only the delegate can change the name; without one the destination stays as planned.
     */
    private void ensureFilenameContainsAppropriateSuffix() {
        if (localPathDelegate != null) {
            File newDestPath = localPathDelegate.localPathForDownload(this, destPath, tmpFilePath);
            if (newDestPath != null && !newDestPath.equals(destPath)) {
                File oldFilePath = destPath;
                destPath = newDestPath;
                Log.d(TAG, "rename " + oldFilePath.getName() + " to " + destPath.getName());
            }
        }
    }

    /**
     * createNewFile reserves a name only if no file exists there, so "clip.mp4" taken leads to
     * tries of "clip-1.mp4", "clip-2.mp4" and so on. A name with no dot, or only a leading one
     * such as ".nomedia", gets the number at the end (".nomedia-1"). Returns false after 100000
     * taken names or on IOException. The reserved empty file then becomes the rename target.
     */
    private boolean ensureUniquenessOfDestPath() {
        boolean ok = true;
        try {
            if (!destPath.createNewFile()) {
                String basename = destPath.getName();
                File basedir = destPath.getParentFile();
                int adotPos = basename.lastIndexOf('.');
                String bname;
                String sfx;
                if (adotPos <= 0) {
                    bname = basename;
                    sfx = "";
                } else {
                    bname = basename.substring(0, adotPos);
                    sfx = basename.substring(adotPos);
                }
                ok = false;
                for (int n = 1; n <= 100000; n++) {
                    File f = new File(basedir, bname + "-" + n + sfx);
                    if (!f.createNewFile())
                        continue;
                    destPath = f;
                    ok = true;
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    private void processDownloadResult(int result) {
        if (result == ERROR_NONE) {
            ensureFilenameContainsAppropriateSuffix();
            if (ensureUniquenessOfDestPath()) {
                Log.d(TAG, "renaming " + tmpFilePath.getName() + " to " + destPath.getName());
                // On success the saved file's name, possibly numbered, becomes the display name.
                if (tmpFilePath.renameTo(destPath)) {
                    savedPath = destPath;
                    displayName = savedPath.getName();
                    setStatus(STATUS_COMPLETED);
                    return;
                }
                // Removes the empty placeholder reserved by ensureUniquenessOfDestPath.
                destPath.delete();
            }
            // Naming and rename failures after a good transfer are reported as write errors.
            result = ERROR_WRITE;
        }
        // The temp file is deleted on every failure path; a cancelled task's onCancelled deletes it.
        tmpFilePath.delete();
        didFail(result);
    }

    private void setStatus(int newStatus) {
        // Listeners hear only real changes, so a repeated failure with the same status updates
        // errorCode silently.
        if (status != newStatus) {
            status = newStatus;
            if (progressDelegate != null)
                progressDelegate.downloadDidChangeStatus(this);
        }
    }

    // Error codes: 1 network, 2 file system, 3 cancelled, 4 resource not found, 5 no storage, 6 payment required
    private void didFail(int errorCode) {
        // Set before the status change so a status listener already sees the code.
        this.errorCode = errorCode;
        setStatus(STATUS_FAILED);
    }

    /**
     * Uses the name verbatim except "Downloads" to "Download"; it neither creates the directory
     * nor checks that storage is mounted.
     */
    public static File getStorageDirectoryForMediaType(String mediaType) {
        String mediaSubtype = "Downloads".equals(mediaType) ? "Download" : mediaType;
        File dir = Environment.getExternalStorageDirectory();
        return new File(dir, mediaSubtype);
    }

    public static String validateMediaType(String mediaType) {
        return validateMediaType(mediaType, "Downloads");
    }

    /**
     * Any name outside the set, null included, yields the fallback; e.g. "Videos" gives
     * "Downloads".
     */
    public static String validateMediaType(String mediaType, String fallbackMediaType) {
        return supportedMediaTypes.contains(mediaType) ? mediaType : fallbackMediaType;
    }

    private boolean matchesContentType(String target, String model) {
        boolean b = false;
        if (target != null) {
            final String[] tv = target.split("/", 2);
            final String[] mv = model.split("/", 2);
            b = ("*".equals(mv[0]) || mv[0].equals(tv[0]))
                    && ("*".equals(mv[1]) || (mv[1] != null && mv[1].equals(tv[1])));
        }
        return b;
    }

    /**
     * Returns null until the download is finished; totalLength is not stored, and receivedLength
     * is stored as "length".
     */
    ContentValues toContentValues() {
        ContentValues v = null;
        if (isFinished()) {
            v = new ContentValues();
            if (persistentId != null)
                v.put("id", persistentId);
            v.put("created_at", createdAt);
            v.put("resource_uri", resourceUri.toString());
            v.put("display_name", displayName);
            v.put("status", status);
            v.put("length", receivedLength);
            v.put("error_code", errorCode);
            v.put("saved_path", (savedPath == null) ? null : savedPath.getPath());
            v.put("media_type", mediaType);
            v.put("content_type", contentType);
            v.put("relitem_page_uri", (relItemPageUri != null) ? relItemPageUri.toString() : null);
        }
        return v;
    }

    /**
     * Restores only the persisted fields; finder, delegates, user agent, temp and destination
     * paths, and totalLength keep their defaults.
     */
    static Download fromValues(DownloadHistoryStore.Values v) {
        Download d = new Download();
        d.persistentId = v.getAsLong("id");
        d.createdAt = v.getAsDouble("created_at");
        d.resourceUri = Uri.parse(v.getAsString("resource_uri"));
        d.displayName = v.getAsString("display_name");
        d.status = v.getAsInteger("status");
        d.receivedLength = v.getAsLong("length");
        d.errorCode = v.getAsInteger("error_code");
        final String s = v.getAsString("saved_path");
        d.savedPath = (s == null) ? null : new File(s);
        d.mediaType = v.getAsString("media_type");
        d.contentType = v.getAsString("content_type");
        final String u = v.getAsString("relitem_page_uri");
        d.relItemPageUri = (u != null) ? Uri.parse(u) : null;
        return d;
    }

    Long getPersistentId() { return persistentId; }
    void setPersistentId(long persistentId) {
        Log.d(TAG, "id " + persistentId + " is assigned to " + resourceUri);
        this.persistentId = persistentId;
    }
    double getCreatedAt() { return createdAt; }
    void setCreatedAt(double createdAt) {
        this.createdAt = createdAt;
    }

}
