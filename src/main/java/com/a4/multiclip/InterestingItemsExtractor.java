/*
 * Scans one document for downloadable items and reports them to an EventListener. run() starts the
 * LinkExtractor on a new thread, and didFindLink routes each link event to a filter. A filter
 * either reports an item at once or queues a HEAD request for an image URI. When the end of the
 * document is reported, kick() works through that queue on the Handler's thread, never going past
 * concurrency active requests, and each 200 response reports the image with its Content-Length.
 * The extractor stops, and onStop() fires, once it is running and the set of registered
 * asynchronous tasks becomes empty.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.a4.multiclip.download.Download;
import com.a4.multiclip.download.TaskExecutionUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

/** 実行コンテキストについて
 * - onItemFound(), onStop() のコールバックは主に performOnUIThread() を通して Handler のスレッド上で呼ぶ。
 */
public class InterestingItemsExtractor
{
    /**
     * Source of link events; it must be set before run(), which installs its callback and calls
     * its run().
     */
    private LinkExtractor linkExtractor;
    /**
     * Thread on which listener callbacks, kick() and the stop transition run; the constructors
     * that take no Handler use the main Looper.
     */
    private Handler handler;
    private EventListener eventListener;
    private ResouceFinderDelegate resourceFinderDelegate;
    /**
     * Null means every file type is of interest; see isInterestingType.
     */
    private Set<Integer> interestingFileTypes;
    private Object mutex; // すべてのタスクを見張るための相互排他のための同期ブロックに使う
    private Set<ImageExamineTask> activeConnections; // 接続を開始したImageExamineTaskの集合
    /**
     * Upper bound on activeConnections, checked in kick(); init() sets it to 3.
     */
    private int concurrency;
    private LinkedHashSet<ImageExamineTask> imagesToExamine; // ImageExamineTaskインスタンスの順序つき集合
    /**
     * Tokens of outstanding work, guarded by mutex; when the set empties while running, the
     * extractor stops.
     */
    private Set<Object> asynchronousTasks;
    private boolean isRunning;
    /**
     * Set by terminateExtracting so later link events, including end of document, are dropped and
     * no new work is queued.
     */
    private boolean shouldIgnoreLinkExtractorEvent;
    /**
     * Builds a plain DownloadBuilder for each item; subclasses replace it by overriding
     * getDownloadBuilderFactory.
     */
    private DownloadBuilderFactory defaultDownloadBuilderFactory = new DownloadBuilderFactory() {
        @Override
        public DownloadBuilder newDownloadBuilder(Context ctx,
                InterestingItemInterface item)
        {
            return new DownloadBuilder(ctx, item);
        }
    };

    /**
     * 明示的な Handler を渡さずにこのオブジェクトをつくる。
     * Handler にはメインスレッドのLooperを使う。
     */
    public InterestingItemsExtractor() {
        // Both collaborators stay null here, so setLinkExtractor must be called before run().
        this(null, null);
    }

    public InterestingItemsExtractor(
            LinkExtractor linkExtractor, EventListener eventListener)
    {
        this(new Handler(Looper.getMainLooper()), linkExtractor, eventListener);
    }

    public InterestingItemsExtractor(
            Handler handler,
            LinkExtractor linkExtractor, EventListener eventListener)
    {
        // init() is called first and may be overridden; a subclass override runs before that
        // subclass's own field initializers, so it cannot rely on them.
        init();
        this.handler = handler;
        setLinkExtractor(linkExtractor);
        setEventListener(eventListener);
    }

