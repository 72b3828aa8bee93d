// Stand-in for the YouTube stream extractor, which is not served: a signature function source that
// would ask a remote URL; this one asks nothing.
package com.common.android.filefinder.extractor.ytsig;

import com.common.android.filefinder.extractor.YouTubeSigFunctionExtractor;

public class YouTubeSigFunctionExtractorRemoteImpl implements YouTubeSigFunctionExtractor {

    public YouTubeSigFunctionExtractorRemoteImpl(String url) {
    }
}
