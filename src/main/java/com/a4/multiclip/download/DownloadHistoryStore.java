/*
 * Stores download records in one SQLite table and keeps that table within a size limit. open
 * builds or upgrades the schema through OpenHelper and wraps the writable database. save inserts a
 * download or updates it, depending on its persistent id. fetchAll reads the newest rows up to the
 * capacity, turns each row into a Download through the CursorValues adapter, and returns them
 * oldest first. trim deletes every row beyond the capacity, ordered by created_at, and reports the
 * count to an optional callback. fetchAll and trim use the same capacity value.
 */
package com.a4.multiclip.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadHistoryStore {
	public static String TAG = "DownloadHistoryStore";

	private static final String TABLE_NAME = "history";

	/**
	 * The default of 50 applies until setCapacity is called, and it is the LIMIT in both fetchAll
	 * and trim.
	 */
	private int capacity = 50;
	private DidTrimEntriesCallback didTrimEntriesCallback;

	/**
	 * Values is a ContentValues compatible interface (but not extending it.)
	 */
	public interface Values {
		boolean containsKey(String key);
		byte[] getAsByteArray(String key);
		Double getAsDouble(String key);
		Float getAsFloat(String key);
		Integer getAsInteger(String key);
		Long getAsLong(String key);
		String getAsString(String key);
	}

	/**
	 * trim calls this on the caller's thread, and only when at least one row was deleted.
	 */
	public static interface DidTrimEntriesCallback {
		public void downloadHistoryStoreDidTrimEntries(DownloadHistoryStore store, int numberOfObjectsTrimmed);
	}

	/**
	 * getWritableDatabase runs OpenHelper.onCreate on a new database or onUpgrade when the stored
	 * version is lower, so this call can do disk work.
	 */
	public static DownloadHistoryStore open(Context ctx) {
		OpenHelper helper = new OpenHelper(ctx);
		SQLiteDatabase db = helper.getWritableDatabase();
		return new DownloadHistoryStore(db);
	}

	// -- Android SQLite-specific private methods

	private SQLiteDatabase db;

	private DownloadHistoryStore() {
		this(null);
	}

	private DownloadHistoryStore(SQLiteDatabase db) {
		this.db = db;
	}

	// -- Public API

	public void close() {
		db.close();
	}

	public int getCapacity() {
		return capacity;
	}

	public DownloadHistoryStore setCapacity(int capacity) {
		// Clamps the value to the range 10..1000: setCapacity(5) gives 10, setCapacity(5000) gives
		// 1000, and setCapacity(200) keeps 200.
		this.capacity = Math.min(1000, Math.max(10, capacity));
		Log.d(TAG, "set capacity to " + getCapacity());
		return this;
	}

	public DidTrimEntriesCallback didTrimEntriesCallback() {
		return didTrimEntriesCallback;
	}

	public DownloadHistoryStore setDidTrimEntriesCallback(DidTrimEntriesCallback callback) {
		this.didTrimEntriesCallback = callback;
		return this;
	}

	public List<Download> fetchAll() {
		// Reads all columns newest first, limited to the capacity, so only rows that trim would
		// keep are returned.
		Cursor cursor = db.query(false, TABLE_NAME, null, null, null, null, null, KEY_CREATED_AT + " DESC", "" + getCapacity());
		List<Download> result = new ArrayList<Download>();
		while (cursor.moveToNext()) {
			Values values = new CursorValues(cursor);
			Download download = Download.fromValues(values);
			// Rows for which Download.fromValues returns null are skipped rather than added as
			// null entries.
			if (download != null) {result.add(download);}
		}
		cursor.close();
		// The query returns the newest row first, so reversing puts the oldest first, which is the
		// order the manager's history uses.
		Collections.reverse(result);
		return result;
	}

	public void save(Download download) {
		Long storeId = download.getPersistentId();
		// A null persistent id means the download has never been inserted.
		if (storeId == null) {
			insert(download);
		} else {
			update(storeId, download);
		}
	}

	private void insert(Download download) {
		ContentValues values = download.toContentValues();
		long result = db.insert(TABLE_NAME, null, values);
		// insert returns -1 on failure; the id then stays null, so the next save tries an insert
		// again.
		if (result != -1) {
			download.setPersistentId(result);
		}
	}

	private void update(long storeId, Download download) {
		ContentValues values = download.toContentValues();
		values.remove(KEY_ID); // the id column itself is not updated
		int rowsAffected = db.update(TABLE_NAME, values, "id = ?", new String[] { ""+storeId });
		// A mismatch is only logged; for example, a row that trim already deleted gives 0 and the
		// values are not written.
		if (rowsAffected != 1) {
			Log.w(TAG, "unexpected number of rows affected: " + rowsAffected);
		}
	}

	public boolean delete(Download download) {
		boolean result = false;
		Long storeId = download.getPersistentId();
		// A download that was never stored returns false without touching the database.
		if (storeId != null) {
			int rowsAffected = db.delete(TABLE_NAME, "id = ?", new String[]{"" + storeId});
			result = rowsAffected == 1;
		}
		return result;
	}

	public void trim() {
		// Keeps the capacity newest ids and deletes the rest: with 60 rows and a capacity of 50,
		// the 10 oldest go and the callback receives 10.
		String whereClause = "id NOT IN (SELECT id FROM " + TABLE_NAME + " ORDER BY " + KEY_CREATED_AT + " DESC LIMIT " + getCapacity() + ")";
		int rowsAffected = db.delete(TABLE_NAME, whereClause, null);
		Log.d(TAG, "deleted " + rowsAffected + " records");
		if (rowsAffected > 0 && didTrimEntriesCallback != null) {
			didTrimEntriesCallback.downloadHistoryStoreDidTrimEntries(this, rowsAffected);
		}
	}

	// -- KEY names

	public static final String KEY_ID = "id";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_SAVED_PATH = "saved_path";
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_RESOURCE_URI = "resource_uri";
	public static final String KEY_RELITEM_PAGE_URI = "relitem_page_uri";
	public static final String KEY_STATUS = "status";
	public static final String KEY_RECEIVED_LENGTH = "length";
	public static final String KEY_ERROR_CODE = "error_code";
	public static final String KEY_MEDIA_TYPE = "media_type";
	public static final String KEY_CONTENT_TYPE = "content_type";

	// -- Implementation details

	static class OpenHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "download";
		/**
		 * A new version number needs a matching case in up, or onUpgrade throws.
		 */
		private static final int DATABASE_VERSION = 2;

		/**
		 * New databases get the version-2 schema at once, including relitem_page_uri, so up never
		 * runs for them.
		 */
		private static final String TABLE_CREATE =
				"CREATE TABLE " + TABLE_NAME + " ("
						+ KEY_ID + " INTEGER PRIMARY KEY NOT NULL,"
						+ KEY_CREATED_AT + " REAL NOT NULL,"
						+ KEY_RESOURCE_URI + " STRING NOT NULL,"
						+ KEY_DISPLAY_NAME + " STRING,"
						+ KEY_STATUS + " INTEGER NOT NULL DEFAULT 0,"
						+ KEY_RECEIVED_LENGTH + " INTEGER NOT NULL DEFAULT -1,"
						+ KEY_ERROR_CODE + " INTEGER NOT NULL DEFAULT 0,"
						+ KEY_SAVED_PATH + " STRING,"
						+ KEY_MEDIA_TYPE + " STRING,"
						+ KEY_CONTENT_TYPE + " STRING,"
						+ KEY_RELITEM_PAGE_URI + " STRING"
						+ ")";

		/**
		 * Indexes the ORDER BY created_at used by fetchAll and trim.
		 */
		private static final String[] INDEXES_CREATE = {
				"CREATE INDEX history_created_at_index ON history (created_at)"
		};

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		private void createIndexes(SQLiteDatabase db) {
			for (String sql : INDEXES_CREATE) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// The table and its index are created in one transaction, so a failure leaves neither.
			transaction(db, new TransactionBlock() {
				@Override
				public void run(SQLiteDatabase db) {
					db.execSQL(TABLE_CREATE);
					createIndexes(db);
				}
			});
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			transaction(db, new TransactionBlock() {
				@Override
				public void run(SQLiteDatabase db) {
					// Applies one migration step per version: going from 1 to 3 would run up(1,2)
					// and then up(2,3), all in one transaction.
					for (int i = oldVersion; i < newVersion; ++i) {
						up(db, i, i + 1);
					}
				}
			});
		}

		interface TransactionBlock {
			void run(SQLiteDatabase db);
		}

		/**
		 * Commits only if the block returns normally; if it throws, endTransaction rolls back and
		 * the exception propagates.
		 */
		private void transaction(SQLiteDatabase db, TransactionBlock block) {
			db.beginTransaction();
			try {
				block.run(db);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		// Migrations

		private void up(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only single-step migrations are accepted, and any target version without a case
			// throws, which aborts the upgrade.
			if (oldVersion + 1 != newVersion) { throw new RuntimeException("DUH"); }
			switch (newVersion) {
				case 2:
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + KEY_RELITEM_PAGE_URI + " STRING");
					return;
				default: throw new RuntimeException("DUH");
			}
		}
	}

	/**
	 * Each getter reads the cursor's current row, so this wrapper is meaningful only until the
	 * cursor moves or closes; a column missing from the cursor gives null rather than an
	 * exception.
	 */
	static class CursorValues implements Values {
		private Cursor cursor;
		private CursorValues() {
			this(null);
		}
		CursorValues(Cursor cursor) {
			this.cursor = cursor;
		}

		@Override
		public boolean containsKey(String key) {
			int index = cursor.getColumnIndex(key);
			return index >= 0;
		}

		@Override
		public byte[] getAsByteArray(String key) {
			byte[] result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getBlob(index);
			}
			return result;
		}

		@Override
		public Double getAsDouble(String key) {
			Double result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getDouble(index);
			}
			return result;
		}

		@Override
		public Float getAsFloat(String key) {
			Float result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getFloat(index);
			}
			return result;
		}

		@Override
		public Integer getAsInteger(String key) {
			Integer result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getInt(index);
			}
			return result;
		}

		@Override
		public Long getAsLong(String key) {
			Long result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getLong(index);
			}
			return result;
		}

		@Override
		public String getAsString(String key) {
			String result = null;
			int index = cursor.getColumnIndex(key);
			if (index >= 0) {
				result = cursor.getString(index);
			}
			return result;
		}
	}
}
