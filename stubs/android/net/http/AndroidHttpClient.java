// Stand-in for android.net.http.AndroidHttpClient, which android-all 15 lacks: an Apache
// DefaultHttpClient that sends the given user agent.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {}

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        // Only the user agent is set here; the platform's newInstance also sets socket timeouts
        // and turns off redirect following, which DefaultHttpClient leaves on.
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
