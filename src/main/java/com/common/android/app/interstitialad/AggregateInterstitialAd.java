/*
 * Combines two interstitial ads into one that prefers the primary and falls back to the secondary.
 * prepare starts both inner ads with one shared wrapper listener, which tracks each ad's load
 * state and sends the caller a single result. isReadyToShow and show try the primary first, then
 * the secondary. The primary's outcome is always judged first: if the secondary loads while the
 * primary is still loading, nothing is reported until the primary finishes.
 */
package com.common.android.app.interstitialad;

import android.app.Activity;
import android.support.annotation.NonNull;

public class AggregateInterstitialAd implements GenericInterstitialAd {
    /**
     * Load state of one inner ad, kept by the wrapper listener; both ads start as Loading.
     */
    private enum LoadStatus {
        Loading,
        Loaded,
        Failed,
    }

    private GenericInterstitialAd primary;
    private GenericInterstitialAd secondary;

    public AggregateInterstitialAd(@NonNull GenericInterstitialAd primary, @NonNull GenericInterstitialAd secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public boolean prepare(@NonNull Activity activity, @NonNull final PrepareListener listener) {
        GenericInterstitialAd.PrepareListener wrapper = new GenericInterstitialAd.PrepareListener() {
            private LoadStatus primaryStatus = LoadStatus.Loading;
            private LoadStatus secondaryStatus = LoadStatus.Loading;
            // Set once a result has been sent, so each prepare reports at most one of onReceiveAd
            // or onFailedToReceiveAd.
            private boolean listenerInvoked = false;

            // Decides from both states whether to report. If the primary loads first, success is
            // reported at once and the secondary's later result is ignored. If the primary fails
            // and the secondary then loads, success is reported; if both fail, failure is
            // reported. The eventAd argument is not used.
            private void invokeListenerIfNeeded(GenericInterstitialAd eventAd) {
                if (! listenerInvoked) {
                    if (primaryStatus == LoadStatus.Loaded) {
                        listenerInvoked = true;
                        listener.onReceiveAd(AggregateInterstitialAd.this);
                    }
                    else if (primaryStatus == LoadStatus.Loading) {
                        // do nothing
                    }
                    else {
                        switch (secondaryStatus) {
                            case Loading:
                                break;
                            case Loaded:
                                listenerInvoked = true;
                                listener.onReceiveAd(AggregateInterstitialAd.this);
                                break;
                            case Failed:
                                listenerInvoked = true;
                                listener.onFailedToReceiveAd(AggregateInterstitialAd.this);
                                break;
                        }
                    }
                }
            }

            @Override
            public void onReceiveAd(@NonNull GenericInterstitialAd ad) {
                if (ad == primary) {
                    primaryStatus = LoadStatus.Loaded;
                    invokeListenerIfNeeded(AggregateInterstitialAd.this.primary);
                }
                else if (ad == secondary) {
                    secondaryStatus = LoadStatus.Loaded;
                    invokeListenerIfNeeded(AggregateInterstitialAd.this.secondary);
                }
            }

            @Override
            public void onFailedToReceiveAd(@NonNull GenericInterstitialAd ad) {
                if (ad == primary) {
                    primaryStatus = LoadStatus.Failed;
                    invokeListenerIfNeeded(AggregateInterstitialAd.this.primary);
                }
                else if (ad == secondary) {
                    secondaryStatus = LoadStatus.Failed;
                    invokeListenerIfNeeded(AggregateInterstitialAd.this.secondary);
                }
            }
        };

        // A false return means the inner ad has refused, so its failure is passed to the wrapper
        // here to advance the state.
        boolean resultPrimary = primary.prepare(activity, wrapper);
        if (! resultPrimary) {
            wrapper.onFailedToReceiveAd(primary);
        }
        boolean resultSecondary = secondary.prepare(activity, wrapper);
        // The secondary's refusal is passed on only when the primary accepted. When both refuse,
        // the listener is never called and the false return is the only signal.
        if (resultPrimary && ! resultSecondary) {
            wrapper.onFailedToReceiveAd(secondary);
        }

        return resultPrimary || resultSecondary;
    }

    @Override
    public void cancelPreparation() {
        primary.cancelPreparation();
        secondary.cancelPreparation();
    }

    @Override
    public boolean isReadyToShow() {
        return primary.isReadyToShow() || secondary.isReadyToShow();
    }

    @Override
    public boolean show(@NonNull Activity activity, @NonNull ShowListener listener) {
        // The caller's listener goes straight to the inner ad that shows, so show events come from
        // that ad and not from the aggregate.
        if (primary.isReadyToShow() && primary.show(activity, listener)) {
            return true;
        }
        else if (secondary.isReadyToShow() && secondary.show(activity, listener)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void destroy() {
        // The fields are set to null after destroy, so a second call does nothing.
        if (primary != null) {
            primary.destroy();
            primary = null;
        }
        if (secondary != null) {
            secondary.destroy();
            secondary = null;
        }
    }
}
