/*
 * Runs one HTTP request through AsyncHttpClient and gathers the result for a caller that only
 * wants the finished outcome. start() registers this object as the client's data delegate. The
 * response, each body chunk and any failure then come back through the callback methods, which
 * store the response, append chunks to the output stream under a size limit, and record the error.
 * The OnFinishListener hears true after a full load or a skipped body, and false after a failure
 * or an exceeded limit. Setters must run before start(), and cancel() stops a running request and
 * also blocks one not yet started.
 */
package com.common.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class AsyncHttpSimpleClient implements AsyncHttpClient.DataDelegate, AsyncHttpClient.OnUploadProgressListener {
    public static interface OnUploadProgressListener {
        void onUploadProgress(AsyncHttpSimpleClient client, long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite);
    }

    public static interface OnFinishListener {
        void onFinish(AsyncHttpSimpleClient client, boolean complete);
    }

    private HttpUriRequest request;
    private OutputStream outputStream;
    private OnUploadProgressListener onUploadProgressListener;
    /**
     * Negative means no limit, because appendBytes counts and checks only when this is zero or
     * more; every constructor sets it through the four-argument one.
     */
    private long maximumBodySize = -1;
    /**
     * Running count of body bytes, kept only while a limit applies; it includes the chunk that
     * broke the limit.
     */
    private long totalBodySize;
    private HttpResponse response;
    private AsyncHttpClient.Attributes clientAttributes;
    private Exception failureReason;
    private OnFinishListener onFinishListener;
    /**
     * Set by cancel(); once true, start() does nothing.
     */
    boolean cancelled;
    /**
     * Non-null once start() has run, which is how ensureNotStarted tells a started client.
     */
    private AsyncHttpClient asyncHttpClient;

    public AsyncHttpSimpleClient(HttpUriRequest request, long maxBodySize, OutputStream outputStream, OnFinishListener onFinish) {
        this.request = request;
        this.maximumBodySize = maxBodySize;
        this.outputStream = outputStream;
        this.onFinishListener = onFinish;
    }

    private AsyncHttpSimpleClient() {
        this(null, null);
    }

    public AsyncHttpSimpleClient(HttpUriRequest request, OnFinishListener onFinish) {
        // Default limit is 1024 * 1024 * 4 = 4,194,304 bytes.
        this(request, 1024 * 1024 * 4, onFinish);
    }

    public AsyncHttpSimpleClient(AsyncHttpClient.Attributes clientAttributes, HttpUriRequest request,
                                 OnFinishListener onFinish) {
        this(request, onFinish);
        this.clientAttributes = clientAttributes == null ? null : new AsyncHttpClient.Attributes(clientAttributes);
    }

    public AsyncHttpSimpleClient(HttpUriRequest request, long maxBodySize, OnFinishListener onFinish) {
        this(request, maxBodySize, null, onFinish);
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        ensureNotStarted();
        this.outputStream = outputStream;
    }

    public OnUploadProgressListener getOnUploadProgressListener() {
        return onUploadProgressListener;
    }

    public void setOnUploadProgressListener(OnUploadProgressListener progressListener) {
        ensureNotStarted();
        this.onUploadProgressListener = progressListener;
    }

    public long getMaximumBodySize() {
        return maximumBodySize;
    }


    public void setMaximumBodySize(long maxlen) {
        ensureNotStarted();
        this.maximumBodySize = maxlen;
    }

    /**
     * Guard for the setters: their values are read when start() registers with the client and
     * while data arrives, so changing them afterwards throws IllegalStateException.
     */
    private void ensureNotStarted() {
        if (asyncHttpClient != null) {
            throw new IllegalStateException("the client has been started already");
        }
    }

    /**
     * Returns at once after cancel() or a previous start(), so a second call cannot launch a
     * second request.
     */
    public void start() {
        if (cancelled) {
            return;
        }

        if (asyncHttpClient != null) {
            return;
        }

        // if no specified output stream, just use a ByteArrayOutputStream
        if (outputStream == null) {
            outputStream = new ByteArrayOutputStream();
        }

        asyncHttpClient = startAsyncHttpClient(request, prepareClientAttributes());
    }

    /**
     * Cancels the underlying client only if start() already created it; the flag also keeps a
     * later start() from running. Cancelling does not call the OnFinishListener.
     */
    public void cancel() {
        if (!cancelled) {
            if (asyncHttpClient != null) {
                asyncHttpClient.cancel();
            }

            cancelled = true;
        }
    }

    /**
     * Hook checked in onReceiveResponse; returning false stops the request after the headers and
     * reports it as complete with an empty body.
     */
    protected boolean shouldReadBodyForResponse(HttpResponse response) {
        return true;
    }

    /**
     * Subclasses can override this to build or start the client differently; start() keeps the
     * returned instance for cancel() and ensureNotStarted().
     */
    protected AsyncHttpClient startAsyncHttpClient(HttpUriRequest request, AsyncHttpClient.Attributes clientAttr) {
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(request, clientAttr);
        asyncHttpClient.start();

        return asyncHttpClient;
    }

    /**
     * Writes into the attributes stored by the constructor when present, otherwise into a fresh
     * set. Upload progress is registered only when a listener is already set, which is why
     * setOnUploadProgressListener must come before start().
     */
    protected AsyncHttpClient.Attributes prepareClientAttributes() {
        AsyncHttpClient.Attributes clientAttr = this.clientAttributes;
        if (clientAttr == null) {
            clientAttr = new AsyncHttpClient.Attributes();
        }
        clientAttr.dataDelegate(this);
        if (onUploadProgressListener != null) {
            clientAttr.onUploadProgress(this);
        }
        return clientAttr;
    }

    /**
     * Returns the body only when the stream is a ByteArrayOutputStream, as start() creates when
     * none was set; for a caller stream of another type, or before start() with no stream, it
     * returns an empty array.
     */
    public byte[] getBodyBytes() {
        OutputStream outputStream = getOutputStream();
        return (outputStream != null && outputStream instanceof ByteArrayOutputStream)
                ? ((ByteArrayOutputStream)outputStream).toByteArray() : new byte[0];
    }

    public HttpResponse getResponse() {
        return response;
    }

    public Exception getException() {
        return failureReason;
    }

    private void onFinish(boolean complete) {
        onFinishListener.onFinish(this, complete);
    }

    /**
     * The size is counted before writing, so a chunk that passes the limit is not written: with a
     * limit of 10 and chunks of 6 and 6, the first is written (total 6) and the second throws at
     * total 12, leaving 6 bytes in the stream.
     */
    private void appendBytes(byte[] data) throws IOException, MaximumBodySizeExceedException {
        if (maximumBodySize >= 0) {
            totalBodySize += data.length;
            if (totalBodySize > maximumBodySize) {
                throw new MaximumBodySizeExceedException();
            }
        }

        getOutputStream().write(data);
    }

    @Override
    public void onFinishLoading(AsyncHttpClient client) {
        onFinish(true);
    }

    @Override
    public void onFailure(AsyncHttpClient client, Exception error) {
        failureReason = error;
        onFinish(false);
    }

    @Override
    public void onReceiveResponse(AsyncHttpClient client, HttpResponse response) {
        this.response = response;
        if (!shouldReadBodyForResponse(response)) {
            client.cancel();
            onFinish(true);
        }
    }

    @Override
    public void onReceiveData(AsyncHttpClient client, byte[] buffer) {
        try {
            appendBytes(buffer);
        } catch (Exception e) {
            failureReason = e;
            client.cancel();
            onFinish(false);
        }
    }

    /**
     * Adapts the three-value callback from AsyncHttpClient to this class's listener, adding this
     * client as the first argument.
     */
    @Override
    public void onUploadProgress(long bytesWritten, long totalBytesWrittenSoFar,
                                 long totalBytesExpectedToWrite) {
        if (this.onUploadProgressListener != null) {
            this.onUploadProgressListener.onUploadProgress(this, bytesWritten,
                    totalBytesWrittenSoFar, totalBytesExpectedToWrite);
        }
    }

    /**
     * Unchecked; thrown by appendBytes and caught in onReceiveData, where it becomes the failure
     * reason.
     */
    public static class MaximumBodySizeExceedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MaximumBodySizeExceedException() {
        }
    }

}
