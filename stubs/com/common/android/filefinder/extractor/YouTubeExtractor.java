// Stand-in for the YouTube stream extractor, which is not served: it decodes no stream, so
// extract always throws and YouTubeHandler reports that no file was found.
package com.common.android.filefinder.extractor;

import java.util.List;

public class YouTubeExtractor {

    private static YouTubeExtractorConfig defaultConfig = new YouTubeExtractorConfig.Builder().build();

    public static class LinkInfo {
        public int fmt;
        public String link;
        public String title;
        public String videoId;
        public Format format;

        public static class Format {
            public String ext;
        }
    }

    public static YouTubeExtractorConfig getDefaultConfig() {
        return defaultConfig;
    }

    public static void setDefaultConfig(YouTubeExtractorConfig config) {
        defaultConfig = config;
    }

    public List<LinkInfo> extract(String url) {
        throw new ExtractRuntimeException(": no stream extractor for " + url);
    }
}
