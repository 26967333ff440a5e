/*
 * An Action for a worldwide post. Jackson builds it from action_id, action_type, location,
 * caption_text and a created_ts in seconds, which Utils.secondsTimestampToDate turns into a Date.
 * The location serves as the sender text, and isWorldwide is always true. Age is formatted against
 * HootApiClient's adjusted current time. Equality and hashing cover all five fields.
 */
package com.eldevan.genesis.app.api.models;

import android.content.Context;

import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.utils.DateUtil;
import com.eldevan.genesis.app.utils.Utils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class WorldwideAction implements Action {

    private final String actionId;
    private final ActionType actionType;
    private final String location;
    private final String captionText;
    private final Date createdDate;

    @JsonCreator
    public WorldwideAction(@JsonProperty("action_id") final String actionId,
            @JsonProperty("action_type") final ActionType actionType,
            @JsonProperty("location") final String location,
            @JsonProperty("caption_text") final String captionText,
            @JsonProperty("created_ts") final Long createdTs) {
        // The only public way in takes seconds, so outside code can't pass a Date directly; the
        // private constructor does the plain assignment.
        this(actionId, actionType, location, captionText, Utils.secondsTimestampToDate(createdTs));
    }

    private WorldwideAction(final String actionId, final ActionType actionType,
            final String location, final String captionText, final Date createdDate) {
        this.actionId = actionId;
        this.actionType = actionType;
        this.location = location;
        this.captionText = captionText;
        this.createdDate = createdDate;
    }

    @Override
    public String getActionId() {
        return actionId;
    }

    @Override
    public ActionType getActionType() {
        return actionType;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public String getCaptionText() {
        return captionText;
    }

    @Override
    public String getSenderDisplayString() {
        // Returns the location in place of a sender name.
        return getLocation();
    }

    @Override
    public String getCreatedTimedelta(final Context context) {
        // Ignores the context. The delta is measured from createdDate to
        // HootApiClient.getAdjustedCurrentTime() rather than to the raw device clock.
        return DateUtil.formatTimeDelta(createdDate, HootApiClient.getAdjustedCurrentTime());
    }

    @Override
    public boolean isWorldwide() {
        return true;
    }

    @Override
    public String toString() {
        return "WorldwideAction [actionId=" + actionId + ", actionType=" + actionType
                + ", location=" + location + ", captionText=" + captionText
                + ", createdDate=" + createdDate + "]";
    }

    @Override
    public boolean equals(final Object o) {
        // createdDate is part of equality, so two copies with the same actionId but different
        // timestamps are unequal.
        return this == o || o instanceof WorldwideAction &&
                (actionId == null ? ((WorldwideAction) o).actionId == null : actionId.equals(((WorldwideAction) o).actionId)) &&
                (actionType == null ? ((WorldwideAction) o).actionType == null : actionType.equals(((WorldwideAction) o).actionType)) &&
                (location == null ? ((WorldwideAction) o).location == null : location.equals(((WorldwideAction) o).location)) &&
                (captionText == null ? ((WorldwideAction) o).captionText == null : captionText.equals(((WorldwideAction) o).captionText)) &&
                (createdDate == null ? ((WorldwideAction) o).createdDate == null : createdDate.equals(((WorldwideAction) o).createdDate));
    }

    @Override
    public int hashCode() {
        // Covers the same five fields as equals, so they must stay in sync.
        int result = 17;
        result = 31 * result + (actionId == null ? 0 : actionId.hashCode());
        result = 31 * result + (actionType == null ? 0 : actionType.hashCode());
        result = 31 * result + (location == null ? 0 : location.hashCode());
        result = 31 * result + (captionText == null ? 0 : captionText.hashCode());
        result = 31 * result + (createdDate == null ? 0 : createdDate.hashCode());
        return result;
    }
}
