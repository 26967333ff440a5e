/*
 * Represents one photo or video entry in a conversation, built either by Jackson from JSON with
 * second-based timestamps or locally from a queued action. Viewed state is just whether viewedDate
 * is set. Who viewed the entry is stored as indexes into the conversation's participant list and
 * resolved by getViewedParticipants. Locally queued entries get a random id, count as viewed, and
 * show a fixed queued label instead of an age.
 */
package com.eldevan.genesis.app.api.models;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.db.queue.QueuedAction;
import com.eldevan.genesis.app.utils.DateUtil;
import com.eldevan.genesis.app.utils.Utils;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class ConversationAction implements Action {
	private final String actionId;
	private final ActionType actionType;
	private final Date createdDate;
	private final Date viewedDate;
	private final String username;
	private final String displayName;
	private final List<Integer> viewedConversationParticipantIndexes;
	private final String captionText;

	// Whether this action was built from a locally queued action rather than received from the
	// server.
	private boolean isQueued = false;

	/**
	 * Private, so every instance comes from the JSON constructor, forQueuedAction or
	 * withViewedDate. Null viewer indexes become an empty list, so getViewedParticipants never
	 * sees null.
	 */
	private ConversationAction(String actionId, ActionType actionType, Date createdDate,
			Date viewedDate, String username, String displayName,
			List<Integer> viewedConversationParticipantIndexes, String captionText, boolean isQueued) {
		this.actionId = actionId;
		this.actionType = actionType;
		this.createdDate = createdDate;
		this.viewedDate = viewedDate;
		this.username = username;
		this.displayName = displayName;

		this.viewedConversationParticipantIndexes = viewedConversationParticipantIndexes != null ? ImmutableList
				.copyOf(viewedConversationParticipantIndexes) : Collections.<Integer> emptyList();
		this.captionText = captionText;

		this.isQueued = isQueued;
	}

	@JsonCreator
	public ConversationAction(@JsonProperty("action_id") String actionId,
			@JsonProperty("action_type") ActionType actionType,
			@JsonProperty("created_ts") Long createdTs, @JsonProperty("viewed_ts") Long viewedTs,
			@JsonProperty("username") String username,
			@JsonProperty("display_name") String displayName,
			@JsonProperty("viewed") List<Integer> viewedConversationParticipantIndexes,
			@JsonProperty("caption_text") String captionText) {
		// The timestamps are passed through Utils.secondsTimestampToDate, and parsed actions are
		// never marked as queued.
		this(actionId, actionType, Utils.secondsTimestampToDate(createdTs), Utils
				.secondsTimestampToDate(viewedTs), username, displayName,
				viewedConversationParticipantIndexes, captionText, false);
	}

	/**
	 * The viewed date is set equal to the created date, so a queued entry counts as viewed and is
	 * never reported as unviewed. With a null display name, the sender shows as currentUsername.
	 */
	public static ConversationAction forQueuedAction(QueuedAction queuedAction,
			String currentUsername) {
		Date createdDate = queuedAction.getCreatedDate();
		return new ConversationAction(UUID.randomUUID().toString(), queuedAction.getActionType(),
				createdDate, createdDate, currentUsername, null, null, null, true);
	}

	/**
	 * Returns a copy and leaves the original untouched. Passing null makes the copy unviewed.
	 */
	public ConversationAction withViewedDate(Date viewedDate) {
		return new ConversationAction(actionId, actionType, createdDate, viewedDate, username,
				displayName, viewedConversationParticipantIndexes, captionText, isQueued);
	}

	@Override
	public String getActionId() {
		return actionId;
	}

	@Override
	public ActionType getActionType() {
		return actionType;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public String getCreatedTimedelta(Context context) {
        // Queued entries show the fixed queued_action_text string. All others measure their age
        // against HootApiClient.getAdjustedCurrentTime() rather than the device clock.
        return isQueued ? context.getResources().getString(R.string.queued_action_text) :
                DateUtil.formatTimeDelta(createdDate, HootApiClient.getAdjustedCurrentTime());
	}

	public Date getViewedDate() {
		return viewedDate;
	}

	/**
	 * Only the presence of viewedDate counts here; the viewer index list is not checked.
	 */
	public boolean isViewed() {
		return viewedDate != null;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayNameOrUsername() {
		return displayName != null ? displayName : username;
	}

	@Override
	public String getSenderDisplayString() {
		return getDisplayNameOrUsername();
	}

	/**
	 * Each index selects that position in the given list, so callers must pass the same
	 * conversation's participants in the same order. An index past the end throws. For example,
	 * indexes [0, 2] with participants [A, B, C] give {A, C}, and repeated indexes collapse into
	 * one entry in the set.
	 */
	public Set<ConversationParticipant> getViewedParticipants(
			final List<ConversationParticipant> conversationParticipants) {
		return ImmutableSet
				.copyOf(Lists
						.transform(
								viewedConversationParticipantIndexes,
								new Function<Integer, ConversationParticipant>() {
									@Override
									public ConversationParticipant apply(Integer idx) {
										// Indexes refer to positions in the given participant list.
										return conversationParticipants
												.get(idx.intValue());
									}
								}));
	}

	@Override
	public String getCaptionText() {
		return captionText;
	}

	@Override
	public String toString() {
		return "ConversationAction [actionId=" + actionId + ", actionType=" + actionType
				+ ", createdDate=" + createdDate + ", viewedDate=" + viewedDate + ", username="
				+ username + ", displayName=" + displayName
				+ ", viewedConversationParticipantIndexes="
				+ viewedConversationParticipantIndexes + ", captionText=" + captionText
				+ ", isQueued=" + isQueued + "]";
	}

	/**
	 * Compares all fields, including isQueued, so a queued entry and a parsed entry with otherwise
	 * equal data are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ConversationAction))
			return false;
		ConversationAction that = (ConversationAction) o;

		if (actionId == null ? that.actionId != null : !actionId.equals(that.actionId))
			return false;
		if (actionType == null ? that.actionType != null : !actionType.equals(that.actionType))
			return false;
		if (createdDate == null ? that.createdDate != null : !createdDate.equals(that.createdDate))
			return false;
		if (viewedDate == null ? that.viewedDate != null : !viewedDate.equals(that.viewedDate))
			return false;
		if (username == null ? that.username != null : !username.equals(that.username))
			return false;
		if (displayName == null ? that.displayName != null : !displayName.equals(that.displayName))
			return false;
		if (viewedConversationParticipantIndexes == null ? that.viewedConversationParticipantIndexes != null
				: !viewedConversationParticipantIndexes.equals(that.viewedConversationParticipantIndexes))
			return false;
		if (captionText == null ? that.captionText != null : !captionText.equals(that.captionText))
			return false;
		if (isQueued != that.isQueued)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = 17;

		result = 31 * result + (actionId == null ? 0 : actionId.hashCode());
		result = 31 * result + (actionType == null ? 0 : actionType.hashCode());
		result = 31 * result + (createdDate == null ? 0 : createdDate.hashCode());
		result = 31 * result + (viewedDate == null ? 0 : viewedDate.hashCode());
		result = 31 * result + (username == null ? 0 : username.hashCode());
		result = 31 * result + (displayName == null ? 0 : displayName.hashCode());
		result = 31
				* result
				+ (viewedConversationParticipantIndexes == null ? 0
						: viewedConversationParticipantIndexes.hashCode());
		result = 31 * result + (captionText == null ? 0 : captionText.hashCode());
		result = 31 * result + (isQueued ? 1 : 0);
		return result;
	}

	/**
	 * Conversation entries are always reported as not worldwide.
	 */
	@Override
	public boolean isWorldwide() {
		return false;
	}
}
