/*
 * Persists pending API calls of five kinds in one SQLite table, each row holding the call as JSON
 * text, a call type equal to the class's simple name, the queue time in seconds and an optional
 * last-attempt time. Callers queue a call and get back its row id. Later they either fetch every
 * call of one type, oldest row first, with its date and row id, or fetch one call by id. Once a
 * call is handled they delete its row, or overwrite its JSON and stamp the last attempt to keep it
 * for a retry. One lazily created instance owns the writable database handle and the ObjectMapper
 * used by every method.
 */
package com.eldevan.genesis.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.db.queue.QueuedAction;
import com.eldevan.genesis.app.db.queue.QueuedActionMark;
import com.eldevan.genesis.app.db.queue.QueuedApiCall;
import com.eldevan.genesis.app.db.queue.QueuedLogEventsFlush;
import com.eldevan.genesis.app.db.queue.QueuedNudge;
import com.eldevan.genesis.app.db.queue.QueuedStatsFlush;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Queued API calls get saved in this db as json, keyed by call type.
 */
public final class QueuedApiCallDb {
    private static final HootLogger Log = HootLogger.forClass(QueuedApiCallDb.class);
    private static volatile QueuedApiCallDb INSTANCE = null;

    private final SQLiteDatabase database;
    private final ObjectMapper objectMapper;

    private QueuedApiCallDb(final Context context) {
        // getWritableDatabase may create or upgrade the database file through Helper, so the first
        // getInstance call does that disk work on the calling thread.
        database = new Helper(context).getWritableDatabase();
        objectMapper = new ObjectMapper();
    }

