// Stand-in for the YouTube stream extractor, which is not served: finds the signature function (the
// callers call none of its methods).
package com.common.android.filefinder.extractor;

public interface YouTubeSigFunctionExtractor {
}
