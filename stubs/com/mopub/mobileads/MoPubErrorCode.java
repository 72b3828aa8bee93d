// Stand-in for the MoPub SDK, which is not served: the error codes its callers name.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_NOT_FOUND,
    ADAPTER_CONFIGURATION_ERROR,
    NETWORK_NO_FILL,
    INTERNAL_ERROR,
    UNSPECIFIED
}
