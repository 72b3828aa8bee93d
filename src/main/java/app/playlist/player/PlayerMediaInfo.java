/*
 * Describes one playlist item for the player: the accessor it came from, its row position and row
 * id, and display fields such as title, URI, duration, thumbnail URL and file size. Outside code
 * can only read these. The package-private Builder sets the display fields, and
 * PlaylistAccessorImpl uses it to build one instance per cursor row. Fields that are not set keep
 * null or 0.
 */
package app.playlist.player;

import android.net.Uri;

import com.common.android.mediaplayer.MediaPlayerInterface;

public class PlayerMediaInfo implements MediaPlayerInterface.MediaInfo {
    private PlaylistAccessorImpl playlist;
    private int position;
    private long itemId;
    private String title;
    private Uri uri;
    private int duration;
    private String thumbnailUrl;
    private int filesize;

    private PlayerMediaInfo() {}

    /**
     * Sets only the identifying fields; the display fields are filled through Builder.
     */
    public PlayerMediaInfo(PlaylistAccessorImpl playlist, long itemId, int position) {
        this.playlist = playlist;
        this.itemId = itemId;
        this.position = position;
    }

    public PlaylistAccessorImpl getPlaylist() {
        return playlist;
    }

    public int getPosition() {
        return position;
    }

    public long getItemId() {
        return itemId;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    public int getDuration() {
        return duration;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public int getFilesize() {
        return filesize;
    }

    /**
     * Fluent builder that writes straight into one PlayerMediaInfo instance created up front.
     */
    static class Builder {
        private PlayerMediaInfo media;

        Builder(PlaylistAccessorImpl playlist, long itemId, int position) {
            media = new PlayerMediaInfo(playlist, itemId, position);
        }

        Builder title(String title) {
            media.title = title;
            return this;
        }

        Builder uri(Uri uri) {
            media.uri = uri;
            return this;
        }

        Builder duration(int duration) {
            media.duration = duration;
            return this;
        }

        Builder thumbnailUrl(String thumbnailUrl) {
            media.thumbnailUrl = thumbnailUrl;
            return this;
        }

        Builder filesize(int filesize) {
            media.filesize = filesize;
            return this;
        }

        /**
         * Hands over the instance and drops the builder's reference, so any later setter call on
         * this builder throws NullPointerException instead of changing the returned object.
         */
        PlayerMediaInfo build() {
            PlayerMediaInfo built = media;
            media = null;
            return built;
        }
    }
}
