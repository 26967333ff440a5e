/*
 * Holds one validated action waiting to be sent to the API, built either through the nested
 * Builder or by Jackson from stored JSON. Both paths end in the same constructor, which requires
 * exactly one target among non-empty recipients, a conversation id, a short link or the worldwide
 * flag, and also checks the nudge id and caption. Once built the object does not change, and
 * optional targets are exposed as Guava Optionals.
 */
package com.eldevan.genesis.app.db.queue;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public final class QueuedAction extends QueuedApiCall {

  private static final HootLogger Log = HootLogger.forClass(QueuedAction.class);

  private final String stashedFilename;
  private final ActionType actionType;
  private final String mimetype;
  private final boolean isWorldwide;
  @JsonProperty("recipients") private final Collection<Contact> recipients;
  @JsonProperty("conversationId") private final String conversationId;
  @JsonProperty("nudgeId") private final String nudgeId;
  @JsonProperty("shortLink") private final String shortLink;
  @JsonProperty("captionText") private final String captionText;
  @JsonProperty("createdTs") private final Long createdTs;  // In seconds since 1970

  @JsonCreator
  protected QueuedAction(@JsonProperty("stashedFilename") String stashedFilename,
      @JsonProperty("mimetype") String mimetype,
      @JsonProperty("actionType") ActionType actionType,
      @JsonProperty("recipients") Collection<Contact> recipients,
      @JsonProperty("conversationId") String conversationId,
      @JsonProperty("nudgeId") String nudgeId,
      @JsonProperty("worldwide") Boolean nullableIsWorldwide,
      @JsonProperty("shortLink") String shortLink,
      @JsonProperty("captionText") String captionText,
      @JsonProperty("createdTs") Long createdTs) {
    // A null filename or mimetype fails here with NullPointerException before any other check;
    // actionType is not checked and may be null.
    Preconditions.checkNotNull(stashedFilename);
    Preconditions.checkNotNull(mimetype);
    // A missing "worldwide" JSON property arrives as null and is treated as false.
    boolean isWorldwide = (nullableIsWorldwide != null) ? nullableIsWorldwide : false;
    boolean hasShortLink = (shortLink != null);
    // An empty recipients collection does not count as a target, so it may come together with, for
    // example, a conversation id; it is still stored as an empty set.
    boolean hasRecipients = (recipients != null) && !recipients.isEmpty();
    boolean hasConversationId = (conversationId != null);
    boolean hasNudgeId = (nudgeId != null);
    // Counts how many targets are set: recipients plus worldwide gives two and fails below, and
    // nothing set gives zero and fails too. The nudge id is not part of this count.
    List<Boolean> trues = Lists.newArrayList(Iterables.filter(
        Arrays.asList(hasRecipients, hasConversationId, isWorldwide, hasShortLink),
        Predicates.equalTo(true)));
    if (trues.size() != 1) {
      throw new IllegalStateException(
          "Must provide exactly one of recipients, conversationId, short link"
              + " and isWorldwide.  Got recipients: " + recipients
              + ", conversationId: " + conversationId
              + ", shortLink: " + shortLink
              + ", isWorldwide: " + isWorldwide);
    }
    if (hasNudgeId && hasConversationId) {
      throw new IllegalStateException("Can't provide both nudgeId and conversationId!");
    }
    if (hasNudgeId && (captionText != null)) {
      throw new IllegalStateException("Can't provide both nudgeId and captionText.");
    }
    // A caption of "   " is rejected, while " hi " passes and is stored untrimmed.
    if ((captionText != null) && (captionText.trim().isEmpty())) {
      throw new IllegalStateException("Caption text, if provided, must contain at least one"
          + " non-whitespace character.");
    }
    this.stashedFilename = stashedFilename;
    this.mimetype = mimetype;
    // ImmutableSet.copyOf drops duplicate contacts by equals, and later changes to the caller's
    // collection do not show here.
    this.recipients = (recipients != null) ? ImmutableSet.copyOf(recipients) : null;
    this.conversationId = conversationId;
    this.isWorldwide = isWorldwide;
    this.shortLink = shortLink;
    this.actionType = actionType;
    this.nudgeId = nudgeId;
    this.captionText = captionText;
    // Without a given time, the current time is converted to whole seconds by truncation, so
    // 12,345 ms becomes 12.
    this.createdTs = (createdTs != null)
        ? createdTs
        : TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS);
  }

  /**
   * The Builder path reuses the validating constructor, so build() throws on the same inputs that
   * fail deserialization.
   */
  private QueuedAction(Builder builder) {
    this(builder.stashedFilename, builder.mimetype, builder.actionType, builder.recipients,
        builder.conversationId, builder.nudgeId, builder.isWorldwide, builder.shortLink,
        builder.captionText, builder.createdTs);
  }

  public String getStashedFilename() {
    return stashedFilename;
  }

  public ActionType getActionType() {
    return actionType;
  }

  public String getMimetype() {
    return mimetype;
  }

  /**
   * Jackson names this getter's property "worldwide", matching the creator parameter, so the flag
   * survives a write and read.
   */
  public boolean isWorldwide() {
    return isWorldwide;
  }

  @JsonIgnore
  public Optional<Collection<Contact>> getRecipients() {
    return Optional.fromNullable(recipients);
  }

  @JsonIgnore
  public Optional<String> getConversationId() {
    return Optional.fromNullable(conversationId);
  }

  @JsonIgnore
  public Optional<String> getNudgeId() {
    return Optional.fromNullable(nudgeId);
  }

  @JsonIgnore
  public Optional<String> getShortLink() {
    return Optional.fromNullable(shortLink);
  }

  @JsonIgnore
  public Optional<String> getCaptionText() {
    return Optional.fromNullable(captionText);
  }

  @JsonIgnore
  public Date getCreatedDate() {
    // createdTs is never null here, because the constructor always fills it in.
    return Utils.secondsTimestampToDate(createdTs);
  }

  @Override
  public String toString() {
    return "QueuedAction [stashedFilename=" + stashedFilename + ", mimetype=" + mimetype
        + ", actionType=" + actionType + ", isWorldwide=" + isWorldwide
        + ", shortLink=" + shortLink
        + ", recipients=" + recipients + ", conversationId=" + conversationId
        + ", nudgeId=" + nudgeId + ", captionText=" + captionText
        + ", createdTs=" + createdTs + "]";
  }

  /**
   * Collects the same values as the JSON constructor; nothing is validated until build().
   */
  public static final class Builder {
    private final String stashedFilename;
    private final ActionType actionType;
    private final String mimetype;
    /**
     * Defaults to false and is boxed to a non-null Boolean when passed to the constructor.
     */
    private boolean isWorldwide = false;
    private String shortLink;
    private Collection<Contact> recipients;
    private String conversationId;
    private String nudgeId;
    private String captionText;
    private Long createdTs;

    /** Exactly one of recipients, conversationId, shortLink or worldwide must be set. */
    public Builder(String stashedFilename, ActionType actionType, String mimetype) {
      this.stashedFilename = stashedFilename;
      this.actionType = actionType;
      this.mimetype = mimetype;
    }

    /**
     * Once set on a builder, the flag cannot be cleared.
     */
    public Builder worldwide() {
      this.isWorldwide = true;
      return this;
    }

    public Builder shortLink(String val) {
      this.shortLink = val;
      return this;
    }

    public Builder conversationId(String val) {
      this.conversationId = val;
      return this;
    }

    public Builder recipients(Collection<Contact> val) {
      this.recipients = val;
      return this;
    }

    public Builder nudgeId(String val) {
      this.nudgeId = val;
      return this;
    }

    public Builder captionText(String val) {
      this.captionText = val;
      return this;
    }
    
    public Builder createdTs(Long val) {
      this.createdTs = val;
      return this;
    }

    public QueuedAction build() {
      return new QueuedAction(this);
    }
  }
}
