// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: a request
// names the loader that fetches an ad, and the errors a load reports.
package com.common.android.interstitialad;

public interface InterstitialAdRequest {

    InterstitialAdLoader getAdLoader();

    enum ErrorCode {
        GENERIC_ERROR,
        ADVERTISEMENT_UNAVAILABLE
    }

    interface Error {
        ErrorCode getErrorCode();
    }

    class ErrorImpl implements Error {
        private final ErrorCode errorCode;

        public ErrorImpl(ErrorCode errorCode, String description) {
            this.errorCode = errorCode;
        }

        @Override
        public ErrorCode getErrorCode() {
            return errorCode;
        }
    }
}
