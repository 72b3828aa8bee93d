/*
 * Describes a single downloadable file found on a page: its site, type, the page and resource
 * addresses, name, size, and how to start its download.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;

import com.a4.multiclip.download.Download;

/**
 * A file found in a page that the user can download.
 */
public interface InterestingItemInterface {
    String getSiteIdentifier();

    /**
     * @return one of FileType.TYPE_*
     */
    int getFileType();

    Uri getEntryPointUri();

    Uri getResourceUri();

    String getTitle();

    String getLocalFilename();

    long getFilesize();

    Download newDownload(Context ctx);
}
