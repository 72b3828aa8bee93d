/*
 * Holds at most one upcoming presentation and shows it on demand. prepare asks the delegate which
 * type comes next, using interstitial when it answers null. It then either wraps a freshly
 * prepared interstitial in a Presentation or takes an application-supplied Presentable from the
 * delegate. present shows the held item only if canPresent is true, then empties the slot; cancel
 * cancels the item and empties the slot. Because an interstitial must finish loading before it can
 * be presented, prepare has to run some time before present.
 */
package com.common.android.app.middleflip;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.common.android.app.interstitialad.GenericInterstitialAd;
import com.common.android.app.interstitialad.GenericInterstitialAdFactory;

public class MiddleflipManager {
    public enum Type {
        InterstitialAd,
        ApplicationCustom,
    }

    public interface Presentable {
        /**
         * Indicate whether this object is in preparation.
         *
         * @return Return true if this object is in preparation, otherwise return false
         */
        boolean isInPreparation();

        /**
         * Indicate whether this object could be presented.
         *
         * @return Return true if this object could be presented, otherwise return false
         */
        boolean canPresent();

        /**
         * Present this object.
         *
         * @param callback Callback after presentation is finished
         */
        void present(@NonNull OnPresentationFinishCallback callback);

        /**
         * Cancel this object.
         */
        boolean cancel();
    }

    /**
     * In preparation until prepared() supplies a presenter, then presentable until expireAt; the
     * canceller runs on cancel.
     */
    private static class Presentation implements Presentable {
        private Runnable presenter;
        private Runnable canceller;
        /**
         * Epoch milliseconds. It stays 0 until prepared, which is harmless because an unprepared
         * instance is never presentable.
         */
        private long expireAt;

        public static Presentation preparing() {
            Presentation instance = new Presentation();
            return instance;
        }

        private Presentation() {}

        public void setCanceller(Runnable canceller) {
            this.canceller = canceller;
        }

        public Presentation prepared(Runnable presenter) {
            // Default lifetime is one hour: 3600 * 1000L = 3,600,000 ms from now. The L keeps the
            // multiplication in long arithmetic.
            return prepared(presenter, System.currentTimeMillis() + 3600 * 1000L);
        }

        public Presentation prepared(Runnable presenter, long expireAt) {
            this.presenter = presenter;
            this.expireAt = expireAt;
            return this;
        }

        public boolean isPrepared() {
            return this.presenter != null;
        }

        @Override
        public boolean isInPreparation() {
            return ! isPrepared();
        }

        public boolean isExpired() {
            return isExpired(System.currentTimeMillis());
        }

        public boolean isExpired(long currentTimeMillis) {
            // The comparison is strict, so at exactly expireAt the presentation is still live.
            return currentTimeMillis > expireAt;
        }

        @Override
        public boolean canPresent() {
            return isPrepared() && ! isExpired();
        }

        @Override
        public void present(OnPresentationFinishCallback callback) {
            // The callback is not used; interstitial completion reaches the delegate through
            // showInterstitial. A presenter must be set, so canPresent is checked first, as
            // MiddleflipManager.present does.
            this.presenter.run();
        }

        @Override
        public boolean cancel() {
            if (canceller == null) {
                return false;
            }
            else {
                canceller.run();
                return true;
            }
        }
    }

    public interface OnPresentationFinishCallback {
        /**
         * Invoke after 1 presentation is finished,
         *
         * @param type Indicate the type of Presentable
         * @param nextPresentable The presentation after the current one, null indicate no more presentation available
         */
        void onPresentationFinish(@NonNull Type type, @Nullable Presentable nextPresentable);
    }

    public interface Delegate {
        /**
         * Get the activity for MiddleflipManager to prepare/present
         *
         * @return Activity for presentation
         */
        @NonNull
        Activity getActivity();

        /**
         * Get the type of next presentation, or null when there are no more presentations.
         *
         * @return Return type of next presentation
         */
        @Nullable
        Type getTypeOfNextPresentation();

        /**
         * Invoke after 1 presentation is finished,
         *
         * @param type Indicate the type of Presentable
         * @param nextPresentable The presentation after the current one, null indicate no more presentation available
         */
        void onPresentationFinish(@NonNull Type type, @Nullable Presentable nextPresentable);


        /**
         * Pop next presentable in the queue, or null if there is no presentable in queue
         *
         * @return Return next presentable
         */
        @Nullable
        Presentable popNextPresentation();
    }

    @NonNull
    private GenericInterstitialAdFactory adFactory;
    @NonNull
    private Delegate delegate;

