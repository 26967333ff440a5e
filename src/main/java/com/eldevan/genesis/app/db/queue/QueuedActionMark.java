/*
 * Queued request to mark an action, named by its id, as viewed, hearted or offensive; Jackson
 * builds it from stored JSON, and each mark kind has a lowercase wire string.
 */
package com.eldevan.genesis.app.db.queue;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class QueuedActionMark extends QueuedApiCall {

  public enum MarkAction {
    VIEWED("viewed"),
    HEARTED("hearted"),
    OFFENSIVE("offensive");

    private final String val;
    private MarkAction(String val) {
      this.val = val;
    }

    public String getVal() {
      return val;
    }

    /**
     * Matches the exact lowercase string: "hearted" gives HEARTED, while "Hearted" or null falls
     * through the loop and throws.
     */
    public static MarkAction fromVal(String val) {
      for (MarkAction markAction : values()) {
        if (markAction.getVal().equals(val)) {
          return markAction;
        }
      }
      throw new RuntimeException("Couldn't fetch markAction from value: " + val);
    }
  }

  private final String actionId;
  private final MarkAction markAction;

  @JsonCreator
  public QueuedActionMark(@JsonProperty("actionId") String actionId,
      @JsonProperty("markAction") MarkAction markAction) {
    this.actionId = actionId;
    // A missing markAction defaults to VIEWED.
    this.markAction = (markAction == null) ? MarkAction.VIEWED : markAction;
  }

  public String getActionId() {
    return actionId;
  }

  public MarkAction getMarkAction() {
    return markAction;
  }

  @Override
  public String toString() {
    return "QueuedActionMark [actionId=" + actionId + ", markAction=" + markAction + "]";
  }
}
