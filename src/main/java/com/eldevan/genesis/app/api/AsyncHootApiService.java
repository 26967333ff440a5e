/*
 * Drains the on-device queue of pending API calls, but only when the device is online and the user
 * is logged in. Each run first asks the stats and log queues to flush. It then fetches queued rows
 * type by type (action marks, nudges, created actions, stats flushes, log-event flushes) and
 * passes each row id to a SyncApiCallHandler subclass. That handler re-reads the row and makes the
 * blocking client call. On an IOException it requeues the row; otherwise it clears the row and
 * deletes any stashed files the call used. Callers start the service through triggerQueueFlush.
 */
package com.eldevan.genesis.app.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.activity.main.ActionableConversationsStream;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.db.QueuedApiCallDb;
import com.eldevan.genesis.app.db.queue.QueuedAction;
import com.eldevan.genesis.app.db.queue.QueuedActionMark;
import com.eldevan.genesis.app.db.queue.QueuedApiCall;
import com.eldevan.genesis.app.db.queue.QueuedLogEventsFlush;
import com.eldevan.genesis.app.db.queue.QueuedNudge;
import com.eldevan.genesis.app.db.queue.QueuedStatsFlush;
import com.eldevan.genesis.app.stats.StatsQueue;
import com.eldevan.genesis.app.storage.FileStash;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogQueue;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

/**
 * Service that uploads queued API calls.
 */
public final class AsyncHootApiService extends IntentService {

  private static final HootLogger Log = HootLogger.forClass(AsyncHootApiService.class);

  /**
   * IntentService needs a name for its worker thread, and the class's simple name is used.
   */
  public AsyncHootApiService() {
    super(AsyncHootApiService.class.getSimpleName());
  }

  /**
   * Runs on the IntentService worker thread, one intent at a time, so the blocking calls below
   * keep off the UI thread.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // Returns before anything is fetched, so every queued row stays stored for a later trigger.
    if (!Utils.isConnectedToInternet(this) || !HootApiClient.isLoggedIn(this)) {
      Log.d("not connected or not logged in!");
      return;
    }

    // Try to flush everything; a failing entry is logged and skipped.
    StatsQueue.getInstance(this).maybeFlushQueue();
    HootLogQueue.getInstance(this).maybeFlushQueue();

    QueuedApiCallDb queuedApiCallDb = QueuedApiCallDb.getInstance(this);

    // Flush action marks.
    Collection<QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedActionMark>> markedActions =
        queuedApiCallDb.fetchQueuedActionMarks();
    Log.d("Flushing " + markedActions.size() + " action marks.");
    // Each row is guarded on its own. For example, with three marks where the second throws, the
    // first and third are still sent and the second is only logged.
    for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedActionMark> queuedMarkAction : markedActions) {
      try {
        handleMarkAction(queuedMarkAction.rowId);
      } catch (RuntimeException ex) {
        Log.e("Caught runtime exception when marking action: " + queuedMarkAction + ".  Skipping.",
              ex);
      }
    }

    // Queue nudges.
    Collection<QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedNudge>> nudges =
          queuedApiCallDb.fetchQueuedNudges();
    for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedNudge> queuedNudge : nudges) {
      try {
        handleQueuedNudge(queuedNudge.rowId);
      } catch (RuntimeException ex) {
        Log.e("Caught runtime exception when queuing nudge: " + queuedNudge + ".  Skipping.", ex);
      }
    }

    // Counts created-action rows whose handler returned true, that is, rows that were found by id
    // and were not requeued after an IOException.
    int numSuccesses = 0;

    // Handle queued actions.
    Collection<QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedAction>> createdActions =
        queuedApiCallDb.fetchQueuedActions();
    Log.d("Flushing " + createdActions.size() + " created actions.");
    for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedAction> queuedAction : createdActions) {
      try {
        if (handleQueuedActionUpload(queuedAction.rowId)) {
          numSuccesses++;
        }
      } catch (RuntimeException ex) {
        Log.e("Caught runtime exception when uploading action: " + queuedAction + ".  Skipping.",
              ex);
      }
    }

    // The stream refreshes only after at least one action row went through the handler; with zero
    // successes it is left untouched.
    if (numSuccesses > 0) {
      ActionableConversationsStream.refreshMostRecentStream();
    }

    // Handle stats flushes.
    Collection<QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedStatsFlush>> statsFlushes =
        queuedApiCallDb.fetchQueuedStatsFlushes();
    Log.d("Flushing " + statsFlushes.size() + " stats flushes.");
    for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedStatsFlush> queuedStatsFlush : statsFlushes) {
      try {
        handleStatsFlush(queuedStatsFlush.rowId);
      } catch (RuntimeException ex) {
        Log.e("Caught runtime exception when flushing stats: " + queuedStatsFlush + ".  Skipping.",
              ex);
      }
    }

    // Handle log events flushes.
    Collection<QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedLogEventsFlush>> logEventsFlushes =
        queuedApiCallDb.fetchQueuedLogEventsFlushes();
    Log.d("Flushing " + logEventsFlushes.size() + " logEvents flushes.");
    for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedLogEventsFlush> queuedLogEventsFlush :
             logEventsFlushes) {
      try {
        handleLogEventsFlush(queuedLogEventsFlush.rowId);
      } catch (RuntimeException ex) {
        Log.e("Caught runtime exception when flushing log events: " + queuedLogEventsFlush +
                  ".  Skipping.", ex);
      }
    }
  }

  /**
   * If the stashed file is missing, getAbsoluteStashedFilename has already cleared the row, and no
   * upload is made.
   */
  private boolean handleQueuedActionUpload(final long queuedActionId) {
    return new SyncApiCallHandler<QueuedAction>(queuedActionId, QueuedAction.class) {
      @Override
      Response<?> getResponse(QueuedAction queuedAction) throws IOException {
        Optional<String> maybeAbsoluteFilename =
            getAbsoluteStashedFilename(queuedAction.getStashedFilename());
        if (maybeAbsoluteFilename.isPresent()) {
          HootApiClient.createActionSync(AsyncHootApiService.this, maybeAbsoluteFilename.get(),
                                         queuedAction);
        }
        // A null response counts as success and clears the queued upload.
        return null;
      }
    }.handle();
  }

