package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.a4.multiclip.download.Download;
import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;

import java.io.File;

public class DownloadBuilder {
    private Context ctx;

    private InterestingItemInterface item;

    /**
     * Default basename is for "Movie", "Document" or "Image";
     * @param fileType one of {@link FileType#TYPE_UNKNOWN}, {@link FileType#TYPE_MOVIE}, {@link FileType#TYPE_PDF} or {@link FileType#TYPE_IMAGE}.
     */
    static public String fallbackBasenameOfFileType(int fileType) {
        String basename;
        switch (fileType) {
        case FileType.TYPE_IMAGE:
            basename = "Image";
            break;
        case FileType.TYPE_MOVIE:
            basename = "Movie";
            break;
        case FileType.TYPE_PDF:
            basename = "Document";
            break;
        default:
            basename = "File";
            break;
        }
        return basename;
    }

    static public String mediaTypeOfFileType(int fileType) {
        String mediaType;
        switch (fileType) {
        default:
        case FileType.TYPE_UNKNOWN:
            mediaType = "Downloads";
            break;
        case FileType.TYPE_MOVIE:
            mediaType = "Movies";
            break;
        case FileType.TYPE_IMAGE:
            mediaType = "Pictures";
            break;
        }
        return mediaType;
    }

    private DownloadBuilder() {
    }

    public DownloadBuilder(Context ctx, InterestingItemInterface item) {
        this.ctx = ctx;
        this.item = item;
    }

    /**
     * @return the ctx
     */
    protected Context getContext() {
        return ctx;
    }

    /**
     * @return the item
     */
    protected InterestingItemInterface getInterestingItem() {
        return item;
    }

    /**
     * Create new Download instance.
     * @return a new download
     * @note Subclass has to override either this, newFinderBackedDownload() or newDirectDownload() in order to customize download
     */
    public Download newDownload() {
        final int fileType = item.getFileType();

        Download dl = newFinderBackedDownload(item);

        if (dl==null)
        {
            dl = newDirectDownload(item);
        }
        dl.setFallbackBasename(fallbackBasenameOfFileType(fileType));
        dl.setLocalPathDelegate(new Download.LocalPathDelegate() {
			@Override
			public File localPathForDownload(Download download, File defaultLocalPath, File currentLocalPath) {
				return localPath(fileType, defaultLocalPath, currentLocalPath);
			}
		});
        return dl;
    }

    protected Download newFinderBackedDownload(InterestingItemInterface item) {
        final Uri entryUri = item.getEntryPointUri();
        final String localFilename = item.getLocalFilename();
        final String mediaType = mediaTypeOfFileType(item.getFileType());
        final Uri resolvedUri = item.getResourceUri();
        if (entryUri != null) {
			FileFinder.LegacyHandler handler = FileFinder.getInstance().legacyHandlerForUri(entryUri);
			if (null != handler) {
				FindOptions o = genericFinderOptionBuilder().build(handler);
				return new Download(entryUri, localFilename, mediaType, o, handler, resolvedUri);
			}
        } 
        return null;
    }

    protected Download newDirectDownload(InterestingItemInterface item) {
         // handle direct download
        final Uri entryUri = item.getResourceUri();
        final String localFilename = item.getLocalFilename();
        final String mediaType = mediaTypeOfFileType(item.getFileType());
        return new Download(entryUri, localFilename, mediaType, (String)null, null);
    }

    /**
     * Adjust the local path so that its extension matches the file type.
     *
     * @param fileType                type of file
     * @param defaultLocalPath        file to download to
     * @param downloadedFile          the actual downloaded file
     *
     * @return the local path to use
     */
    protected File localPath(int fileType, File defaultLocalPath, File downloadedFile) {
        if (fileType != FileType.TYPE_UNKNOWN &&
                fileType != FileType.fileTypeOfUri(Uri.fromFile(defaultLocalPath))) {
            // need to adjust file path to match actual format
            switch (fileType) {
            case FileType.TYPE_IMAGE:
                String extension = FileType.pathExtensionForImageFile(downloadedFile);
                if (null != extension) {
                    defaultLocalPath = new File(defaultLocalPath.getParentFile(), defaultLocalPath.getName() + "." + extension);
                } else {
                    Log.i(SGApplication.TAG, "no appropriate suffix found for " + defaultLocalPath.getName());
                }
                break;
            case FileType.TYPE_MOVIE:
                // not handling this yet
                break;

            case FileType.TYPE_PDF:
                defaultLocalPath = new File(defaultLocalPath.getParentFile(), defaultLocalPath.getName() + ".pdf");
                break;
            }
        }
        return defaultLocalPath;
    }

    protected boolean isHQVideoPreferred() {
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("downloadHQVideos", true);
    }

    private FileFinderOptionBuilder genericFinderOptionBuilder() {
        FileFinderOptionBuilder b = new FileFinderOptionBuilder();
        setupFinderOptionBuilder(b);
        return b;
    }

    /**
     * Subclass should override this to set options. Please call the super class method.
     * @param b
     */
    protected void setupFinderOptionBuilder(FileFinderOptionBuilder b) {
        if (isHQVideoPreferred()) {
             // larger file is given precedence
             b.put("vimeo.preferredQuality", "hd,sd,mobile");
        } else {
             // smaller file is given precedence
             b.put("vimeo.preferredQuality", "sd,mobile,hd");
        }
    }
}
