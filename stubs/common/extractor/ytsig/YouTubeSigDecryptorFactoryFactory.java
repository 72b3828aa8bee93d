// Stand-in for the YouTube stream extractor, which is not served: makes the decryptor factory
// that ExtYTSetup installs (here: WebView decryptors, which decrypt nothing).
package common.extractor.ytsig;

import android.content.Context;

import com.common.android.filefinder.extractor.YouTubeExtractorConfig;
import com.common.android.filefinder.extractor.YouTubeSigDecryptor;
import com.common.android.filefinder.extractor.YouTubeSigDecryptorFactory;
import com.common.android.filefinder.extractor.ytsig.YouTubeSigDecryptorWebViewImpl;

public class YouTubeSigDecryptorFactoryFactory {

    private static final YouTubeSigDecryptorFactoryFactory instance = new YouTubeSigDecryptorFactoryFactory();

    public static YouTubeSigDecryptorFactoryFactory getInstance() {
        return instance;
    }

    public YouTubeSigDecryptorFactory newFWThenWebViewFactory(final Context context) {
        return new YouTubeSigDecryptorFactory() {
            @Override
            public YouTubeSigDecryptor newYouTubeSig(YouTubeExtractorConfig config, String jscode) {
                return new YouTubeSigDecryptorWebViewImpl(config, jscode, context);
            }
        };
    }
}
