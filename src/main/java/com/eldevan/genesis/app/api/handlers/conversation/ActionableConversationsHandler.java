/*
 * Decodes the server's reply for the list of actionable conversations and passes it on. Jackson
 * builds ActionableConversationsResponse from the JSON okay flag and data object. The data
 * object's conversations, worldwide, db_timestamp and username fields fill an
 * ActionableConversationsData through its annotated constructor. A concrete subclass gets the
 * conversation list and worldwide info through handleSuccess.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.WorldwideInfo;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class ActionableConversationsHandler extends BasicHandler
		implements LoggedInHandler
{
	/**
	 * Gets only two of the four decoded fields; the server timestamp and username are not passed
	 * here and stay on ActionableConversationsData.
	 */
	public abstract void handleSuccess(List<Conversation> conversations, WorldwideInfo worldwideInfo);

	public static final class ActionableConversationsResponse extends
			Response<ActionableConversationsData>
	{
		@JsonCreator
		private ActionableConversationsResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") ActionableConversationsData data)
		{
			super(okay, data);
		}
	}
	
	public static class ActionableConversationsData
	{
		private final List<Conversation> conversations;

		private final WorldwideInfo worldwideInfo;
		
		/**
		 * Server clock in whole seconds, taken from the db_timestamp field rather than from the
		 * device.
		 */
		private final long currentServerTimestampSeconds;
		
		private final String currentUsername;
		
		@JsonCreator
		public ActionableConversationsData(@JsonProperty("conversations") List<Conversation> conversations,
				@JsonProperty("worldwide") WorldwideInfo info,
				@JsonProperty("db_timestamp") long currentServerTimestampSeconds,
				@JsonProperty("username") String currentUsername)
		{
			this.conversations = conversations;
			// A null or absent worldwide field is replaced by a WorldwideInfo built from null, so
			// getWorldwideInfo never returns null. Conversations and username get no such default
			// and may be null.
			this.worldwideInfo = info == null ? new WorldwideInfo(null) : info;
			this.currentServerTimestampSeconds = currentServerTimestampSeconds;
			this.currentUsername = currentUsername;
		}

		public List<Conversation> getConversations()
		{
			return conversations;
		}

		public WorldwideInfo getWorldwideInfo()
		{
			return worldwideInfo;
		}

		public long getCurrentServerTimestampSeconds()
		{
			return currentServerTimestampSeconds;
		}

		public String getCurrentUsername() {
			return currentUsername;
		}

		@Override
		public String toString()
		{
			return "ActionableConversationsData [conversations=" + conversations + ", worldwideInfo="
					+ worldwideInfo + ", currentServerTimestampSeconds=" + currentServerTimestampSeconds
					+ ", currentUsername=" + currentUsername + "]";
		}
	}
}
