package app.slideshow;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import common.simpleprovider.AbstractProvider;
import common.simpleprovider.Column;
import common.simpleprovider.Column.FieldType;
import common.simpleprovider.Table;

import java.util.List;

public class SlideShowContentProvider extends AbstractProvider {


    /**
     * Call this method in Application's onCreate and before calling SlideShowContentProvider methods.
     */
    public static void initialize(Context context) {
        // The application context is kept rather than the caller's, since the holder is static and
        // lives as long as the process.
        ContextHolder.getInstance().setContext(context.getApplicationContext());
    }


    @Override
    protected String getDatabaseFileName() {
        return "slideshow.db";
    }


    @Override
    protected int getSchemaVersion() {
        return 1;
    }


    @Override
    protected boolean shouldEnableForeignKeys() {
        // Needed for the ON DELETE CASCADE clauses on thumbnails and list_images to take effect.
        return true;
    }


    @Override
    protected void onCreateDatabase (SQLiteDatabase db) {
        // Order matters: the indexes and the view need the tables the base call creates, and the
        // count triggers query the view.
        super.onCreateDatabase(db);
        createIndexesOnListImages(db);
        createListItemView(db);
        createImageCountTriggers(db);
        createRefCountTriggers(db);
    }


    @Override
    protected void onUpgradeDatabase (SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only schema version 1 exists, so nothing beyond the base upgrade runs.
        super.onUpgradeDatabase(db, oldVersion, newVersion);
    }


    @Override
    protected String getAuthority() {
        // This reads the static holder, so it throws a NullPointerException if initialize has not
        // run first.
        return getAuthority(ContextHolder.getInstance().getContext());
    }


    public static String getAuthority(Context context) {
        return context.getPackageName() + ".sscp";
    }


