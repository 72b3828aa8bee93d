/*
 * The subclass supplies the file name, schema version and authority. onCreate only builds the
 * SQLiteOpenHelper, which creates or upgrades the database on the first read or write through
 * onCreateDatabase and onUpgradeDatabase. Those methods build DDL by reflection over the nested
 * Table classes and their static Column fields. Every CRUD call passes the URI through checkTable,
 * which names the table, and through appendSelection and appendSelectionArgs, which add an _id
 * filter for item URIs. Writes then report the change on the URI so that cursors from query hear
 * it.
 */
package common.simpleprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A ContentProvider over one SQLite file. Its tables are the subclass's nested classes annotated
 * with {@link Table}; their {@link Column} fields name the columns. URIs are
 * content://&lt;authority&gt;/&lt;table&gt; and content://&lt;authority&gt;/&lt;table&gt;/&lt;_id&gt;.
 */
public abstract class AbstractProvider extends ContentProvider {

    /**
     * Set in onCreate and used by every query and write. It opens the database lazily, so schema
     * work happens on the first access rather than at provider start.
     */
    private SQLiteOpenHelper openHelper;

    protected abstract String getDatabaseFileName();

    /**
     * Raising this number makes the next open call onUpgradeDatabase with the old and new numbers.
     * On an existing install, a Table or Column whose since is above the old number takes effect
     * only through that call.
     */
    protected abstract int getSchemaVersion();

    protected abstract String getAuthority();

    /**
     * Read in onConfigure each time a connection opens, so a change applies from the next
     * connection on.
     */
    protected boolean shouldEnableForeignKeys() {
        return false;
    }

    /**
     * Creates every table that is not schemaUnmanaged.
     */
    protected void onCreateDatabase(SQLiteDatabase db) {
        // createTable itself skips schemaUnmanaged tables, so no filter is needed here.
        for (Class<?> klass : getTableClasses()) {
            createTable(db, klass);
        }
    }

    /**
     * Creates the tables, and adds the columns, whose since lies in (oldVersion, newVersion].
     */
    protected void onUpgradeDatabase(final SQLiteDatabase db, int oldVersion, int newVersion) {
        Since since = new Since(oldVersion, newVersion);
        for (final Class<?> klass : getTableClasses()) {
            // Never null, because getTableClasses keeps only classes that carry Table.
            final Table table = klass.getAnnotation(Table.class);
            if (table.schemaUnmanaged()) {
                continue;
            }
            since.version(table.since(), new Runnable() {
                @Override
                public void run() {
                    createTable(db, klass);
                }
            });
            for (final Field field : klass.getDeclaredFields()) {
                final Column column = field.getAnnotation(Column.class);
                // A table made in this upgrade already has all its columns.
                if (column != null && table.since() <= oldVersion) {
                    // Example, upgrading from 2 to 4: a table with since 3 is created whole and
                    // its columns are skipped. A table with since 1 gets an ALTER for a column
                    // with since 4 but not for a column with since 2.
                    since.version(column.since(), new Runnable() {
                        @Override
                        public void run() {
                            // SQLite's ADD COLUMN refuses PRIMARY KEY and UNIQUE, and NOT NULL
                            // needs a non-null DEFAULT in constraints, so columns added later have
                            // to be declared within those limits.
                            db.execSQL("ALTER TABLE " + tableName(klass) + " ADD COLUMN " + columnDefinition(field, column));
                        }
                    });
                }
            }
        }
    }

