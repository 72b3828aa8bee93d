/*
 * Imports a fixed number of items strictly in sequence and reports progress to optional display
 * callbacks. performBulkImport starts at index 0. Each item's completion handler counts a success
 * and starts the next index, until index reaches count or cancel is called. finish runs once and
 * hands the success count to the callbacks, which toast it and close the modal view. The finished
 * flag is the shared state that stops the chain and drops any late completion.
 */
package com.a4.multiclip;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Imports count items one after another: each item starts when the previous one completes. The
 * progress callbacks show each item and, at the end or on cancel, the number imported.
 */
public class GenericBulkImporter {

    public interface ItemImporter {
        /**
         * Imports one item and calls completion once when done, on the main thread.
         */
        void importItemAtIndex(int index, CompletionHandler completion);
    }

    public interface CompletionHandler {
        void onComplete(int index, boolean succeeded);
    }

    private final int count;
    private final ItemImporter itemImporter;
    private SimpleProgressDisplayCallbacks progressCallbacks;
    /**
     * Counts only items reported as succeeded, so a failed item moves the run on without adding to
     * the total.
     */
    private int importedCount;
    /**
     * Once true, no item starts, late completions are dropped, and showFinish is never repeated.
     */
    private boolean finished;

    public GenericBulkImporter(int count, ItemImporter itemImporter) {
        this.count = count;
        this.itemImporter = itemImporter;
    }

    public void setProgressCallbacks(SimpleProgressDisplayCallbacks progressCallbacks) {
        this.progressCallbacks = progressCallbacks;
    }

    /**
     * With count 0, this finishes at once and reports 0 imported.
     */
    public void performBulkImport() {
        importItem(0);
    }

    /**
     * Ends the run at once; the item in progress is not counted, and no further item starts.
     */
    public void cancel() {
        finish();
    }

    private void importItem(final int index) {
        if (finished) {
            return;
        }
        // An index equal to count means the last item has completed, so the run ends normally.
        if (index >= count) {
            finish();
            return;
        }
        if (progressCallbacks != null) {
            // Runs before the item starts, so the display shows the item that is in progress.
            progressCallbacks.showProgress(index, count);
        }
        itemImporter.importItemAtIndex(index, new CompletionHandler() {
            @Override
            public void onComplete(int i, boolean succeeded) {
                // A completion that arrives after cancel is ignored, which is why the item in
                // progress is not counted.
                if (!finished) {
                    if (succeeded) {
                        importedCount++;
                    }
                    // The next index comes from the captured index, not the i the importer passes.
                    // For example, with count 3 and results true, false, true, importedCount
                    // becomes 2 and showFinish gets 2.
                    importItem(index + 1);
                }
            }
        });
    }

    private void finish() {
        // This guard keeps a cancel after the normal end, or a second cancel, from toasting again.
        if (!finished) {
            finished = true;
            if (progressCallbacks != null) {
                progressCallbacks.showFinish(importedCount);
            }
        }
    }

    /**
     * Shows the item title, "i/N" and a bar while importing; at the end toasts the message for the
     * number imported and dismisses the modal view.
     */
    public static abstract class SimpleProgressDisplayCallbacks {
        private final Context context;
        private final TextView titleLabel;
        private final TextView progressLabel;
        private final ProgressBar progressBar;
        /**
         * Has to be set with setImporter for this class's cancel to reach the run. Until then,
         * cancel does nothing.
         */
        private GenericBulkImporter importer;

        public SimpleProgressDisplayCallbacks(Context context, TextView titleLabel, TextView progressLabel, ProgressBar progressBar) {
            this.context = context;
            this.titleLabel = titleLabel;
            this.progressLabel = progressLabel;
            this.progressBar = progressBar;
        }

        public void setImporter(GenericBulkImporter importer) {
            this.importer = importer;
        }

        public void cancel() {
            if (importer != null) {
                importer.cancel();
            }
        }

        void showProgress(int index, int count) {
            titleLabel.setText(getItemTitle(index));
            // The label is 1-based while the bar is 0-based. For example, index 0 of 5 shows "1/5"
            // with the bar at 0 of 5, so the bar tracks the items already done.
            progressLabel.setText((index + 1) + "/" + count);
            progressBar.setMax(count);
            progressBar.setProgress(index);
        }

        void showFinish(int importedCount) {
            Toast.makeText(context, getFinishToastMessage(context, importedCount), Toast.LENGTH_SHORT).show();
            dismissModalView();
        }

        protected abstract CharSequence getItemTitle(int index);

        protected abstract CharSequence getFinishToastMessage(Context context, int numberOfItems);

        protected abstract void dismissModalView();
    }
}
