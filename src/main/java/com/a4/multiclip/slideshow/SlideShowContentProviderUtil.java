/*
 * Wraps the slideshow ContentProvider so callers can create, rename, look up and delete slideshow
 * lists, register images whose thumbnails are stored in a separate table, and add, remove or move
 * list entries. Every method resolves a table URI through contentUri, sometimes with a row id
 * appended, and reaches the provider through the Context's ContentResolver. List entries carry an
 * image_order, and new or moved entries are numbered after the target list's current highest
 * order, which getMaxOrder supplies. Methods that add, remove or move list entries call
 * notifyChange on the affected list's URI so loaders watching that list reload.
 */
package com.a4.multiclip.slideshow;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.slideshow.SlideShowContentProvider;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 写真スライドショーが格納されているContentProviderに対する操作です。
 */
public class SlideShowContentProviderUtil {
  private static final String TAG = SlideShowContentProviderUtil.class.getSimpleName();

  /**
   * Holds only static helpers; the private constructor keeps the class from being instantiated.
   */
  private SlideShowContentProviderUtil() {
  }

  private static Uri contentUri(Context ctx, Class<?> klass) {
    // Table-level URI for the given provider class, used for inserts and for queries that select
    // rows with a where clause.
    return SlideShowContentProvider.getContentUri(ctx, klass);
  }

  private static Uri contentUri(Context ctx, Class<?> klass, long id) {
    Uri uri = SlideShowContentProvider.getContentUri(ctx, klass);
    // Row-level URI: the id is appended as a final path segment so the provider addresses one row,
    // e.g. id 42 gives the table URI followed by /42.
    return ContentUris.withAppendedId(uri, id);
  }

  //
  // ImageList
  //

  /**
   * 写真リストを新規に作成します。
   *
   * @return 写真リストのID
   */
  public static long createSlideShow(Context context, String listName) {
    // 名前が空の場合の処理
    if (TextUtils.isEmpty(listName)) {
      // An empty or null name creates nothing, and -1 is returned in place of a row id.
      return -1;
    }

    ContentValues values = new ContentValues();
    // Creation time is stored in whole seconds, e.g. 12,345 ms becomes 12.
    values.put("created", System.currentTimeMillis() / 1000L);
    values.put("name", listName);
    // A new list starts with no images.
    values.put("image_count", 0);
    Uri uri = contentUri(context, SlideShowContentProvider.ImageList.class);
    ContentResolver cr = context.getContentResolver();
    Uri item = cr.insert(uri, values);

    // The new row's id is read from the last path segment of the URI that insert returns.
    return ContentUris.parseId(item);
  }

  /**
   * 写真リストの名前を変更します。
   *
   * @return 変更が成功した場合は {@code true}、失敗した場合は {@code false}
   */
  public static boolean renameSlideShow(Context context, long listId, String listName) {
    if (TextUtils.isEmpty(listName)) {
      // Empty names are rejected without touching the provider.
      return false;
    }

    ContentValues values = new ContentValues();
    values.put("name", listName);
    Uri uri = contentUri(context, SlideShowContentProvider.ImageList.class, listId);
    ContentResolver cr = context.getContentResolver();
    int count = cr.update(uri, values, null, null);

    // Success means the provider reported at least one updated row; an id with no row gives 0 and
    // so false.
    return count > 0;
  }

  public static SlideShow findSlideShow(Context context, long listId) {
    Uri uri = contentUri(context, SlideShowContentProvider.ImageList.class, listId);
    ContentResolver cr = context.getContentResolver();
    Cursor cursor = cr.query(uri, null, null, null, null);

    // The cursor for the single list row is handed to SlideShow.withCursor, which builds the
    // result from it.
    return SlideShow.withCursor(cursor);
  }

  //
  // Image
  //