  /**
   * The nudge text and recipient list from the row are sent as one call.
   */
  private boolean handleQueuedNudge(final long queuedNudgeId) {
    return new SyncApiCallHandler<QueuedNudge>(queuedNudgeId, QueuedNudge.class) {
      @Override
      Response<?> getResponse(QueuedNudge queuedNudge) throws IOException {
        return HootApiClient.nudgeUsersSync(AsyncHootApiService.this,
                                            queuedNudge.getRecipientUsernames(),
                                            queuedNudge.getNudgeText());
      }
    }.handle();
  }

  /**
   * Sends the action id together with the stored mark.
   */
  private boolean handleMarkAction(final long queuedMarkActionId) {
    return new SyncApiCallHandler<QueuedActionMark>(queuedMarkActionId, QueuedActionMark.class) {
      @Override
      Response<?> getResponse(QueuedActionMark queuedMarkAction) throws IOException {
        return HootApiClient.markActionSync(AsyncHootApiService.this,
                                            queuedMarkAction.getActionId(),
                                            queuedMarkAction.getMarkAction());
      }
    }.handle();
  }

  private boolean handleStatsFlush(final long queuedStatsFlushId) {
    return new SyncApiCallHandler<QueuedStatsFlush>(queuedStatsFlushId, QueuedStatsFlush.class) {
      @Override
      Response<?> getResponse(QueuedStatsFlush queuedStatsFlush) throws IOException {
        return HootApiClient.flushStatsSync(AsyncHootApiService.this,
                                            queuedStatsFlush.getStats());
      }
    }.handle();
  }

  private boolean handleLogEventsFlush(final long queuedLogEventsFlushId) {
    return new SyncApiCallHandler<QueuedLogEventsFlush>(queuedLogEventsFlushId,
                                                        QueuedLogEventsFlush.class) {
      @Override
      Response<?> getResponse(QueuedLogEventsFlush queuedLogEventsFlush) throws IOException {
        return HootApiClient.flushLogEventsSync(AsyncHootApiService.this,
                                                queuedLogEventsFlush.getLogEvents());
      }
    }.handle();
  }

