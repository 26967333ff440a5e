package com.eldevan.genesis.app.stats;

import android.content.Context;

import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

/**
 * Interface for logging stats that will then be forwarded on through the API.
 * <p>
 * Stats are flushed once at least 50 are queued and either 15 minutes have passed
 * since the last flush or the queue reaches its maximum batch size.
 */
public final class Stats {

  private Stats() {}

  /**
   * Log a count with the given name and the default count of 1.
   */
  public static void Counter(Context androidContext, String key) {
    enqueueStatsDatum(androidContext, new StatsCounter(key));
  }

  /**
   * Log a count with the given name and supplied count.
   */
  public static void Counter(Context androidContext, String key, long count) {
    enqueueStatsDatum(androidContext, new StatsCounter(key, count));
  }

  /**
   * Log a count that got sampled.
   * <p>
   * StatsD will be instructed to upweight the counter by the multiplicative inverse
   * of the supplied sampling rate.
   *
   * @param sampleRate Sample rate, as a number between 0 and 1.
   */
  public static void Counter(Context androidContext, String key, long count,
      float sampleRate) {
    // The rate must be strictly between 0 and 1, or the constructor throws
    // IllegalArgumentException. With 0.25, about one call in four is queued, as
    // "android.key:count|c|@0.25".
    enqueueStatsDatum(androidContext, new StatsCounter(key, count, sampleRate));
  }

  /**
   * Log a timer with the given name and number of milliseconds.
   */
  public static void Timing(Context androidContext, String key, long milliseconds) {
    enqueueStatsDatum(androidContext, new StatsTiming(key, milliseconds));
  }

  /**
   * Log a sampled timer with the given name and number of milliseconds.
   * <p>
   * StatsD will be instructed to upweight the timer by the multiplicative inverse
   * of the supplied sampling rate.
   *
   * @param sampleRate Sample rate, as a number between 0 and 1.
   */
  public static void Timing(Context androidContext, String key, long milliseconds,
      float sampleRate) {
    // Same rate rule as for counters. A sampled timer line ends in "|ms|@rate".
    enqueueStatsDatum(androidContext, new StatsTiming(key, milliseconds, sampleRate));
  }

  /**
   * Log a nontimer, that is, a timer that is prefixed with "nontimers".
   */
  public static void Nontimer(Context androidContext, String key, long milliseconds) {
    // Written as "nontimers.android.key:ms|ms".
    enqueueStatsDatum(androidContext, new StatsNontimer(key, milliseconds));
  }

  /**
   * Log a sampled nontimer, that is, a timer that is prefixed with "nontimers".
   * <p>
   * StatsD will be instructed to upweight the timer by the multiplicative inverse
   * of the supplied sampling rate.
   *
   * @param sampleRate Sample rate, as a number between 0 and 1.
   */
  public static void Nontimer(Context androidContext, String key, long milliseconds,
      float sampleRate) {
    enqueueStatsDatum(androidContext, new StatsNontimer(key, milliseconds, sampleRate));
  }

  /**
   * Helper method for logging the amount of time it takes to run the supplied
   * runnable.
   */
  public static void TimedCall(Context androidContext, String key, Runnable doCall) {
    TimedCall(androidContext, key, Optional.<Float>absent(), doCall);
  }

  /**
   * Helper method for logging the amount of time it takes to run the supplied
   * runnable.  Will log the grabbed timing datum with a sampling rate.
   */
  public static void TimedCall(Context androidContext, String key, float sampleRate,
      Runnable doCall) {
    TimedCall(androidContext, key, Optional.of(sampleRate), doCall);
  }

  private static void TimedCall(Context androidContext, String key,
      Optional<Float> maybeSampleRate, Runnable doCall) {
    // nanoTime is monotonic, so wall-clock changes during the call can't skew the duration.
    long start = System.nanoTime();
    // If the runnable throws, the exception propagates and no timing is queued.
    doCall.run();
    long nanoDuration = System.nanoTime() - start;
    // The conversion truncates: 2,999,999 ns is logged as 2 ms.
    enqueueStatsDatum(androidContext,
        new StatsTiming(key, TimeUnit.MILLISECONDS.convert(nanoDuration, TimeUnit.NANOSECONDS),
            maybeSampleRate));
  }

  /**
   * Only queues the datum; sending happens later through StatsQueue.maybeFlushQueue.
   */
  private static void enqueueStatsDatum(Context androidContext, StatsDatum datum) {
    StatsQueue.getInstance(androidContext).enqueue(datum);
  }
}