    /**
     * The method is synchronized, so concurrent first calls still build only one instance and one
     * database handle.
     */
    public static synchronized QueuedApiCallDb getInstance(final Context context) {
        if (INSTANCE == null) {
            // don't keep references to the context around
            INSTANCE = new QueuedApiCallDb(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * A null where clause deletes every row of every call type, including calls that were
     * requeued.
     */
    public void clear() {
        final int numRowsDeleted = database.delete(Helper.QUEUEDCALLS_TABLE, null, null);
        Log.d("Deleted " + numRowsDeleted + " rows when clearing the QueuedApiCallDb");
    }

    /**
     * Each queue method returns the new row id, which is the key later passed to
     * fetchQueuedApiCallById, clearQueuedApiCall and requeueApiCall.
     */
    public long queueStatsFlush(final QueuedStatsFlush queuedStatsFlush) {
        return queueApiCall(queuedStatsFlush);
    }

    public long queueLogEventsFlush(final QueuedLogEventsFlush queuedLogEventsFlush) {
        return queueApiCall(queuedLogEventsFlush);
    }

    public long queueCreatedAction(final QueuedAction queuedAction) {
        return queueApiCall(queuedAction);
    }

    public long queueNudge(final QueuedNudge queuedNudge) {
        return queueApiCall(queuedNudge);
    }

    public long queueActionMark(final QueuedActionMark queuedActionMark) {
        return queueApiCall(queuedActionMark);
    }

    /**
     * The fetch methods return only rows of the matching type, in ascending row id (insertion)
     * order, and leave out rows whose JSON cannot be parsed.
     */
    public Collection<QueuedApiCallWithDateAndRowId<QueuedStatsFlush>> fetchQueuedStatsFlushes() {
        return fetchAllQueuedCallsWithDate(QueuedStatsFlush.class);
    }

    public Collection<QueuedApiCallWithDateAndRowId<QueuedLogEventsFlush>> fetchQueuedLogEventsFlushes() {
        return fetchAllQueuedCallsWithDate(QueuedLogEventsFlush.class);
    }

    public Collection<QueuedApiCallWithDateAndRowId<QueuedAction>> fetchQueuedActions() {
        return fetchAllQueuedCallsWithDate(QueuedAction.class);
    }

    public Collection<QueuedApiCallWithDateAndRowId<QueuedNudge>> fetchQueuedNudges() {
        return fetchAllQueuedCallsWithDate(QueuedNudge.class);
    }

    public Collection<QueuedApiCallWithDateAndRowId<QueuedActionMark>> fetchQueuedActionMarks() {
        return fetchAllQueuedCallsWithDate(QueuedActionMark.class);
    }

    private <V extends QueuedApiCall> List<QueuedApiCallWithDateAndRowId<V>> fetchAllQueuedCallsWithDate(final Class<V> valueClass) {
        // The query reads every row of the table, and the type filter is applied in the loop
        // below, so the loop visits all queued calls of every type.
        final Cursor cursor = database.query(
                Helper.QUEUEDCALLS_TABLE,
                new String[]{Helper.QUEUEDCALLS_ID, Helper.QUEUEDCALLS_JSON, Helper.QUEUEDCALLS_TYPE, Helper.QUEUEDCALLS_QUEUETIME_S},
                null,
                null,
                null,
                null,
                Helper.QUEUEDCALLS_ID + " ASC");
        // This string must equal what queueApiCall stored, which holds because both come from
        // queuedApiCallClassToCallType.
        final String targetCallType = queuedApiCallClassToCallType(valueClass);
        final List<QueuedApiCallWithDateAndRowId<V>> queuedCalls = Lists.newArrayList();
        try {
            cursor.moveToFirst();
            // moveToFirst on an empty cursor leaves no current row, so the count check keeps the
            // do-while body from reading one.
            if (cursor.getCount() > 0) {
                do {
                    final String callType = cursor.getString(cursor.getColumnIndexOrThrow(Helper.QUEUEDCALLS_TYPE));
                    if (!targetCallType.equals(callType)) {
                        // In a do-while, continue jumps to the moveToNext condition, so skipped
                        // rows still advance the cursor.
                        continue;
                    }
                    final String json = cursor.getString(cursor.getColumnIndexOrThrow(Helper.QUEUEDCALLS_JSON));
                    final long queueTimeS = cursor.getLong(cursor.getColumnIndexOrThrow(Helper.QUEUEDCALLS_QUEUETIME_S));
                    final long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(Helper.QUEUEDCALLS_ID));
                    final V apiCall;
                    try {
                        apiCall = jsonDeserialize(json, valueClass);
                    } catch (IOException e) {
                        Log.e("Couldn't deserialize json for class " + valueClass + ". Json: " + json);
                        // An unparsable row is only logged and skipped; it stays in the table and
                        // is skipped again on every later fetch.
                        continue;
                    }
                    queuedCalls.add(new QueuedApiCallWithDateAndRowId<V>(
                            apiCall,
                            Utils.secondsTimestampToDate(queueTimeS),
                            rowId));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even when getColumnIndexOrThrow or another step throws.
            cursor.close();
        }
        return queuedCalls;
    }

    /**
     * @param queuedId row id of the queued call
     * @return the queued API call or Optional.absent() if not present
     */
    public <V extends QueuedApiCall> Optional<V> fetchQueuedApiCallById(
            final long queuedId,
            final Class<V> queuedApiCallClass) {
        // The stored call type is not checked here; the row's JSON is parsed as queuedApiCallClass
        // whatever type it was queued under.
        final Cursor cursor = database.query(
                Helper.QUEUEDCALLS_TABLE,
                new String[]{Helper.QUEUEDCALLS_JSON},
                String.format(Locale.US, "%s = ?", Helper.QUEUEDCALLS_ID),
                new String[]{Long.toString(queuedId)},
                null,
                null,
                null);
        try {
            cursor.moveToFirst();
            final int numRows = cursor.getCount();
            // id is the primary key, so more than one row is treated as a broken invariant and
            // raised rather than picking one.
            if (numRows > 1) {
                throw new RuntimeException(String.format(
                        "Expected to find at most one row in table %s for id %d.  Got %d!",
                        Helper.QUEUEDCALLS_TABLE,
                        queuedId,
                        numRows));
            } else if (numRows == 0) {
                return Optional.absent();
            }
            final String json = cursor.getString(cursor.getColumnIndexOrThrow(Helper.QUEUEDCALLS_JSON));
            final V queuedApiCall;
            try {
                queuedApiCall = jsonDeserialize(json, queuedApiCallClass);
            } catch (IOException e) {
                Log.e("Couldn't deserialize json: " + json);
                // A parse failure returns absent just like a missing row, so callers cannot tell
                // the two cases apart.
                return Optional.absent();
            }
            return Optional.of(queuedApiCall);
        } finally {
            cursor.close();
        }
    }

    /**
     * The type is the simple class name, for example QueuedNudge.class gives "QueuedNudge";
     * renaming a class leaves rows queued under the old name unmatched by every fetch.
     */
    private static String queuedApiCallClassToCallType(final Class<? extends QueuedApiCall> queuedApiCallClass) {
        return queuedApiCallClass.getSimpleName();
    }

    /**
     * Serialization failure is raised as a RuntimeException and nothing is inserted; lastattempt
     * is left null until requeueApiCall sets it.
     */
    private long queueApiCall(final QueuedApiCall queuedApiCall) {
        final ContentValues values = new ContentValues();
        try {
            values.put(Helper.QUEUEDCALLS_JSON, jsonSerialize(queuedApiCall));
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't serialize queuedApiCall: " + queuedApiCall, ex);
        }
        // getClass is the runtime class, so a subclass instance is stored under its own simple
        // name, not its parent's.
        values.put(Helper.QUEUEDCALLS_TYPE, queuedApiCallClassToCallType(queuedApiCall.getClass()));
        // Milliseconds are truncated to whole seconds, for example 5999 ms becomes 5.
        values.put(Helper.QUEUEDCALLS_QUEUETIME_S, new Date().getTime() / 1000);

        // insertOrThrow raises an SQLException on failure instead of returning -1, so a returned
        // id always names a real row.
        final long rowId = database.insertOrThrow(Helper.QUEUEDCALLS_TABLE, null, values);
        Log.d(String.format(Locale.US, "Inserted new row (%d) for created queuedApiCall of type: %s", rowId, queuedApiCall.getClass().getSimpleName()));
        return rowId;
    }

    /**
     * The where clause gets one placeholder per id and binds the ids as strings, for example ids 4
     * and 9 give "id IN (?,?)" with arguments "4" and "9". An empty collection is skipped because
     * "IN ()" is not valid SQL.
     */
    private void clearQueuedApiCalls(final Collection<Long> queuedIds) {
        if (!queuedIds.isEmpty()) {
            // Lists.transform returns a lazy view; toArray below turns it into the bound argument
            // array.
            final List<String> queuedIdStrings = Lists.transform(Lists.newArrayList(queuedIds), new Function<Long, String>() {
                @Override
                public String apply(final Long queuedId) {
                    return Long.toString(queuedId);
                }
            });
            final String[] whereParameters = new String[queuedIdStrings.size()];
            Arrays.fill(whereParameters, "?");
            final int numDeleted = database.delete(
                    Helper.QUEUEDCALLS_TABLE,
                    String.format(Locale.US,
                            "%s IN (%s)",
                            Helper.QUEUEDCALLS_ID,
                            Joiner.on(",").join(whereParameters)),
                    queuedIdStrings.toArray(new String[queuedIdStrings.size()]));
            // numDeleted can be lower than the id count when ids are duplicated or already
            // removed.
            Log.d(String.format(Locale.US, "Deleted %d rows for %d queued ids", numDeleted, queuedIdStrings.size()));
        }
    }

    public void clearQueuedApiCall(final long queuedId) {
        // Deleting an id that is absent is not an error; the log just reports zero rows.
        clearQueuedApiCalls(ImmutableList.of(queuedId));
    }

    /**
     * Only the JSON and lastattempt change, so type, queue time and row id stay the same and the
     * call keeps its place in fetch order. An id with no row updates zero rows without raising.
     */
    public void requeueApiCall(final long queuedId, final QueuedApiCall queuedApiCall) {
        final ContentValues contentValues = new ContentValues();
        try {
            contentValues.put(Helper.QUEUEDCALLS_JSON, jsonSerialize(queuedApiCall));
        } catch (final Exception e) {
            throw new RuntimeException("Couldn't serialize queuedApiCall: " + queuedApiCall);
        }
        // Stored in whole seconds, the same unit as the queue time.
        contentValues.put(Helper.QUEUEDCALLS_LASTATTEMPT_S, new Date().getTime() / 1000);

        final int numUpdated = database.update(
                Helper.QUEUEDCALLS_TABLE,
                contentValues,
                String.format(Locale.US, "%s = ?", Helper.QUEUEDCALLS_ID),
                new String[]{Long.toString(queuedId)});
        Log.d(String.format(Locale.US, "Updated %d rows for queued id %d", numUpdated, queuedId));
    }

    private <V extends QueuedApiCall> String jsonSerialize(final V queuedApiCall) throws IOException {
        return objectMapper.writeValueAsString(queuedApiCall);
    }

    /**
     * The shared ObjectMapper raises IOException for JSON it cannot map to valueClass; both
     * callers catch it and skip the row.
     */
    private <V extends QueuedApiCall> V jsonDeserialize(final String json, final Class<V> valueClass) throws IOException {
        return objectMapper.readValue(json, valueClass);
    }

    /**
     * Result of a typed fetch: the parsed call, its queue time as a Date, and the row id to pass
     * back to clearQueuedApiCall or requeueApiCall. Its private constructor means only the
     * enclosing class creates these.
     */
    public static class QueuedApiCallWithDateAndRowId<V extends QueuedApiCall> {
        public final V queuedApiCall;
        public final Date date;
        public final long rowId;

        private QueuedApiCallWithDateAndRowId(final V queuedApiCall, final Date date, final long rowId) {
            this.queuedApiCall = queuedApiCall;
            this.date = date;
            this.rowId = rowId;
        }
    }

    public static class Helper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "queuedapicalls.db";
        // IMPORTANT: ensure this is incremented when any schema change happens, otherwise
        // new columns, index changes, etc. will not trigger the create table logic
        private static final int DATABASE_VERSION = 2;
        public static final String QUEUEDCALLS_TABLE = "queuedcalls";
        public static final String QUEUEDCALLS_ID = "id";
        public static final String QUEUEDCALLS_TYPE = "calltype";
        public static final String QUEUEDCALLS_JSON = "json";
        public static final String QUEUEDCALLS_QUEUETIME_S = "queuetime";
        public static final String QUEUEDCALLS_LASTATTEMPT_S = "lastattempt";

        public Helper(final Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        private static void execSQL(final SQLiteDatabase db, final String sql) {
            Log.d("SQL: " + sql);
            db.execSQL(sql);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // AUTOINCREMENT keeps row ids from being reused after deletes, so ascending id order
            // stays insertion order. lastattempt is the only nullable column because only
            // requeueApiCall fills it.
            execSQL(db, String.format("CREATE TABLE %s", QUEUEDCALLS_TABLE)
                    + String.format("(%s INTEGER PRIMARY KEY AUTOINCREMENT, ", QUEUEDCALLS_ID)
                    + String.format("%s TEXT NOT NULL, ", QUEUEDCALLS_TYPE)
                    + String.format("%s TEXT NOT NULL, ", QUEUEDCALLS_JSON)
                    + String.format("%s INTEGER NOT NULL, ", QUEUEDCALLS_QUEUETIME_S)
                    + String.format("%s INTEGER);", QUEUEDCALLS_LASTATTEMPT_S));
            // These indexes cover call type, queue time and last attempt.
            execSQL(db, String.format("CREATE INDEX %s_type ON %s (%s);", QUEUEDCALLS_TABLE, QUEUEDCALLS_TABLE, QUEUEDCALLS_TYPE));
            execSQL(db, String.format("CREATE INDEX %s_queuetime ON %s (%s);", QUEUEDCALLS_TABLE, QUEUEDCALLS_TABLE, QUEUEDCALLS_QUEUETIME_S));
            execSQL(db, String.format("CREATE INDEX %s_lastattempt ON %s (%s);", QUEUEDCALLS_TABLE, QUEUEDCALLS_TABLE, QUEUEDCALLS_LASTATTEMPT_S));
        }

        @Override
        @SuppressWarnings("NullableProblems")
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Any version change drops the table, so every call still queued at upgrade time is
            // lost rather than migrated.
            Log.w(String.format("Upgrading database from version %d to %d, which will destroy all old data", oldVersion, newVersion));
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", QUEUEDCALLS_TABLE));
            onCreate(db);
        }
    }
}
