// Stand-in for the client of the in-house interstitial ad service, which is not rebuilt: what an
// ad shows and where it leads.
package com.common.android.interstitialad;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public interface InterstitialAdSpec {
    Drawable getImageDrawable();
    Uri getLinkUri();
}
