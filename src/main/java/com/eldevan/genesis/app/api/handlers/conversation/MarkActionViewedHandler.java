/*
 * Declares the success callback and the okay-only response for marking an action as viewed; this
 * handler has no error enum.
 */
package com.eldevan.genesis.app.api.handlers.conversation;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class MarkActionViewedHandler extends BasicHandler implements LoggedInHandler
{
	public abstract void handleSuccess();

	/**
	 * Typed on Void, so the data field carries no payload and only the okay flag informs the
	 * caller.
	 */
	public static final class MarkActionResponse extends Response<Void>
	{
		@JsonCreator
		private MarkActionResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") Void data)
		{
			super(okay, data);
		}
	}
}
