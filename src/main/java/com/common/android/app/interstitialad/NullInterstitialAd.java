/*
 * An ad that never loads or shows: prepare returns false without calling the listener,
 * isReadyToShow and show return false, and the other methods do nothing.
 */
package com.common.android.app.interstitialad;

import android.app.Activity;

public class NullInterstitialAd implements GenericInterstitialAd {
    @Override
    public boolean prepare(Activity activity, PrepareListener listener) {
        return false;
    }

    @Override
    public void cancelPreparation() {
    }

    @Override
    public boolean isReadyToShow() {
        return false;
    }

    @Override
    public boolean show(Activity activity, ShowListener listener) {
        return false;
    }

    @Override
    public void destroy() {
    }
}
