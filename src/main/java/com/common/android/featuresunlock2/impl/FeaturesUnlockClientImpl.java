/*
 * Implements the unlock client on an AsyncTask. run checks the client's state, copies the caller's
 * options, fills in the missing package id, company, version and timeout from the application,
 * builds a GET URI to the /boot path unless one was given, and starts the task. The task downloads
 * and parses a JSON object off the main thread and turns it into a Result. taskCompleted then
 * hands that Result to the delegate on the main thread. The fields isRunning and task are shared
 * by run, cancel and the task callbacks, and a delegate must be set before run is called.
 */
package com.common.android.featuresunlock2.impl;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.common.android.featuresunlock2.FeaturesUnlockClient;
import com.common.android.featuresunlock2.FeaturesUnlockClientDelegate;
import com.common.android.featuresunlock2.FeaturesUnlockRequestOptions;
import com.common.android.util.ApplicationVersionUtil;
import com.common.android.util.AsyncTaskUtil;
import com.common.android.util.CompanyUtil;
import com.common.android.util.StreamUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.json.JSONTokener;

public class FeaturesUnlockClientImpl implements FeaturesUnlockClient {
    static final String TAG = "AccLog";

    private Context context;

    private FeaturesUnlockClientDelegate delegate;
    /**
     * True from run until taskCompleted; while it is set, run throws instead of starting a second
     * request.
     */
    private boolean isRunning;

    /**
     * The last started task, kept for cancel. It is not cleared when it finishes, so a later
     * cancel returns false because AsyncTask.cancel refuses a finished task.
     */
    private Task task;

    /**
     * Carries the background outcome to taskCompleted. ERROR_NONE means success and unlocked holds
     * the answer; any other code means failure and unlocked is false.
     */
    private static class Result {
        private final boolean unlocked;
        private final int errorCode;

        static Result finished(boolean unlocked) {
            return new Result(unlocked, ERROR_NONE);
        }

        static Result error(int code) {
            return new Result(false, code);
        }

        Result(boolean unlocked, int errorCode) {
            this.unlocked = unlocked;
            this.errorCode = errorCode;
        }

        boolean isError() {
            return errorCode != ERROR_NONE;
        }
    }

    public FeaturesUnlockClientImpl(@NonNull Context context) {
        this.context = context;
    }

    public FeaturesUnlockClientDelegate getDelegate() { return delegate; }
    public void setDelegate(FeaturesUnlockClientDelegate delegate) { this.delegate = delegate; }

    /**
     * Options must be a FeaturesUnlockRequestOptionsImpl, or the cast throws ClassCastException.
     * The cast also selects the overload that takes the concrete type.
     */
    public void run(@NonNull FeaturesUnlockRequestOptions opts) {
        run((FeaturesUnlockRequestOptionsImpl)opts);
    }

    public void run(@Nullable Executor executor, @NonNull FeaturesUnlockRequestOptions opts) {
        run(executor, (FeaturesUnlockRequestOptionsImpl)opts);
    }

    public void run(@NonNull FeaturesUnlockRequestOptionsImpl opts) {
        run(null, opts);
    }

    public void run(@Nullable Executor executor, @NonNull FeaturesUnlockRequestOptionsImpl opts) {
        if(isRunning) throw new IllegalStateException("already running");
        if(delegate == null) throw new IllegalStateException("delegate is null");

        // Works on a copy so the defaults filled in below never change the caller's object, and
        // later changes made by the caller don't reach the running task.
        opts = new FeaturesUnlockRequestOptionsImpl(opts);
        if(opts.packageId == null) opts.packageId(context.getPackageName());
        if(opts.company == null) opts.company(CompanyUtil.companyOfCurrentApplication(context));
        if(opts.versionString == null) opts.versionString(ApplicationVersionUtil.getApplicationVersionName(context));
        // The default is 10000 ms; getHttpUri applies it as the connect timeout.
        if(opts.timeout == null) opts.timeout(10000);

        Uri uri = opts.uri;
        if(uri == null) {
            String host = opts.getHost();
            // This is thrown before isRunning is set, so after this failure the client can still
            // start another run.
            if(TextUtils.isEmpty(host)) throw new IllegalStateException("host/company is empty");

            uri = Uri.parse("http://" + host + "/boot").buildUpon()
                    .appendQueryParameter("bundleId", opts.packageId)
                    .appendQueryParameter("version", opts.versionString)
                    .scheme(opts.shouldUseSSL() ? "https" : "http").build();
        }

        isRunning = true;
        task = startBackgroundTask(executor, uri, opts);
    }

