/*
 * Shows notifications through the Android NotificationManager and replays notifications queued in
 * NotificationsDb. displayNotification builds a NotificationCompat notification from a
 * HootNotification and attaches a delete intent aimed at NotificationCancelBroadcastReceiver. It
 * then lets the HootNotification finish the builder, posts the result under its tag and id, and
 * runs the notification's post-notification hook. flushQueuedNotifications clears queued received
 * notifications and reads the logged-in user. On a background AsyncTask it then fetches that
 * user's stored notifications, which the database deletes as it returns them, and displays each
 * one.
 */
package com.eldevan.genesis.app.api.notify;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.NotificationCancelBroadcastReceiver;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.models.HootNotification;
import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.IOException;
import java.util.List;

public final class NotificationHandler {
	private static final HootLogger Log = HootLogger.forClass(NotificationHandler.class);
	
	private static final NotificationHandler INSTANCE = new NotificationHandler();
	
	private NotificationHandler() { /* Do not instantiate. */ }
	
	public static NotificationHandler getInstance() {
		return INSTANCE;
	}
	
	@SuppressWarnings("deprecation")
	public void displayNotification(Context context, HootNotification hootNotification) {
		Log.d("Notification to display: " + hootNotification);
		
		if(hootNotification.shouldBuildNotification(context)) {	
			Bitmap largeIconBitmap = null;
			try {
				// If the image fetch fails, the large icon stays null and the notification is
				// still shown without it.
				largeIconBitmap = hootNotification.getImageBitmap(context);
			} catch(IOException e) {
				Log.e("Couldn't fetch image!");
			}
			
			// Build base notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		    .setContentTitle(hootNotification.getTitle())
		    .setContentText(hootNotification.getMessage())
		    .setSmallIcon(R.drawable.ic_owl_white)
		    .setLargeIcon(largeIconBitmap)
		    .setTicker(hootNotification.getTicker())
		    .setWhen(hootNotification.getCreatedDate().getTime())
		    .setAutoCancel(true);
		    
			// Add notification LED
			builder.setLights(hootNotification.getLedColor(), 3000, 900);
			
			// Add cancel intent
			Context applicationContext = context.getApplicationContext();
	
			Intent deleteIntent = new Intent(applicationContext, NotificationCancelBroadcastReceiver.class);
			// Putting key and tag in the action gives each notification a distinct Intent.
			// PendingIntent matching ignores extras, so otherwise FLAG_UPDATE_CURRENT would
			// overwrite the key extra of earlier pending delete intents.
			deleteIntent.setAction("com.eldevan.genesis.app.notify." + hootNotification.getKey() + "." + hootNotification.getTag());
			deleteIntent.putExtra(NotificationCancelBroadcastReceiver.FILTER_KEY, NotificationCancelBroadcastReceiver.NOTIFICATION_CANCELLED_FILTER);
			deleteIntent.putExtra(NotificationCancelBroadcastReceiver.NOTIFICATION_KEY, hootNotification.getKey());
			PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setDeleteIntent(pendingIntent);
					    
			// Build notification
			Notification notification = hootNotification.buildNotification(applicationContext, builder);
			// Assigning defaults replaces any defaults set by the builder or buildNotification. It
			// keeps sound and vibrate but not default lights, so the LED colour set above still
			// applies.
			notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			
			// Show notification
			NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting with a tag and id already in use replaces the earlier notification instead
			// of adding another.
			notificationManager.notify(hootNotification.getTag(), hootNotification.getNotificationId(), notification);	
			
			// Run whatever extra stuff we need to.
			hootNotification.runPostNotification(context);
		}
	}
	
	public void flushQueuedNotifications(final Activity activity) {
		// Clear all possible queued received notifications.
		HootReceivedNotification.clearQueuedNotifications(activity);
		
		// Get all notifications we have in the queue and clear it.
		final NotificationsDb notificationsDb = NotificationsDb.getInstance(activity);
		// Read on the calling thread; with no logged-in user, nothing is fetched or shown.
		final Optional<String> loggedInUsername = notificationsDb.getLoweredLoggedInUsername();
		if(!loggedInUsername.isPresent()) {
			Log.e("Can't flush queued notifications!  No user is logged in!");
			return;
		}
		
		new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// This call also deletes all of the user's queued rows, so each flush shows a
				// queued notification at most once.
				final List<HootNotification> queuedNotifications = notificationsDb.getNotificationsForUser(loggedInUsername.get());
				Log.d("Clearing " + queuedNotifications.size() + " queued notifications for " + loggedInUsername.get());
				for(HootNotification notification : queuedNotifications) {
					// displayNotification runs here on the background thread, so any image loading
					// in getImageBitmap also stays off the main thread.
					displayNotification(activity, notification);
				}
				return null;
			}
		}.execute(); /* We give no regard for whether or not it finishes. */
	} 
}
