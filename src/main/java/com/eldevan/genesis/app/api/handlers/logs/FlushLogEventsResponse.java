/*
 * Jackson decodes the server's reply to a log-event flush into this type; the reply carries only
 * the okay flag, with a Void data payload.
 */
package com.eldevan.genesis.app.api.handlers.logs;

import com.eldevan.genesis.app.api.handlers.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class FlushLogEventsResponse extends Response<Void>
{
	@JsonCreator
	private FlushLogEventsResponse(@JsonProperty("okay") boolean okay,
			@JsonProperty("data") Void data)
	{
		super(okay, data);
	}
}