    /**
     * insert, update and delete all report through here, so an override changes what every write
     * tells observers.
     */
    protected void notifyChange(Uri uri, ContentObserver observer) {
        getContext().getContentResolver().notifyChange(uri, observer);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the file, so onCreate stays cheap and always returns
        // true.
        openHelper = new SQLiteOpenHelper(getContext(), getDatabaseFileName(), null, getSchemaVersion()) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // Kept in the connection configuration, so every pooled connection has it.
                db.setForeignKeyConstraintsEnabled(shouldEnableForeignKeys());
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                onCreateDatabase(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onUpgradeDatabase(db, oldVersion, newVersion);
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // checkTable runs first, so an unknown URI throws before the database is touched.
        Cursor cursor = openHelper.getReadableDatabase().query(checkTable(uri), projection,
                appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // The cursor watches this URI and its descendants, so a cursor on a table URI also hears
        // inserts reported on table/id.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = openHelper.getWritableDatabase().insert(checkTable(uri), null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be added; the caller then gets
        // null and nothing is notified.
        if (id < 0) {
            return null;
        }
        // Example: inserting new row 12 through a table URI returns and notifies that URI plus
        // /12.
        Uri result = ContentUris.withAppendedId(uri, id);
        notifyChange(result, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().update(checkTable(uri), values,
                appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));
        // Notifies even when no row matched.
        notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = openHelper.getWritableDatabase().delete(checkTable(uri),
                appendSelection(uri, selection), appendSelectionArgs(uri, selectionArgs));
        notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String table = checkTable(uri);
        // One segment gives the directory type and two give the item type. For example, table
        // notes gives vnd.android.cursor.dir/vnd.<authority>.notes.
        return (uri.getPathSegments().size() == 1 ? ContentResolver.CURSOR_DIR_BASE_TYPE : ContentResolver.CURSOR_ITEM_BASE_TYPE)
                + "/vnd." + getAuthority() + "." + table;
    }

    /**
     * The nested classes annotated with Table.
     */
    private List<Class<?>> getTableClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // getDeclaredClasses sees only classes declared directly in the concrete subclass, not
        // those declared in its superclasses.
        for (Class<?> klass : getClass().getDeclaredClasses()) {
            if (klass.isAnnotationPresent(Table.class)) {
                classes.add(klass);
            }
        }
        return classes;
    }

    private static String tableName(Class<?> klass) {
        String name = klass.getAnnotation(Table.class).value();
        // An empty Table value falls back to the class's simple name, which URIs must then match
        // exactly.
        return name.isEmpty() ? klass.getSimpleName() : name;
    }

    /**
     * The field's value is the column name, e.g. "refcount INTEGER NOT NULL DEFAULT 0".
     */
    private static String columnDefinition(Field field, Column column) {
        StringBuilder sb = new StringBuilder();
        try {
            // get(null) reads no instance, so a non-static field throws NullPointerException here.
            // An inaccessible field throws IllegalAccessException, which is rethrown as
            // IllegalStateException.
            sb.append(field.get(null));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        // The order is name, type, PRIMARY KEY, UNIQUE, NOT NULL, then constraints. Field value
        // refcount, type INTEGER, notNull set and constraints DEFAULT 0 give the example above.
        sb.append(' ').append(column.value().name());
        if (column.primaryKey()) {
            sb.append(" PRIMARY KEY");
        }
        if (column.unique()) {
            sb.append(" UNIQUE");
        }
        if (column.notNull()) {
            sb.append(" NOT NULL");
        }
        if (!column.constraints().isEmpty()) {
            sb.append(' ').append(column.constraints());
        }
        return sb.toString();
    }

    private static void createTable(SQLiteDatabase db, Class<?> klass) {
        // Such tables are never created or altered here. getTableClasses still lists them, so
        // checkTable accepts their URIs.
        if (klass.getAnnotation(Table.class).schemaUnmanaged()) {
            return;
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE " + tableName(klass) + " (");
        String separator = "";
        // getDeclaredFields has no guaranteed order, so the column order in CREATE TABLE follows
        // whatever the runtime returns. Fields without Column are skipped.
        for (Field field : klass.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            if (column != null) {
                sb.append(separator).append(columnDefinition(field, column));
                separator = ", ";
            }
        }
        // A class with no Column field yields an empty column list, which SQLite rejects, so each
        // managed table needs at least one Column field.
        db.execSQL(sb.append(")").toString());
    }

    /**
     * Returns the table named by the first path segment; an unknown table throws
     * IllegalArgumentException.
     */
    private String checkTable(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only URIs with one or two segments qualify; notes/7/x has three and throws. The name
        // match is exact and case-sensitive.
        if (!segments.isEmpty() && segments.size() <= 2) {
            for (Class<?> klass : getTableClasses()) {
                if (tableName(klass).equals(segments.get(0))) {
                    return segments.get(0);
                }
            }
        }
        throw new IllegalArgumentException("unknown uri : " + uri);
    }

    /**
     * For table/7 and "name = ?" gives "_id = ? AND (name = ?)".
     */
    private static String appendSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() == 1) {
            return selection;
        }
        // The parentheses keep an OR in the caller's selection inside the _id filter: "a OR b"
        // becomes "_id = ? AND (a OR b)". A null selection leaves just "_id = ?".
        return "_id = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    /**
     * For table/7 and ["a"] gives ["7", "a"].
     */
    private static String[] appendSelectionArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 1) {
            return selectionArgs;
        }
        // Null args count as zero, so table/7 with null args gives ["7"].
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        // The id goes first because "_id = ?" is the first placeholder in the selection that
        // appendSelection builds. It is bound as the raw segment text.
        args[0] = segments.get(1);
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }
}