  /**
   * Drives one queued row: handle() fetches it, calls getResponse, then requeues or clears it and
   * cleans up files. A new instance is built per row, so filenamesToCleanUp only ever holds that
   * row's files.
   */
  private abstract class SyncApiCallHandler<V extends QueuedApiCall> {
    private final QueuedApiCallDb queuedApiCallDb =
        QueuedApiCallDb.getInstance(AsyncHootApiService.this);
    private final Set<String> filenamesToCleanUp = Sets.newHashSet();
    private final long queuedApiCallId;
    private final Class<V> queuedApiCallClass;

    SyncApiCallHandler(long queuedApiCallId, Class<V> queuedApiCallClass) {
      this.queuedApiCallId = queuedApiCallId;
      this.queuedApiCallClass = queuedApiCallClass;
    }

    /**
     * Returns true only when the row exists and getResponse didn't throw IOException. A row that
     * is already gone gives false and nothing is sent.
     */
    public boolean handle() {
      boolean handled = false;
      // The row is re-read by id rather than reused from the bulk fetch, so a row cleared in the
      // meantime is skipped.
      Optional<V> maybeQueuedApiCall = queuedApiCallDb.fetchQueuedApiCallById(queuedApiCallId,
                                                                              queuedApiCallClass);
      if (maybeQueuedApiCall.isPresent()) {
        V queuedApiCall = maybeQueuedApiCall.get();
        Response<?> response;
        try {
          response = getResponse(queuedApiCall);
        } catch (IOException ex) {
          // Upload failed, so requeue the api call.
          Log.e("Retrying!   Caught exception when uploading queued api call " + queuedApiCallId,
                ex);
          requeueApiCall(queuedApiCall);
          // Leaving here skips file deletion, so the stashed files are kept for the retry.
          return handled;
        }

        // Both branches clear the row. A non-OK response is only logged and is not retried.
        if (response != null && !response.isOkay()) {
          Log.e("Received non-OK response for queued api call (" + queuedApiCall + "): " +
                    response);
          clearQueuedApiCall();
        } else {
          clearQueuedApiCall();
        }
        // Only files that getAbsoluteStashedFilename found on disk are deleted, and only after the
        // row is cleared.
        for (String filename : filenamesToCleanUp) {
          FileStash.deleteFile(AsyncHootApiService.this, filename);
        }
        handled = true;
      }
      return handled;
    }

    /**
     * Resolves a stash-relative name to an absolute path. A missing file clears the row at once
     * and yields absent. An existing file is remembered by its relative name so handle() can
     * delete it afterwards.
     */
    protected Optional<String> getAbsoluteStashedFilename(final String filename) {
      String absoluteFilename = FileStash.getAbsoluteFilePath(AsyncHootApiService.this, filename);
      final Optional<String> result;
      if (!new File(absoluteFilename).exists()) {
        Log.e("Stashed file doesn't exist.  Marking done.");
        clearQueuedApiCall();
        result = Optional.absent();
      } else {
        filenamesToCleanUp.add(filename);
        result = Optional.of(absoluteFilename);
      }
      return result;
    }

    private void clearQueuedApiCall() {
      queuedApiCallDb.clearQueuedApiCall(queuedApiCallId);
    }

    private void requeueApiCall(QueuedApiCall queuedApiCall) {
      queuedApiCallDb.requeueApiCall(queuedApiCallId, queuedApiCall);
    }

    /**
     * Performs the blocking call. Throwing IOException requeues the row; returning null or any
     * response clears it.
     */
    abstract Response<?> getResponse(final V queuedApiCall) throws IOException;
  }

  /**
   * Uses the delayed path.
   */
  public static void triggerQueueFlush(final Context context) {
    triggerQueueFlush(context, false /*immediate*/);
  }

  /**
   * With immediate set, the service starts right away on the calling thread. Otherwise a Handler
   * posts the start 3000 ms later on the caller's Looper, so that path must run on a thread that
   * has a Looper.
   */
  public static void triggerQueueFlush(final Context context, final boolean immediate) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        context.getApplicationContext().startService(
            new Intent(context, AsyncHootApiService.class));
      }
    };
    if (immediate) {
      runnable.run();
    } else {
      new Handler().postDelayed(runnable, 3000L /*delayMillis*/);
    }
  }
}
