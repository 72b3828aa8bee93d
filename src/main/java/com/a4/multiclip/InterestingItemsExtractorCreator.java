/*
 * Process-wide registry that picks an extractor for a document. newItemsExtractor asks each
 * registered SpecialExtractorFactory whether it handles the document URI and returns the first
 * non-null extractor built, with the listener attached; otherwise it returns a plain
 * InterestingItemsExtractor.
 */
package com.a4.multiclip;

import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

public class InterestingItemsExtractorCreator
{
    private static InterestingItemsExtractorCreator instance = new InterestingItemsExtractorCreator();

    public static InterestingItemsExtractorCreator getInstance() {
        return instance;
    }

    /**
     * A HashSet, so when several factories match, the one that wins is unspecified.
     */
    private Set<SpecialExtractorFactory> specialExtractorFactories = 
            new HashSet<SpecialExtractorFactory>();

    public void registerSpecialExtractor(SpecialExtractorFactory classObject)
    {
        specialExtractorFactories.add(classObject);
    }

    public InterestingItemsExtractor newItemsExtractor(LinkExtractor linkExtractor,
            InterestingItemsExtractor.EventListener eventListener)
    {
        InterestingItemsExtractor extractor = null;
        Uri uri = linkExtractor.getDocumentUri();
        for (SpecialExtractorFactory factory : specialExtractorFactories) {
            if (factory.canHandleUri(uri)) {
                extractor = factory.newItemsExtractor(linkExtractor);
                if (extractor != null) {
                    extractor.setEventListener(eventListener);
                    return extractor;
                }
            }
        }
        extractor = new InterestingItemsExtractor(
                linkExtractor, eventListener);
        return extractor;
    }

    public static interface SpecialExtractorFactory {
        boolean canHandleUri(Uri uri);
        InterestingItemsExtractor newItemsExtractor(LinkExtractor linkExtractor);
    }
}
