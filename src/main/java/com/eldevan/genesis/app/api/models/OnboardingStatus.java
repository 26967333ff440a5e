/*
 * Holds which onboarding milestones the user has reached; each one is the date it last happened,
 * or null for never. Jackson builds it through the Long constructor, which turns second timestamps
 * into Dates via Utils.secondsTimestampToDate and reads a missing send_logs as false. The has
 * queries are plain null tests. Each with method returns a new instance that has one date replaced
 * and every other field, sendLogs included, carried over. Callers therefore record progress by
 * replacing their reference, never by mutating.
 */
package com.eldevan.genesis.app.api.models;

import com.eldevan.genesis.app.utils.Utils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class OnboardingStatus {
    private final Date lastActionCreatedDate;
    private final Date lastWorldwideActionCreatedDate;
    private final Date lastActionViewedDate;
    private final Date lastWorldwideActionViewedDate;
    private final Date lastNudgeRespondedDate;
    /**
     * Primitive, so it can't be absent once constructed; the JSON constructor maps a missing value
     * to false.
     */
    private final boolean sendLogs;
    
    @JsonCreator
    public OnboardingStatus(@JsonProperty("last_action_created_ts") final Long lastActionCreatedDate,
            @JsonProperty("last_worldwide_action_created_ts") final Long lastWorldwideActionCreatedDate,
            @JsonProperty("last_action_viewed_ts") final Long lastActionViewedDate,
            @JsonProperty("last_worldwide_action_viewed_ts") final Long lastWorldwideActionViewedDate,
            @JsonProperty("last_nudge_responded_ts") final Long lastNudgeRespondedDate,
            @JsonProperty("send_logs") final Boolean sendLogs) {
        // Delegates to the Date constructor so both paths share one field assignment. sendLogs is
        // boxed, and unboxing a null would throw NullPointerException, hence the explicit false.
        this(Utils.secondsTimestampToDate(lastActionCreatedDate),
                Utils.secondsTimestampToDate(lastWorldwideActionCreatedDate),
                Utils.secondsTimestampToDate(lastActionViewedDate),
                Utils.secondsTimestampToDate(lastWorldwideActionViewedDate),
                Utils.secondsTimestampToDate(lastNudgeRespondedDate),
                sendLogs != null ? sendLogs : false);
    }

    /**
     * Takes ready-made Dates and keeps the given references as they are; every with method builds
     * its copy through this constructor.
     */
    public OnboardingStatus(final Date lastActionCreatedDate, final Date lastWorldwideActionCreatedDate,
            final Date lastActionViewedDate, final Date lastWorldwideActionViewedDate,
            final Date lastNudgeRespondedDate, final boolean sendLogs) {
        this.lastActionCreatedDate = lastActionCreatedDate;
        this.lastWorldwideActionCreatedDate = lastWorldwideActionCreatedDate;
        this.lastActionViewedDate = lastActionViewedDate;
        this.lastWorldwideActionViewedDate = lastWorldwideActionViewedDate;
        this.lastNudgeRespondedDate = lastNudgeRespondedDate;
        this.sendLogs = sendLogs;
    }

    /**
     * Only presence matters, so any date, however old, counts as done.
     */
    public boolean hasCreatedAction() {
        return lastActionCreatedDate != null;
    }

    public boolean hasCreatedWorldwideAction() {
        return lastWorldwideActionCreatedDate != null;
    }

    public boolean hasViewedAction() {
        return lastActionViewedDate != null;
    }

    public boolean hasViewedWorldwideAction() {
        return lastWorldwideActionViewedDate != null;
    }

    public boolean hasRespondedToNudge() {
        return lastNudgeRespondedDate != null;
    }

    public boolean sendLogs() {
        return sendLogs;
    }

    /**
     * Passing null clears the milestone: withActionCreated(null).hasCreatedAction() is false while
     * the other four dates and sendLogs stay unchanged.
     */
    public OnboardingStatus withActionCreated(final Date newActionCreatedDate) {
        return new OnboardingStatus(newActionCreatedDate, this.lastWorldwideActionCreatedDate,
                this.lastActionViewedDate, this.lastWorldwideActionViewedDate,
                this.lastNudgeRespondedDate, this.sendLogs);
    }

    public OnboardingStatus withWorldwideActionCreated(final Date newWorldwideActionCreatedDate) {
        return new OnboardingStatus(this.lastActionCreatedDate, newWorldwideActionCreatedDate,
                this.lastActionViewedDate, this.lastWorldwideActionViewedDate,
                this.lastNudgeRespondedDate, this.sendLogs);
    }

    public OnboardingStatus withActionViewed(final Date newActionViewedDate) {
        return new OnboardingStatus(this.lastActionCreatedDate, this.lastWorldwideActionCreatedDate,
                newActionViewedDate, this.lastWorldwideActionViewedDate,
                this.lastNudgeRespondedDate, this.sendLogs);
    }

    /**
     * As with the other with methods, only the named field differs from this instance.
     */
    public OnboardingStatus withWorldwideActionViewed(final Date newWorldwideActionViewedDate) {
        return new OnboardingStatus(this.lastActionCreatedDate, this.lastWorldwideActionCreatedDate,
                this.lastActionViewedDate, newWorldwideActionViewedDate,
                this.lastNudgeRespondedDate, this.sendLogs);
    }

    public OnboardingStatus withNudgeResponded(final Date newNudgeRespondedDate) {
        return new OnboardingStatus(this.lastActionCreatedDate, this.lastWorldwideActionCreatedDate,
                this.lastActionViewedDate, this.lastWorldwideActionViewedDate,
                newNudgeRespondedDate, this.sendLogs);
    }

    @Override
    public String toString() {
        return "OnboardingStatus [lastActionCreatedDate=" + lastActionCreatedDate
                + ", lastWorldwideActionCreatedDate=" + lastWorldwideActionCreatedDate
                + ", lastActionViewedDate=" + lastActionViewedDate + ", lastWorldwideActionViewedDate="
                + lastWorldwideActionViewedDate + ", lastNudgeRespondedDate=" + lastNudgeRespondedDate
                + ", sendLogs=" + sendLogs + "]";
    }
}
