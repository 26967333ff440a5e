/*
 * Declares the success callback and the wire types for creating an action on a conversation.
 * Failures arrive as CreateActionError values decoded from the response's errors array, while data
 * carries no payload.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class CreateActionHandler extends BasicHandler implements
		ErrorHandler<CreateActionHandler.CreateActionError>, LoggedInHandler
{
	public abstract void handleSuccess();

	public static enum CreateActionError
	{
		ALREADY_EXISTS("already_exists"), INVALID_ACTION_TYPE("invalid_action_type"), INVALID_CONVERSATION_ID(
				"invalid_conversation_id"),
		MALFORMATTED_VIDEO("malformatted_video"), UNKNOWN("other");

		private final String value;

		private CreateActionError(String value)
		{
			this.value = value;
		}

		/**
		 * Scans the constants for a matching wire string. For example "malformatted_video" yields
		 * MALFORMATTED_VIDEO, while null or an unlisted string such as "timeout" falls through to
		 * UNKNOWN, so a new server code never breaks parsing.
		 */
		@JsonCreator
		public static CreateActionError fromValue(String value)
		{
			for (CreateActionError e : CreateActionError.values())
			{
				if (e.value.equals(value))
				{
					return e;
				}
			}
			return UNKNOWN;
		}
	}

	public static final class CreateActionResponse extends ErrorResponse<Void, CreateActionError>
	{
		/**
		 * Errors land in an EnumSet, so repeated codes, or several unlisted codes that all map to
		 * UNKNOWN, collapse into one entry.
		 */
		@JsonCreator
		private CreateActionResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") Void data, @JsonProperty("errors") EnumSet<CreateActionError> errors)
		{
			super(okay, data, errors);
		}
	}
}
