/*
 * Counter datum whose package-private constructors all funnel into one that checks the optional
 * sample rate; StatsDatum turns key, value and type "c" into a line such as "android.login:3|c".
 */
package com.eldevan.genesis.app.stats;

import com.google.common.base.Optional;

public class StatsCounter extends StatsDatum {

  private final String key;
  private final long value;
  private final Optional<Float> sampleRate;

  StatsCounter(String key) {
    this(key, 1);
  }

  StatsCounter(String key, long value) {
    this(key, value, Optional.<Float>absent());
  }

  StatsCounter(String key, long value, float sampleRate) {
    this(key, value, Optional.of(sampleRate));
  }

  /**
   * A present rate must lie strictly between 0 and 1, so 0.5 passes while 1.0 or 0 throws
   * IllegalArgumentException; an absent rate skips the check.
   */
  private StatsCounter(String key, long value, Optional<Float> maybeSampleRate) {
    checkSampleRate(maybeSampleRate);
    this.key = key;
    this.value = value;
    this.sampleRate = maybeSampleRate;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  protected long getValue() {
    return value;
  }

  @Override
  protected String getType() {
    return "c";
  }

  @Override
  protected Optional<Float> getSampleRate() {
    return sampleRate;
  }
}
