/*
 * Keeps a local SQLite database holding the lowercased username of the logged-in user and a queue
 * of serialized notifications per user, each stamped with its creation time in seconds. A single
 * shared instance is created on the first getInstance call; this opens a writable database and
 * deletes rows older than a 24-hour window. queueNotification inserts one row per notification.
 * getNotificationsForUser reads the user's rows inside the window oldest first, decodes each by
 * its stored type, then deletes all of that user's rows. Usernames are lowercased with Locale.US
 * on every write and every notification lookup, so matching ignores case.
 */
package com.eldevan.genesis.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.api.models.HootNotification;
import com.eldevan.genesis.app.api.models.NotificationType;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class NotificationsDb {
	private static final HootLogger Log = HootLogger.forClass(NotificationsDb.class);
			
	// Single shared instance.
	private static volatile NotificationsDb INSTANCE = null;
	
	/**
	 * Together these give a window of 86,400 seconds. Older rows are skipped on read and deleted
	 * when the instance is created.
	 */
	private static final int expiryValue = 24;
	private static final TimeUnit expiryUnits = TimeUnit.HOURS;
	
	private final SQLiteDatabase database;
	
	/**
	 * getInstance passes the application context, so the singleton does not hold on to an
	 * Activity.
	 */
	private NotificationsDb(Context context) {
		database = new Helper(context).getWritableDatabase();
		prune();
	}
	
	/**
	 * Being synchronized makes the null check and the creation atomic, so concurrent first callers
	 * share one instance.
	 */
	public static synchronized NotificationsDb getInstance(Context context) {
	    if(INSTANCE == null) {
	        INSTANCE = new NotificationsDb(context.getApplicationContext());
	    }
	    return INSTANCE;
	}
	
	public Optional<String> getLoweredLoggedInUsername() {
		Cursor cursor = database.query(Helper.LOGGEDIN_TABLE, new String[] { Helper.LOGGEDIN_USERNAME }, null, null, null, null, null);
		try {
			cursor.moveToFirst();
			int numRows = cursor.getCount();
			// More than one row breaks the single-user rule that setLoggedInUsername keeps, and is
			// reported by throwing.
			if(numRows > 1) {
				throw new RuntimeException(String.format("Expected to find at most one row in %s table.  Got %d!", Helper.LOGGEDIN_TABLE, numRows));
			} else if(numRows == 0) {
				return Optional.absent();
			}
			return Optional.of(cursor.getString(cursor.getColumnIndexOrThrow(Helper.LOGGEDIN_USERNAME)));
		} finally {
			cursor.close();
		}
	}
	
	public void setLoggedInUsername(String username) {
		// Deleting first keeps the table at one row. If insertOrThrow then throws, the previous
		// username is already gone.
		clearLoggedInUsername();
		ContentValues values = new ContentValues();
		values.put(Helper.LOGGEDIN_USERNAME, username.toLowerCase(Locale.US));
		final long rowId = database.insertOrThrow(Helper.LOGGEDIN_TABLE, null, values);
		Log.d(String.format("Inserted new row (%d) for username %s", rowId, username));
	}
	
	public void clearLoggedInUsername() {
		int rowsDeleted = database.delete(Helper.LOGGEDIN_TABLE, null, null);
		Log.d(String.format("Deleted %d rows when clearing logged-in username", rowsDeleted));
	}
	
	/**
	 * Synchronized with queueNotification on this instance, so an insert cannot fall between this
	 * method's read and its delete.
	 */
	public synchronized List<HootNotification> getNotificationsForUser(String username) {
		String usernameLowered = username.toLowerCase(Locale.US);
		// Selects rows with timestamp_s at or after the cutoff, oldest first. For example, at now
		// = 1,000,000 s the cutoff is 913,600.
		Cursor cursor = database.query(Helper.NOTIFICATIONS_TABLE, new String[] { Helper.NOTIFICATIONS_DATA, Helper.NOTIFICATIONS_NOTIFICATION_TYPE}, 
				String.format(Locale.US, "%s = ? AND %s >= ?", Helper.NOTIFICATIONS_USERNAME, Helper.NOTIFICATIONS_TIMESTAMP_S), new String[] { usernameLowered, Long.toString(getLastValidTimestamp()) }, 
				null, null, String.format("%s ASC", Helper.NOTIFICATIONS_TIMESTAMP_S));
		try {
			// moveToFirst positions the do-while below on the first row, and the zero check keeps
			// it from reading an empty cursor.
			cursor.moveToFirst();
			int numRows = cursor.getCount();
			if(numRows == 0){ 
				Log.d("Found no queued notifications for: " + username);
				return Collections.emptyList();
			}
			
			final List<HootNotification> queuedNotifications = Lists.newArrayList();
			do  {
				final String serializedHootNotification = cursor.getString(cursor.getColumnIndexOrThrow(Helper.NOTIFICATIONS_DATA));
				NotificationType notificationType = NotificationType.fromVal(cursor.getString(cursor.getColumnIndexOrThrow(Helper.NOTIFICATIONS_NOTIFICATION_TYPE)));
				try {
					// A row that fails to decode is logged and skipped, but it is still removed by
					// the delete below.
					HootNotification hootNotification = HootNotification.fromJson(serializedHootNotification, notificationType.getNotificationClass());
					queuedNotifications.add(hootNotification);
				} catch(Exception e) {
					Log.e("Couldn't decode notification JSON: " + serializedHootNotification);
				}
			} while(cursor.moveToNext());
			
			// The delete that follows removes every row for this user, including expired and
			// undecodable ones, so each row is returned at most once.
			Log.d("Found " + queuedNotifications.size() + " valid queued notifications for: " + username);

			// Clear invalid notifications that we found, too.
			int rowsDeleted = database.delete(Helper.NOTIFICATIONS_TABLE, 
					String.format(Locale.US, "%s = ?", Helper.NOTIFICATIONS_USERNAME), new String[] { usernameLowered });
			Log.d("Deleted " + rowsDeleted + " rows for username's queued notifications: " + username );
			
			// Return the ones that we found.
			return Collections.unmodifiableList(queuedNotifications);
		} finally {
			cursor.close();
		}
	}
	
	public synchronized void queueNotification(HootNotification hootNotification, Bundle extras) {
		// Lowercased to match the lookup in getNotificationsForUser.
		final String targetUsername = hootNotification.getTargetUsername().toLowerCase(Locale.US);
		final NotificationType notificationType = hootNotification.getNotificationType();
		// The stored data is the JSON of the extras Bundle. On read it is decoded with the class
		// taken from the stored notification type.
		final String serializedNotification = HootNotification.serializeAsJson(extras);
		// Milliseconds are truncated to whole seconds, so 1,500,999 ms is stored as 1,500.
		final long timestampS = (hootNotification.getCreatedDate().getTime() / 1000);
		
		ContentValues values = new ContentValues();
		values.put(Helper.NOTIFICATIONS_USERNAME, targetUsername);
		values.put(Helper.NOTIFICATIONS_NOTIFICATION_TYPE, notificationType.getVal());
		values.put(Helper.NOTIFICATIONS_DATA, serializedNotification);
		values.put(Helper.NOTIFICATIONS_TIMESTAMP_S, timestampS);
		final long rowId = database.insertOrThrow(Helper.NOTIFICATIONS_TABLE, null, values);
		Log.d(String.format("Inserted new row (%d) for notification: %s", rowId, hootNotification));	 
	}
	
	private long getLastValidTimestamp() {
		long nowS = new Date().getTime() / 1000;
		// A row stamped exactly at the cutoff is still read, because reads use >= while prune uses
		// <.
		return nowS - expiryUnits.toSeconds(expiryValue);
	}
	
	/**
	 * Called only from the constructor, so expired rows stay until a new instance is created,
	 * though reads already skip them.
	 */
	private void prune() {
		long lastValidTimestamp = getLastValidTimestamp();
		int rowsDeleted = database.delete(Helper.NOTIFICATIONS_TABLE, String.format("%s < ?", Helper.NOTIFICATIONS_TIMESTAMP_S), 
				new String[] { Long.toString(lastValidTimestamp) });
		Log.d(String.format("Deleted %d notification rows older than timestamp %d", rowsDeleted, lastValidTimestamp));
	}
	
	/**
	 * SQLiteOpenHelper calls onCreate on first open and onUpgrade when DATABASE_VERSION is above
	 * the stored version.
	 */
	private static class Helper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "notifications.db";
		/**
		 * Raising this drops and rebuilds both tables, losing all queued notifications and the
		 * logged-in username.
		 */
		private static final int DATABASE_VERSION = 2;
		
		private static final String LOGGEDIN_TABLE = "loggedin";
		private static final String LOGGEDIN_USERNAME = "username";
		
		private static final String NOTIFICATIONS_TABLE = "notifications";
		private static final String NOTIFICATIONS_USERNAME = "username";
		private static final String NOTIFICATIONS_NOTIFICATION_TYPE = "notification_type";
		private static final String NOTIFICATIONS_DATA = "data";
		private static final String NOTIFICATIONS_TIMESTAMP_S = "timestamp_s";
	
		public Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		private static void execSQL(SQLiteDatabase db, String sql) {
			Log.d("SQL: " + sql);
			db.execSQL(sql);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The loggedin table has no key, so keeping it to one row is left to
			// setLoggedInUsername.
			execSQL(db, String.format("CREATE TABLE %s", LOGGEDIN_TABLE) + String.format("(%s TEXT NOT NULL);", 
					LOGGEDIN_USERNAME));
			
			execSQL(db, String.format("CREATE TABLE %s", NOTIFICATIONS_TABLE) + String.format("(%s TEXT NOT NULL, ", 
					NOTIFICATIONS_NOTIFICATION_TYPE) + String.format("%s TEXT NOT NULL, ", 
							NOTIFICATIONS_USERNAME) + String.format("%s TEXT NOT NULL, ",  
									NOTIFICATIONS_DATA) + String.format("%s INTEGER NOT NULL);",  
											NOTIFICATIONS_TIMESTAMP_S));
				
			// Indexes the username column used by the lookup and delete in
			// getNotificationsForUser.
			execSQL(db, String.format("CREATE INDEX %s_%s ON %s (%s);", NOTIFICATIONS_TABLE, NOTIFICATIONS_USERNAME, 
					NOTIFICATIONS_TABLE, NOTIFICATIONS_USERNAME));
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(String.format("Upgrading database from version %d to %d, which will destroy all old data",
					oldVersion, newVersion));
			// Drops both tables whatever oldVersion is, then rebuilds them through onCreate.
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", LOGGEDIN_TABLE));
			db.execSQL(String.format("DROP TABLE IF EXISTS %s", NOTIFICATIONS_TABLE));
			onCreate(db);
		}
	}
}
