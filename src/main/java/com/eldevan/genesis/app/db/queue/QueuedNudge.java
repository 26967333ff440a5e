/*
 * Queued nudge holding recipient usernames and the nudge text, built by Jackson from stored JSON.
 */
package com.eldevan.genesis.app.db.queue;

import com.google.common.collect.ImmutableSet;

import java.util.Collection;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class QueuedNudge extends QueuedApiCall {

  private final Collection<String> recipientUsernames;
  private final String nudgeText;

  @JsonCreator
  public QueuedNudge(@JsonProperty("recipientUsernames") Collection<String> recipientUsernames,
      @JsonProperty("nudgeText") String nudgeText) {
    // The collection must be non-null, since ImmutableSet.copyOf throws on null; duplicates
    // collapse, so ["a", "b", "a"] becomes [a, b].
    this.recipientUsernames = ImmutableSet.copyOf(recipientUsernames);
    this.nudgeText = nudgeText;
  }

  public Collection<String> getRecipientUsernames() {
    return recipientUsernames;
  }

  public String getNudgeText() {
    return nudgeText;
  }

  @Override
  public String toString() {
    return "QueuedNudge [recipientUsernames=" + recipientUsernames + ", nudgeText=" + nudgeText
        + "]";
  }
}
