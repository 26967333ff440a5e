/*
 * Queued request carrying a batch of log events for the API, rebuilt by Jackson from its
 * "logEvents" property.
 */
package com.eldevan.genesis.app.db.queue;

import com.google.common.collect.ImmutableList;
import com.eldevan.genesis.app.api.models.HootLogEvent;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class QueuedLogEventsFlush extends QueuedApiCall {

  private final List<HootLogEvent> logEvents;

  @JsonCreator
  public QueuedLogEventsFlush(@JsonProperty("logEvents") List<HootLogEvent> logEvents) {
    // Null stays null; any other list is copied into an ImmutableList, which throws on null
    // elements.
    this.logEvents = (logEvents != null) ? ImmutableList.copyOf(logEvents) : null;
  }

  public List<HootLogEvent> getLogEvents() {
    return logEvents;
  }

  @Override
  public String toString() {
    return "QueuedLogEventsFlush [logEvents=" + logEvents + "]";
  }
}
