/*
 * Queued batch of formatted stats lines, such as "android.login:1|c", to send to the API.
 */
package com.eldevan.genesis.app.db.queue;

import com.google.common.collect.ImmutableList;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class QueuedStatsFlush extends QueuedApiCall {

  private final List<String> stats;

  @JsonCreator
  public QueuedStatsFlush(@JsonProperty("stats") List<String> stats) {
    // Null stays null; otherwise the lines are held in an immutable copy.
    this.stats = (stats != null) ? ImmutableList.copyOf(stats) : null;
  }

  public List<String> getStats() {
    return stats;
  }

  @Override
  public String toString() {
    return "QueuedStatsFlush [stats=" + stats + "]";
  }
}
