/*
 * Reports upload progress for an HTTP request body by wrapping its entity so the bytes written to
 * the connection stream are counted. monitorRequest swaps the request's entity for the wrapper. On
 * each writeTo the wrapper puts a counting stream in front of the real one, which calls the
 * listener after every write and once more when writing ends.
 */
package com.common.android.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.HttpEntityWrapper;

public class HttpRequestUploadProgress {
    public interface Listener {
        void onUploadProgress(long bytesWritten, long totalBytesWritten, long totalBytesExpectedToWrite);
    }

    public static HttpEntity wrapHttpEntity(HttpEntity originalEntity, Listener onProgressListener) {
        return new MonitoredHttpEntityWrapper(originalEntity, onProgressListener);
    }

    /**
     * Replaces the request's entity in place, so it must run after the entity is set and before
     * the request is sent.
     */
    public static void monitorRequest(HttpEntityEnclosingRequestBase request, Listener onProgressListener) {
        HttpEntity originalEntity = request.getEntity();
        HttpEntity wrappedEntity = wrapHttpEntity(originalEntity, onProgressListener);
        request.setEntity(wrappedEntity);
    }

    private static class MonitoredHttpEntityWrapper extends HttpEntityWrapper {
        private Listener onProgressListener;

        public MonitoredHttpEntityWrapper(HttpEntity wrappedEntity, Listener onProgressListener) {
            super(wrappedEntity);
            this.onProgressListener = onProgressListener;
        }

        @Override
        public void writeTo(OutputStream originalOutputStream) throws IOException {
            // A new counting stream per writeTo call, so the running total starts at zero each
            // time the entity is written; the expected total is the entity's content length, which
            // is negative when the length is unknown.
            MonitoredOutputStream monitoredOutputStream = new MonitoredOutputStream(originalOutputStream, getContentLength(), onProgressListener);
            super.writeTo(monitoredOutputStream);
            // expect a final call of onUploadProgress when super.writeTo() completes
            monitoredOutputStream.notifyProgress(-1);
        }
    }

    private static class MonitoredOutputStream extends FilterOutputStream {
        private long totalBytesWritten;
        private long totalBytesExpectedToWrite = -1;
        private Listener onProgressListener;

        public MonitoredOutputStream(OutputStream originalOutputStream, long totalBytesExpectedToWrite, Listener onProgressListener) {
            super(originalOutputStream);
            this.totalBytesExpectedToWrite = totalBytesExpectedToWrite;
            this.onProgressListener = onProgressListener;
        }

        @Override
        public void write(int oneByte) throws IOException {
            super.write(oneByte);
            addBytesWritten(1);
        }

        @Override
        public void write(byte buffer[], int offset, int count) throws IOException {
            // Writes straight to the wrapped stream because FilterOutputStream's array write would
            // pass each byte through write(int), counting every byte twice and calling the
            // listener once per byte.
            out.write(buffer, offset, count);
            addBytesWritten(count);
        }

        private void addBytesWritten(int bytesAdded) {
            totalBytesWritten += bytesAdded;
            notifyProgress(bytesAdded);
        }

        /**
         * The listener must not be null, as it is called without a check; a bytesWritten of -1,
         * sent from writeTo, marks the end of the body.
         */
        void notifyProgress(int bytesWritten) {
            onProgressListener.onUploadProgress(bytesWritten, totalBytesWritten, totalBytesExpectedToWrite);
        }
    }
}
