package com.common.android.mediaplayer;

/**
 * 能够显示封面的视图的Mixin接口。
 */
public interface CoverArtPresenter {
    /**
     * 显示媒体的封面，如{@link MediaPlayerInterface#getCurrentMedia()}所示。
     */
    void showCoverArt(MediaPlayerInterface.MediaInfo video);

    /**
     * 让视图显示通用封面。
     */
    void hideCoverArt();
}
