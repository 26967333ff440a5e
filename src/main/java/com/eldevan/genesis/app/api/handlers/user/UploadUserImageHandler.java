/*
 * Declares the success callback and the wire types for uploading a user image. Failures arrive as
 * UploadUserImageError values decoded from the errors array. NOT_SQUARE is the only specific
 * reason recognised.
 */
package com.eldevan.genesis.app.api.handlers.user;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class UploadUserImageHandler extends BasicHandler implements
		ErrorHandler<UploadUserImageHandler.UploadUserImageError>, LoggedInHandler
{
	public abstract void handleSuccess();

	public static enum UploadUserImageError
	{
		/**
		 * The fallback's wire string here is "unknown", not "other" as in the conversation enums.
		 * An incoming "other" still becomes UNKNOWN, through the fallback rather than a match.
		 */
		NOT_SQUARE("not_square"), UNKNOWN("unknown");

		private final String value;

		private UploadUserImageError(String value)
		{
			this.value = value;
		}

		@JsonCreator
		public static UploadUserImageError fromValue(String value)
		{
			for (UploadUserImageError e : UploadUserImageError.values())
			{
				if (e.value.equals(value))
				{
					return e;
				}
			}
			return UNKNOWN;
		}
	}

	public static final class UploadUserImageResponse extends ErrorResponse<Void, UploadUserImageError>
	{
		/**
		 * The errors array becomes an EnumSet, so a reply listing "not_square" twice plus one
		 * unlisted code gives the two entries NOT_SQUARE and UNKNOWN.
		 */
		@JsonCreator
		private UploadUserImageResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") Void data, @JsonProperty("errors") EnumSet<UploadUserImageError> errors)
		{
			super(okay, data, errors);
		}
	}
}
