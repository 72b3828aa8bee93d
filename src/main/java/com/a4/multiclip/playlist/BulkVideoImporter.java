/*
 * Adapts a per-index VideoImporter to GenericBulkImporter by wrapping it in an ItemImporter that
 * forwards each index and its completion handler unchanged, with numberOfVideos as the item count.
 */
package com.a4.multiclip.playlist;

import com.a4.multiclip.GenericBulkImporter;

class BulkVideoImporter extends GenericBulkImporter {
    public BulkVideoImporter(int numberOfVideos, final VideoImporter videoImporter) {
        super(numberOfVideos, new ItemImporter() {
            @Override
            public void importItemAtIndex(int index, CompletionHandler completion) {
                videoImporter.importVideo(index, completion);
            }
        });
    }

    public interface VideoImporter {
        void importVideo(int index, CompletionHandler completion);
    }
}
