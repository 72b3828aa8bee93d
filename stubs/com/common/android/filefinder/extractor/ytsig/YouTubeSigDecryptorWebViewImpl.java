// Stand-in for the YouTube stream extractor, which is not served: a decryptor that would run the
// signature code in a WebView; this one runs nothing.
package com.common.android.filefinder.extractor.ytsig;

import android.content.Context;

import com.common.android.filefinder.extractor.YouTubeExtractorConfig;
import com.common.android.filefinder.extractor.YouTubeSigDecryptor;

public class YouTubeSigDecryptorWebViewImpl implements YouTubeSigDecryptor {

    public YouTubeSigDecryptorWebViewImpl(YouTubeExtractorConfig config, String jscode, Context context) {
    }
}
