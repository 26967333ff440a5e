/*
 * Caches JSON response strings by string key in a single-table SQLite database, reached through
 * one lazily created instance that holds the writable handle. insertOrUpdate writes on an
 * AsyncTask and replaces any row with the same key. fetchValue, by contrast, reads on the caller's
 * thread. Because the write is asynchronous, a fetchValue that follows insertOrUpdate right away
 * may still see the previous value or none. clear also runs on the caller's thread, so a write
 * still pending in the background can land after it.
 */
package com.eldevan.genesis.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Locale;

/**
 * Stores cached json responses by cache key.
 */
public final class ResponseCacheDb {
    private static final HootLogger Log = HootLogger.forClass(ResponseCacheDb.class);
    private static volatile ResponseCacheDb INSTANCE = null;

    private final SQLiteDatabase database;

    private ResponseCacheDb(final Context context) {
        database = new Helper(context).getWritableDatabase();
    }

    /**
     * Synchronized so concurrent first calls build one instance; the application context is kept
     * instead of the caller's.
     */
    public static synchronized ResponseCacheDb getInstance(final Context context) {
        if (INSTANCE == null) {
            // don't keep references to the context around
            INSTANCE = new ResponseCacheDb(context.getApplicationContext());
        }
        return INSTANCE;
    }

    public void clear() {
        final int numRowsDeleted = database.delete(Helper.RESPONSE_TABLE, null, null);
        Log.d("Deleted " + numRowsDeleted + " rows when clearing the ResponseCacheDb");
    }

    /**
     * The null checks run on the caller's thread, so a bad argument fails at the call site and not
     * inside the background task.
     */
    public void insertOrUpdate(final String key, final String json) {
        Preconditions.checkNotNull(key);
        Preconditions.checkNotNull(json);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                final ContentValues values = new ContentValues();
                values.put(Helper.RESPONSE_KEY, key);
                values.put(Helper.RESPONSE_JSON, json);

                // Because cachekey is the primary key, CONFLICT_REPLACE removes an existing row
                // with the same key and inserts the new one. The returned row id is -1 if the
                // insert fails.
                final long rowId = database.insertWithOnConflict(
                        Helper.RESPONSE_TABLE,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
                Log.d(String.format("Inserted or modified row (%d) for cache key %s", rowId, key));
                return null;
            }
        }.execute();
    }

    /**
     * @param key cache key associated with the value
     * @return the corresponding json string, or absent
     */
    public Optional<String> fetchValue(final String key) {
        // The key is bound as a parameter and must match exactly; there is no expiry, so a stored
        // value is returned until it is replaced or cleared.
        final Cursor cursor = database.query(
                Helper.RESPONSE_TABLE,
                new String[]{Helper.RESPONSE_JSON},
                String.format(Locale.US, "%s = ?", Helper.RESPONSE_KEY),
                new String[]{key},
                null,
                null,
                null);
        try {
            cursor.moveToFirst();
            final int numRows = cursor.getCount();
            if (numRows > 1) {
                // cachekey is the primary key, so more than one row means the table no longer
                // matches the schema.
                throw new RuntimeException(String.format("Expected to find at most one row in %s table.  Got %d!", Helper.RESPONSE_TABLE, numRows));
            } else if (numRows == 0) {
                Log.d(String.format(Locale.US, "Cache key %s not present", key));
                return Optional.absent();
            }
            final String json = cursor.getString(cursor.getColumnIndexOrThrow(Helper.RESPONSE_JSON));
            Log.d(String.format(Locale.US, "Found data of length %d for cache key %s", json.length(), key));
            return Optional.of(json);
        } finally {
            cursor.close();
        }
    }

    /**
     * Private, with private constants, so only ResponseCacheDb touches the schema.
     */
    private static class Helper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "responsecache.db";
        // IMPORTANT: ensure this is incremented when any schema change happens, otherwise
        // new columns, index changes, etc. will not trigger the create table logic
        private static final int DATABASE_VERSION = 1;
        private static final String RESPONSE_TABLE = "responses";
        private static final String RESPONSE_KEY = "cachekey";
        private static final String RESPONSE_JSON = "json";

        public Helper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private static void execSQL(final SQLiteDatabase db, final String sql) {
            Log.d("SQL: " + sql);
            db.execSQL(sql);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The TEXT PRIMARY KEY on cachekey is the uniqueness that the replace-on-conflict
            // write depends on.
            execSQL(db, String.format("CREATE TABLE %s", RESPONSE_TABLE)
                    + String.format("(%s TEXT PRIMARY KEY, ", RESPONSE_KEY)
                    + String.format("%s TEXT NOT NULL);", RESPONSE_JSON));
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Dropping the table on any version change empties the cache, and later fetches return
            // absent until responses are stored again.
            Log.w(String.format("Upgrading database from version %d to %d, which will destroy all old data", oldVersion, newVersion));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", RESPONSE_TABLE));
            onCreate(db);
        }
    }
}
