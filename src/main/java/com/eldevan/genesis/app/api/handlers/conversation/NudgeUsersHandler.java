/*
 * Declares the success callback and the wire types for nudging users. NudgeUsersResponse pairs the
 * okay flag and an empty data payload with a set of NudgeUsersError values decoded through
 * fromValue.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class NudgeUsersHandler extends BasicHandler implements
		ErrorHandler<NudgeUsersHandler.NudgeUsersError>, LoggedInHandler
{
	public abstract void handleSuccess();

	public static enum NudgeUsersError
	{
		/**
		 * This is the only constant, so the server's error strings cannot be told apart once
		 * decoded; each one becomes UNKNOWN.
		 */
		UNKNOWN("other");

		private final String value;

		private NudgeUsersError(String value)
		{
			this.value = value;
		}

		@JsonCreator
		public static NudgeUsersError fromValue(String value)
		{
			for (NudgeUsersError e : NudgeUsersError.values())
			{
				if (e.value.equals(value))
				{
					return e;
				}
			}
			return UNKNOWN;
		}
	}
	
	public static final class NudgeUsersResponse extends ErrorResponse<Void, NudgeUsersError>
	{
		/**
		 * Jackson calls this private constructor reflectively. Duplicate codes in the errors array
		 * merge in the EnumSet.
		 */
		@JsonCreator
		private NudgeUsersResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") Void data, @JsonProperty("errors") EnumSet<NudgeUsersError> errors)
		{
			super(okay, data, errors);
		}
	}
}
