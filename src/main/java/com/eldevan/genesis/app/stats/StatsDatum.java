package com.eldevan.genesis.app.stats;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * One StatsD-style line; subclasses supply the key, value, type and optional rate.
 */
public abstract class StatsDatum {

  protected String getPrefix() {
    // This doesn't need to be settable, and is instead overridden for nontimers.
    return "android";
  }

  protected abstract String getKey();

  protected abstract long getValue();

  /** "ms" for timers, "c" for counters */
  protected abstract String getType();

  /**
   * Optional sample rate of this datum, if this datum is sampled.
   *
   * @return Sample rate as a float between 0 and 1, or absent if none
   */
  protected abstract Optional<Float> getSampleRate();

  @Override
  public String toString() {
    // Locale.US keeps ASCII digits and "." whatever the device locale, e.g. "android.login:3|c".
    StringBuilder statsLine = new StringBuilder(
        String.format(Locale.US, "%s.%s:%d|%s", getPrefix(), getKey(), getValue(), getType()));
    Optional<Float> maybeSampleRate = getSampleRate();
    if (maybeSampleRate.isPresent()) {
      float sampleRate = maybeSampleRate.get();
      // A rate of 1 means unsampled, so the "@" suffix is left out. A rate of 0.1 appends
      // "|@0.1", and one of 0.001 "|@0.001".
      if (sampleRate < 1.0f) {
        statsLine.append("|@").append(new BigDecimal(Float.toString(sampleRate)).toPlainString());
      }
    }
    return statsLine.toString();
  }

  protected void checkSampleRate(Optional<Float> maybeSampleRate) {
    if (maybeSampleRate.isPresent()) {
      float sampleRate = maybeSampleRate.get();
      // Rates of 0 and 1 are both rejected; unsampled data use absent instead.
      Preconditions.checkArgument((sampleRate > 0f) && (sampleRate < 1f));
    }
  }
}
