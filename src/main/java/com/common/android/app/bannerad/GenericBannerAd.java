package com.common.android.app.bannerad;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * バナー広告プロバイダに依存しない共通バナー広告インターフェース
 */
public interface GenericBannerAd {

    /**
     * ロード成功・失敗時のイベントを受け取るためのリスナー
     */
    public interface LoadListener {
        /**
         * 読み込み成功
         *
         * @param banner GenericBannerAd
         */
        void onLoaded(@NonNull GenericBannerAd banner);

        /**
         * 読み込み失敗
         *
         * @param banner GenericBannerAd
         */
        void onFailed(@NonNull GenericBannerAd banner);
    }

    /**
     * 読み込み済みか
     *
     * @return true: 読み込み済み
     */
    boolean isLoaded();

    /**
     * バナー広告の準備をする
     *
     * エラー発生時は、LoadListenerのonFailedが呼び出される
     */
    void load();

    /**
     * ロードリスナーを設定する
     *
     * @param listener LoadListener
     */
    void setLoadListener(LoadListener listener);

    /**
     * ロードされた広告View
     *
     * @return Nullable: 広告が読み込まれていない場合、null
     */
    @Nullable
    View getLoadedAdView();

    /**
     * 読み込んだ広告を破棄する
     */
    void destroy();
}
