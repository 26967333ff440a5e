/*
 * Carries one "added you" message and turns it into a system notification that opens the contacts
 * screen. Instances come either from Jackson through the annotated constructor or from a Bundle of
 * string extras through fromBundle, whose timestamp is in whole seconds. buildNotification does
 * not create a builder. It only adds the tap target and alert behaviour to the builder the caller
 * passes in, then builds it, so title, text and icon must already be set by the caller.
 */
package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.activity.main.ContactsController;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class AddedNotification extends HootNotification {
	private static final String ADDED_KEY = "Added";
	/**
	 * The same id is used for every instance, so getTag, which returns the sender, is the part
	 * that varies between these notifications.
	 */
	private static final int NOTIFICATION_ID = 666515666;

	private final Date createdDate;
	private final String targetUsername;
	private final String fromUsername;
	private final String title;
	private final String message;
	private final String ticker;
	
	@JsonCreator
	public AddedNotification(@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("targetUsername") String targetUsername,
			@JsonProperty("fromUsername") String fromUsername,
			@JsonProperty("title") String title,
			@JsonProperty("message") String message,
			@JsonProperty("ticker") String ticker) {
		this.createdDate = createdDate;
		this.targetUsername = targetUsername;
		this.fromUsername = fromUsername;
		this.title = title;
		this.message = message;
		this.ticker = ticker;
	}
	
	public static AddedNotification fromBundle(Bundle bundle) {
		// The timestamp extra is whole seconds held as a string, so "120" becomes a Date 120000 ms
		// after the epoch. A missing or non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		return new AddedNotification(new Date(
				1000L * Long.valueOf(bundle.getString("timestamp"))),
				bundle.getString("target_username"),
				bundle.getString("from_username"),
				bundle.getString("title"),
				bundle.getString("message"),
				bundle.getString("ticker"));
	}
	
	@Override
	public int getNotificationId() {
		return NOTIFICATION_ID;
	}
	
	@Override
	public String getTag() {
		return fromUsername;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getTicker() {
		return ticker;
	}

	@Override
	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public Optional<String> getFromUsername() {
		// Optional.of rejects null, so a notification without a sender fails here instead of
		// returning an absent value.
		return Optional.of(fromUsername);
	}

	@Override
	public String getTargetUsername() {
		return targetUsername;
	}

	@Override
	public boolean shouldBuildNotification(Context context) {
		return true;
	}

	@Override
	public String getKey() {
		return ADDED_KEY;
	}

	@Override
	public Notification buildNotification(Context applicationContext,
			NotificationCompat.Builder builder) {
		// The action string includes the sender, so intents for different senders do not compare
		// equal and their PendingIntents are kept apart. The extra tells the contacts screen which
		// fragment to open, and CLEAR_TOP with SINGLE_TOP reuses an existing contacts activity
		// instead of stacking a new one.
		Intent contactsIntent = new Intent(applicationContext, ContactsController.class)
			.setAction("com.eldevan.genesis.app." + getTag())
			.putExtra(ContactsController.INTENDED_FRAGMENT_TAG,
					"ADDED_YOU")
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext)
                .addNextIntent(contactsIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent
        // rather than leaving the old ones in place.
        final PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);

        // Only alert once for these notifications.
		builder.setOnlyAlertOnce(true);

        return builder.build();
	}
}
