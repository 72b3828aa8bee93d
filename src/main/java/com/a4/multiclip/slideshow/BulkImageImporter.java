/*
 * Passes the image count and item importer straight to GenericBulkImporter without adding
 * behaviour of its own.
 */
package com.a4.multiclip.slideshow;

import com.a4.multiclip.GenericBulkImporter;

class BulkImageImporter extends GenericBulkImporter {

    public BulkImageImporter(int numberOfImages, ItemImporter itemImporter) {
	super(numberOfImages, itemImporter);
    }

}
