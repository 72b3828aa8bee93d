// Stand-in for the YouTube stream extractor, which is not served: the parts the extractor would use.
package com.common.android.filefinder.extractor;

public class YouTubeExtractorConfig {

    final YouTubeSigDecryptorFactory sigDecryptorFactory;
    final YouTubeSigFunctionExtractor sigFunctionExtractor;

    YouTubeExtractorConfig(Builder builder) {
        sigDecryptorFactory = builder.sigDecryptorFactory;
        sigFunctionExtractor = builder.sigFunctionExtractor;
    }

    public static class Builder {
        private YouTubeSigDecryptorFactory sigDecryptorFactory;
        private YouTubeSigFunctionExtractor sigFunctionExtractor;

        public Builder() {
        }

        public Builder(YouTubeExtractorConfig base) {
            sigDecryptorFactory = base.sigDecryptorFactory;
            sigFunctionExtractor = base.sigFunctionExtractor;
        }

        public Builder sigDecryptorFactory(YouTubeSigDecryptorFactory factory) {
            sigDecryptorFactory = factory;
            return this;
        }

        public Builder sigFunctionExtractor(YouTubeSigFunctionExtractor extractor) {
            sigFunctionExtractor = extractor;
            return this;
        }

        public YouTubeExtractorConfig build() {
            return new YouTubeExtractorConfig(this);
        }
    }
}
