// Stand-in for the InMobi SDK, which is not served: why a native ad request failed.
package com.inmobi.monetization;

public enum IMErrorCode {
    /**
     * Only NO_FILL exists here.
     */
    NO_FILL
}
