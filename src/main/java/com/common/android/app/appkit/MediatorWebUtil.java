package com.common.android.app.appkit;

import android.content.Context;
import android.net.Uri;

/**
 * mediator ページのURL
 */
public class MediatorWebUtil {

    private Context context;
    private Config config;

    public static class Config {
        public String host;
        public String webCode;
        public String moreAppsPageName;
    }

    @SuppressWarnings("unused")
    private MediatorWebUtil(){
    }

    public MediatorWebUtil(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    private Config getMediatorWebConfig() {
        return this.config;
    }

    public String getMediatorWebHost() {
        return getMediatorWebConfig().host;
    }

    public String getMediatorWebCode() {
        return getMediatorWebConfig().webCode;
    }

    public String getMediatorMoreAppsPageName() {
        return getMediatorWebConfig().moreAppsPageName;
    }

    /**
     * mediator ページのURL
     *
     * @return URL
     */
    public Uri getMediatorUri() {
        return Uri.parse("http://"+getMediatorWebHost());
    }

    /**
     * mediatorのテンプレートにパスを添付したURLを生成する
     *
     * @param pathTemplate パステンプレート
     * @return URL
     */
    public Uri buildMediatorUri(String pathTemplate) {
        // String.replace swaps every occurrence: template "/p/@appcode@/x" with web code "abc"
        // becomes "/p/abc/x". The result is set as the encoded path, replacing the base path
        // without escaping it again.
        String buildedPath = pathTemplate.replace("@appcode@", getMediatorWebCode());
        Uri mediatorPageUri = getMediatorUri().buildUpon().encodedPath(buildedPath).build();
        return mediatorPageUri;
    }

    private Uri getMediatorPageUri(String viewName) {
        Uri.Builder builder = getMediatorUri().buildUpon();
        builder.appendPath("page").appendPath(viewName).appendPath(getMediatorWebCode());
        return builder.build();
    }

    public Uri getMediatorHelpUri() {
        Uri uri = getMediatorPageUri("help");
        Uri.Builder builder = uri.buildUpon();
        return builder.build();
    }

    public Uri getMediatorAboutUri() {
        Uri uri = getMediatorPageUri("about");
        return uri;
    }

    public Uri getMoreAppsUri() {
        Uri.Builder builder = getMediatorUri().buildUpon();
        // The web code is not used here; the configured page name is followed by the literal
        // segment "morelink".
        builder.appendPath("page").appendPath(getMediatorMoreAppsPageName()).appendPath("morelink");
        return builder.build();
    }

}
