/*
 * Overrides the title of a downloadable item while passing every other attribute and action to the
 * wrapped item.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;

import com.a4.multiclip.download.Download;

/**
 * An item that shows another title than the item it wraps; everything else is the wrapped
 * item's.
 */
public class InterestingItemAttributesWrapper implements InterestingItemInterface {
    private final InterestingItemInterface item;
    /**
     * Null means the wrapped item's title is used.
     */
    private String title;

    public InterestingItemAttributesWrapper(InterestingItemInterface item) {
        this.item = item;
    }

    /**
     * Returns this so the setter can be chained after the constructor. Passing null brings back
     * the wrapped title.
     */
    public InterestingItemAttributesWrapper title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public String getTitle() {
        return title != null ? title : item.getTitle();
    }

    @Override
    public String getSiteIdentifier() {
        return item.getSiteIdentifier();
    }

    @Override
    public int getFileType() {
        return item.getFileType();
    }

    @Override
    public Uri getEntryPointUri() {
        return item.getEntryPointUri();
    }

    @Override
    public Uri getResourceUri() {
        return item.getResourceUri();
    }

    @Override
    public String getLocalFilename() {
        return item.getLocalFilename();
    }

    @Override
    public long getFilesize() {
        return item.getFilesize();
    }

    @Override
    public Download newDownload(Context ctx) {
        // The download is built by the wrapped item itself, so it is made from the wrapped item
        // rather than from this wrapper with its overridden title.
        return item.newDownload(ctx);
    }
}
