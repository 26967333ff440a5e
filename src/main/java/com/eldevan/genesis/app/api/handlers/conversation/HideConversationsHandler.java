/*
 * Declares the success callback and the wire types for hiding conversations. Jackson fills
 * HideConversationsResponse from okay, an empty Void data payload and a set of
 * HideConversationsError values. Error strings are mapped to constants through fromValue.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class HideConversationsHandler extends BasicHandler implements
		ErrorHandler<HideConversationsHandler.HideConversationsError>, LoggedInHandler
{
	public abstract void handleSuccess();

	public static enum HideConversationsError
	{
		/**
		 * With a single constant, every error string decodes to UNKNOWN: "other" by a match, and
		 * anything else, including null, by the fallback.
		 */
		UNKNOWN("other");

		private final String value;

		private HideConversationsError(String value)
		{
			this.value = value;
		}

		@JsonCreator
		public static HideConversationsError fromValue(String value)
		{
			for (HideConversationsError e : HideConversationsError.values())
			{
				if (e.value.equals(value))
				{
					return e;
				}
			}
			return UNKNOWN;
		}
	}

	public static final class HideConversationsResponse extends ErrorResponse<Void, HideConversationsError>
	{
		/**
		 * Because errors form an EnumSet, any number of error strings in the reply yields at most
		 * one UNKNOWN entry.
		 */
		@JsonCreator
		private HideConversationsResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") Void data, @JsonProperty("errors") EnumSet<HideConversationsError> errors)
		{
			super(okay, data, errors);
		}
	}
}