  /**
   * 画像を登録します。画像が既に登録されていた場合は上書きされます。
   *
   * @param filename  ファイル名
   * @param digest    キャッシュキーとして使用するダイジェスト
   * @param filesize  ファイルサイズ
   * @param width     実際の画像の幅（サムネイルの幅ではない）
   * @param height    実際の画像の高さ(サムネイルの高さではない)
   * @param thumsnail サムネイル画像のbyte配列
   * @return 画像のID
   */
  public static long createImage(Context context, String filename, String digest,
                                 int filesize, int width, int height, byte[] thumsnail) {

    // Overwrite is on by default, so registering a known digest again refreshes its metadata and
    // thumbnail.
    return createImage(context, true, filename, digest, filesize, width, height, thumsnail);
  }

  /**
   * 画像を登録します。
   *
   * @param overwriteExisting すでにその画像が登録されていた場合に上書きするかどうか
   * @param filename          ファイル名
   * @param digest            キャッシュキーとして使用するダイジェスト
   * @param filesize          ファイルサイズ
   * @param width             実際の画像の幅（サムネイルの幅ではない）
   * @param height            実際の画像の高さ(サムネイルの高さではない)
   * @param thumbnail         サムネイル画像のbyte配列
   * @return 画像のID
   */
  public static long createImage(Context context, boolean overwriteExisting,
                                 String filename, String digest,
                                 int filesize, int width, int height, byte[] thumbnail) {
    // filenameとdigestが空の場合の処理
    if (TextUtils.isEmpty(filename) || TextUtils.isEmpty(digest)) {
      // Both filename and digest are required because digest is the lookup key below; otherwise -1
      // is returned.
      return -1;
    }

    long imageId;
    Uri uri = contentUri(context, SlideShowContentProvider.Image.class);
    ContentValues values = new ContentValues();
    values.put("created", System.currentTimeMillis() / 1000L);
    values.put("filename", filename);
    values.put("digest", digest);
    values.put("filesize", filesize);
    values.put("width", width);
    values.put("height", height);

    // The image row keeps no thumbnail bytes; they go to the Thumbnail table through
    // createThumbnailForImage, keyed by image id.
    values.put("thumbnail", (String) null);

    ContentResolver cr = context.getContentResolver();
    String[] projection = new String[]{"_id"};
    String selection = "digest=?";
    String[] selectionArgs = new String[]{digest};
    // Looks up an existing image with the same digest; only its _id is needed.
    Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);

    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      // The first matching row's id becomes the result whether or not it is overwritten; with
      // overwriteExisting false nothing is written.
      imageId = cursor.getLong(0);
      if (overwriteExisting) {
        values.remove("refcount");
        // refcountはオーバーライドしない
        cr.update(uri, values, selection, selectionArgs);

        // The thumbnail is upserted for an existing image too, so it follows the newly supplied
        // bytes.
        createThumbnailForImage(context, imageId, thumbnail);
      }
    } else {
      // Only a newly inserted image gets refcount 0; the update path never sends refcount.
      values.put("refcount", 0);
      Uri image = cr.insert(uri, values);
      if (image != null) {
        imageId = ContentUris.parseId(image);
        createThumbnailForImage(context, imageId, thumbnail);
      } else {
        // When insert returns no URI, no thumbnail is stored and -1 is returned.
        imageId = -1L;
      }
    }

    // The lookup cursor is closed before returning.
    cursor.close();
    return imageId;
  }

  /**
   * Upserts the one thumbnail row for an image: if a row with this image_id exists, its blob and
   * created time are replaced, otherwise a new row is inserted. Returns the thumbnail row id, or
   * -1 when insert returns no URI.
   */
  private static long createThumbnailForImage(Context context, long imageId, byte[] thumbnail) {
    Uri uri = contentUri(context, SlideShowContentProvider.Thumbnail.class);
    ContentValues values = new ContentValues();
    values.put("created", System.currentTimeMillis() / 1000L);
    values.put("image_id", imageId);
    values.put("image_blob", thumbnail);

    ContentResolver cr = context.getContentResolver();
    String selection = "image_id=?";
    String[] selectionArgs = new String[]{String.valueOf(imageId)};

    long result;
    String[] projection = new String[]{"_id"};

    Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
    if (cursor.getCount() > 0) {
      cursor.moveToFirst();
      result = cursor.getLong(0);

      // image_id is dropped from the update because the selection already fixes it to this image.
      values.remove("image_id");
      cr.update(uri, values, selection, selectionArgs);
    } else {
      Uri item = cr.insert(uri, values);
      if (item != null) {
        result = ContentUris.parseId(item);
      } else {
        result = -1;
      }
    }

    cursor.close();
    return result;
  }

  //
  // ImageListImage
  //
  private static int getMaxOrder(Context context, long listId) {
    // The aggregate projection yields one row whose single column is the highest order in the
    // list.
    String[] projection = new String[]{"MAX(image_order)"};
    String selection = "list_id = ?";
    String[] selectionArgs = new String[]{String.valueOf(listId)};
    String sortOrder = null;

    Uri uri = contentUri(context, SlideShowContentProvider.RawListImage.class);
    Cursor cursor = context
        .getContentResolver()
        .query(uri, projection, selection, selectionArgs, sortOrder);
    cursor.moveToFirst();
    // A list with no entries gives NULL, read as 0, so its first appended entry gets order 1.
    int maxOrder = cursor.isNull(0) ? 0 : cursor.getInt(0);
    cursor.close();
    return maxOrder;
  }

  /**
   * 写真リストにリスト内写真を追加します。
   *
   * @param listId   写真リストのID
   * @param imageIds 写真のID
   * @return 追加されたリスト内写真のID群
   */
  public static long[] addListImage(Context context, long listId, long[] imageIds) {
    if (listId < 0 || imageIds.length == 0) {
      // A negative list id or an empty id array adds nothing and returns null rather than an empty
      // array.
      return null;
    }

    // Orders continue from the current maximum: with max 3 and two images, the new entries get
    // orders 4 and 5.
    long pos = getMaxOrder(context, listId);
    Uri uri = contentUri(context, SlideShowContentProvider.RawListImage.class);
    long[] listImages = new long[imageIds.length];
    int i = 0;
    for (long imageId : imageIds) {
      ContentValues values = new ContentValues();
      values.put("image_id", imageId);
      values.put("list_id", listId);
      values.put("image_order", ++pos);
      ContentResolver cr = context.getContentResolver();
      Uri listimage = cr.insert(uri, values);
      // Each entry's id is taken from its insert URI and stored at the same index as its image id.
      long id = ContentUris.parseId(listimage);
      listImages[i++] = id;
    }

    // listImagesと紐付くLoaderへ通知する
    final ContentResolver cr = context.getContentResolver();
    // The list's own URI is notified so loaders registered on it reload; the inserts above target
    // a different URI.
    cr.notifyChange(contentUri(context, SlideShowContentProvider.ImageList.class, listId), null);

    return listImages;
  }

  /**
   * 写真リストを削除する時のチェック
   */
  private static boolean isDeletableSlideShow(Context ctx, long listId) {
    return true;
  }

  /**
   * 写真リストを削除します。削除できない写真リストは対象から外されます。
   * 
   * @param context
   *          コンテキスト
   * @param listIds
   *          写真リストのID
   * @return 削除を実行した場合は{@code true}、IDが無い場合は {@code false}
   */
  public static boolean deleteSlideShow(Context context, long[] listIds) {
    for (int i = 0; i < listIds.length; i++) {
      if (!isDeletableSlideShow(context, listIds[i])) {
        // 削除できない写真リストが含まれているので、部分削除が必要だ。
        listIds = Arrays.copyOf(listIds, listIds.length);
        for (i = 0; i < listIds.length; i++) {
          if (!isDeletableSlideShow(context, listIds[i])) {
            listIds[i] = 0L;
          }
        }
        break;
      }
    }
    // Returns what _removeSlideShow reports.
    return _removeSlideShow(context, listIds);
  }

  private static boolean _removeSlideShow(Context context, long[] listIds) {
    // Null or empty input deletes nothing and reports false; otherwise true is returned however
    // many rows the delete removed.
    if (listIds == null || listIds.length == 0) {
      return false;
    }
    Uri uri = contentUri(context, SlideShowContentProvider.ImageList.class);

    String[] placeholders = new String[listIds.length];
    String[] selectionArgs = new String[listIds.length];
    for (int i = 0; i < listIds.length; i++) {
      placeholders[i] = "?";
      selectionArgs[i] = String.valueOf(listIds[i]);
    }
    // One placeholder per id keeps the ids out of the SQL text: ids {3, 7} give "_id IN (?,?)"
    // with arguments "3" and "7".
    String selection = "_id IN (" + TextUtils.join(",", placeholders) + ")";
    context.getContentResolver().delete(uri, selection, selectionArgs);

    return true;
  }

  /**
   * 写真リスト内の写真を削除します。
   */
  public static boolean deleteListItem(Context context, long listId, long[] listImageIds) {
    Uri uri = contentUri(context, SlideShowContentProvider.RawListImage.class);

    String[] placeholders = new String[listImageIds.length];
    // Slot 0 holds the list id for list_id=?, so entry ids are shifted by one: list 5 with entries
    // {10, 11} gives arguments "5", "10", "11".
    String[] selectionArgs = new String[listImageIds.length + 1];
    for (int i = 0; i < listImageIds.length; i++) {
      placeholders[i] = "?";
      selectionArgs[i + 1] = String.valueOf(listImageIds[i]);
    }
    selectionArgs[0] = String.valueOf(listId);
    // Matching on list_id as well leaves entries that belong to another list untouched.
    String selection =
        "list_id=? AND _id IN ("
            + TextUtils.join(",", placeholders) + ")";
    context.getContentResolver().delete(uri, selection, selectionArgs);

    // 写真リストと紐付くLoaderへ通知する
    final ContentResolver cr = context.getContentResolver();
    cr.notifyChange(contentUri(context, SlideShowContentProvider.ImageList.class, listId), null);
    return true;
  }

  /**
   * 写真リストの写真を他の写真リストに移動します。
   */
  public static boolean moveListItem(Context context, long from, long dest, long[] listImageIds) {
    Uri uri = contentUri(context, SlideShowContentProvider.RawListImage.class);
    // Moved items are appended after dest's current last order, in the order listImageIds gives them.
    long pos = getMaxOrder(context, dest);

    // All moves go into one batch that applyBatch sends to the provider.
    ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

    String selection = "list_id=? AND _id=?";
    String[] selectionArgs = new String[2];
    // Each update matches an entry by both source list and entry id, so ids that are not in the
    // source list change nothing.
    selectionArgs[0] = String.valueOf(from);
    ContentValues values = new ContentValues();
    values.put("list_id", dest);

    for (int i = 0; i < listImageIds.length; i++) {
      selectionArgs[1] = String.valueOf(listImageIds[i]);
      // With a destination maximum of 4 and three entries, the moved entries get orders 5, 6 and
      // 7.
      values.put("image_order", ++pos);
      ops.add(ContentProviderOperation.newUpdate(uri).withSelection(selection, selectionArgs)
          .withValues(values).build());
    }

    final ContentResolver cr = context.getContentResolver();
    try {
      // On RemoteException or OperationApplicationException the error is logged and false is
      // returned, and neither list is notified.
      cr.applyBatch(SlideShowContentProvider.getAuthority(context), ops);
    } catch (RemoteException e) {
      Log.w(TAG, e);
      return false;
    } catch (OperationApplicationException e) {
      Log.w(TAG, e);
      return false;
    }

    // 移動元と移動先の写真リストのLoaderへ通知する
    cr.notifyChange(contentUri(context, SlideShowContentProvider.ImageList.class, from), null);
    cr.notifyChange(contentUri(context, SlideShowContentProvider.ImageList.class, dest), null);
    return true;
  }

  public static Cursor openCursorForSlideShows(Context context, String[] projection, String selection, String[] selectionArgs) {
    // Sorted by _id, the same order SlideShowIndexFragment's loader uses.
    return context.getContentResolver().query(contentUri(context, SlideShowContentProvider.ImageList.class), projection, selection, selectionArgs, "_id");
  }
}
