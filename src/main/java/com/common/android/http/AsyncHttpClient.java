/*
 * Runs one Apache HttpClient request on an AsyncTask and reports its progress through optional
 * listeners. Attributes holds the settings, and the constructor copies them into the client,
 * filling defaults. start() launches the task at most once. The background thread executes the
 * request, publishes the response, then reads the body in fixed-size slices and publishes each
 * copy. Each event is wrapped in a Runnable built on the background thread and run from
 * onProgressUpdate or onPostExecute. Listener calls therefore happen on the UI thread in the order
 * produced: response, data slices, then finish or failure.
 */
package com.common.android.http;

import android.os.AsyncTask;

import com.common.android.util.AsyncTaskUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncHttpClient {

    private HttpUriRequest request;
    private HttpClient client;
    /**
     * Bytes gathered before each onReceiveData call. Defaults to 4096.
     */
    private int sliceSize;
    private OnFailureListener onFailure;
    private OnFinishLoadingListener onFinishLoading;
    private OnReceiveResponseListener onReceiveResponse;
    private OnReceiveDataListener onReceiveData;
    /**
     * Minimum bytes of upload accumulated before each onUploadProgress report. Defaults to 1024.
     */
    private int uploadProgressBlockSize;
    private OnUploadProgressListener onUploadProgress;
    private Executor executor;

    /**
     * Non-null once started. isCancelled records only a cancel made before start.
     */
    private AsyncHttpTask asyncTask;
    private boolean isCancelled;


    public interface OnFailureListener {
        void onFailure(AsyncHttpClient c, Exception error);
    }

    public interface OnFinishLoadingListener {
        void onFinishLoading(AsyncHttpClient c);
    }

    public interface OnReceiveResponseListener {
        void onReceiveResponse(AsyncHttpClient c, HttpResponse rep);
    }

    public interface OnReceiveDataListener {
        void onReceiveData(AsyncHttpClient c, byte[] data);
    }

    public interface DataDelegate extends
            OnFinishLoadingListener,
            OnFailureListener,
            OnReceiveResponseListener,
            OnReceiveDataListener {
    }

    public interface OnUploadProgressListener {
        void onUploadProgress(long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite);
    }


    private AsyncHttpClient() {
        // Private constructor, disallow empty instance
        sliceSize = 4 * 1024;
        uploadProgressBlockSize = 1 * 1024;
        isCancelled = false;
    }

    public AsyncHttpClient(HttpUriRequest r, Attributes attr) {
        this();
        // Null attributes are replaced by an empty set, so setup still fills in the default client
        // and sizes.
        if (r == null) {
            throw new NullPointerException();
        }
        request = r;
        (attr != null ? attr : new Attributes()).setup(this);
    }

    public AsyncHttpClient(HttpUriRequest r) {
        this(r, null);
    }

    public HttpUriRequest getRequest() {
        return request;
    }

    public boolean cancel() {
        boolean didCancel;
        // After start, AsyncTask.cancel(true) interrupts the task and returns false if it already
        // finished or was cancelled. Before start, only the first call returns true, and start()
        // afterwards does nothing.
        if (asyncTask != null) {
            didCancel = asyncTask.cancel(true);
        } else {
            if (isCancelled) {
                didCancel = false;
            } else {
                isCancelled = true;
                didCancel = true;
            }
        }
        return didCancel;
    }

    public void start() {
        // Ignored once started or cancelled, so a client never runs a second task.
        if (asyncTask != null || isCancelled) {
            return;
        }
        assert request != null;
        assert client != null;
        assert sliceSize > 0;
        assert asyncTask == null;

        asyncTask = new AsyncHttpTask();
        // Upload progress is tracked only for requests carrying an entity. The task is registered
        // as the progress listener before it executes.
        if (onUploadProgress != null) {
            if (request instanceof HttpEntityEnclosingRequestBase) {
                HttpEntityEnclosingRequestBase enclosingRequest = (HttpEntityEnclosingRequestBase) request;
                HttpRequestUploadProgress.monitorRequest(enclosingRequest, asyncTask);
            }
        }
        // The client is passed as the task's only parameter.
        AsyncTaskUtil.execute(executor, asyncTask, this);
    }

    private static class AsyncHttpTask extends AsyncTask<AsyncHttpClient, Runnable, Runnable>
            implements HttpRequestUploadProgress.Listener {
        private AsyncHttpClient client;
        private long totalBytesWrittenInBlock;

        @Override
        protected Runnable doInBackground(AsyncHttpClient... params) {
            client = params[0];
            HttpResponse resp;
            try {
                // Any exception from executing the request becomes an onFailure call.
                resp = client.client.execute(client.request);
            } catch (Exception e) {
                return onFailureRunnable(e);
            }
            assert resp != null;
            // Cancelled while waiting for the response: the body stream is closed and null is
            // returned. Cancelled tasks get no listener call.
            if (isCancelled()) {
                try {
                    HttpEntity ent = resp.getEntity();
                    if (ent != null) {
                        safeClose(ent.getContent());
                    }
                } catch (IOException ignore) {
                }
                return didCancelRunnable();
            }
            // The response listener runs before any body data is delivered.
            publishProgress(onReceiveResponseRunnable(resp));
            try {
                return readBody(resp);
            } catch (IOException e) {
                return onFailureRunnable(e);
            }
        }

        private Runnable readBody(HttpResponse resp) throws IOException {
            InputStream input;
            HttpEntity ent = resp.getEntity();
            // A response without an entity finishes with no data calls.
            if (ent == null) {
                // Has no body
                return didFinishLoadingRunnable();
            }
            input = ent.getContent();
            byte[] buffer = new byte[client.sliceSize];
            int offset = 0;
            while (true) {
                if (isCancelled()) {
                    safeClose(input);
                    return didCancelRunnable();
                }
                // Each read asks only for the room left in the buffer, so slices are exactly
                // sliceSize except the last. With sliceSize 4096 and a 5000-byte body read as
                // 3000, then up to 1096, then 904, then -1, two slices of 4096 and 904 bytes are
                // sent. A read of 0 just loops again.
                int n = input.read(buffer, offset, buffer.length - offset);
                if (n > 0) {
                    offset += n;
                }
                assert offset >= 0 && offset <= buffer.length;
                if ((n == -1 && offset > 0) || offset == buffer.length) {
                    notifyReceivingData(buffer, offset);
                    offset = 0;
                }
                if (n == -1) {
                    break;
                }
            }
            safeClose(input);
            return didFinishLoadingRunnable();
        }

        private void safeClose(Closeable stream) {
            try {
                stream.close();
            } catch (IOException ignore) {
            }
        }

        private void notifyReceivingData(byte[] buffer, int length) {
            // The buffer is reused for the next slice while the UI thread may still handle this
            // one, so each slice is copied.
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            publishProgress(onReceiveDataRunnable(data));
        }

        @Override
        protected void onProgressUpdate(Runnable... runnables) {
            // Each publishProgress call passes exactly one Runnable.
            runnables[0].run();
        }

        @Override
        protected void onPostExecute(Runnable runnable) {
            // Null comes from the cancel paths, which report nothing.
            if (runnable != null) {
                runnable.run();
            }
        }

        @Override
        protected void onCancelled() {
        }

        // BEGIN: Runnables
        private Runnable onFailureRunnable(final Exception exception) {
            return new Runnable() {
                @Override
                public void run() {
                    if (client.onFailure != null) {
                        client.onFailure.onFailure(client, exception);
                    }
                }
            };
        }

        private Runnable onReceiveResponseRunnable(final HttpResponse response) {
            return new Runnable() {
                @Override
                public void run() {
                    if (client.onReceiveResponse != null) {
                        client.onReceiveResponse.onReceiveResponse(client, response);
                    }
                }
            };
        }

        private Runnable onReceiveDataRunnable(final byte[] bytes) {
            return new Runnable() {
                @Override
                public void run() {
                    if (client.onReceiveData != null) {
                        client.onReceiveData.onReceiveData(client, bytes);
                    }
                }
            };
        }

        private Runnable didCancelRunnable() {
            // Null signals that no listener should run.
            return null;
        }

        private Runnable didFinishLoadingRunnable() {
            return new Runnable() {
                @Override
                public void run() {
                    if (client.onFinishLoading != null) {
                        client.onFinishLoading.onFinishLoading(client);
                    }
                }
            };
        }

        @Override
        public void onUploadProgress(long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite) {
            // Small writes are summed until the block size is reached. With a 1024 block, writes
            // of 600 and 600 produce one report of 1200, then the sum resets. A negative
            // bytesWritten flushes any pending sum, such as a leftover 300. With a block size of
            // 0, every call reports.
            if (bytesWritten > 0) {
                totalBytesWrittenInBlock += bytesWritten;
            }
            if ((bytesWritten < 0 && totalBytesWrittenInBlock > 0) || totalBytesWrittenInBlock >= client.uploadProgressBlockSize) {
                publishProgress(onUploadProgressRunnable(totalBytesWrittenInBlock, totalBytesWritten, totalBytesExpectedToWrite));
                totalBytesWrittenInBlock = 0;
            }
        }

        private Runnable onUploadProgressRunnable(final long bytesWritten, final long totalBytesWritten, final long totalBytesExpectedToWrite) {
            return new Runnable() {
                @Override
                public void run() {
                    if (client.onUploadProgress != null) {
                        client.onUploadProgress.onUploadProgress(bytesWritten, totalBytesWritten, totalBytesExpectedToWrite);
                    }
                }
            };
        }

        // END: Runnables
    }

    /**
     * Builder of optional settings; unset fields mean defaults in setup().
     */
    public static class Attributes {
        private Integer sliceSize;
        private HttpClient client;
        private OnFailureListener onFailure;
        private OnFinishLoadingListener onFinishLoading;
        private OnReceiveResponseListener onReceiveResponse;
        private OnReceiveDataListener onReceiveData;
        private Integer uploadProgressBlockSize;
        private OnUploadProgressListener onUploadProgress;
        private Executor executor;

        public Attributes() {
        }

        public Attributes(Attributes other) {
            client = other.client;
            sliceSize = other.sliceSize;
            onFailure = other.onFailure;
            onFinishLoading = other.onFinishLoading;
            onReceiveResponse = other.onReceiveResponse;
            onReceiveData = other.onReceiveData;
            uploadProgressBlockSize = other.uploadProgressBlockSize;
            onUploadProgress = other.onUploadProgress;
        }

        public Attributes sliceSize(int size) {
            sliceSize = size;
            return this;
        }

        public Attributes httpClient(HttpClient c) {
            client = c;
            return this;
        }

        public Attributes onFailure(OnFailureListener l) {
            onFailure = l;
            return this;
        }

        public Attributes onFinishLoading(OnFinishLoadingListener l) {
            onFinishLoading = l;
            return this;
        }

        public Attributes onReceiveResponse(OnReceiveResponseListener l) {
            onReceiveResponse = l;
            return this;
        }

        public Attributes onReceiveData(OnReceiveDataListener l) {
            onReceiveData = l;
            return this;
        }

        public Attributes dataDelegate(DataDelegate d) {
            // Sets the same delegate for all four data and status listeners; upload progress stays
            // separate.
            return onFailure(d).onFinishLoading(d).onReceiveResponse(d).onReceiveData(d);
        }

        public Attributes uploadProgressBlockSize(int size) {
            uploadProgressBlockSize = size;
            return this;
        }

        public Attributes onUploadProgress(OnUploadProgressListener listener) {
            onUploadProgress = listener;
            return this;
        }

        public Attributes executor(Executor exec) {
            executor = exec;
            return this;
        }

        private void setup(AsyncHttpClient asyncClient) {
            asyncClient.client = (client == null) ? new DefaultHttpClient() : client;
            // A missing or non-positive slice size becomes 4096. The upload block size falls back
            // to 1024 only when unset.
            asyncClient.sliceSize = (sliceSize == null || (sliceSize <= 0)) ? 4 * 1024 : sliceSize;
            asyncClient.onFailure = onFailure;
            asyncClient.onFinishLoading = onFinishLoading;
            asyncClient.onReceiveResponse = onReceiveResponse;
            asyncClient.onReceiveData = onReceiveData;
            asyncClient.uploadProgressBlockSize = (uploadProgressBlockSize == null) ? 1 * 1024 : uploadProgressBlockSize;
            asyncClient.onUploadProgress = onUploadProgress;
            asyncClient.executor = executor;
        }
    }
}
