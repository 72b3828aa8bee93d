/*
 * Decides which blocking measures apply, from a variation number in the integer resources and the
 * current unlock state. Each query first checks whether blocking is off altogether, then maps the
 * variation to the measure: 1 prevents URL loading and downloading, 2 disables extracting movie
 * links, and 4 prevents downloading and presents a popup on loading.
 */
package com.a4.multiclip;

import android.content.res.Resources;

import app.R;

public class BlockBehaviour {

    public interface IsUnlocked {
        boolean isUnlocked();
    }
    
    private int variationId;
    private IsUnlocked isUnlocked;
    
    public BlockBehaviour(Resources resources, IsUnlocked isUnlocked) {
        this.isUnlocked = isUnlocked;
        // Only 1, 2 and 4 are accepted and any other number fails at construction, so the later
        // switches need no case for unknown values.
        this.variationId = resources.getInteger(R.integer.block_variation_id);

        switch (variationId) {
        case 1:
        case 2:
        case 4:
            break;
        default:
            throw new IllegalArgumentException("invalid variationId: " + variationId);
        }
        
    }
    
    /**
     * Unlocking lifts every block unless shouldAlwaysBlockYouTube is on; this reads the shared
     * AppFeatures instance, which must already be set.
     */
    private boolean neverBlocksAnything() {
        return isUnlocked.isUnlocked() && !AppFeatures.getInstance().shouldAlwaysBlockYouTube();
    }
    
    public boolean preventsUrlLoading() {
        if (neverBlocksAnything()) {
            return false;
        }
        
        switch (variationId) {
        case 1:
            return true;
        }
        return false;
    }
    
    public boolean preventsDownloading() {
        if (neverBlocksAnything()) {
            return false;
        }
        
        switch (variationId) {
        case 1:
        case 4:
            return true;
        }
        return false;
    }
    
    public boolean disablesExtractingMovieLinks() {
        if (neverBlocksAnything()) {
            return false;
        }
        
        switch (variationId) {
        case 2:
            return true;
        }
        return false;
    }
    
    public boolean presentsPopupOnLoading() {
        if (neverBlocksAnything()) {
            return false;
        }
        
        switch (variationId) {
        case 4:
            return true;
        }
        return false;
    }
    
}
