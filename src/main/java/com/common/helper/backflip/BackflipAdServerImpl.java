/*
 * Fetches one ad per task. An AsyncTask requests the provider URI, parses a JSON array, picks one
 * element at random, downloads that element's "img" URL and decodes it into a drawable. The
 * provider URI carries clientid, pkgid, locale and platform query parameters; it is built once in
 * the constructor and shared by every task, as is the Random. The background work returns a
 * Runnable that onPostExecute runs on the main thread, so the listener's onSuccess or onError is
 * called there. A cancelled task produces no callback.
 */
package com.common.helper.backflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackflipAdServerImpl implements BackflipAdServer {
    public BackflipAdServerImpl(Context applicationContext) {
        this(applicationContext, null, new Bundle());
    }

    public BackflipAdServerImpl(Context applicationContext, String clientId) {
        this(applicationContext, clientId, new Bundle());
    }

    public BackflipAdServerImpl(Context applicationContext, String clientId,
            Bundle params) {
        this(applicationContext, clientId, params, URI_PRODUCTION_V1);
    }

    public BackflipAdServerImpl(Context applicationContext, String clientId,
            Uri providerUri) {
        this(applicationContext, clientId, new Bundle(), providerUri);
    }

    /**
     * context must be assigned before the URI is built, since the pkgid fallback reads
     * this.context.
     */
    public BackflipAdServerImpl(Context applicationContext, String clientId,
            Bundle params, Uri providerUri) {
        this.context = applicationContext;
        this.providerUri = buildProviderUriWithPackageId(providerUri, clientId,
                params);
        this.random = new Random();
    }

    @Override
    public Task startLoading(ResultListener listener) {
        TaskImpl task = new TaskImpl(listener);
        task.execute();
        return task;
    }

    @Override
    public boolean cancelLoading(Task task) {
        // The cast means this only accepts tasks returned by startLoading on a server of this
        // class. cancel(true) also interrupts the background thread, and it returns false when the
        // task has already finished.
        return ((TaskImpl) task).cancel(true);
    }

    private static String getPackageId(Context applicationContext) {
        String packageId = applicationContext.getPackageName();
        return packageId;
    }

    private static String getLocale() {
        String locale = Locale.getDefault().toString();
        return locale;
    }

    private Uri buildProviderUriWithPackageId(Uri uri, String clientId,
            Bundle params) {
        // Each parameter comes from params when its key is present and otherwise from a default:
        // the app's package name, Locale.getDefault() as a string (for example en_US), or
        // "android".
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("clientid", clientId);
        if (params.containsKey("pkgid")) {
            builder.appendQueryParameter("pkgid", params.getString("pkgid"));
        } else {
            builder.appendQueryParameter("pkgid", getPackageId(this.context));
        }
        if (params.containsKey("locale")) {
            builder.appendQueryParameter("locale", params.getString("locale"));
        } else {
            builder.appendQueryParameter("locale", getLocale());
        }
        if (params.containsKey("platform")) {
            builder.appendQueryParameter("platform",
                    params.getString("platform"));
        } else {
            builder.appendQueryParameter("platform", "android");
        }
        Uri result = builder.build();
        return result;
    }

    private BackflipAdServerImpl() {
        super();
    }

    /**
     * Runs the whole fetch on a background thread and hands back a Runnable holding the outcome,
     * so listener calls happen only in onPostExecute.
     */
    private final class TaskImpl extends AsyncTask<Void, Void, Runnable>
            implements Task {
        TaskImpl(ResultListener listener) {
            resultListener = listener;
        }

        /**
         * Inside the anonymous Runnables, this refers to the Runnable, so this helper supplies the
         * task itself to the listener.
         */
        private Task getTask() {
            return this;
        }

        @Override
        protected Runnable doInBackground(Void... params) {
            try {
                return _doInBackground();
            } catch (Exception e) {
                // report unexpected exceptions to the listener as errors.
                return errorRunnable(new ErrorImpl(e));
            }
        }

        /**
         * The stages run in order: provider request, JSON parse and pick, then image download and
         * decode. isCancelled is checked after each stage, so a cancelled task stops early with a
         * null result.
         */
        private Runnable _doInBackground() {
            final String str;
            try {
                // A non-200 status yields an empty array rather than an exception, and that empty
                // array surfaces below as "unexpected response".
                byte[] resp = performHttpGet(providerUri.toString());
                str = new String(resp, "UTF-8");
            } catch (IOException e) {
                return errorRunnable(new ErrorImpl(e));
            }
            if (isCancelled())
                return cancelledRunnable();
            String linkUrl = null;
            String imageUrl = null;
            if (TextUtils.isEmpty(str)) {
                return errorRunnable(new ErrorImpl("unexpected response"));
            }
            try {
                JSONArray data = new JSONArray(str);
                if (data.length() == 0) {
                    return errorRunnable(
                            new ErrorImpl("no advertisements available"));
                }
                // Picks uniformly among the array's elements; with three ads, nextInt(3) returns
                // 0, 1 or 2. getString throws JSONException when "link" or "img" is missing, and
                // that becomes an error.
                JSONObject ad = data.getJSONObject(random.nextInt(data
                        .length()));
                linkUrl = ad.getString("link");
                imageUrl = ad.getString("img");
            } catch (JSONException e) {
                return errorRunnable(new ErrorImpl(e));
            }
            if (isCancelled())
                return cancelledRunnable();
            final Drawable imageDrawable;
            try {
                imageDrawable = fetchDrawable(imageUrl);
            } catch (Exception e) {
                return errorRunnable(new ErrorImpl(e));
            }
            // This check comes before the null test because fetchDrawable also returns null when
            // cancelled, and that case must not be reported as a decode failure.
            if (isCancelled())
                return cancelledRunnable();
            if (imageDrawable == null)
                return errorRunnable(
                        new ErrorImpl("failed to decode image data"
                        + " (maybe due to a network error, or corrupted data)"));
            final Advertisement ad = new AdvertisementImpl(linkUrl,
                    imageDrawable);
            return successRunnable(ad);
        }

        /**
         * Returns null either when the task was cancelled after the download or when BitmapFactory
         * cannot decode the bytes, which includes the empty array from a non-200 response.
         */
        private Drawable fetchDrawable(String uri)
        throws MalformedURLException, IOException {
            byte[] img = performHttpGet(uri);
            if (isCancelled())
                // the drawable will not be used, simply forget it.
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options(); {
                options.inDensity = 0;
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length,
                    options);
            if (bitmap == null)
                return null;
            // Passing the app's resources lets the drawable take its density from the display
            // metrics.
            return new BitmapDrawable(context.getResources(), bitmap);
        }

        @Override
        protected void onPostExecute(Runnable callback) {
            // onPostExecute is reached only for tasks that were not cancelled, and only
            // cancelledRunnable returns null, so run always has a Runnable to call.
            callback.run(); // always non-null
        }

        @Override
        protected void onCancelled() {
            // result listeners are not notified of cancellation.
            return;
        }

        private Runnable successRunnable(final Advertisement ad) {
            return new Runnable() {
                @Override
                public void run() {
                        resultListener.onSuccess(getTask(), ad);
                }
            };
        }

        /**
         * This null is never run, because AsyncTask calls onCancelled instead of onPostExecute for
         * a cancelled task.
         */
        private Runnable cancelledRunnable() {
                return null;
        }

        private Runnable errorRunnable(final Error error) {
            return new Runnable() {
                @Override
                public void run() {
                    resultListener.onError(getTask(), error);
                }
            };
        }

        /**
         * Opens a new DefaultHttpClient for each request. Network failures propagate as
         * IOException, while any status other than 200 OK gives an empty array.
         */
        private byte[] performHttpGet(String uri) throws IOException {
            HttpGet get = new HttpGet(uri);
            DefaultHttpClient client = new DefaultHttpClient();
            HttpResponse resp = client.execute(get);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK != statusCode) {
                return new byte[0];
            }
            return readBody(resp);
        }

        // Returns the response body of the given HTTP response.
        private byte[] readBody(HttpResponse resp) throws IOException {
            HttpEntity ent = resp.getEntity();
            if (ent == null)
                return new byte[0];
            InputStream body = ent.getContent();
            return read(body);
        }

        // Reads all data from the given input stream and returns a byte array.
        private byte[] read(InputStream is) throws IOException {
            // Reads into a 4096-byte chunk until it is full, then appends the chunk to the buffer;
            // at EOF any partial chunk is appended too. For example, reads of 3000 and 1096 bytes
            // fill the chunk and flush it, and a following -1 with offset 0 writes nothing before
            // returning.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int offset = 0;
            while (true) {
                // Checked before every read, so a cancellation mid-download returns an empty array
                // instead of partial data.
                if (isCancelled())
                    return new byte[0];
                int n = is.read(chunk, offset, chunk.length - offset);
                // A read of 0 bytes leaves offset unchanged and the loop reads again; -1 adds
                // nothing.
                if (n > 0)
                    offset += n;
                assert offset >= 0 && offset <= chunk.length;
                if ((n == -1 && offset > 0) || offset == chunk.length) {
                    buffer.write(chunk, 0, offset);
                    offset = 0;
                }
                if (n == -1) {
                    // EOF
                    return buffer.toByteArray();
                }
            }
        }

        private ResultListener resultListener;
    }

    /**
     * Carries a text description, an exception, or both; getException is null for text-only
     * errors.
     */
    private static final class ErrorImpl implements Error {
        ErrorImpl(String description) {
            this(description, null);
        }

        ErrorImpl(Exception e) {
            // The description is the exception's message, which may be null.
            this(e.getMessage(), e);
        }

        ErrorImpl(String description, Exception e) {
            this.description = description;
            this.exception = e;
        }

        @Override
        public String getDescription() {
            return this.description;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        private ErrorImpl() {
            // prevent from being used directly
        }

        private String description;
        private Exception exception;
    }

    /**
     * Holds the ad's link URL and decoded image, and is passed to onSuccess.
     */
    private static final class AdvertisementImpl implements Advertisement {
        AdvertisementImpl(String linkUrl, Drawable imageDrawable) {
            this.linkUrl = linkUrl;
            this.imageDrawable = imageDrawable;
        }

        @Override
        public Drawable getImageDrawable() {
            return this.imageDrawable;
        }

        @Override
        public String getLinkUrl() {
            return this.linkUrl;
        }

        private AdvertisementImpl() {
            // prevent from being used directly
        }

        private Drawable imageDrawable;
        private String linkUrl;
    }

    private Context context;
    private Uri providerUri;
    private Random random;

    /**
     * Default endpoint used by the shorter constructors and by the factory for version 1.
     */
    public static final Uri URI_PRODUCTION_V1 = Uri
            .parse("http://ads.example/bfad/v1/get");
}
