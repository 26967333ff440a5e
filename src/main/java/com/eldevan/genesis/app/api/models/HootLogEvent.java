/*
 * Holds one log record as an immutable value: a timestamp in epoch milliseconds, a numeric level,
 * a tag and a message, which Jackson reads and writes under the short JSON keys ts, lvl, tag and
 * msg.
 */
package com.eldevan.genesis.app.api.models;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class HootLogEvent {

    private final long timestamp;
    private final int level;
    private final String tag;
    private final String message;

    /**
     * Jackson uses this package-private creator when reading JSON, and the public Date constructor
     * delegates to it, so both paths store the time as epoch milliseconds.
     */
    @JsonCreator
    /*package*/ HootLogEvent(
            @JsonProperty("ts") Long timestamp,
            @JsonProperty("lvl") int level,
            @JsonProperty("tag") String tag,
            @JsonProperty("msg") String message) {
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
    }

    public HootLogEvent(Date date, int logLevel, String tag, String message) {
        this(date.getTime(), logLevel, tag, message);
    }

    @JsonProperty("ts")
    public long getTimestamp() {
        return timestamp;
    }

    @JsonProperty("lvl")
    public int getLevel() {
        return level;
    }

    @JsonProperty("tag")
    public String getTag() {
        return tag;
    }

    @JsonProperty("msg")
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The tag field is not included in this text.
        return "HootLogEvent [timestamp=" + timestamp + ", level=" + level + ", message=" +
                message + "]";
    }
}