    public static Uri getContentUri (Context context, Class<?> klass) {
        Table table = klass.getAnnotation(Table.class);
        String tableName = table.value();
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + getAuthority(context))
                .buildUpon()
                .appendPath(tableName)
                .build();
    }


    @Override
    protected void notifyChange(Uri uri, ContentObserver observer) {
        super.notifyChange(uri, observer);

        // A change to list_images or list_images/<id> is echoed on list_images_view with the same
        // id, so list_images/7 also notifies list_images_view/7 and observers of the view refresh.
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.get(0).equals("list_images")) {
            Uri derivedUri = getContentUri(getContext(), ListItem.class);
            if (pathSegments.size() == 2) {
                derivedUri = ContentUris.withAppendedId(derivedUri, Long.parseLong(pathSegments.get(1)));
            }
            getContext().getContentResolver().notifyChange(derivedUri, observer);
        }
    }


    private static void createIndexesOnListImages (SQLiteDatabase db) {
        // Two indexes, list_images_idx_image_id and list_images_idx_list_id, speed up lookups from
        // an image's side and from a list's side, such as the triggers' filters on list_id.
        db.execSQL("CREATE INDEX " + "list_images" + "_idx_" +
                RawListImage.KEY_IMAGE_ID +
                "  ON " +
                "list_images" +
                "(" +
                RawListImage.KEY_IMAGE_ID +
                ")");
        db.execSQL("CREATE INDEX " + "list_images" + "_idx_" +
                RawListImage.KEY_LIST_ID +
                "  ON " +
                "list_images" +
                "(" +
                RawListImage.KEY_LIST_ID +
                ")");
    }


    private static void createListItemView (SQLiteDatabase db) {
        // The inner join drops membership rows whose image row is missing. Image columns come out
        // under their own names, such as created, filename and width.
        db.execSQL("CREATE VIEW " + "list_images_view" +
                " AS " +
                "SELECT " + "list_images" + "." + ListItem.KEY_ID + ", " +
                    "list_images" + "." + ListItem.KEY_IMAGE_ORDER + ", " +
                    "list_images" + "." + ListItem.KEY_IMAGE_ID + ", " +
                    "list_images" + "." + ListItem.KEY_LIST_ID + ", " +
                    "images" + "." + ListItem.KEY_CREATED + ", " +
                    "images" + "." + ListItem.KEY_FILENAME + ", " +
                    "images" + "." + ListItem.KEY_DIGEST + ", " +
                    "images" + "." + Image.KEY_THUMBNAIL + ", " +
                    "images" + "." + ListItem.KEY_WIDTH + ", " +
                    "images" + "." + ListItem.KEY_HEIGHT +
                "   FROM " + "list_images" +
                " INNER JOIN " + "images" +
                " ON " + "images" + "." + Image.KEY_ID + " = " +
                        "list_images" + "." + RawListImage.KEY_IMAGE_ID);
    }


    private void createImageCountTriggers(SQLiteDatabase db) {
        // An update passes both NEW and OLD, so moving a row from list 2 to list 5 recounts both
        // lists.
        this.createImageCountTrigger(db, "INSERT", new String[] { "NEW" });
        this.createImageCountTrigger(db, "DELETE", new String[] { "OLD" });
        this.createImageCountTrigger(db, "UPDATE", new String[] { "NEW", "OLD" });
    }


    private void createImageCountTrigger(SQLiteDatabase db, String type, String[] refNames) {
        // This produces one trigger per statement type, named list_count_on_INSERT and so on,
        // which runs after each changed list_images row.
        StringBuilder sb = new StringBuilder(
                "CREATE TRIGGER " + "list" + "_count_on_" + type + " AFTER " + type +
                        " ON " + "list_images" + " FOR EACH ROW BEGIN ");

        for (String refName : refNames) {
            // Both values are recomputed from the view rather than adjusted, so they stay right
            // for any change, and since the trigger runs AFTER the change, the view already shows
            // it. An emptied list gets a count of 0 and a NULL thumbnail_image_id.
            sb.append(
                    "UPDATE " + "image_lists" +
                    " SET " + ImageList.KEY_IMAGE_COUNT + " = " +
                            "(SELECT COUNT(" + ListItem.KEY_ID + ") FROM " + "list_images_view" +
                            " WHERE " + ListItem.KEY_LIST_ID + " = " + refName + "." + ListItem.KEY_LIST_ID +
                            ") WHERE " + ImageList.KEY_ID + " = " + refName + "." + ListItem.KEY_LIST_ID + ";");
            // The index shows the list's first image as its thumbnail.
            sb.append(
                    "UPDATE " + "image_lists" +
                    " SET " + ImageList.KEY_THUMBNAIL_IMAGE_ID + " = " +
                            "(SELECT " + ListItem.KEY_IMAGE_ID + " FROM " + "list_images_view" +
                            " WHERE " + ListItem.KEY_LIST_ID + " = " + refName + "." + ListItem.KEY_LIST_ID +
                            " ORDER BY " + ListItem.KEY_IMAGE_ORDER + " LIMIT 1" +
                            ") WHERE " + ImageList.KEY_ID + " = " + refName + "." + ListItem.KEY_LIST_ID + ";");
        }

        sb.append("END");
        db.execSQL(sb.toString());
    }


    private void createRefCountTriggers(SQLiteDatabase db) {
        // Only inserts and deletes change the reference count, and each list_images row counts
        // once for the image it points to.
        this.createRefCountTrigger(db, "INSERT", "NEW", true);
        this.createRefCountTrigger(db, "DELETE", "OLD", false);
    }


    private void createRefCountTrigger(SQLiteDatabase db, String type, String refName, boolean increment) {
        // For INSERT this builds roughly: CREATE TRIGGER image_refcount_on_INSERT AFTER INSERT ON
        // list_images FOR EACH ROW BEGIN UPDATE images SET refcount = refcount +1 WHERE _id =
        // NEW.image_id;END.
        db.execSQL(
                "CREATE TRIGGER " + "image" + "_refcount_on_" + type + " AFTER " + type +
                        " ON " + "list_images" + " FOR EACH ROW BEGIN " +
                        "  UPDATE " + "images" + " SET " + Image.KEY_REFCOUNT +
                        " = " + Image.KEY_REFCOUNT + " " + (increment ? "+1" : "-1") + "   WHERE " + Image.KEY_ID + " = " + refName + "." + RawListImage.KEY_IMAGE_ID +
                        ";END");
    }


    /**
     * Columns of the images table. refcount starts at 0 and is changed by the membership triggers,
     * and digest is unique, so an insert with an existing digest fails the constraint.
     */
    @Table("images")
    public class Image {
        /**
         * The unique ID for a row.
         * <P>Type: INTEGER (long)</P>
         */
        @Column(value = FieldType.INTEGER, primaryKey = true)
        public static final String KEY_ID = "_id";

        @Column(value = FieldType.TEXT)
        public static final String KEY_THUMBNAIL = "thumbnail";

        @Column(value = FieldType.INTEGER, constraints = "NOT NULL DEFAULT 0")
        public static final String KEY_REFCOUNT = "refcount";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_CREATED = "created";

        @Column(value = FieldType.TEXT, notNull = true)
        public static final String KEY_FILENAME = "filename";

        @Column(value = FieldType.TEXT, notNull = true, unique = true)
        public static final String KEY_DIGEST = "digest";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_FILESIZE = "filesize";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_WIDTH = "width";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_HEIGHT = "height";

        public Image() {}
    }


    /**
     * There is at most one thumbnail per image, since image_id is unique, and it is removed with
     * its image through the cascade.
     */
    @Table("thumbnails")
    public class Thumbnail {
        @Column(value = FieldType.INTEGER, primaryKey = true)
        public static final String KEY_ID = "_id";

        @Column(value = FieldType.INTEGER, constraints = "UNIQUE NOT NULL REFERENCES " +
                "images" + " (" + Image.KEY_ID + ") ON DELETE CASCADE")
        public static final String KEY_IMAGE_ID = "image_id";

        @Column(value = FieldType.BLOB)
        public static final String KEY_IMAGE_BLOB = "image_blob";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_CREATED = "created";

        public Thumbnail() {}
    }


    /**
     * image_count and thumbnail_image_id are rewritten by the count triggers whenever the list's
     * membership changes, and rows sort by _id by default.
     */
    @Table("image_lists")
    public class ImageList {
        public static final String DEFAULT_SORT_ORDER = ImageList.KEY_ID;

        /**
         * The unique ID for a row.
         * <P>Type: INTEGER (long)</P>
         */
        @Column(value = FieldType.INTEGER, primaryKey = true)
        public static final String KEY_ID = "_id";

        @Column(value = FieldType.TEXT, notNull = true)
        public static final String KEY_NAME = "name";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_IMAGE_COUNT = "image_count";

        @Column(value = FieldType.INTEGER)
        public static final String KEY_THUMBNAIL_IMAGE_ID = "thumbnail_image_id";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_CREATED = "created";

        public ImageList() {}
    }


    /**
     * One row per image placed in a list, ordered by image_order. The same image may sit in many
     * lists, and deleting the image or the list removes the row by cascade.
     */
    @Table("list_images")
    public class RawListImage {
        /**
         * The unique ID for a row.
         * <P>Type: INTEGER (long)</P>
         */
        @Column(value = FieldType.INTEGER, primaryKey = true)
        public static final String KEY_ID = "_id";

        @Column(value = FieldType.INTEGER, notNull = true)
        public static final String KEY_IMAGE_ORDER = "image_order";

        @Column(value = FieldType.INTEGER, constraints = "NOT NULL REFERENCES " +
                "images" + " (" + Image.KEY_ID + ") ON DELETE CASCADE")
        public static final String KEY_IMAGE_ID = "image_id";

        @Column(value = FieldType.INTEGER, constraints = "NOT NULL REFERENCES " +
                "image_lists" + " (" + ImageList.KEY_ID + ") ON DELETE CASCADE")
        public static final String KEY_LIST_ID = "list_id";

        public RawListImage() {}
    }


    /**
     * Column keys for list_images_view, the view built by createListItemView. The names must match
     * that view's columns, and rows sort by image_order by default.
     */
    @Table(value = "list_images_view", schemaUnmanaged = true)
    public class ListItem {
        public static final String DEFAULT_SORT_ORDER = ListItem.KEY_IMAGE_ORDER;

        /**
         * The unique ID for a row.
         * <P>Type: INTEGER (long)</P>
         */
        public static final String KEY_ID = "_id";
        public static final String KEY_IMAGE_ORDER = "image_order";
        public static final String KEY_IMAGE_ID = "image_id";
        public static final String KEY_LIST_ID = "list_id";
        public static final String KEY_CREATED = "created";
        public static final String KEY_FILENAME = "filename";
        public static final String KEY_DIGEST = "digest";
        public static final String KEY_THUMBNAIL_IMAGE_ID = "thumbnail_image_id";
        public static final String KEY_FILESIZE = "filesize";
        public static final String KEY_WIDTH = "width";
        public static final String KEY_HEIGHT = "height";

        public ListItem() {}
    }


    /**
     * Process-wide holder for the application context; it stays null until initialize runs, and
     * getAuthority depends on it.
     */
    private static class ContextHolder {
        private static ContextHolder sharedInstance = new ContextHolder();

        public static ContextHolder getInstance() {
            return sharedInstance;
        }

        private Context context;

        public ContextHolder() {
            this.context = null;
        }

        public Context getContext() {
            return this.context;
        }

        public void setContext(Context context) {
            this.context = context;
        }
    }
}
