/*
 * Turns rows of a MediaStore video cursor into VideoInfo objects. Column positions are looked up
 * once into an IndexSet and reused for every row. extractVideoInfo reads each field through those
 * positions, splits the stored data into a URI or a file path, parses the resolution text into
 * width and height, and converts the date columns from seconds to milliseconds.
 */
package com.a4.multiclip.playlist;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

class MediaStoreVideoUtil {
    /**
     * Holds column positions from Cursor.getColumnIndex; a column absent from the cursor is stored
     * as -1.
     */
    public static class IndexSet {
        public int id;
        public int data;
        public int mime;
        public int title;
        public int artist;
        public int duration;
        public int filesize;
        public int resolution;
        public int dateAdded;
        public int dateModified;
    }

    public static class VideoInfo {
        long id;
        public String data;
        public File filePath;
        public Uri mediaUri;
        public String mimeType;
        public long filesize;
        public String title;
        public String artist;
        public int width;
        public int height;
        public long durationInMillis;
        public long dateAddedInMillis;
        public long dateModifiedInMillis;
    }

    public static void populateIndexSet(IndexSet is, Cursor c) {
        is.id = c.getColumnIndex(MediaStore.Video.Media._ID);
        is.data = c.getColumnIndex(MediaStore.Video.Media.DATA);
        is.mime = c.getColumnIndex(MediaStore.Video.Media.MIME_TYPE);
        is.title = c.getColumnIndex(MediaStore.Video.Media.TITLE);
        is.artist = c.getColumnIndex(MediaStore.Video.Media.ARTIST);
        is.duration = c.getColumnIndex(MediaStore.Video.Media.DURATION);
        is.filesize = c.getColumnIndex(MediaStore.Video.Media.SIZE);
        is.resolution = c.getColumnIndex(MediaStore.Video.Media.RESOLUTION);
        is.dateAdded = c.getColumnIndex(MediaStore.Video.Media.DATE_ADDED);
        is.dateModified = c.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED);
    }

    /**
     * Splits text such as 1920x1080 on x into {1920, 1080}. Empty text, a non-number or a missing
     * part (e.g. 1920) leaves {0, 0}, since both values are parsed before either is stored.
     */
    public static int[] parseVideoResolution(String resolutionString) {
        int[] res = {0, 0};

        if (!TextUtils.isEmpty(resolutionString)) {
            String[] wh = TextUtils.split(resolutionString, "x");

            try {
                int w = Integer.parseInt(wh[0]);
                int h = Integer.parseInt(wh[1]);

                // Success!
                res[0] = w;
                res[1] = h;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            }
        }

        return res;
    }

    public static VideoInfo extractVideoInfo(Cursor cursor, IndexSet indexSet) {
        // Without a prepared IndexSet the columns are looked up for this row alone; callers
        // reading many rows should populate one IndexSet and pass it each time.
        if (null == indexSet) {
            indexSet = new IndexSet();
            populateIndexSet(indexSet, cursor);
        }

        VideoInfo info = new VideoInfo();
        info.id = cursor.getLong(indexSet.id);
        String data = cursor.getString(indexSet.data);
        {
            // Data without a scheme is a plain file path.
            Uri mediaUri = null;
            File filePath = null;
            Uri uriOrPath = Uri.parse(data);
            assert uriOrPath != null;
            String scheme = uriOrPath.getScheme();
            if (scheme != null) {
                mediaUri = uriOrPath;
            } else {
                filePath = new File(data);
            }
            info.data = data;
            info.filePath = filePath;
            info.mediaUri = mediaUri;
        }

        int[] dimension = parseVideoResolution(cursor.getString(indexSet.resolution));

        info.mimeType = cursor.getString(indexSet.mime);
        info.filesize = cursor.getLong(indexSet.filesize);
        info.title = cursor.getString(indexSet.title);
        info.artist = cursor.getString(indexSet.artist);
        info.width = dimension[0];
        info.height = dimension[1];
        info.durationInMillis = cursor.getLong(indexSet.duration);
        // MediaStore date columns hold seconds, so they are scaled to milliseconds, e.g. 1000
        // becomes 1000000; duration is already in milliseconds.
        info.dateAddedInMillis = cursor.getLong(indexSet.dateAdded) * 1000;
        info.dateModifiedInMillis = cursor.getLong(indexSet.dateModified) * 1000;

        return info;
    }
}
