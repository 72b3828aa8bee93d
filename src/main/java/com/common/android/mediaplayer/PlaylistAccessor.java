package com.common.android.mediaplayer;

/**
 * 播放列表或类似集合的抽象
 */
public interface PlaylistAccessor {
    /**
     * 返回播放列表中指定位置项目的id，该id应能通过{@link #getItemPosition(Object)}得到有效位置。
     */
    public Object getItemId(int position);

    /**
     * 返回播放列表中的项目数
     */
    public int getCount();

    /**
     * 返回此列表的整体id
     * @return a unique id Object representing this list
     */
    public Object getListId();

    /**
     * Inverse of getItemId: getItemPosition(getItemId(p)) should equal p.
     */
    public int getItemPosition(Object id);

    public MediaPlayerInterface.MediaInfo getMediaInfo(int position);
}
