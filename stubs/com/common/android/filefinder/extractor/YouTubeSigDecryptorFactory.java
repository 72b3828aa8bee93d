// Stand-in for the YouTube stream extractor, which is not served: makes signature decryptors.
package com.common.android.filefinder.extractor;

public interface YouTubeSigDecryptorFactory {
    YouTubeSigDecryptor newYouTubeSig(YouTubeExtractorConfig config, String jscode);
}
