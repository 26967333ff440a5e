/*
 * Holds an immutable snapshot of one conversation: its ordered actions, its participants, and the
 * unviewed actions worked out from them at construction. Jackson builds parsed copies through the
 * public constructor. withQueuedAction and forQueuedAction build new copies flagged
 * hasQueuedAction that fold in an action from the local queue, authored by the current user.
 * getRecentParticipants orders people by their latest action, while getFirstUnviewedAction and
 * isActionable read the unviewed list computed up front.
 */
package com.eldevan.genesis.app.api.models;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.db.queue.QueuedAction;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Conversation implements Serializable {
	private final String conversationId;
	private final List<ConversationParticipant> conversationParticipants;
	private final List<ConversationAction> actions;
	/**
	 * Computed once from actions in the constructor, so it keeps the same order as actions and
	 * matches them.
	 */
	private final List<ConversationAction> unviewedActions;
	private final boolean hasQueuedAction;

	@JsonCreator
	public Conversation(@JsonProperty("conversation_id") String conversationId,
			@JsonProperty("actions") List<ConversationAction> actions,
			@JsonProperty("participants") List<ConversationParticipant> conversationParticipants) {
		this(conversationId, actions, conversationParticipants, false);
	}

	/**
	 * Both lists are copied into immutable lists, so later changes to the caller's lists do not
	 * show here. A null list stays null, and null actions leave unviewedActions null too.
	 */
	private Conversation(String conversationId, List<ConversationAction> actions,
			List<ConversationParticipant> conversationParticipants, boolean hasQueuedAction) {
		this.conversationId = conversationId;
		this.conversationParticipants = conversationParticipants != null ? ImmutableList
				.copyOf(conversationParticipants) : conversationParticipants;
		this.hasQueuedAction = hasQueuedAction;

		if (actions != null) {
			this.actions = ImmutableList.copyOf(actions);
			this.unviewedActions = getUnviewedActions(actions);
		} else {
			this.actions = null;
			this.unviewedActions = null;
		}
	}

	public String getConversationId() {
		return conversationId;
	}

	public List<ConversationAction> getActions() {
		return actions;
	}

	public List<ConversationParticipant> getConversationParticipants() {
		return conversationParticipants;
	}

	public boolean hasQueuedAction() {
		return hasQueuedAction;
	}

	/**
	 * Returns a new conversation and leaves this one unchanged. The queued action is appended,
	 * then every action is re-sorted by created date: a queued action at 5 s lands between actions
	 * at 3 s and 8 s. The sort is stable, so actions with equal dates keep their order. Because
	 * the queued action carries a viewed date, it never adds to the unviewed list.
	 */
	public Conversation withQueuedAction(QueuedAction queuedAction, String currentUsername) {
		List<ConversationAction> newActions = Lists.newArrayList(actions);
		newActions.add(ConversationAction.forQueuedAction(queuedAction, currentUsername));
		Collections.sort(newActions, new Comparator<ConversationAction>() {
			@Override
			public int compare(ConversationAction lhs, ConversationAction rhs) {
				return lhs.getCreatedDate().compareTo(rhs.getCreatedDate());
			}
		});
		
		return new Conversation(conversationId, newActions, conversationParticipants, true);
	}

	/**
	 * Builds a new conversation with a random id holding only the queued action. The HashSet
	 * removes only exact duplicates, meaning the same username and the same display name. Its
	 * iteration order is not defined, so neither is the participant order of the result.
	 */
	public static Conversation forQueuedAction(QueuedAction queuedAction, final String currentUsername) {
		Set<ConversationParticipant> conversationParticipants = Sets
				.newHashSet(new ConversationParticipant(currentUsername, currentUsername));
		conversationParticipants.addAll(Lists.transform(
				Lists.newArrayList(queuedAction.getRecipients().get()),
				new Function<Contact, ConversationParticipant>() {
					@Override
					public ConversationParticipant apply(Contact contact) {
						return new ConversationParticipant(contact.getUsername(), contact
								.getDisplayNameOrUsername());
					}
				}));

		return new Conversation(UUID
				.randomUUID()
				.toString(), ImmutableList.of(ConversationAction.forQueuedAction(queuedAction,
				currentUsername)), ImmutableList.copyOf(conversationParticipants), true);
	}

	/**
	 * True only when a skip name is given and it matches the username without regard to case.
	 */
	private boolean matchesSkipUsername(String username, Optional<String> skipUsername) {
		return (skipUsername.isPresent() && username.toLowerCase(Locale.US).equals(
				skipUsername.get().toLowerCase(Locale.US)));
	}

	public boolean isActionable() {
		Optional<ConversationAction> unviewed = getFirstUnviewedAction();
		return unviewed.isPresent();
	}
	
	/**
	 * Walks the actions from last to first, so each participant's latest action decides their
	 * position. The LinkedHashSet keeps the first insertion and ignores repeats: actions by A, B,
	 * A give A then B, and a participant C with no actions is appended after them.
	 */
	public List<ConversationParticipant> getRecentParticipants(Optional<String> skipUsername) {
		// uniqueIndex throws if two participants share a username ignoring case. The loop below
		// also throws if any action's author is not a participant.
		Map<String, ConversationParticipant> participantsByLoweredUsername = Maps.uniqueIndex(
				conversationParticipants, new Function<ConversationParticipant, String>() {
					@Override
					public String apply(ConversationParticipant conversationParticipant) {
						return conversationParticipant.getUsername().toLowerCase(Locale.US);
					}
				});

		LinkedHashSet<ConversationParticipant> participants = Sets.newLinkedHashSet();
		// Provide conversation participants ordered by recency (most recent first).
		for (int ii = actions.size() - 1; ii >= 0; ii--) {
			String username = actions.get(ii).getUsername();

			ConversationParticipant participant = participantsByLoweredUsername
					.get(username.toLowerCase(Locale.US));

			if (participant != null) {
				if (!matchesSkipUsername(username, skipUsername)) {
					participants.add(participant);
				}
			} else {
				throw new IllegalStateException("Username " + username
						+ " not found in our participant map!");
			}
		}

		// Add any leftover conversation participants lacking an action.
		for (ConversationParticipant participant : conversationParticipants) {
			if (!matchesSkipUsername(participant.getUsername(), skipUsername)) {
				participants.add(participant);
			}
		}

		List<ConversationParticipant> recentParticipants = null;

		// When the only participant is the skipped user, the method calls itself once with no skip
		// and returns that user alone. It cannot recurse again, because an empty result with no
		// skip goes to the throw branch.
		if (participants.isEmpty()) {
			// If skipping a user leaves no participants, include that user after all.
			if (skipUsername.isPresent()) {
				recentParticipants = getRecentParticipants(Optional.<String> absent());
			} else {
				throw new IllegalStateException("How do we have no participants...?");
			}
		} else {
			recentParticipants = ImmutableList.copyOf(participants);
		}

		return recentParticipants;
	}

	/**
	 * Unviewed actions keep list order, so this returns the earliest unviewed action in the list,
	 * or absent when there is none.
	 */
	public Optional<ConversationAction> getFirstUnviewedAction() {
		List<ConversationAction> unviewedActions = getUnviewedActions();
		return unviewedActions.isEmpty() ? Optional.<ConversationAction> absent() : Optional
				.of(unviewedActions.get(0));
	}

	/**
	 * An action counts as unviewed when it has no viewed date. A null element would throw inside
	 * the predicate.
	 */
	private static List<ConversationAction> getUnviewedActions(List<ConversationAction> actions) {
		Iterable<ConversationAction> unviewedActions = Iterables.filter(actions,
				new Predicate<ConversationAction>() {
					@Override
					public boolean apply(@Nullable ConversationAction action) {
						return !action.isViewed();
					}
				});
		return ImmutableList.copyOf(unviewedActions);
	}

	public List<ConversationAction> getUnviewedActions() {
		return unviewedActions;
	}
	
	/**
	 * Throws on an empty list. After withQueuedAction, the last action is the one with the latest
	 * created date.
	 */
	public ConversationAction getLastAction() {
		return actions.get(actions.size() - 1);
	}
	
	@Override
	public String toString() {
		return "Conversation ["
				+ "conversationId=" + conversationId
				+ ", actions=" + actions
				+ ", unviewedActions=" + unviewedActions
				+ ", conversationParticipants=" + conversationParticipants
				+ ", hasQueuedAction=" + hasQueuedAction + "]";
	}

	/**
	 * Compares every field, including the derived unviewed list and the queued flag, so a queued
	 * copy never equals the plain conversation it was made from.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Conversation))
			return false;
		Conversation that = (Conversation) o;
		
		if (conversationId == null ? that.conversationId != null : !conversationId
				.equals(that.conversationId))
			return false;
		if (actions == null ? that.actions != null : !actions.equals(that.actions))
			return false;
		if (unviewedActions == null ? that.unviewedActions != null : !unviewedActions.equals(that.unviewedActions))
			return false;
		if (conversationParticipants == null ? that.conversationParticipants != null
				: !conversationParticipants.equals(that.conversationParticipants))
			return false;
		if (hasQueuedAction != that.hasQueuedAction)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same fields that equals compares, so equal conversations always hash the same.
		int result = 17;

		result = 31 * result + (conversationId == null ? 0 : conversationId.hashCode());
		result = 31 * result + (actions == null ? 0 : actions.hashCode());
		result = 31 * result + (unviewedActions == null ? 0 : unviewedActions.hashCode());
		result = 31 * result + (conversationParticipants == null ? 0 : conversationParticipants.hashCode());
		result = 31 * result + (hasQueuedAction ? 1 : 0);
		return result;
	}
}
