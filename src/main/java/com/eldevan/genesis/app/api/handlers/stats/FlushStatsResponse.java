/*
 * Jackson decodes the server's reply to a stats flush into this type; the reply carries only the
 * okay flag, with a Void data payload.
 */
package com.eldevan.genesis.app.api.handlers.stats;

import com.eldevan.genesis.app.api.handlers.Response;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class FlushStatsResponse extends Response<Void>
{
	@JsonCreator
	private FlushStatsResponse(@JsonProperty("okay") boolean okay,
			@JsonProperty("data") Void data)
	{
		super(okay, data);
	}
}
