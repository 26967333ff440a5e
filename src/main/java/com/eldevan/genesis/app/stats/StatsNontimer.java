/*
 * Timing datum whose lines start with "nontimers" ahead of the usual prefix; only the prefix
 * differs from StatsTiming.
 */
package com.eldevan.genesis.app.stats;

import com.google.common.base.Optional;

/**
 * A timer whose prefix starts with "nontimers", so it lives outside the main timer
 * namespace.
 */
public final class StatsNontimer extends StatsTiming {

  private static final String NONTIMER_PREFIX = "nontimers";

  public StatsNontimer(String key, long milliseconds) {
    super(key, milliseconds);
  }

  public StatsNontimer(String key, long milliseconds, float sampleRate) {
    super(key, milliseconds, sampleRate);
  }

  protected StatsNontimer(String key, long milliseconds, Optional<Float> maybeSampleRate) {
    super(key, milliseconds, maybeSampleRate);
  }

  /**
   * Puts the inherited prefix after "nontimers": "android" gives "nontimers.android", so a 250 ms
   * datum "load" prints "nontimers.android.load:250|ms"; a null or empty inherited prefix leaves
   * just "nontimers".
   */
  @Override
  protected String getPrefix() {
    StringBuilder sb = new StringBuilder(NONTIMER_PREFIX);
    String tail = super.getPrefix();
    if ((tail != null) && (tail.length() > 0)) {
      sb.append(".").append(tail);
    }
    return sb.toString();
  }
}
