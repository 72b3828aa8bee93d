/*
 * Sorts collected items into per-file-type lists and exposes them as sections, each with a file
 * type and a string resource id. Generic sends images, PDFs and movies to separate lists and drops
 * images with a known size under 10 KiB. When it has an ItemIdExtractor, it also drops items whose
 * id was already accepted. VideoSite adds a related-videos list: when a current video id is known,
 * each movie whose entry point the FileFinder handler accepts becomes either the retitled current
 * movie or a related movie. VideoSite.getSections seals the collector once, adding the current
 * video item as a fallback when no movie was collected.
 */
package com.a4.multiclip;

import android.content.Context;
import android.net.Uri;

import app.R;

import com.common.android.filefinder.FileFinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public interface LinksCollector {
    Section[] getSections();

    /**
     * Implementations decide which section list, if any, receives the item; items of other file
     * types may be dropped.
     */
    void collect(InterestingItemInterface item);

    public static interface Section {
        int getFileType();

        int getNameResourceId();

        List<InterestingItemInterface> getItems();
    }

    /**
     * Keeps the list it is given by reference, so items added to that list later are visible
     * through getItems.
     */
    static class SectionImpl implements Section {

        private int fileType;
        private int nameResourceId;
        private List<InterestingItemInterface> items;

        public SectionImpl(int fileType, int nameResourceId, List<InterestingItemInterface> items) {
            this.fileType = fileType;
            this.nameResourceId = nameResourceId;
            this.items = items;
        }

        @Override
        public int getFileType() {
            return fileType;
        }

        @Override
        public int getNameResourceId() {
            return nameResourceId;
        }

        @Override
        public List<InterestingItemInterface> getItems() {
            return items;
        }
    }

    static interface ItemIdExtractor {
        /**
         * IDを抽出する。未指定の場合にはnullを返す。<br>
         */
        String extract(InterestingItemInterface item);
    }

    static class Generic implements LinksCollector {
        /**
         * These same list objects are handed to the sections, so they keep growing while collect
         * runs.
         */
        protected final ArrayList<InterestingItemInterface> movies = new ArrayList<InterestingItemInterface>();
        protected final ArrayList<InterestingItemInterface> images = new ArrayList<InterestingItemInterface>();
        protected final ArrayList<InterestingItemInterface> pdfs = new ArrayList<InterestingItemInterface>();

        protected ItemIdExtractor itemIdExtractor;
        /**
         * Ids already accepted. It is created on the first non-null id, so it stays null when
         * there is no extractor or every extracted id is null.
         */
        private Set<String> addedItemId;

        /**
         * Without an extractor, willAddItem always returns true and no duplicates are filtered.
         */
        public Generic() {
            super();
        }

        public Generic(ItemIdExtractor itemIdExtractor) {
            this.itemIdExtractor = itemIdExtractor;
        }

        // file types: 1 = video, 2 = pdf, 3 = image
        @Override
        public Section[] getSections() {
            // The array order sets the section order: videos, images, then PDFs. Sections are
            // rebuilt on each call but wrap the same lists.
            return new Section[] {
                    new SectionImpl(FileType.TYPE_MOVIE, R.string.videos,
                            movies),
                    new SectionImpl(FileType.TYPE_IMAGE, R.string.images,
                            images),
                    new SectionImpl(FileType.TYPE_PDF, R.string.pdfs, pdfs), };
        }

        /**
         * Sectionにaddする前に呼び出す。既にadd済の場合にはfalseを返す。<br>
         */
        protected boolean willAddItem(InterestingItemInterface item) {
            boolean willAdd = true;

            // Checking also records the id, so a true result commits the caller to adding the
            // item. Example: two items that both give id "a" return true and then false. Items
            // with a null id always pass.
            if (itemIdExtractor != null) {
                String itemId = itemIdExtractor.extract(item);
                if (itemId != null) {
                    if (addedItemId == null) {
                        addedItemId = new HashSet<String>();
                    }
                    if (addedItemId.contains(itemId)) {
                        willAdd = false;
                    } else {
                        addedItemId.add(itemId);
                    }
                }
            }
            return willAdd;
        }

        @Override
        public void collect(InterestingItemInterface item) {
            switch (item.getFileType()) {
                case FileType.TYPE_IMAGE:
                    long filesize = item.getFilesize();
                    // A known size below 10 * 1024 bytes is skipped before willAddItem, so that
                    // item's id is never recorded. A negative size is not skipped. Example: 5000
                    // bytes is skipped; 20000 bytes goes on to the duplicate check.
                    if (filesize >= 0 && filesize < 10 * 1024) {
                        // skip (willAddItemに同一アイテムのaddステータスが記録されるので、呼び出し順に注意)
                    } else if (willAddItem(item)) {
                        images.add(item);
                    }
                    break;
                case FileType.TYPE_PDF:
                    if (willAddItem(item)) {
                        pdfs.add(item);
                    }
                    break;

                case FileType.TYPE_MOVIE:
                    if (willAddItem(item)) {
                        movies.add(item);
                    }
                    break;

                // Items of any other file type are dropped silently.
                default:
                    break;
            }
        }
    }

    public static class VideoSite extends Generic {
        /**
         * Movies whose id differs from the current video's id; they get their own section.
         */
        protected final ArrayList<InterestingItemInterface> relatedMovies = new ArrayList<InterestingItemInterface>();
        private Context context;
        private FileFinder.Handler handler;
        private InterestingItemInterface currentVideoItem;
        private String currentVideoId;
        /**
         * Set once by seal and guards the one-time fallback that inserts the current video item.
         */
        private boolean sealed;

        /**
         * A placeholder movie item for the current page is built only when currentVideoId is
         * non-null. The passed id only decides whether that item is made; the id used for matching
         * is extracted again from the item by the constructor.
         */
        public static VideoSite newInstance(Context context, Uri currentUri,
                String currentVideoId, FileFinder.Handler handler, ItemIdExtractor extractor) {
            final InterestingItemsExtractor.InterestingItem currentVideoItem = (currentVideoId == null ? null
                    : new InterestingItemsExtractor.InterestingItem(new InterestingItemsExtractor.DownloadBuilderFactory() {
                        @Override
                        public DownloadBuilder newDownloadBuilder(Context context,
                                InterestingItemInterface item) {
                            return new DownloadBuilder(context, item);
                        }
                    }));

            if (currentVideoItem != null) {
                currentVideoItem.setFileType(FileType.TYPE_MOVIE);
                currentVideoItem.setEntryPointUri(currentUri);
            }
            return new VideoSite(context, currentVideoItem, handler, extractor);
        }

        private VideoSite() {
            // this constructor is disabled.
        }

        public VideoSite(Context context, InterestingItemInterface currentVideoItem,
                FileFinder.Handler handler, ItemIdExtractor itemIdExtractor) {
            super(itemIdExtractor);

            this.context = context;
            this.handler = handler;
            this.currentVideoItem = currentVideoItem;
            // Stays null when there is no extractor, no current item, or the extractor gives no
            // id; collect then handles movies just as Generic does.
            currentVideoId =
                    (itemIdExtractor == null || currentVideoItem == null ? null :
                            itemIdExtractor.extract(currentVideoItem));
        }

        @Override
        public Section[] getSections() {
            // Sealing first lets the current item be added as a fallback before the lists are
            // handed out.
            seal();
            return new Section[] {
                    new SectionImpl(FileType.TYPE_MOVIE, R.string.videos,
                            movies),
                    new SectionImpl(FileType.TYPE_MOVIE,
                            R.string.videos_related, relatedMovies),
                    new SectionImpl(FileType.TYPE_IMAGE, R.string.images,
                            images),
                    new SectionImpl(FileType.TYPE_PDF, R.string.pdfs, pdfs) };
        }

        @Override
        public void collect(InterestingItemInterface item) {
            if (item.getFileType() != FileType.TYPE_MOVIE) {
                super.collect(item);
                return;
            }

            // With no current id there is nothing to match against, so movies go to the plain
            // videos list.
            if (currentVideoId == null) {
                super.collect(item);
                return;
            }

            Uri entryPoinUri = item.getEntryPointUri();
            // Movies with no entry point, or one the handler cannot handle, are dropped rather
            // than listed.
            if (entryPoinUri == null || !handler.canHandleUri(entryPoinUri)) {
                return;
            }
            // itemIdExtractor is non-null here, because currentVideoId can only be set when an
            // extractor was given.
            String thisVideoId = itemIdExtractor.extract(item);
            if (thisVideoId == null) {
                return;
            }

            // Example: with current id "abc", an item with id "abc" becomes the current movie, and
            // an item with id "xyz" goes to related movies unless "xyz" was already accepted.
            if (currentVideoId.equals(thisVideoId)) {
                addItemAsCurrentMovie(item);

            } else if (super.willAddItem(item)) {
                relatedMovies.add(item);
            }
        }

        private void addItemAsCurrentMovie(InterestingItemInterface item) {
            // The wrapper carries the localized current-movie title, and the duplicate check runs
            // on the wrapper, not on the raw item.
            InterestingItemAttributesWrapper wrapper =
                    new InterestingItemAttributesWrapper(item)
                            .title(context.getString(R.string.current_movie));
            if (super.willAddItem(wrapper)) {
                movies.add(wrapper);
            }
        }

        private void seal() {
            // Synchronized so that concurrent getSections calls run the fallback at most once;
            // later calls return early.
            synchronized (this) {
                if (sealed) {
                    return;
                }
                sealed = true;
                // The placeholder from newInstance is used only when no movie reached the videos
                // list during collection.
                if (movies.size() == 0 && currentVideoItem != null) {
                    addItemAsCurrentMovie(currentVideoItem);
                }
            }
        }
    }
}
