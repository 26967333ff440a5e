/*
 * Timer datum in milliseconds with type "ms"; its constructors funnel into the protected one,
 * which StatsNontimer also uses, and StatsDatum formats it as, for example, "android.load:250|ms".
 */
package com.eldevan.genesis.app.stats;

import com.google.common.base.Optional;

public class StatsTiming extends StatsDatum {

  private final String key;
  private final long milliseconds;
  private final Optional<Float> sampleRate;

  StatsTiming(String key, long milliseconds) {
    this(key, milliseconds, Optional.<Float>absent());
  }

  StatsTiming(String key, long milliseconds, float sampleRate) {
    this(key, milliseconds, Optional.of(sampleRate));
  }

  protected StatsTiming(String key, long milliseconds, Optional<Float> maybeSampleRate) {
    checkSampleRate(maybeSampleRate);
    this.key = key;
    this.milliseconds = milliseconds;
    this.sampleRate = maybeSampleRate;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  protected long getValue() {
    return milliseconds;
  }

  @Override
  protected String getType() {
    return "ms";
  }

  @Override
  protected Optional<Float> getSampleRate() {
    return sampleRate;
  }
}