    /**
     * The single pending item; null means nothing is loading or ready.
     */
    private Presentable nextPresentation;
    /**
     * Given to Presentable.present so application-supplied presentations can report completion; it
     * forwards to the delegate.
     */
    private OnPresentationFinishCallback onPresentationFinish = new OnPresentationFinishCallback() {
        @Override
        public void onPresentationFinish(@NonNull Type type, @Nullable Presentable nextPresentable) {
            if (delegate != null) {
                delegate.onPresentationFinish(type, nextPresentable);
            }
        }
    };

    public MiddleflipManager(@NonNull GenericInterstitialAdFactory adFactory, @NonNull Delegate delegate) {
        this.adFactory = adFactory;
        this.delegate = delegate;
    }

    public Activity getActivity() {
        return delegate.getActivity();
    }

    public GenericInterstitialAdFactory getAdFactory() {
        return adFactory;
    }

    public void prepare() {
        // A new preparation starts only when the slot is empty or holds an item that is neither
        // loading nor presentable, such as a Presentation prepared over an hour ago. An item that
        // is loading or still fresh is kept, so repeated calls do not start duplicate loads. A
        // stale item is replaced without cancel being called.
        if (nextPresentation == null || (! nextPresentation.isInPreparation() && ! nextPresentation.canPresent())) {
            nextPresentation = null;

            Type type = delegate.getTypeOfNextPresentation();
            if (type == null) {
                type = Type.InterstitialAd;
            }

            Presentable nextPresentation = null;

            // Either branch can give null (no ad from the factory, a refused prepare, or an empty
            // delegate queue), which leaves the slot empty.
            switch (type) {
                case InterstitialAd:
                    nextPresentation = prepareInterstitialAd();
                    break;
                case ApplicationCustom:
                    nextPresentation = delegate.popNextPresentation();
                    break;
            }

            this.nextPresentation = nextPresentation;
        }
    }

    /**
     * The slot is emptied whatever cancel returns; for an interstitial, the canceller destroys the
     * ad.
     */
    public void cancel() {
        if (nextPresentation != null) {
            nextPresentation.cancel();
        }
        nextPresentation = null;
    }

    public boolean present() {
        boolean presented;

        // The slot is emptied after presenting, so the next prepare builds a fresh item instead of
        // showing this one again.
        if (nextPresentation != null && nextPresentation.canPresent()) {
            nextPresentation.present(onPresentationFinish);
            nextPresentation = null;
            presented = true;
        }
        else {
            presented = false;
        }

        return presented;
    }

    /**
     * The listener captures p so a late result is matched to this Presentation. onReceiveAd
     * installs the presenter, which makes p presentable for an hour. onFailedToReceiveAd empties
     * the slot only while p is still the held item, so a slot that was already replaced or
     * cancelled is left alone.
     */
    private Presentation prepareInterstitialAd(final GenericInterstitialAd ad) {
        Presentation preparingPresentation = Presentation.preparing();

        final Presentation p = preparingPresentation;
        boolean result = ad.prepare(getActivity(), new GenericInterstitialAd.PrepareListener() {
            @Override
            public void onReceiveAd(final GenericInterstitialAd ad) {
                p.prepared(new Runnable() {
                    @Override
                    public void run() {
                        showInterstitial(ad);
                    }
                });
            }

            @Override
            public void onFailedToReceiveAd(GenericInterstitialAd ad) {
                if (nextPresentation == p) {
                    nextPresentation = null;
                    Log.d("Middleflip", "unable to retrieve interstitial");
                }
            }
        });

        // When the ad refuses to prepare, nothing is held and null is returned. Otherwise a
        // canceller is attached so that cancel destroys the ad.
        if (! result) {
            preparingPresentation = null;
        }
        else {
            preparingPresentation.setCanceller(new Runnable() {
                @Override
                public void run() {
                    ad.destroy();
                }
            });
        }

        return preparingPresentation;
    }

    /**
     * Completion is reported with a null next presentable both on dismissal and when show returns
     * false, so the delegate hears of the end either way.
     */
    private void showInterstitial(final GenericInterstitialAd ad) {
        boolean result = ad.show(getActivity(), new GenericInterstitialAd.ShowListener() {
            @Override
            public void onShow(@NonNull GenericInterstitialAd ad) {

            }

            @Override
            public void onDismiss(@NonNull GenericInterstitialAd ad) {
                delegate.onPresentationFinish(Type.InterstitialAd, null);
            }

            @Override
            public void onLeaveApplication(@NonNull GenericInterstitialAd ad) {

            }
        });

        if (! result) {
            delegate.onPresentationFinish(Type.InterstitialAd, null);
        }
    }

    private Presentable prepareInterstitialAd() {
        GenericInterstitialAd ad = null;

        if (adFactory != null) {
            ad = adFactory.newAd();
        }

        return ad == null ? null : prepareInterstitialAd(ad);
    }
}
