/*
 * A content provider for tests that answers every query from a static list of rows that the test
 * supplies. register fills the shared list and then installs the provider under authority "media",
 * so tests must call it before the code under test queries that authority. query builds a cursor
 * with exactly the requested columns, optionally narrowed to one row by a numeric last path
 * segment, while every write method does nothing.
 */
package app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: Robolectric has no MediaStore, so this answers authority "media" with the rows a
 * test gives, in whatever projection the code asks for (a missing column reads null).
 */
public class MediaProvider extends ContentProvider {

    /**
     * Static, so the instance Robolectric creates reads the rows handed to register, and the rows
     * persist until the next register call.
     */
    private static final List<Map<String, Object>> rows = new ArrayList<>();

    /** Registers the provider with these rows (column name to value). */
    @SafeVarargs
    public static void register(Map<String, Object>... media) {
        // Clearing first means a second register call replaces the earlier rows instead of adding
        // to them.
        rows.clear();
        for (Map<String, Object> row : media) {
            rows.add(row);
        }
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Override
    public boolean onCreate() {
        // Nothing needs loading, so creation always reports success.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A URI ending in digits, such as one ending in "/7", selects only the row whose "_id"
        // prints as "7"; any other last segment returns every row.
        String id = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows) {
            // String.valueOf lets an Integer 7 and a Long 7 in "_id" both match the segment "7".
            if (id != null && id.matches("\\d+") && !id.equals(String.valueOf(row.get("_id")))) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Map.get returns null for a column the row lacks, so unknown projection columns
                // read as null.
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
