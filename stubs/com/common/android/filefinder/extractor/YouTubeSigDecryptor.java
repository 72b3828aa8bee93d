// Stand-in for the YouTube stream extractor, which is not served: a stream signature decryptor (the
// callers call none of its methods).
package com.common.android.filefinder.extractor;

public interface YouTubeSigDecryptor {
}