    private Task startBackgroundTask(Executor executor, Uri uri, FeaturesUnlockRequestOptionsImpl options) {
        Task task = new Task() {
            @Override
            protected Result doInBackground(Uri... params) {
                // Runs on the worker thread. fetchData already turns network and parse failures
                // into null, so this always returns a Result.
                JSONObject json = fetchData(params[0], options.timeout);
                return handleResponse(json);
            }

            @Override
            protected void onCancelled() {
                // AsyncTask calls this instead of onPostExecute after a successful cancel, so the
                // delegate gets ERROR_CANCELLED and isRunning is cleared.
                taskCompleted(Result.error(ERROR_CANCELLED));
            }

            @Override
            protected void onPostExecute(Result result) {
                if(result == null) {
                    taskCompleted(Result.error(ERROR_MISC));
                } else {
                    taskCompleted(result);
                }
            }
        };
        AsyncTaskUtil.execute(executor, task, uri);
        return task;
    }

    /**
     * Runs on the main thread. isRunning is cleared before the delegate is called, so the delegate
     * may start a new run from inside its callback.
     */
    private void taskCompleted(Result result) {
        isRunning = false;

        if(result.isError()) {
            delegate.featuresUnlockClientDidFinishWithError(this, result.errorCode);
        } else {
            delegate.featuresUnlockClientDidFinish(this, result.unlocked);
        }
    }

    private Result handleResponse(JSONObject json) {
        // optBoolean gives false when data1 is missing, so a well-formed reply without that key
        // counts as not unlocked rather than as an error.
        return json == null ? Result.error(ERROR_UNEXPECTED_RESPONSE) : Result.finished(json.optBoolean("data1"));
    }

    /**
     * Returns null for a non-200 status, an IOException or IllegalStateException, an empty or
     * unparsable body, or a top-level value that isn't a JSON object (that cast failure is caught
     * as well). handleResponse turns null into ERROR_UNEXPECTED_RESPONSE.
     */
    private JSONObject fetchData(Uri uri, int timeout) {
        android.util.Log.d(TAG, "fetch " + uri.toString());

        byte[] data = null;
        try {
            data = getHttpUri(uri, timeout);
        } catch(IllegalStateException e) {
            android.util.Log.w(TAG, e);
        } catch(IOException e) {
            android.util.Log.w(TAG, e);
        }

        JSONObject object;
        try {
            object = data == null ? null : (JSONObject)new JSONTokener(new String(data)).nextValue();
        } catch(Exception e) {
            android.util.Log.w(TAG, e);
            object = null;
        }
        return object;
    }

    private byte[] getHttpUri(Uri uri, int timeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)new URL(uri.toString()).openConnection();
        conn.setConnectTimeout(timeout);

        byte[] bs = null;
        conn.connect();
        // Any status other than 200 leaves bs null, and fetchData treats that as no response.
        if(conn.getResponseCode() != 200) {
            android.util.Log.w(TAG, "unexpected status code: " + conn.getResponseCode());
        } else {
            bs = StreamUtil.bytesWithContentsOfInputStream(conn.getInputStream(), 256 * 1024);
        }

        return bs;
    }

    public boolean cancel() {
        // Returns false when run was never called. cancel(true) also interrupts the worker, and a
        // successful cancel leads to onCancelled.
        return task == null ? false : task.cancel(true);
    }

    private static abstract class Task extends AsyncTask<Uri, Void, Result> {
    }

    public interface OnFinishCallback {
        void onFinish(boolean complete_version_unlocked);
    }

}
