package com.a4.multiclip;

import android.os.Bundle;

import com.common.android.filefinder.FileFinder;
import com.common.android.filefinder.FindOptions;

/**
 * Builds FindOptions from key/value pairs.
 */
public class FileFinderOptionBuilder {

    private Bundle bundle = new Bundle();

    public FileFinderOptionBuilder() {
        // do-nothing
    }

    /**
     * Construct an FileFinderOptionBuilder, copying options from a base options.
     *
     * @param base
     */
    public FileFinderOptionBuilder(FileFinderOptionBuilder base) {
        bundle = new Bundle(base.bundle);
    }

    /**
     * Put key value pair.
     *
     * @param key
     * @param value
     */
    public FileFinderOptionBuilder put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    /**
     * Put key and string array pair.
     *
     * @param key
     * @param value
     */
    public FileFinderOptionBuilder put(String key, String[] value) {
        bundle.putStringArray(key, value);
        return this;
    }

    /**
     * Build FindOptions instance to get an file
     * @param handler the handler that will be used
     * @return an FindOptions instance being built
     */
    public FindOptions build(FileFinder.Handler handler) {
        return handler.optionsFromBundle(bundle);
    }

    /**
     * Options from a query string; currently nothing is parsed.
     *
     * @param queryString query string
     * @return *this*
     */
    public FileFinderOptionBuilder putFromQueryString(String queryString) {
        return this;
    }
}