    protected void init()
    {
        activeConnections = new HashSet<ImageExamineTask>();
        imagesToExamine = new LinkedHashSet<ImageExamineTask>();
        asynchronousTasks = new HashSet<>();
        concurrency = 3;
        mutex = new Object();
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    public ResouceFinderDelegate getResourceFinderDelegate() {
        return resourceFinderDelegate;
    }

    public void setResourceFinderDelegate(ResouceFinderDelegate resourceFinderDelegate) {
        this.resourceFinderDelegate = resourceFinderDelegate;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public LinkExtractor getLinkExtractor() {
        return linkExtractor;
    }

    public void setLinkExtractor(LinkExtractor linkExtractor) {
        this.linkExtractor = linkExtractor;
    }

    public void setInterestingFileTypes(Set<Integer> interestingFileTypes) {
        this.interestingFileTypes = interestingFileTypes;
    }

    /**
     * Example: with a set holding only FileType.TYPE_IMAGE, TYPE_MOVIE gives false; with a null
     * set any type gives true.
     */
    protected boolean isInterestingType(int fileType) {
        if (interestingFileTypes == null) {
            return true;
        } else {
            return interestingFileTypes.contains(fileType);
        }
    }

    /**
     * サブクラスがこのエキストラクタにasynchronous taskを追加する。
     * 追加したタスクがすべて取り除かれた時に EventListener#onStop() が呼ばれる。
     */
    protected Object addAsynchronousTask()
    {
        // A fresh Object is a unique token; the caller must pass this same object to
        // removeAsynchronousTask, or the set never empties and onStop() never fires.
        Object task = new Object();
        addAsynchronousTask(task);
        return task;
    }

    protected void addAsynchronousTask(final Object task)
    {
        synchronized (mutex)
        {
            asynchronousTasks.add(task);
        }
    }

    /**
     * task を取り除く。
     * 実行中に task の数が 0 になると、EventListener#onStop() を呼ぶ。
     */
    protected void removeAsynchronousTask(final Object task)
    {
        synchronized (mutex)
        {
            // A null task only re-checks the stop condition; kick() uses this when no image work
            // remains.
            if (task != null)
                asynchronousTasks.remove(task);

            if (isRunning() && asynchronousTasks.size() == 0)
            {
                // The stop goes through performOnUIThread, so setRunning(false) and onStop()
                // happen on the Handler's thread, inline if already there.
                performOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setRunning(false);
                    }
                });
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    private void setRunning(boolean running) {
        // Only a change of state acts, so onStop() fires once per true-to-false transition and
        // never on start.
        if (isRunning != running) {
            isRunning = running;
            if (!running) {
                if (eventListener != null)
                    eventListener.onStop();
            }
        }
    }

    public void run() {
        // A second call while already running does nothing.
        if (this.isRunning())
            return;
        setRunning(true);

        // The callback replaces any earlier one and handles events on whatever thread the
        // extractor reports them; they are not moved to the Handler here.
        linkExtractor.setEventCallback(new LinkExtractor.EventCallback() {
            @Override
            public void onEvent(int eventType, Uri linkUri, String title, Map<String, ?> info) {
                if (shouldIgnoreLinkExtractorEvent)
                    return;
                switch (eventType) {
                // Images found earlier were only queued; the end of the document is what starts
                // their examination.
                case LinkExtractor.EVENT_EOF:
                    // 文書の終わりに達した
                    didReachEndOfDocument();
                    break;
                default:
                    didFindLink(linkUri, eventType, title, info);
                    break;
                }
            }
        });
        // LinkExtractor.run() executes on a new thread, so run() returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                linkExtractor.run();
            }
        }).start();
    }

    public void cancel() {
        // Goes through terminateExtracting so subclasses that override it also cancel their own
        // requests.
        this.terminateExtracting();
    }

    protected void didReachEndOfDocument()
    {
        examineImages();
    }

    protected void didFindLink(Uri uri, int type, String s, Map<String, ?> attributes)
    {
        // Anchor, image, iframe/embed and video events each go to a filter; any other type is
        // ignored.
        switch (type)
        {
        case LinkExtractor.EVENT_ANCHOR:
            filterAnchorUri(uri, s, attributes);
            break;
        case LinkExtractor.EVENT_IMAGE:
            filterImageUri(uri, s, attributes);
            break;
        case LinkExtractor.EVENT_IFRAME:
        case LinkExtractor.EVENT_EMBED:
            filterEmbedUri(uri, s, attributes);
            break;
        case LinkExtractor.EVENT_VIDEO:
            filterVideoUri(uri, s, attributes);
            break;
        default:
            break;
        }
    }

    private void yieldEntryPoint(Uri uri, String s)
    {
        // Entry points are forced through yieldItem, so they are reported as movies even when
        // TYPE_MOVIE is not in interestingFileTypes.
        InterestingItem item = new InterestingItem(getDownloadBuilderFactory());
        item.setFileType(FileType.TYPE_MOVIE);
        item.setEntryPointUri(uri);
        item.setTitle(s);
        yieldItem(item, true);
    }

    private void yieldImage(Uri uri, String s, Bundle information)
    {
        // information is null when examination was skipped, giving -1 for an unknown size; after a
        // 200 response it holds the Content-Length, e.g. 2048.
        long filesize = (information != null)
                ? information.getLong("filesize", -1) : -1;
        yieldResource(uri, FileType.TYPE_IMAGE, s, filesize);
    }

    private void yieldResource(Uri uri, int fileType, String s)
    {
        yieldResource(uri, fileType, s, -1);
    }

    private void yieldResource(Uri uri, int fileType, String s, long filesize)
    {
        InterestingItem item = new InterestingItem(getDownloadBuilderFactory());
        item.setFileType(fileType);
        item.setResourceUri(uri);
        item.setTitle(s);
        item.setFilesize(filesize);
        // A movie keeps the current document as its entry point alongside the direct resource URI.
        if (fileType == FileType.TYPE_MOVIE) {
            item.setEntryPointUri(getLinkExtractor().getDocumentUri());
        }
        yieldItem(item);
    }

    protected void yieldItem(InterestingItemInterface item) {
        yieldItem(item, false);
    }

    protected void yieldItem(final InterestingItemInterface item, boolean force)
    {
        // force skips the type filter; filtered items are dropped silently.
        if (force || isInterestingType(item.getFileType())) {
            performOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (eventListener != null)
                        eventListener.onItemFound(item);
                }
            });
        }
    }

    protected void terminateExtracting() {
        // Active HEAD requests are cancelled with interruption; queued ones are simply discarded.
        if (activeConnections != null) {
            for (AsyncTask<?, ?, ?> task : activeConnections) {
                task.cancel(true);
            }
        }
        if (imagesToExamine != null) {
            imagesToExamine.clear();
        }
        shouldIgnoreLinkExtractorEvent = true;
    }

    private void filterAnchorUri(final Uri uri, final String title, Map<String, ?> attributes)
    {
        // A URI the delegate claims becomes an entry point whatever its scheme; otherwise only
        // http and https links are examined further.
        if (resourceFinderDelegate != null && resourceFinderDelegate.canHandleUri(uri)) {
            yieldEntryPoint(uri, title);
        } else if (!isHttpOrHttpsScheme(uri.getScheme())){
        } else {
            // The type is judged from the URI alone: unknown types are dropped, images are queued
            // for a HEAD request and other known types are reported at once.
            int t = FileType.fileTypeOfUri(uri);
            if (t == FileType.TYPE_UNKNOWN) {
            } else if (t == FileType.TYPE_IMAGE) {
                examineImageAtUri(uri, new ImageExamineTask.Continuation() {
                    @Override
                    public void run(Bundle info) {
                        InterestingItemsExtractor.this.yieldImage(uri, title, info);
                    }
                });
            } else {
                yieldResource(uri, t, title);
            }
        }
    }

    protected static boolean isHttpOrHttpsScheme(String scheme)
    {
        // Comparison is exact and case-sensitive; a null scheme gives false.
        if ("http".equals(scheme)) {
            return true;
        } else if ("https".equals(scheme)) {
            return true;
        } else {
            return false;
        }
    }

    private void filterImageUri(final Uri uri, final String title, Map<String, ?> attributes)
    {
        if (!isHttpOrHttpsScheme(uri.getScheme())) {
        } else {
            examineImageAtUri(uri, new ImageExamineTask.Continuation() {
                @Override
                public void run(Bundle info) {
                    InterestingItemsExtractor.this.yieldImage(uri, title, info);
                }
            });
        }
    }

    private void filterEmbedUri(Uri uri, String title, Map<String, ?> attributes)
    {
        // Only embeds the delegate handles are reported; without a delegate, iframes and embeds
        // are ignored.
        if (resourceFinderDelegate != null && resourceFinderDelegate.canHandleUri(uri)) {
            yieldEntryPoint(uri, title);
        }
    }

    private void filterVideoUri(Uri uri, String title, Map<String, ?> attributes)
    {
        if (!isHttpOrHttpsScheme(uri.getScheme())) {
        } else {
            // Video sources are reported directly as movies with unknown size, without a HEAD
            // request.
            yieldResource(uri, FileType.TYPE_MOVIE, title);
        }
    }

    protected void examineImageAtUri(Uri uri, ImageExamineTask.Continuation continuation) {
        examineImageAtUri(uri, false, continuation);
    }

    protected void examineImageAtUri(Uri uri, boolean force, ImageExamineTask.Continuation continuation)
    {
        // When images are filtered out, the continuation runs with null and yieldItem's type check
        // then drops the item, so no request is made.
        if (!force && !isInterestingType(FileType.TYPE_IMAGE)) {
            continuation.run(null);
            return;
        }
        // For the document URI itself the continuation runs with null, so it is still reported as
        // an image, with size -1.
        if (uri.equals(linkExtractor.getDocumentUri())) {
            // 文書自身は調べない
            continuation.run(null);
            return;
        }
        // Tasks compare by image URI, so a second request for a URI still in the queue is
        // discarded along with its continuation and title.
        ImageExamineTask task = new ImageExamineTask(uri, this, continuation);
        imagesToExamine.add(task);
    }

    private void examineImages()
    {
        // kick() always runs on the Handler's thread.
        performOnUIThread(new Runnable() {
            @Override
            public void run() {
                kick();
            }
        });
    }

    /**
     * 同時接続数に空きがあれば、次の画像の調査を開始する。
     * 調べる画像がなければタスクの終了を通知する。
     */
    private void kick()
    {
        // A missing or empty queue only re-checks the stop condition, which ends the run when no
        // examination is outstanding.
        if (imagesToExamine == null) {
            removeAsynchronousTask(null);
            return;
        }

        // One call starts at most one task; another starts when a response arrives and calls
        // kick() again.
        if (activeConnections.size() >= concurrency)
            return;
        if (imagesToExamine.isEmpty()) {
            removeAsynchronousTask(null);
            return;
        }

        // The LinkedHashSet iterator yields the oldest queued task, so images are examined in
        // discovery order.
        ImageExamineTask task = imagesToExamine.iterator().next();
        activeConnections.add(task);
        // Registering the task keeps the extractor running until its response is handled and the
        // task is removed again.
        addAsynchronousTask(task);
        imagesToExamine.remove(task);
        // task.imageUri becomes params[0] in doInBackground.
        TaskExecutionUtil.getInstance().execute(task, task.imageUri);
    }

    private long getExpectedContentLength(HttpResponse response)
    {
        // Only the first Content-Length header is read. Example: no header gives -1, "2048" gives
        // 2048, and an unparseable value such as "abc" gives 0.
        Header contentLengthHeader = response.getFirstHeader("Content-Length");
        long contentLength = (contentLengthHeader == null)
                ? -1 : 0;
        if (contentLengthHeader != null) {
            try {
                contentLength = Long.parseLong(contentLengthHeader.getValue());
            } catch (NumberFormatException e) {
            }
        }
        return contentLength;
    }

    private void imageExamineTaskDidReceiveHttpResponse(ImageExamineTask task, HttpResponse response)
    {
        // Only a 200 response reports the image; a failed request (null) or any other status drops
        // it without calling the continuation.
        if (response != null &&
                response.getStatusLine().getStatusCode() == 200) {
            long imageSize = getExpectedContentLength(response);
            Bundle information = new Bundle();
            information.putLong("filesize", imageSize);
            task.continuation.run(information);
        }
        activeConnections.remove(task);
        // kick() runs before this task leaves asynchronousTasks, so the next task is registered
        // first and the set never empties between two tasks; with an empty queue, the stop check
        // inside kick() still sees this task, and the removal below is what triggers onStop().
        kick(); // レスポンスの成否に関わらず次の調査を開始する
        removeAsynchronousTask(task);
    }

    /**
     * One HEAD request per image URI; AsyncTask delivers the response to onPostExecute on the UI
     * thread.
     */
    static class ImageExamineTask extends AsyncTask<Uri, Void, HttpResponse>
    {
        interface Continuation {
            void run(Bundle information);
        }

        private Uri imageUri;
        private InterestingItemsExtractor extractor;
        private Continuation continuation;

        ImageExamineTask(Uri source, InterestingItemsExtractor accepter, Continuation continuation)
        {
            imageUri = source;
            extractor = accepter;
            this.continuation = continuation;
        }

        /**
         * Equality and hash use only imageUri, which keeps one task per URI in imagesToExamine and
         * activeConnections.
         */
        @Override
        public int hashCode()
        {
            return imageUri.hashCode();
        }

        @Override
        public boolean equals(Object another)
        {
            if (another instanceof ImageExamineTask) {
                return imageUri.equals(((ImageExamineTask)another).imageUri);
            } else {
                return false;
            }
        }

        @Override
        protected HttpResponse doInBackground(Uri... params)
        {
            // Only headers are fetched; any protocol or I/O error is printed and becomes a null
            // response.
            HttpHead request = new HttpHead(params[0].toString());
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse response = null;
            try {
                response = client.execute(request);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse response)
        {
            // A cancelled AsyncTask does not reach onPostExecute, so cancelled tasks never report
            // back here.
            extractor.imageExamineTaskDidReceiveHttpResponse(this, response);
        }
    }

    /**
     * Holds the four arguments of one LinkExtractor event as final fields.
     */
    static class LinkExtractorEventTuple
    {
        final int eventType;
        final Uri linkUri;
        final String title;
        final Map<String, ?> info;

        LinkExtractorEventTuple(int eventType, Uri linkUri, String title,
                Map<String, ?> info)
        {
            this.eventType = eventType;
            this.linkUri = linkUri;
            this.title = title;
            this.info = info;
        }
    }

    /**
     * Result record handed to onItemFound; its setters are package-private, so only extractor code
     * fills it.
     */
    static class InterestingItem implements InterestingItemInterface
    {
        private String siteIdentifier;

        private int fileType;
        private Uri entryPointUri;
        private Uri resourceUri;
        private String localFilename;

        private String title;
        /**
         * Left at 0 for entry points, which never set it; -1 marks an unknown size.
         */
        private long filesize;

        private DownloadBuilderFactory downloadBuilderFactory;
        private InterestingItem() {}

        public InterestingItem(DownloadBuilderFactory downloadBuilderFactory) {
            this.downloadBuilderFactory = downloadBuilderFactory;
        }

        public String getSiteIdentifier() {
            return siteIdentifier;
        }

        void setSiteIdentifer(String siteIdentifier) {
            this.siteIdentifier = siteIdentifier;
        }

        public int getFileType() {
            return fileType;
        }

        void setFileType(int fileType) {
            this.fileType = fileType;
        }

        public Uri getEntryPointUri() {
            return entryPointUri;
        }

        void setEntryPointUri(Uri entryPointUri) {
            this.entryPointUri = entryPointUri;
        }

        public Uri getResourceUri() {
            return resourceUri;
        }

        void setResourceUri(Uri resourceUri) {
            this.resourceUri = resourceUri;
        }

        public String getTitle() {
            return title;
        }

        void setTitle(String title) {
            this.title = title;
        }

        public String getLocalFilename() {
            return localFilename;
        }

        void setLocalFilename(String localFilename) {
            this.localFilename = localFilename;
        }

        @Override
        public long getFilesize() {
            return filesize;
        }

        void setFilesize(long filesize) {
            this.filesize = filesize;
        }

        public Download newDownload(Context ctx) {
            // Each call builds a new DownloadBuilder through the factory given at construction and
            // asks it for a new Download.
            return downloadBuilderFactory.newDownloadBuilder(ctx, this).newDownload();
        }
    }

    public interface EventListener {
        void onStop();
        void onItemFound(final InterestingItemInterface item);
    }

    /**
     * Decides which anchor, iframe and embed links become entry points.
     */
    public interface ResouceFinderDelegate {
        boolean canHandleUri(Uri uri);
    }

    /**
     * Called each time an item is created; subclasses override it to give items a site-specific
     * DownloadBuilder.
     */
    protected DownloadBuilderFactory getDownloadBuilderFactory() {
        return defaultDownloadBuilderFactory;
    }

    public interface DownloadBuilderFactory {
        DownloadBuilder newDownloadBuilder(Context ctx, InterestingItemInterface item);
    }

    /**
     * Handlerのスレッド上で引数のRunnableを実行するためのヘルパーメソッド
     * 既にそのスレッド上にいる場合はその場で実行する。
     */
    protected void performOnUIThread(Runnable r) {
        // Compares Loopers, not threads: a call already on the Handler's Looper runs
        // synchronously, and any other is queued with post.
        if (handler.getLooper().equals(Looper.myLooper())) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    /**
     * 解析中の対象が処理できないものだった場合のユーザーに向けた解決方法を文字列で返す
     * null ならなにも示されない。
     */
    public String getWorkaroundText(Context ctx) {
        return null;
    }
}
