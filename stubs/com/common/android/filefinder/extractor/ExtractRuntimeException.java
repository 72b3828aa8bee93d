// Stand-in for the YouTube stream extractor, which is not served: the failure extract reports.
package com.common.android.filefinder.extractor;

public class ExtractRuntimeException extends RuntimeException {

    public ExtractRuntimeException(String message) {
        super(message);
    }
}
