/*
 * Supplies a user identifier on demand; null or empty means none.
 */
package com.common.android.interstitialad.sgapi;

import android.support.annotation.Nullable;

public interface InterstitialAdClientIdProvider
{
    @Nullable
    String getClientId();
}
