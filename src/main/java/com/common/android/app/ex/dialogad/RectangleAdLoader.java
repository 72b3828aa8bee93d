/*
 * Holds at most one banner ad made by AdFactory, starts loading it in prepare, and hands it out
 * through take once it has loaded. The rectangleAd field doubles as state: null means no ad,
 * non-null but not loaded means loading, and loaded means ready. A failed load clears the field,
 * so the next prepare creates a fresh ad. take leaves the ad in place; the caller must pass that
 * same instance to release, or call destroy, which discards it whatever its state.
 */
package com.common.android.app.ex.dialogad;

import android.util.Log;

import com.common.android.app.bannerad.GenericBannerAd;

/**
 * 長方形広告の読み込みや管理を行う
 *
 * 事前に読み込んでおいて、使う時に渡してくれるヘルパー
 */
public class RectangleAdLoader {

    private static final String TAG = "RectangleAdLoader";

    GenericBannerAd rectangleAd;

    private AdFactory adFactory;

    private RectangleAdLoader() {
    }

    public RectangleAdLoader(AdFactory adFactory) {
        this.adFactory = adFactory;
    }

    private boolean isPrepared(GenericBannerAd bannerAd) {
        // A null ad counts as not prepared.
        return bannerAd == null ? false : bannerAd.isLoaded();
    }

    /**
     * 広告の読み込みを開始する
     *
     * 読み込み済みまたは読み込み中の場合は何もしない
     */
    public void prepare() {
        // Checked in this order because a loaded ad is also non-null, so swapping the branches
        // would report a ready ad as loading.
        if (isPrepared(rectangleAd)) {
            // 広告読み込み済み
            Log.d(TAG, "prepare: loaded");
            // 既に読み込み済みのため、何もしない
        } else if (rectangleAd != null) {
            // 広告読み込み中
            Log.d(TAG, "prepare: loading");
            // 読み込み中のため、何もしない
        } else {
            // 広告未読み込み
            rectangleAd = adFactory.newAd();
            // If the factory returns null the field stays null, and the next prepare tries again.
            if (rectangleAd != null) {
                rectangleAd.setLoadListener(bannerAdLoadListener);
                rectangleAd.load();
                Log.d(TAG, "prepare: load");
            }
        }
    }

    /**
     * 広告を読み込み済みの場合は、広告を返す
     *
     * 読み込み済みでない場合はnullを返す
     * 返した広告は引き続き保持されるため、使い終わったら release() を呼び出す
     *
     * @return Nullable: 読み込み済み広告
     */
    public GenericBannerAd take() {
        if (isPrepared(rectangleAd)) {
            // 広告読み込み済み
            Log.d(TAG, "take: taken");
        } else {
            // 広告未読み込み
            return null;
        }
        // Repeated calls without release return the same instance.
        return rectangleAd;
    }

    /**
     * 指定の広告を解放する
     *
     * @param ad 対象広告: 現在持っている広告と異なる場合は外部から持ってきた広告なので処理しない
     */
    public void release(GenericBannerAd ad) {
        if (ad != null) {
            // Compared by identity; any other ad is ignored and not destroyed.
            if (ad == rectangleAd) {
                // 保持している広告を破棄する
                destroy(rectangleAd);
                rectangleAd = null;
            }
        }
    }

    private void destroy(GenericBannerAd bannerAd) {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

    public void destroy() {
        destroy(rectangleAd);
        rectangleAd = null;
    }

    public interface AdFactory {
        /**
         * 広告を生成する
         * @return NonNull: 広告作成成功, nullable: 広告作成失敗
         */
        GenericBannerAd newAd();
    }

    private GenericBannerAd.LoadListener bannerAdLoadListener = new GenericBannerAd.LoadListener() {
        @Override
        public void onLoaded(GenericBannerAd banner) {
            Log.d(TAG, "onLoaded");
            // 広告読み込み成功
        }
        @Override
        public void onFailed(GenericBannerAd banner) {
            Log.d(TAG, "onFailed");
            // 広告読み込み失敗
            if (rectangleAd == banner) {
                // 同一インスタンス
                rectangleAd = null;
            }
            // The failed banner is destroyed whether or not it is the current ad.
            banner.destroy();
        }
    };

}
