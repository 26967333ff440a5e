package com.eldevan.genesis.app.stats;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Queues;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queue of stats data.  Flushed after batch reaches a certain size,
 * or if items have been sitting in it for a certain amount of time.
 */
public final class StatsQueue {

  private static final HootLogger Log = HootLogger.forClass(StatsQueue.class);

  private static final int FLUSH_TIME_MINUTES = 15;
  /**
   * Below 50 queued items nothing is sent, however long they have waited.
   */
  private static final int MIN_BATCH_SIZE = 50;
  /**
   * Also caps one drain: 2,500 queued items go out 1,000 per flush.
   */
  private static final int BATCH_SIZE = 1000;

  private static StatsQueue INSTANCE = null;

  private final Context context;
  private final Random random;
  private final BlockingQueue<StatsDatum> queuedStats = Queues.newLinkedBlockingQueue();

  private Date lastFlush;

  private StatsQueue(Context androidContext, Random random) {
    // Holding the application context keeps this process-wide singleton from retaining an
    // Activity.
    this.context = androidContext.getApplicationContext();
    this.random = random;
  }

  /**
   * The first caller's context creates the instance; later contexts are ignored.
   */
  public synchronized static StatsQueue getInstance(Context androidContext) {
    if (INSTANCE == null) {
      INSTANCE = new StatsQueue(androidContext, new Random());
    }
    return INSTANCE;
  }

  public void enqueue(StatsDatum datum) {
    Preconditions.checkNotNull(datum);
    Optional<Float> maybeSampleRate = datum.getSampleRate();
    // nextFloat lies in [0, 1). With rate 0.25, a datum is kept when the draw is at most 0.25,
    // about a quarter of the time.
    if (maybeSampleRate.isPresent() && (random.nextFloat() > maybeSampleRate.get())) {
      // Didn't make it into the logging sample after all.  Ah well ...
      return;
    }
    // The blocking queue is thread-safe, so enqueue needs no lock and never waits on a flush in
    // progress.
    queuedStats.add(datum);
  }

  /**
   * Flushes a batch once enough stats are queued and either the batch is full or the
   * flush interval has passed since the last flush.
   */
  public synchronized void maybeFlushQueue() {
    if (queuedStats.size() < MIN_BATCH_SIZE) {
      // Not enough to do stats flushes for just yet
      return;
    }
    Date now = new Date();
    // Because lastFlush starts null, the first qualifying call flushes at once. 15 minutes is
    // 900,000 ms.
    if ((queuedStats.size() >= BATCH_SIZE) || (lastFlush == null)
        || ((now.getTime() - lastFlush.getTime())
            > TimeUnit.MILLISECONDS.convert(FLUSH_TIME_MINUTES, TimeUnit.MINUTES))) {
      flushQueue();
      lastFlush = now;
    }
  }

  private void flushQueue() {
    List<StatsDatum> statsBatch = Lists.newArrayList();
    // Takes at most BATCH_SIZE items; the rest wait for a later call.
    queuedStats.drainTo(statsBatch, BATCH_SIZE);
    if (!statsBatch.isEmpty()) {
      Log.d("Flushing: " + statsBatch.size() + " stats.");
      HootApiClient.queueStatsFlush(
          context,
          Lists.transform(statsBatch, new Function<StatsDatum, String>() {
            @Override
            public String apply(StatsDatum stat) {
              return stat.toString();
            }}));
    }
  }
}
