/*
 * Builds a so.com video search URI, keeping the fixed om=1 parameter and adding the query as kw.
 */
package com.a4.multiclip.search;

import android.net.Uri;
import android.text.TextUtils;

public class SoComSearchQueryUriBuilder extends AbstractSearchQueryUriBuilder {
    @Override
    public Uri build() {
        String query = getQuery();
        Uri uri = null;

        // Returns null unless the query is non-empty and the scope is Video, so Web and Unknown
        // never yield a URI.
        if (!TextUtils.isEmpty(query) && getScope() == SearchScope.Video) {
            Uri.Builder builder = Uri
                    .parse("http://m.video.so.com/android/search/mini.php?om=1")
                    .buildUpon().appendQueryParameter("kw", query);
            uri = builder.build();
        }

        return uri;
    }
}
