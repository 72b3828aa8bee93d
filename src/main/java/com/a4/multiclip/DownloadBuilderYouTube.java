/*
 * Specializes DownloadBuilder for YouTube movies: when a preferred-formats string is available,
 * the finder-backed download uses the registered "youtube" handler, or a new YouTubeHandler if
 * none is registered, with that string as the youtube_pref_fmts option. Otherwise it falls back to
 * the generic lookup in DownloadBuilder. It also adds the youtube_pref_fmts key to the options of
 * every generic finder build.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.a4.multiclip.download.Download;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;
import com.common.android.filefinder.YouTubeHandler;

public class DownloadBuilderYouTube extends DownloadBuilder {

    public DownloadBuilderYouTube(Context ctx, InterestingItemInterface item) {
        super(ctx, item);
    }

    /**
     * Override {@link DownloadBuilder#newFinderBackedDownload(InterestingItemInterface)}
     * to use the YouTube handler with preferred formats.
     * @param item
     * @return a new download
     */
    @Override
	protected Download newFinderBackedDownload(InterestingItemInterface item) {
        final Uri entryUri = item.getEntryPointUri();
        final String localFilename = item.getLocalFilename();
        final String mediaType = mediaTypeOfFileType(item.getFileType());
        final Uri resolvedUri = item.getResourceUri();

        // Without an entry URI or a non-empty formats string the parent decides; it returns null
        // when no handler matches, letting newDownload fall back to a direct download.
        if (null != entryUri) {
	        String preferredFormats = youtubePreferredFormatsForInterestingItem(getContext(), item);
	        if (!TextUtils.isEmpty(preferredFormats)) {
				FileFinder.LegacyHandler h = FileFinder.getInstance().legacyHandlerNamed("youtube");
				if (null == h) {
					h = new YouTubeHandler();
				}

				FindOptions o = new FileFinderOptionBuilder().put("youtube_pref_fmts",
						preferredFormats)
						.build(h);

				return new Download(entryUri, localFilename, mediaType, o, h, resolvedUri);
	        }
        }

        return super.newFinderBackedDownload(item);
    }

    /**
     * Get YouTube preferred formats for the given interesting item.
     * @param ctx
     * @param item
     * @return the preferred formats
     */
    private String youtubePreferredFormatsForInterestingItem(
 			Context ctx, InterestingItemInterface item) {
    	// Non-null only for items whose site is youtube and whose type is TYPE_MOVIE, with the
    	// downloadHQVideos preference on; that preference defaults to true when unset.
    	if ("youtube".equals(item.getSiteIdentifier())
        		&& FileType.TYPE_MOVIE == item.getFileType()
                && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("downloadHQVideos", true)) {
        	return "";
        }
        return null;    	
    }

    @Override
	protected void setupFinderOptionBuilder(FileFinderOptionBuilder b) {
        if (isHQVideoPreferred()) {
             b.put("youtube_pref_fmts", "");
        } else {
             b.put("youtube_pref_fmts", "");
        }

        // Called after the YouTube key is set; the parent adds only the vimeo key, so neither
        // value overwrites the other.
        super.setupFinderOptionBuilder(b);
    }
}
