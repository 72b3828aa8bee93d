/*
 * Sets the static default extractor configuration, built with the signature decryptor factory that
 * newFWThenWebViewFactory returns for the given context, so the choice applies to later extractor
 * use across the process rather than to one instance.
 */
package app;

import android.content.Context;

import com.common.android.filefinder.extractor.YouTubeExtractor;
import com.common.android.filefinder.extractor.YouTubeExtractorConfig;

import common.extractor.ytsig.YouTubeSigDecryptorFactoryFactory;

public class ExtYTSetup implements com.a4.multiclip.ExtYTSetup {

    @Override
    public void setup(Context ctx) {
        YouTubeExtractor.setDefaultConfig(
                new YouTubeExtractorConfig.Builder()
                        .sigDecryptorFactory(YouTubeSigDecryptorFactoryFactory
                                .getInstance()
                                .newFWThenWebViewFactory(ctx))
                        .build());
    }
}
