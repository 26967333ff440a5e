/*
 * Drives a fragment that shows a grid of conversation cells followed by one worldwide tile, or,
 * when there are none, either a grid of suggested contacts or a first-time prompt. refreshStream
 * fetches conversations through HootApiClient. maybeDisplayConversationsFromApiCall then merges
 * locally queued actions and recently viewed action ids off the UI thread, and
 * setupGridViewAdapter rebuilds ConversationAdapter, whose HootStreamItem rows lay themselves out.
 * The inner HootLogoManager spins the eyes of the logo layout while a fetch runs, resolves the
 * spin afterwards and blinks the eyes at random intervals. onResume, onPause and
 * setUserVisibleHint all funnel into maybeUpdate, which starts or stops the timestamp and preview
 * refresher and saves or restores the scroll position.
 */
package com.eldevan.genesis.app.activity.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.FlushApiCallReceiver;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler;
import com.eldevan.genesis.app.api.handlers.conversation.HideConversationsHandler;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.api.models.ConversationParticipant;
import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.api.models.OnboardingStatus;
import com.eldevan.genesis.app.api.models.SampleFrameContext;
import com.eldevan.genesis.app.api.models.WorldwideAction;
import com.eldevan.genesis.app.api.models.WorldwideInfo;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.db.QueuedApiCallDb;
import com.eldevan.genesis.app.db.queue.QueuedAction;
import com.eldevan.genesis.app.utils.PromptUtils;
import com.eldevan.genesis.app.utils.SwipeGestureDetector;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootFragment;
import com.squareup.picasso.Callback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Implements ConfirmDialogListener so it can be the target of the participant dialog opened from a
 * cell; its four dialog callbacks below are empty.
 */
public class ActionableConversationsStream extends HootFragment implements UserlistDialogFragment.ConfirmDialogListener {
	private static final HootLogger Log = HootLogger.forClass(ActionableConversationsStream.class);

	/**
	 * Bundle keys for the raw API data. onViewCreated reads them back and redisplays only when a
	 * conversation list was saved.
	 */
	private static final String API_CONVERSATIONS_SAVED_INSTANCE_KEY = "com.eldevan.genesis.app.activity.main.ActionableConversationStream.API_CONVERSATIONS_SAVED_INSTANCE_KEY";
	private static final String ROULETTE_CONTACTS_SAVED_INSTANCE_KEY = "com.eldevan.genesis.app.activity.main.ActionableConversationStream.ROULETTE_CONTACTS_SAVED_INSTANCE_KEY";
	private static final String WORLDWIDE_INFO_SAVED_INSTANCE_KEY = "com.eldevan.genesis.app.activity.main.ActionableConversationStream.WORLDWIDE_INFO_SAVED_INSTANCE_KEY";
	/**
	 * Last conversations received from the server, before local merging. They are saved across
	 * recreation and reused when the device is offline.
	 */
	private List<Conversation> apiConversations = null;
	/**
	 * Conversations after queued actions and viewed dates are merged in, as the grid shows them.
	 * Each new result is compared with this list so that an identical result skips the rebuild,
	 * and the logo's bowtie check reads it.
	 */
	private List<Conversation> displayedConversations = null;
	/**
	 * Contacts for the roulette grid, set by showRouletteContacts and saved with the instance
	 * state.
	 */
	private List<Contact> mRouletteContacts;
	/**
	 * Same split as the conversation lists: the raw API value versus the on-screen copy with
	 * viewed and offensive actions filtered out.
	 */
	private WorldwideInfo apiWorldwideInfo = null;
	private WorldwideInfo displayedWorldwideInfo = null;
	private ConversationAdapter mConversationAdapter;
	private ContactAdapter mRouletteContactsAdapter;
	private GridView mGridView;
	private GridView mRouletteGridView;
	/**
	 * Index of displayedConversations by conversation id, rebuilt together with that list. The
	 * timestamp refresher maps each cell's tag back to its conversation through this map.
	 * Maps.uniqueIndex throws on a duplicate id.
	 */
	private Map<String, Conversation> displayedConversationsById = null;

	/**
	 * Swipe detector attached to the root view, both grids, every cell and the prompt, so a pull
	 * gesture anywhere can refresh the stream.
	 */
	private View.OnTouchListener gestureListener;

	/**
	 * Intent extra keys. TARGET_CONTACTS_LIST_TAG, CONVERSATION_TAG and WORLDWIDE_ACTIONS_TAG are
	 * set on the intents that makeAction, makeReaction and viewWorldwideActions build.
	 */
	public final static String REQUEST_ORIGIN_TAG = "com.eldevan.genesis.app.activity.main.REQUEST_ORIGIN_TAG";
	public final static String TARGET_CONTACTS_LIST_TAG = "com.eldevan.genesis.app.activity.main.TARGET_CONTACTS_LIST_TAG";
	public final static String CONVERSATION_TAG = "com.eldevan.genesis.app.activity.main.CONVERSATION_TAG";
	public final static String WORLDWIDE_ACTIONS_TAG = "com.eldevan.genesis.app.activity.main.WORLDWIDE_ACTIONS_TAG";
	public final static String USERNAME_PROFILE_TAG = "com.eldevan.genesis.app.activity.main.USERNAME_PROFILE_TAG";

	// Grid view parameters
	private final float GRIDVIEW_CONVERSATION_ITEM_DETAIL_HEIGHT_DP = 32;
	/**
	 * Margin and padding of each conversation cell in dp. configureGridView subtracts them from
	 * the available height, and ConversationAdapter subtracts them from the cell square.
	 */
	private final float GRIDVIEW_CONVERSATION_ITEM_CONTAINER_MARGIN = 5f;
	private final float GRIDVIEW_CONVERSATION_ITEM_CONTAINER_PADDING = 1f;
	private final static float GRIDVIEW_HORIZONTAL_SPACING_DP = 3f; // controls
																// horizontal
																// distance
																// between 2
																// elements
	private final static float GRIDVIEW_PADDING_LEFT_DP = 7.0f;
	private final static float GRIDVIEW_PADDING_TOP_DP = 7.0f;
	private final static float GRIDVIEW_PADDING_RIGHT_DP = 7.0f;
	private final static float GRIDVIEW_PADDING_BOTTOM_DP = 0f;
	private final static float GRIDVIEW_VERTICAL_SPACING_DP = 0.f;
	/**
	 * Conversation cell padding. Left plus right is the per-item width overhead passed to
	 * maybeFitInAvailableScreenHeight.
	 */
	private final static float GRIDVIEW_CONVERSATION_PADDING_LEFT_DP = 3.5f;
	private final static float GRIDVIEW_CONVERSATION_PADDING_TOP_DP = 0.0f;
	private final static float GRIDVIEW_CONVERSATION_PADDING_RIGHT_DP = 3.5f;
	private final static float GRIDVIEW_CONVERSATION_PADDING_BOTTOM_DP = 1.0f;
	/**
	 * Roulette cell padding in dp, used both in the layout math and when each contact view is
	 * drawn.
	 */
	private final static float GRIDVIEW_ROULETTE_CONTACT_PADDING_LEFT_DP = 5.0f;
	private final static float GRIDVIEW_ROULETTE_CONTACT_PADDING_TOP_DP = 5.0f;
	private final static float GRIDVIEW_ROULETTE_CONTACT_PADDING_RIGHT_DP = 5.0f;
	private final static float GRIDVIEW_ROULETTE_CONTACT_PADDING_BOTTOM_DP = 5.0f;
	private final static float GRIDVIEW_ROULETTE_CONTACT_MARGIN_TOP_DP = 10.0f;
	private final static float ROULETTE_GRIDVIEW_HORIZONTAL_SPACING_DP = 6.f;

	/**
	 * Preferred square edge before capping. configureGridView limits it to half the screen width
	 * and then to the available height.
	 */
	private final static float TARGET_SQUARE_WIDTH_DP = 250.0f;
	/**
	 * Final cell edges in pixels, computed by configureGridView and read by the adapters each time
	 * they size a view. Cells take a new value only when they are drawn again.
	 */
	private int conversationSquareWidthPx;
	private int rouletteContactSquareWidthPx;

	/**
	 * Scroll position saved by maybeUpdate when the fragment is hidden: the adapter position of
	 * the first visible cell and its top in pixels.
	 */
	private int gridItemIndex;
	private int gridItemTop;
	private Handler timestampRefreshHandler;
	/**
	 * Period of the timestamp runnable. How often a preview frame swaps depends on the
	 * per-conversation schedule, not on this rate.
	 */
	private final long TIMESTAMP_UPDATE_MILLIS = 350;
	private Handler blinkHandler;
	/**
	 * Message what value queued on timestampRefreshHandler as a marker; enableTimestampRefresher
	 * checks for it before posting its runnable.
	 */
	private static final int CALLBACK_PRESENT_MESSAGE_INDICATOR = 7075642;
	private ImageView cornerHootiniImageView;
	/**
	 * Manager for the current logo layout. getHootLogoManager replaces it when the layout or its
	 * eye views change.
	 */
	private HootLogoManager cachedHootLogoManager;
	/**
	 * Fragment most recently resumed, read by the static refreshMostRecentStream; onPause does not
	 * clear it.
	 */
	private static volatile ActionableConversationsStream lastActiveInstance = null;
	// Show about every 7-15 seconds on average
	private static final int MIN_BLINK_INTERVAL_MILLIS = 7000;
	/**
	 * Bounds for the random delay between blinks; selectBlinkIntervalMillis yields 7000 to 14999
	 * ms.
	 */
	private static final int MAX_BLINK_INTERVAL_MILLIS = 15000;
	private static final Random blinkIntervalGenerator = new Random();
	/**
	 * True between onResume and onPause. Together with the user-visible hint it decides in
	 * maybeUpdate whether the stream is live.
	 */
	private volatile boolean isActivityActive = false;

	/**
	 * Animates the eye image views inside one logo layout. A blink squashes both eyes. A refresh
	 * spin moves each eye out from the centre, circles until stopped or ten seconds pass, then
	 * spirals back in. Work goes through ensureInitialized, which waits for a pre-draw pass so the
	 * eyes have measured heights.
	 */
	private class HootLogoManager {
		private final int TARGET_FRAME_RATE = 30;
		private final int TOTAL_BLINK_TIME_MILLIS = 350;
		private final int TOTAL_ROTATION_TIME_MILLIS = 420;
		private final int MAX_SPIN_TIME_MILLIS = 10000;
		/**
		 * Math.round(12.6) gives 13 waypoints per full circle. At 30 fps TICK_TIME_MILLIS is
		 * round(33.33) = 33 ms per waypoint, so a loop of 13 ticks takes about 429 ms.
		 */
		private final int NUM_REFRESH_POINTS = (int) Math.round(12.6);
		private final int TICK_TIME_MILLIS = Math.round(1000f/TARGET_FRAME_RATE);
		private final float SPIRAL_OUT_PCT = 0.3f;
		/**
		 * Integer truncation: 13 * 0.3 = 3.9 gives 3 spiral-out points. 13 * 0.4 = 5.2 gives 5
		 * spiral-in steps, which means 6 waypoints at indices 0 to 5.
		 */
		private final int NUM_SPIRAL_OUT_POINTS = (int) (NUM_REFRESH_POINTS * SPIRAL_OUT_PCT);
		private final float SPIRAL_IN_PCT = 0.4f;
		private final int NUM_SPIRAL_IN_POINTS = (int) (NUM_REFRESH_POINTS * SPIRAL_IN_PCT);
		private final Context context;
		private final RelativeLayout logoLayout;
		private List<AnimatorSet> blinkStartingAnimatorSets;
		private ImageView bowtieImageView;
		private ImageView leftEyeImageView;
		private ImageView rightEyeImageView;
		/**
		 * Wall time at which the current spin began, compared with MAX_SPIN_TIME_MILLIS at the end
		 * of each circle.
		 */
		private Long lastRefreshStartTimeMillis;
		private boolean isRefreshRunning = false;
		/**
		 * Set by stopAndResolve so that the spin spirals in after the circle now playing instead
		 * of looping again.
		 */
		private boolean isLastRotation = false;
		/**
		 * Set once the pre-draw callback has built the blink animators. From then on
		 * ensureInitialized runs work at once instead of queueing it.
		 */
		private volatile boolean initialized = false;
		/**
		 * Work requested before initialization, drained in order by the pre-draw callback. An
		 * empty queue also tells ensureInitialized that no pre-draw listener has been registered
		 * yet.
		 */
		private final Queue<Runnable> queuedInitializedRunnables = Queues.newConcurrentLinkedQueue();

		HootLogoManager(Context context, RelativeLayout logoLayout) {
			// Rejects a TICK_TIME_MILLIS that rounds to zero, which would give every waypoint
			// animator a zero duration.
			Preconditions.checkArgument(TICK_TIME_MILLIS > 0,
					"Tick time is not positive!  Are you sure your math is right?");
			this.logoLayout = logoLayout;
			this.context = context;
		}

		/**
		 * Builds one blink set per eye and replaces the list. The height checks throw
		 * IllegalArgumentException before layout or when the eyes differ in height, so this runs
		 * only from the pre-draw callback.
		 */
		private synchronized void initialize() {
			Preconditions.checkArgument(leftEyeImageView.getHeight() > 0, "leftEye must have a height!");
			Preconditions.checkArgument(leftEyeImageView.getHeight() == rightEyeImageView.getHeight(),
					"Left eye and right eye aren't the same height?");
			leftEyeImageView.clearAnimation();
			rightEyeImageView.clearAnimation();
			List<AnimatorSet> blinkStartingAnimatorSets = Lists.newArrayList();
			for (ImageView eyeImageView : Arrays.asList(leftEyeImageView, rightEyeImageView)) {
				AnimatorSet blinkAnimatorSet = new AnimatorSet();
				// Squashes each eye vertically to 10% and back. Each half lasts 175 ms,
				// accelerating into the close and decelerating out of the open.
				ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(eyeImageView, "scaleY", 1, 0.1f).setDuration(
						TOTAL_BLINK_TIME_MILLIS / 2);
				closeAnimator.setInterpolator(new AccelerateInterpolator());
				ObjectAnimator openAnimator = ObjectAnimator.ofFloat(eyeImageView, "scaleY", 0.1f, 1).setDuration(
						TOTAL_BLINK_TIME_MILLIS / 2);
				openAnimator.setInterpolator(new DecelerateInterpolator());
				blinkAnimatorSet.playSequentially(closeAnimator, openAnimator);
				blinkStartingAnimatorSets.add(blinkAnimatorSet);
			}
			this.blinkStartingAnimatorSets = blinkStartingAnimatorSets;
		}

		/**
		 * Runs the runnable only while the logo layout is shown; otherwise the request is silently
		 * dropped. Before initialization, the first request looks up the eye views and registers a
		 * one-time pre-draw listener. Later requests wait in the queue, so a burst of calls
		 * registers one listener and the runnables run in call order.
		 */
		private void ensureInitialized(final Runnable runnable) {
			if (logoIsReady()) {
				if (initialized) {
					runnable.run();
				} else {
					if (queuedInitializedRunnables.isEmpty()) {
						queuedInitializedRunnables.add(runnable);
						// The views are looked up here rather than in the constructor, so
						// isCurrent compares against the views found when the logo was first used.
						bowtieImageView = (ImageView) logoLayout.findViewById(R.id.bowtie);
						leftEyeImageView = (ImageView) logoLayout.findViewById(R.id.left_eye);
						rightEyeImageView = (ImageView) logoLayout.findViewById(R.id.right_eye);
						Utils.setupOneTimePreDrawListener(leftEyeImageView, new Runnable() {
							public void run() {
								initialize();
								initialized = true;
								// Polls until the queue is empty, running every request that was
								// queued while waiting for layout.
								while (true) {
									Runnable nextRunnable = queuedInitializedRunnables.poll();
									if (nextRunnable == null) {
										break;
									}
									nextRunnable.run();
								}
							}
						});
					} else {
						queuedInitializedRunnables.add(runnable);
					}
				}
			}
		}

		/**
		 * False once the logo has been re-inflated or its views replaced, which makes
		 * getHootLogoManager build a new manager.
		 */
		public boolean isCurrent(RelativeLayout currentLogoLayout) {
			return logoLayout == currentLogoLayout 
					&& bowtieImageView == currentLogoLayout.findViewById(R.id.bowtie)
					&& leftEyeImageView == currentLogoLayout.findViewById(R.id.left_eye)
					&& rightEyeImageView == currentLogoLayout.findViewById(R.id.right_eye);
		}

		/**
		 * Offset of an eye from its rest position in pixels, applied as translationX and
		 * translationY.
		 */
		private class Waypoint {
			final float x;
			final float y;

			Waypoint(float x, float y) {
				this.x = x;
				this.y = y;
			}

			@Override
			public String toString() {
				return "Waypoint [x=" + x + ", y=" + y + "]";
			}
		}

		/**
		 * Moves the eye linearly to the waypoint over one tick. Each animator is given only a
		 * target value, so it starts from the current translation and sequential waypoints join
		 * smoothly.
		 */
		private final Animator waypointToAnimator(ImageView eyeImageView, Waypoint waypoint) {
			AnimatorSet animatorSet = new AnimatorSet();
			ObjectAnimator xAnimator = ObjectAnimator.ofFloat(eyeImageView, View.TRANSLATION_X, waypoint.x).setDuration(
					TICK_TIME_MILLIS);
			xAnimator.setInterpolator(new LinearInterpolator());
			ObjectAnimator yAnimator = ObjectAnimator.ofFloat(eyeImageView, View.TRANSLATION_Y, waypoint.y).setDuration(
					TICK_TIME_MILLIS);
			yAnimator.setInterpolator(new LinearInterpolator());
			animatorSet.playTogether(xAnimator, yAnimator);
			return animatorSet;
		}

		/**
		 * Scales the radius by the square root of the progress, capped at 1, so the eye moves out
		 * fast and slows near the rim. Progress 0.25 gives half the radius; progress 1 gives the
		 * full radius.
		 */
		private final Waypoint getWaypointForSpiral(final float spiralPercentage, final float radius, final float rads) {
			final float SPIRAL_EXPONENT = 0.5f;
			return getCartesianWaypoint(
					Math.min(1, (float) Math.pow(spiralPercentage,SPIRAL_EXPONENT))*radius, rads);
		}

		/**
		 * Polar to Cartesian: r = 10 and phi = pi give (-10, about 0), the leftmost point.
		 */
		private final Waypoint getCartesianWaypoint(float r, float phi) {
			return new Waypoint(
					(float) (r * Math.cos(phi)),
					(float) (r * Math.sin(phi)));
		}

		/**
		 * isShown needs the layout and all its ancestors to be visible and attached.
		 */
		private boolean logoIsReady() {
			return logoLayout.isShown();
		}

		/**
		 * Skipped during a spin so that the scaleY blink does not overlap the translation
		 * animation.
		 */
		public synchronized void startBlink() {
			Log.d("Maybe starting logo blink!");
			if (isRefreshRunning) {
				Log.d("Don't blink while we're refreshing.");
			} else {
				ensureInitialized(new Runnable() {
					public void run() {
						for (AnimatorSet animatorSet : blinkStartingAnimatorSets) {
							animatorSet.start();
						}
					}
				});
			}
		}
		
		/**
		 * A repeated call while spinning is ignored. isRefreshRunning is only set inside the
		 * deferred runnable, so two calls made before initialization both queue a spin.
		 */
		public synchronized void startRefresh() {
			Log.d("Maybe starting logo refresh!");
			if (isRefreshRunning) {
				Log.d("Continuing to spin although we were asked to start() again.");
				return;
			} else {
				ensureInitialized(new Runnable() {
					public void run() {
						lastRefreshStartTimeMillis = System.currentTimeMillis();
						isRefreshRunning = true;
						// Since we start a full
						// rotation this doesn't
						// make sense yet.
						isLastRotation = false;
						// The circle radius r is the 15 dp eye radius minus the pupil height. For
						// example, 30 px minus 12 px gives an 18 px track.
						final int eyeRadiusPx = Utils.convertDpToPixel(15f, context);
						// snap it to the nearest tick
						final float radianInterval = (float) (2 * Math.PI) / NUM_REFRESH_POINTS;
						Waypoint[] spiralOutRelativeWaypoints = new Waypoint[NUM_REFRESH_POINTS];
						Waypoint[] spiralInRelativeWaypoints = new Waypoint[NUM_REFRESH_POINTS];
						Waypoint[] circleRelativeWaypoints = new Waypoint[NUM_REFRESH_POINTS];
						final int pupilRadiusPx = leftEyeImageView.getHeight();
						for (int i = 0; i < NUM_REFRESH_POINTS; i++) {
							// Starts at angle pi, the left side, and advances 2*pi/13 (about 27.7
							// degrees) per tick. Index 12 is therefore one step short of closing
							// the circle.
							float phi = (float) (Math.PI + i * radianInterval);

							final float r = eyeRadiusPx - pupilRadiusPx;
							circleRelativeWaypoints[i] = getCartesianWaypoint(r, phi);
							// Spiral-out fills indices 0 to 2 with progress 0, 1/3 and 2/3, giving
							// radii 0, 0.58r and 0.82r. Spiral-in fills indices 0 to 5 with
							// progress 1, 0.8 and so on down to 0, ending at the centre. The other
							// slots stay null and are never read.
							final boolean isSpirallingOut = i < NUM_SPIRAL_OUT_POINTS;
							final boolean isSpirallingIn = i <= NUM_SPIRAL_IN_POINTS;

							if (isSpirallingOut)
								spiralOutRelativeWaypoints[i] = getWaypointForSpiral((float) i / NUM_SPIRAL_OUT_POINTS,
										r, phi);
							if (isSpirallingIn)
								spiralInRelativeWaypoints[i] = getWaypointForSpiral(
										(float) (NUM_SPIRAL_IN_POINTS - i) / NUM_SPIRAL_IN_POINTS, r, phi);
						}

						// For each eye, four sequential sets are chained by end listeners.
						// Spiral-out (ticks 0 to 2) leads into the middle circle (ticks 3 to 12).
						// The middle circle leads either to continue-circle (ticks 0 to 2), which
						// returns to the middle circle, or to spiral-in back to the centre.
						List<AnimatorSet> animatorSets = Lists.newArrayList();
						for (ImageView eyeImageView : Arrays.asList(leftEyeImageView, rightEyeImageView)) {
							AnimatorSet spiralOutAnimatorSet = new AnimatorSet();
							List<Animator> animators = Lists.newArrayList();
							for (int i = 0; i < NUM_SPIRAL_OUT_POINTS; i++) {
								animators.add(waypointToAnimator(eyeImageView, spiralOutRelativeWaypoints[i]));
							}
							spiralOutAnimatorSet.playSequentially(animators);
							final AnimatorSet circleMiddleAnimatorSet = new AnimatorSet();
							animators = Lists.newArrayList();
							for (int i = NUM_SPIRAL_OUT_POINTS; i < NUM_REFRESH_POINTS; i++) {
								animators.add(waypointToAnimator(eyeImageView, circleRelativeWaypoints[i]));
							}
							circleMiddleAnimatorSet.playSequentially(animators);
							final AnimatorSet spiralInAnimatorSet = new AnimatorSet();
							animators = Lists.newArrayList();
							for (int i = 0; i <= NUM_SPIRAL_IN_POINTS; i++) {
								animators.add(waypointToAnimator(eyeImageView, spiralInRelativeWaypoints[i]));
							}
							spiralInAnimatorSet.playSequentially(animators);
							final AnimatorSet continueCircleAnimatorSet = new AnimatorSet();
							animators = Lists.newArrayList();
							// Do a fraction of the circle
							for (int i = 0; i < NUM_SPIRAL_OUT_POINTS; i++) {
								animators.add(waypointToAnimator(eyeImageView, circleRelativeWaypoints[i]));
							}
							continueCircleAnimatorSet.playSequentially(animators);
							spiralOutAnimatorSet.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animator) {
									circleMiddleAnimatorSet.start();
								}
							});
							circleMiddleAnimatorSet.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animator) {
									// Loops while stopAndResolve has not been called and the spin
									// is at most ten seconds old; otherwise it spirals in. Each
									// eye checks this on its own at the end of its circle.
									if (!isLastRotation
										&& (System.currentTimeMillis() - lastRefreshStartTimeMillis) <= MAX_SPIN_TIME_MILLIS) {
										continueCircleAnimatorSet.start();
									} else
										spiralInAnimatorSet.start();
								}
							});
							spiralInAnimatorSet.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animator) {
									// Each eye's spiral-in has its own listener, so onFinish is
									// reached once per eye.
									onFinish();
								}
							});
							continueCircleAnimatorSet.addListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animator) {
									circleMiddleAnimatorSet.start();
								}
							});
							// Only the spiral-out set is kept and started; the other sets are
							// reached through the listeners above.
							animatorSets.add(spiralOutAnimatorSet);
						}
						// Start the spiral-out animator set of each eye
						for (AnimatorSet animatorSet : animatorSets) {
							animatorSet.start();
						}
					}
				});
			}
		}

		/**
		 * Clears the running flag. The bowtie is shown only if some displayed conversation has an
		 * unviewed action and is hidden otherwise, including when nothing is displayed.
		 */
		private void onFinish() {
			Log.d("Maybe finishing logo refresh!");
			isRefreshRunning = false;
			ensureInitialized(new Runnable() {
				public void run() {
					if (displayedConversations != null
							&& Iterables.any(displayedConversations, new Predicate<Conversation>() {
								@Override
								public boolean apply(Conversation conversation) {
									return conversation.getFirstUnviewedAction().isPresent();
								}
							})) {
						bowtieImageView.setVisibility(View.VISIBLE);
					} else {
						bowtieImageView.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * While spinning, asks for one last circle before the spiral-in, so onFinish runs when the
		 * animation ends. When idle, updates the bowtie at once.
		 */
		public synchronized void stopAndResolve() {
			Log.d("Maybe stopping and resolving logo!");
			if (isRefreshRunning) {
				isLastRotation = true;
			} else
				onFinish();
		}
	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ActionableConversationsStream() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Swipe down refreshes only when the grid's first visible position is 0, so a downward
		// swipe in the middle of the list just scrolls.
		gestureListener = new View.OnTouchListener() {
			final private GestureDetector gestureDetector = new SwipeGestureDetector.Builder(getActivity()).onSwipeDown(
					new Runnable() {
						@Override
						public void run() {
							if (viewExists() && ((GridView) getView().findViewById(R.id.grid_view)).getFirstVisiblePosition() == 0) {
								refreshStream();
							}
							else
								Log.d("Skipping refresh because we're not at the top.");
	
						}
					}).build();
	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
		// Both handlers are created in onCreate on the UI thread, so the runnables they run can
		// touch views directly.
		timestampRefreshHandler = new Handler();
		blinkHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.conversations_list, container, false);
		// The root also gets the swipe detector, so pulls on empty areas refresh too.
		v.setOnTouchListener(gestureListener);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		cornerHootiniImageView = (ImageView) view.findViewById(R.id.corner_hootini);
		mGridView = (GridView) view.findViewById(R.id.grid_view);
		// Shows the corner image only when there is content and its top lies below the grid's new
		// bottom, so it sits clear of the last row. INVISIBLE keeps the image laid out, which
		// keeps its top valid for the next check.
		mGridView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				if (viewExists()) {					
					boolean shouldBeDisplayed = (displayedConversations != null && !displayedConversations.isEmpty())
							|| displayedWorldwideInfo != null;
					boolean willFit = cornerHootiniImageView.getTop() > bottom;
					if (shouldBeDisplayed && willFit) {
						cornerHootiniImageView.setVisibility(View.VISIBLE);
					} else {
						cornerHootiniImageView.setVisibility(View.INVISIBLE);
					}
				}
			}
		});
		mRouletteGridView = (GridView) view.findViewById(R.id.grid_view_empty);
		// Cell sizes must be set before any adapter draws, since ConversationAdapter and
		// ContactAdapter read them.
		configureGridView();
		
		// Restores the raw API data and redisplays it through the same merge path as a network
		// result, so queued actions and viewed state are applied again. Nothing is redrawn when no
		// conversations were saved.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<Conversation> savedApiConversations = (List<Conversation>) savedInstanceState
					.getSerializable(API_CONVERSATIONS_SAVED_INSTANCE_KEY);
			@SuppressWarnings("unchecked")
			List<Contact> savedRouletteContacts = (List<Contact>) savedInstanceState
					.getSerializable(ROULETTE_CONTACTS_SAVED_INSTANCE_KEY);
			WorldwideInfo savedApiWorldwideInfo = (WorldwideInfo) savedInstanceState
					.getSerializable(WORLDWIDE_INFO_SAVED_INSTANCE_KEY);
			apiConversations = savedApiConversations;
			mRouletteContacts = savedRouletteContacts;
			apiWorldwideInfo = savedApiWorldwideInfo;
			if (apiConversations != null) {
				maybeDisplayConversationsFromApiCall(getActivity(), apiConversations, savedApiWorldwideInfo);
			}
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// Recomputes square sizes and column counts for the new screen dimensions.
    	if (viewExists()) {
    		configureGridView();
    	}
    }   

	/**
	 * Returns squareSize unchanged when it already fits the height. Otherwise it tries 2, 3 and
	 * more columns until one column's share minus item padding fits. For example, with width 1000,
	 * padding 40, spacing 10, item padding 20 and height 300, two columns give 455 and three give
	 * (1000-40-20)/3-20 = 293, which is returned. A non-positive height is logged and the size
	 * kept.
	 */
	private int maybeFitInAvailableScreenHeight(
			Activity context, int squareSize, int availableScreenHeight,
			int paddingLeftPlusRight,
			int itemPaddingLeftPlusRight,
			int horizontalSpacing) {
		if (availableScreenHeight > 0) {
			if (squareSize > availableScreenHeight) {
				// Come up with a new layout that lets us display squares
				// that look good
				boolean foundClosest = false;
				for (int numColumns = 2; !foundClosest; numColumns++) {
					final int totalAvailableWidth = 
							Utils.getScreenWidth(context) -
							paddingLeftPlusRight - (numColumns - 1) * horizontalSpacing;
					squareSize = totalAvailableWidth / numColumns - itemPaddingLeftPlusRight;
					if (squareSize <= availableScreenHeight) {
						foundClosest = true;
					}
				}
			}
		} else {
			Log.e("Available screen height: " + availableScreenHeight + "!");
		}
		return squareSize;
	}
	
	/**
	 * Uses as many whole squares as fit the width. If the leftover is at least one pixel per
	 * column, it adds a column and shrinks the square to the width divided by the new count. For
	 * example, width 1080 and square 500 give 2 columns with 80 left over, so the result is 3
	 * columns of 360.
	 */
	private int fitAndSetOptimalNumColumns(GridView gridView, int squareSize, int availableScreenWidth) {
		// See how many columns we need. We want enough to fit the screen, 
		// but possibly 1 more to work with larger screens
		int numColumns = availableScreenWidth / squareSize;
		int remainder = availableScreenWidth % squareSize;
		if (remainder < numColumns) {
			gridView.setNumColumns(numColumns);
		} else {
			numColumns++;
			squareSize = availableScreenWidth / numColumns;
			gridView.setNumColumns(numColumns);
		}
		return squareSize;
	}

	/**
	 * Sizes both grids. The conversation square is the smaller of 250 dp and half the screen
	 * width, then shrunk to fit the height left after the system bars, grid padding, detail strip,
	 * cell margins and cell padding. The roulette square follows the same steps but subtracts the
	 * empty-state text, teaching line and divider heights. Status and action bar heights fall back
	 * to 25 dp and 48 dp when they are not available.
	 */
	private void configureGridView() {
		final Activity context = getActivity();

		final int actionBarHeightPx = Utils.getActionBarHeightPx(context).or(
				Utils.convertDpToPixel(48, context));
		int androidStatusBarHeightPx = Utils.getStatusBarHeightPx(context).or(
				Utils.convertDpToPixel(25, context));
		mGridView.setHorizontalSpacing(Utils.convertDpToPixel(GRIDVIEW_HORIZONTAL_SPACING_DP, context));
		mGridView.setVerticalSpacing(Utils.convertDpToPixel(GRIDVIEW_VERTICAL_SPACING_DP, context));
		mGridView.setPadding(
				Utils.convertDpToPixel(GRIDVIEW_PADDING_LEFT_DP, context),
				Utils.convertDpToPixel(GRIDVIEW_PADDING_TOP_DP, context),
				Utils.convertDpToPixel(GRIDVIEW_PADDING_RIGHT_DP, context),
				Utils.convertDpToPixel(GRIDVIEW_PADDING_BOTTOM_DP, context));

		conversationSquareWidthPx = Utils.convertDpToPixel(TARGET_SQUARE_WIDTH_DP, context);
		
		// Never use more than half of the screen width for a square
		conversationSquareWidthPx = Math.min(conversationSquareWidthPx, Utils.getScreenWidth(context) / 2);
		
		int layoutForDetailHeightPx = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_ITEM_DETAIL_HEIGHT_DP, context);
		int containerMarginPx = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_ITEM_CONTAINER_MARGIN, context);
		int containerPaddingTopPx = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_TOP_DP, context);
		int containerPaddingBottomPx = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_BOTTOM_DP, context);
		int availableScreenHeight = Utils.getScreenHeight(context)-
								androidStatusBarHeightPx-
								actionBarHeightPx-
								Utils.convertDpToPixel(GRIDVIEW_PADDING_TOP_DP, context) - 
								Utils.convertDpToPixel(GRIDVIEW_PADDING_BOTTOM_DP, context) - 
								layoutForDetailHeightPx - 
								containerMarginPx * 2 -
								containerPaddingTopPx - 
								containerPaddingBottomPx;
		int paddingLeftPlusRight = mGridView.getPaddingLeft()+
				mGridView.getPaddingRight();
		int itemPaddingLeftPlusRight = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_LEFT_DP, context) +
				Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_RIGHT_DP, context);
		int horizontalSpacing = Utils.convertDpToPixel(GRIDVIEW_HORIZONTAL_SPACING_DP, context);
		conversationSquareWidthPx = maybeFitInAvailableScreenHeight(context,
				conversationSquareWidthPx, availableScreenHeight, paddingLeftPlusRight, 
				itemPaddingLeftPlusRight, horizontalSpacing);
		conversationSquareWidthPx = fitAndSetOptimalNumColumns(mGridView, 
				conversationSquareWidthPx, Utils.getScreenWidth(context));

		rouletteContactSquareWidthPx = Utils.convertDpToPixel(TARGET_SQUARE_WIDTH_DP, context);
		// Never use more than half of the screen width for a square
		int screenHalfWidth = Utils.getScreenWidth(context) / 2;
		rouletteContactSquareWidthPx = Math.min(rouletteContactSquareWidthPx, screenHalfWidth);
		// Figure out whether we need to scale further
		TextView noNewTextView = (TextView) context.findViewById(R.id.no_new);
		TextView teachLineTextView = (TextView) context.findViewById(R.id.hoot_at);
		View horizontalBarView = context.findViewById(R.id.horizontal_bar);
		float textViewHeight = noNewTextView.getTextSize() + 
				noNewTextView.getPaddingTop() +
				noNewTextView.getPaddingBottom();
		float teachLineHeight = teachLineTextView.getTextSize() +
				teachLineTextView.getPaddingTop() +
				teachLineTextView.getPaddingBottom();
		// Reads the declared layout height, which is a pixel size only when the divider has a
		// fixed height in its layout.
		float horizontalBarHeight = horizontalBarView.getLayoutParams().height;
		int paddingTopPlusBottom = mRouletteGridView.getPaddingTop()+
				mRouletteGridView.getPaddingBottom();
		int marginTop = Utils.convertDpToPixel(GRIDVIEW_ROULETTE_CONTACT_MARGIN_TOP_DP, context);
		int paddingTop = Utils.convertDpToPixel(GRIDVIEW_ROULETTE_CONTACT_PADDING_TOP_DP, context);
		int paddingBottom = Utils.convertDpToPixel(GRIDVIEW_ROULETTE_CONTACT_PADDING_BOTTOM_DP, context);
		availableScreenHeight = (int) (Utils.getScreenHeight(context)-
								androidStatusBarHeightPx-
								actionBarHeightPx-
								textViewHeight - 
								teachLineHeight - 
								horizontalBarHeight - 
								paddingTopPlusBottom - 
								marginTop - 
								paddingTop - 
								paddingBottom);
		paddingLeftPlusRight = mRouletteGridView.getPaddingLeft()+
				mRouletteGridView.getPaddingRight();
		itemPaddingLeftPlusRight = Utils.convertDpToPixel(GRIDVIEW_ROULETTE_CONTACT_PADDING_LEFT_DP, context) +
				Utils.convertDpToPixel(GRIDVIEW_ROULETTE_CONTACT_PADDING_RIGHT_DP, context);
		horizontalSpacing = Utils.convertDpToPixel(ROULETTE_GRIDVIEW_HORIZONTAL_SPACING_DP, context);
		rouletteContactSquareWidthPx = maybeFitInAvailableScreenHeight(context,
				rouletteContactSquareWidthPx, availableScreenHeight, 
				paddingLeftPlusRight, 
				itemPaddingLeftPlusRight,
				horizontalSpacing);
		rouletteContactSquareWidthPx = fitAndSetOptimalNumColumns(mRouletteGridView,
				rouletteContactSquareWidthPx, Utils.getScreenWidth(context));
	}

	/**
	 * Copies into ArrayLists so that putSerializable receives a Serializable list whatever list
	 * type the fields hold. Null fields are left out, and onViewCreated then reads null for them.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (apiConversations != null) {
			outState.putSerializable(API_CONVERSATIONS_SAVED_INSTANCE_KEY, Lists.newArrayList(apiConversations));
		}
		if (mRouletteContacts != null) {
			outState.putSerializable(ROULETTE_CONTACTS_SAVED_INSTANCE_KEY, Lists.newArrayList(mRouletteContacts));
		}
		if (apiWorldwideInfo != null) {
			outState.putSerializable(WORLDWIDE_INFO_SAVED_INSTANCE_KEY, apiWorldwideInfo);
		}
	}

	/**
	 * nextInt(8000) + 7000 gives a delay from 7000 to 14999 ms.
	 */
	private static final int selectBlinkIntervalMillis() {
		return blinkIntervalGenerator.nextInt(MAX_BLINK_INTERVAL_MILLIS-MIN_BLINK_INTERVAL_MILLIS)
				+ MIN_BLINK_INTERVAL_MILLIS;
	}

	/**
	 * Posts a runnable that blinks the logo and reposts itself with a fresh random delay, until
	 * disableBlinkRefresher clears the handler. Each call starts its own chain, so onResume relies
	 * on onPause having removed the previous one.
	 */
	private void enableBlinkRefresher(final Context context) {
		// Blink over time if we're active
		final Runnable blinkRunnable = new Runnable() {
			@Override
			public void run() {
				getHootLogoManager( context ).startBlink();
				blinkHandler.postDelayed(this, selectBlinkIntervalMillis());
			}
		};
		blinkHandler.postDelayed(blinkRunnable, selectBlinkIntervalMillis());
	}

	/**
	 * Removes every pending callback and message on this handler, which ends the blink chain.
	 */
	private void disableBlinkRefresher() {
		if (blinkHandler != null) {
			blinkHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Posts one self-rescheduling runnable that keeps its own schedule per conversation. The
	 * marker message is checked first, so no second runnable is posted while the marker is still
	 * queued.
	 */
	private void enableTimestampRefresher() {
		if (!timestampRefreshHandler.hasMessages(CALLBACK_PRESENT_MESSAGE_INDICATOR)) {
			timestampRefreshHandler.sendEmptyMessage(CALLBACK_PRESENT_MESSAGE_INDICATOR);
			timestampRefreshHandler.post(new Runnable() {
				private final Random sampleFrameCycleGenerator = new Random();
				// For each conversation: the time after which its preview may change, and how many
				// swaps have completed. Both maps are keyed by Conversation equality, so a changed
				// conversation object starts fresh.
				private final Map<Conversation, Long> nextUpdateByConversation = Maps.newHashMap();
				private final Map<Conversation, Integer> numUpdatesByConversation = Maps.newHashMap();

				// Returns a random delay from 2000 ms up to, but not including, 2000 times the
				// number of updatable cells plus 2000. With 3 such cells the range is 2000 to 7999
				// ms, so swaps spread out as more cells are visible. Callers pass at least 1,
				// because only updatable conversations reach this method.
				private int selectSampleCycleIntervalMillis(int totalNumUpdateable) {
					return (sampleFrameCycleGenerator.nextInt(totalNumUpdateable * 2000) + 2000);
				}
				private synchronized void maybeUpdateConversation(
						final Conversation conversation,
						final long now,
						final int totalNumUpdateable,
						final ImageView actionPreview,
						final ImageView actionPreviewSwapOne,
						final ImageView actionPreviewSwapTwo) {
					// The first sighting only schedules a first swap; nothing changes on screen
					// until that time passes.
					if (!nextUpdateByConversation.containsKey(conversation)) {
						nextUpdateByConversation.put(conversation,
								selectSampleCycleIntervalMillis(totalNumUpdateable)
								+ now);
					} else if (now > nextUpdateByConversation.get(conversation)) {
						// Pick out the sample frame to use.
						final int numUpdatesSoFar = numUpdatesByConversation.containsKey(conversation)
								? numUpdatesByConversation.get(conversation)
								: 0;
						final String newActionId = pickNextActionIdForConversation(conversation, numUpdatesSoFar);
						actionPreviewSwapOne.setVisibility(View.INVISIBLE);
						// Hide the swap two view until a load is complete
						actionPreviewSwapTwo.setVisibility(View.INVISIBLE);
						final Drawable currentDrawable = actionPreview.getDrawable();
						final int actionPreviewWidth = actionPreview.getWidth();
						// Requests the frame at the preview's current width into the hidden second
						// swap view. noFade leaves the transition to onSuccess below.
						HootPicasso.with(getActivity()).load(
							HootApiClient.getSampleFrameUrl( 
									newActionId,
									SampleFrameContext.STREAM, 
									actionPreviewWidth))
									// We'll handle the animation ourselves in the callback below
									.noFade()
									.into(actionPreviewSwapTwo, new Callback() {
								// Counts the swap and schedules the next one from the completion
								// time, after failure as well as success, so a frame that fails is
								// passed over in favour of the next index.
								private void cleanup() {
									numUpdatesByConversation.put(conversation, numUpdatesSoFar+1);
									nextUpdateByConversation.put(conversation,
											System.currentTimeMillis()
											+ selectSampleCycleIntervalMillis(totalNumUpdateable));
								}
								@Override
								public void onError() {
									Log.d("Fetching sample frame for action id: "+
											newActionId+
											" failed!");
									cleanup();
								}
	
								@Override
								public void onSuccess() {
									// Moves the old image to swap one and the new image into the
									// main preview. Without an old image the preview fades in over
									// 200 ms. Otherwise swap one sits on top at full opacity and
									// the two cross-fade over one second. The alphas are set now
									// and the animations posted, so the animations start from
									// these values on a later pass of the message loop.
									actionPreviewSwapOne.setImageDrawable(currentDrawable);
									actionPreview.setImageDrawable(actionPreviewSwapTwo.getDrawable());
									if (currentDrawable == null) {
										actionPreview.setAlpha(0.0f);
										new Handler().post(new Runnable() {											
											@Override
											public void run() {
												actionPreview.animate().alpha(1.0f).setDuration(200);
											}
										});
									} else {
										actionPreview.setAlpha(0.0f);
										actionPreviewSwapOne.setVisibility(View.VISIBLE);
										actionPreviewSwapOne.setAlpha(1.0f);	
										new Handler().post(new Runnable() {											
											@Override
											public void run() {
												actionPreview.animate().alpha(1.0f).setDuration(1000);
												actionPreviewSwapOne.animate().alpha(0.0f).setDuration(1000);
											}
										});											
									}
									cleanup();
								}
							});
					}
				}
				// Steps through unviewed actions starting at index 1 and wrapping. With 3 unviewed
				// actions and 0, 1 and 2 swaps done, the indices are 1, 2 and 0. With no unviewed
				// actions it walks all actions from the end: 4 actions give indices 2, 1, 0 and 3.
				// The checks throw unless the chosen list has more than one action, which
				// isUpdateable ensures.
				private String pickNextActionIdForConversation(
						Conversation conversation, 
						int numUpdatesSoFar) {
					final ConversationAction nextAction;
					final List<ConversationAction> unviewedActions = conversation.getUnviewedActions();
					if (!unviewedActions.isEmpty()) {
						Preconditions.checkArgument(unviewedActions.size() > 1);
						nextAction = unviewedActions.get( 
								(numUpdatesSoFar+1) % unviewedActions.size());
					} else {					
						final List<ConversationAction> actions = conversation.getActions();
						Preconditions.checkArgument(actions.size() > 1);
						nextAction = actions.get( actions.size()-1-
									((numUpdatesSoFar+1) % actions.size()));
					}
					return nextAction.getActionId();
				}
				
				// A preview can only cycle when there is more than one action to alternate
				// between. Unviewed actions are counted if there are any; otherwise all actions
				// are.
				private boolean isUpdateable(Conversation conversation) {
					final List<ConversationAction> unviewedActions = conversation.getUnviewedActions();
					if (!unviewedActions.isEmpty()) {
						return unviewedActions.size() > 1;
					} else {					
						final List<ConversationAction> actions = conversation.getActions();
						return actions.size() > 1;
					}
				}
				
				@Override
				public void run() {
					// When the view is gone, the work is skipped but the runnable still
					// reschedules below, so the chain keeps running until
					// disableTimestampRefresher.
					if (viewExists()) {
						final long now = System.currentTimeMillis();
	
						// refresh conversation time stamps and previews
						final Map<Conversation, View> visibleChildrenByConversation = Maps.newHashMap();
						int numUpdateableChildren = 0;
						int numChildren = mGridView.getChildCount();
						// Collects visible cells by the conversation id tag set in
						// ConversationAdapter; the worldwide cell has a null tag and is skipped.
						// The count of updatable cells covers all visible cells and feeds the swap
						// interval.
						for (int idx = 0; idx < numChildren; idx++) {
							final View childView = mGridView.getChildAt(idx);
							// Children can remain null if they're not visible
							if (childView != null) {
								final String conversationId = (String) childView.getTag();
								if (conversationId != null) {
									final Conversation conversation = displayedConversationsById.get(conversationId);
									if (conversation == null) {
										Log.e( "Couldn't find displayed conversation for conversationId: "+conversationId);
									} else {
										visibleChildrenByConversation.put(conversation, childView);
										if (isUpdateable(conversation))
											numUpdateableChildren++;
									}
								}
							}
						}
						for (Map.Entry<Conversation, View> entry : visibleChildrenByConversation.entrySet()) {
							final Conversation conversation = entry.getKey();
							final View childView = entry.getValue();
							final TextView timestampTextView = (TextView) childView.findViewById(R.id.grid_item_ts);
							// Only conversation cells have this view. The text is set only when it
							// changed, so unchanged cells get no setText call every 350 ms.
							if (timestampTextView != null) {
								final String newTimestampLine = getTimestampTextForConversation(getActivity(), conversation);
								if (!newTimestampLine.equals(timestampTextView.getText())) {
									timestampTextView.setText(newTimestampLine);
								}
								final ImageView actionPreviewImageView = (ImageView) childView.findViewById(R.id.grid_item_action_preview);
								final ImageView actionPreviewSwapOneImageView = (ImageView) childView.findViewById(R.id.grid_item_action_preview_swap_one);
								final ImageView actionPreviewSwapTwoImageView = (ImageView) childView.findViewById(R.id.grid_item_action_preview_swap_two);
								// If progress bar is showing don't do anything
								if (actionPreviewImageView != null
										&& actionPreviewSwapOneImageView != null
										&& actionPreviewSwapTwoImageView != null
										&& actionPreviewImageView.getVisibility() == View.VISIBLE
										&& isUpdateable(conversation)) {
									maybeUpdateConversation(conversation, now, numUpdateableChildren,
											actionPreviewImageView,
											actionPreviewSwapOneImageView,
											actionPreviewSwapTwoImageView);
								}
							}
						}
						// Clean up stale conversations
						final Set<Conversation> oldConversations = Sets.newHashSet(nextUpdateByConversation.keySet());
						for (Conversation conversation : oldConversations) {
							if (!visibleChildrenByConversation.containsKey(conversation)) {
								nextUpdateByConversation.remove(conversation);
							}
						}
					}
					// Schedule the next refresh.
					timestampRefreshHandler.postDelayed(this, TIMESTAMP_UPDATE_MILLIS);
				}
			});
		}
	}

	/**
	 * The null check covers calls made before onCreate has created the handler. Removing all
	 * callbacks and messages also clears the marker, so the next enable call posts again.
	 */
	private void disableTimestampRefresher() {
		if (timestampRefreshHandler != null) {
			timestampRefreshHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Builds a new manager whenever the logo layout or its child views differ from those the
	 * cached one captured, so animations target the views currently in that layout.
	 */
	private synchronized HootLogoManager getHootLogoManager(Context context) {
		RelativeLayout logoLayout = HootController.getLogoLayout();
		if (cachedHootLogoManager == null ||
				!cachedHootLogoManager.isCurrent(logoLayout)) {
			cachedHootLogoManager = new HootLogoManager(context, logoLayout);
		}
		return cachedHootLogoManager;
	}

	/**
	 * When visible, it starts the timestamp refresher, jumps back to the saved scroll position
	 * with zero duration and refreshes the stream. When hidden, it stops the refresher and records
	 * the first visible position and its top offset, using 0 when no child is laid out.
	 */
	private void maybeUpdate() {
		GridView gridView = viewExists() ? mGridView : null;
		boolean fragmentIsVisible = isActivityActive && getUserVisibleHint();
		if (fragmentIsVisible) {
			// refresh conversation time stamps
			enableTimestampRefresher();
			// Start the visible at the original location
			if (gridView != null)
				gridView.smoothScrollToPositionFromTop(gridItemIndex,
				gridItemTop-gridView.getPaddingTop(),
				0);
			refreshStream();
		} else {
			disableTimestampRefresher();
			if (gridView != null) {
				gridItemIndex = gridView.getFirstVisiblePosition();
				View v = gridView.getChildAt(0);
				gridItemTop = (v == null) ? 0 : v.getTop();
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint( isVisibleToUser );
		maybeUpdate();
	}

	@Override
	public void onResume() {
		super.onResume();
		isActivityActive = true;
		// Recorded so that the static refreshMostRecentStream can reach this fragment.
		lastActiveInstance = this;
		maybeUpdate();
		// The blink chain runs only between onResume and onPause, whatever the visible hint is.
		enableBlinkRefresher(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared before maybeUpdate so that it takes the hidden branch, stopping the refresher
		// and saving the scroll position.
		isActivityActive = false;
		disableBlinkRefresher();
		maybeUpdate();
	}

	/**
	 * Refreshes the most recently resumed stream, if it still has an activity.
	 */
	public static void refreshMostRecentStream() {
		// There's some small chance that a user wakes up his phone exactly
		// when the fragment is loading.  That's fine too - we'll ignore.
		if (lastActiveInstance != null &&
				lastActiveInstance.getActivity() != null) {
			// Switches to the UI thread because the caller's thread is not assumed. It passes
			// false so queued system notifications stay in place. The runnable reads the static
			// field again when it runs, and by then it may name a later instance.
			lastActiveInstance.getActivity().runOnUiThread(
			new Runnable() {
				public void run() {
					final boolean clearHootNotifications = false;
					lastActiveInstance.refreshStream(clearHootNotifications);
				}
			});
		}
	}

	/**
	 * Clears queued system notifications through HootReceivedNotification on a background thread;
	 * skipped if the view is gone by then.
	 */
	private void clearHootNotifications() {
		(new AsyncTask<Void,Void,Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (viewExists()) {
					NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(
							Context.NOTIFICATION_SERVICE);
					HootReceivedNotification.clearQueuedNotifications(getActivity(), notificationManager);
				}
				return null;
			}			
		}).execute();
	}
	
	/**
	 * Default refresh used by gestures, menu items and maybeUpdate; it also clears notifications.
	 */
	private void refreshStream() {
		final boolean clearHootNotifications = true;
		refreshStream(clearHootNotifications);
	}

	/**
	 * Does nothing without an activity. Otherwise it starts an onboarding-status fetch whose
	 * result is ignored here, flushes queued API calls and schedules a repeating broadcast.
	 * Offline with a stream on screen, it only redisplays the cached API data, or returns if there
	 * is none. Otherwise it spins the logo and fetches conversations, and the success path merges
	 * and displays them.
	 */
	private void refreshStream(boolean clearHootNotifications) {
		final Activity context = getActivity();
		if (context == null)
			return;
		if (clearHootNotifications)
			clearHootNotifications();
		OnboardingStatusManager.getInstance().fetchOnboardingStatus(context, new OnboardingStatusManager.OnboardingStatusCallback() {
			@Override
			public void handleResult(OnboardingStatus onboardingStatus) {
			}
		});
		// attempt to flush the queue
		AsyncHootApiService.triggerQueueFlush( context, true );
		// Now also set up an alarm to fire so that we check even more frequently
		PendingIntent pendingIntent = PendingIntent.getBroadcast( 
				context,	// context
				0,	// request code
				new Intent( context, FlushApiCallReceiver.class), // Intent to fire
				PendingIntent.FLAG_UPDATE_CURRENT); // Update matching intents already pending
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every call, so
		// AlarmManager replaces the existing alarm rather than adding another. The first broadcast
		// comes 15 minutes from now.
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(
				AlarmManager.RTC, // Alarm type 
				Calendar.getInstance().getTimeInMillis()+TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES), // Start time (first repeat date) 
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, // repeat interval (every 15 minutes)
				pendingIntent);
		// Offline with nothing displayed still falls through to the API call below.
		if (!Utils.isConnectedToInternet(context) && displayedConversations != null) {
			if (apiConversations == null || apiWorldwideInfo == null) {
				// The user has no hoots, so we wouldn't have built
				// our cache of any of the conversations and worldwide info
				// anyhow.
				return;
			} else {
				maybeDisplayConversationsFromApiCall(
						context, apiConversations, apiWorldwideInfo);
			}
		} else {
			// The spin starts before the request; the success and connection-failure paths end it
			// through stopAndResolve.
			getHootLogoManager(context).startRefresh();
			HootApiClient.actionableConversations(context, new ActionableConversationsHandler() {
				@Override
				public void handleUnknownException(Throwable ex) {
					if (viewExists()) {
						Toast.makeText(context,
								getResources().getString(R.string.unknown_errors),
								Toast.LENGTH_SHORT)
								.show();
					}
				}

				@Override
				public void handleConnectionFailure(Context applicationContext) {
					super.handleConnectionFailure(applicationContext);
					getHootLogoManager(context).stopAndResolve();
				}

				@Override
				public void handleSuccess(List<Conversation> conversations, WorldwideInfo worldwideInfo) {
					// Results that arrive after the view is gone are dropped and the cached fields
					// are left unchanged. checkNotNull rejects a null list or null info.
					if (viewExists()) {
						apiConversations = Preconditions.checkNotNull(conversations);
						apiWorldwideInfo = Preconditions.checkNotNull(worldwideInfo);
						Log.d("worldwideInfo is "+worldwideInfo);
						maybeDisplayConversationsFromApiCall(
								context, apiConversations, apiWorldwideInfo);
					}
				}
			});
		}
	}

	/**
	 * Merging reads local databases, so it runs in doInBackground, and the result is applied on
	 * the UI thread. stopAndResolve is called both when the view is gone and after a result is
	 * applied, so the spin ends without waiting for the ten-second limit.
	 */
	private void maybeDisplayConversationsFromApiCall(final Context context, 
			final List<Conversation> apiConversations,
			final WorldwideInfo apiWorldwideInfo) {
		(new AsyncTask<Void,Void,ConversationsAndWorldwideInfo>() {
			@Override
			protected ConversationsAndWorldwideInfo doInBackground(Void... params) {
				Activity activity = getActivity();
				// Null when the activity went away before the background step ran.
				return activity == null ? null 
						: new ConversationsAndWorldwideInfo(
						updateBasedOnApiCallQueue(activity, apiConversations),
						updateBasedOnViewedActions(apiWorldwideInfo)); 
			}
			@Override
			protected void onPostExecute(
					ConversationsAndWorldwideInfo newConversationsAndWorldwideInfo ) {
				if (!viewExists()) {
					getHootLogoManager(context).stopAndResolve();
				} else if (newConversationsAndWorldwideInfo.newConversations != null) {
					// Compares with List.equals and WorldwideInfo.equals, so an identical refresh
					// leaves the grid adapter, and with it the scroll position, untouched.
					if (newConversationsAndWorldwideInfo.newConversations.equals(
							ActionableConversationsStream.this.displayedConversations) &&
							newConversationsAndWorldwideInfo.newWorldwideInfo.equals(
									ActionableConversationsStream.this.displayedWorldwideInfo)) {
						Log.d("Conversations and worldwide info pulled are identical to those we already have!");
					} else {
						ActionableConversationsStream.this.displayedConversations = 
								newConversationsAndWorldwideInfo.newConversations;
						ActionableConversationsStream.this.displayedWorldwideInfo = 
								newConversationsAndWorldwideInfo.newWorldwideInfo;
						displayedConversationsById = Maps.uniqueIndex(
								ActionableConversationsStream.this.displayedConversations, 
								new Function<Conversation, String> () {
							@Override
							public String apply(Conversation conversation) {
								return conversation.getConversationId();
							}
						});
						setupGridViewAdapter();
					}
					getHootLogoManager(context).stopAndResolve();
				}
			}
		}).execute();
	}

	/**
	 * Keeps the worldwide actions whose ids appear in neither the recently viewed map nor the
	 * recently marked offensive map; the dates are ignored. Returns a new WorldwideInfo holding a
	 * copied list.
	 */
	protected WorldwideInfo updateBasedOnViewedActions(WorldwideInfo apiWorldwideInfo) {
		final Map<String, Date> recentlyViewedActionIds = Preconditions.checkNotNull(
				HootApiClient.getRecentlyViewedActionIds());
		final Map<String, Date> recentlyMarkedOffensiveActionIds = Preconditions.checkNotNull(
				HootApiClient.getRecentlyMarkedOffensiveActionIds());
		Predicate<WorldwideAction> filterPredicate = new Predicate<WorldwideAction>() {
			@Override
			public boolean apply(WorldwideAction worldwideAction) {
				String actionId = worldwideAction.getActionId();
				return !recentlyViewedActionIds.containsKey(actionId)
						&& !recentlyMarkedOffensiveActionIds.containsKey(actionId);
			}
		};
		return new WorldwideInfo(
				Lists.newArrayList(
						Iterables.filter(
								Preconditions.checkNotNull(
										apiWorldwideInfo.getWorldwideActions()),
										filterPredicate)));
	}

	/**
	 * Overlays local state on the server conversations. Actions with a recently viewed date get
	 * that date, and queued actions with a conversation id are folded into that conversation.
	 * Queued actions with only recipients attach to the conversation whose recent participants'
	 * lowercased usernames equal the recipient set exactly. Recipient groups that match no
	 * conversation become new conversations. Throws if no logged-in username is stored.
	 */
	private List<Conversation> updateBasedOnApiCallQueue(Activity activity, List<Conversation> conversations) {
		NotificationsDb notificationsDb = NotificationsDb.getInstance(activity);
		final String currentUsername = notificationsDb.getLoweredLoggedInUsername().get();
		final Map<String, Date> recentlyViewedActionIdsByDate = HootApiClient.getRecentlyViewedActionIds();
		final Multimap<String, QueuedAction> queuedActionsByConversationId = Multimaps.newMultimap(Maps.
				<String, Collection<QueuedAction>> newHashMap(),
				new Supplier<List<QueuedAction>>() {
					@Override
					public List<QueuedAction> get() {
						return Lists.newArrayList();
					}
				});
		final Multimap<Set<String>, QueuedAction> queuedActionsByRecipientUsernames = Multimaps.newMultimap(Maps.
				<Set<String>, Collection<QueuedAction>> newHashMap(),
				new Supplier<List<QueuedAction>>() {
					@Override
					public List<QueuedAction> get() {
						return Lists.newArrayList();
					}
				});
		// Queued actions with neither a conversation id nor recipients are ignored. The list per
		// key keeps queue order within each group.
		for (QueuedApiCallDb.QueuedApiCallWithDateAndRowId<QueuedAction> queuedActionAndRowId : QueuedApiCallDb.getInstance(
				activity).fetchQueuedActions()) {
			QueuedAction queuedAction = queuedActionAndRowId.queuedApiCall;
			final Optional<String> conversationId = queuedAction.getConversationId();
			final Optional<Collection<Contact>> recipients = queuedAction.getRecipients();
			if (conversationId.isPresent()) {
				queuedActionsByConversationId.put(conversationId.get(), queuedAction);
			} else if (recipients.isPresent()) {
				queuedActionsByRecipientUsernames.put(
						Sets.newHashSet(Lists.transform(
								Lists.newArrayList(recipients.get()), new Function<Contact, String>() {
							@Override
							public String apply(Contact contact) {
								return contact.getUsername().toLowerCase(Locale.US);
							}
						})), queuedAction);
			}
		}
		List<Conversation> updatedConversations = Lists.newArrayList();
		for (Conversation conversation : conversations) {
			// Lists.transform returns a lazy view, so the viewed-date lookup runs each time the
			// new conversation reads an action.
			final List<ConversationAction> newActions = Lists.transform(conversation.getActions(), 
					new Function<ConversationAction, ConversationAction>() {
				@Override
				public ConversationAction apply(ConversationAction action) {
					Date viewedDate = recentlyViewedActionIdsByDate.get(action.getActionId());
					return viewedDate != null ? action.withViewedDate(viewedDate) : action;
				}
			});
			final String conversationId = conversation.getConversationId();
			Conversation updatedConversation = new Conversation(conversationId,
					newActions,
					conversation.getConversationParticipants());
			for (QueuedAction queuedAction : queuedActionsByConversationId.get(conversationId)) {
				updatedConversation = updatedConversation.withQueuedAction(queuedAction, currentUsername);
			}
			// For example, a group queued to {ann, bob} matches a conversation whose recent
			// participants lowercase to exactly ann and bob, no more and no fewer.
			Set<String> recipientUsernames = Sets.newHashSet(Lists.transform(
					conversation.getRecentParticipants(Optional.of(currentUsername)),
					new Function<ConversationParticipant, String>() {
				@Override
				public String apply(ConversationParticipant conversationParticipant) {
					return conversationParticipant.getUsername().toLowerCase(Locale.US);
				}
			}));
			// removeAll both returns the group and deletes it, so a recipient group attaches to
			// the first matching conversation only, and only unmatched groups are left afterwards.
			for (QueuedAction queuedAction : queuedActionsByRecipientUsernames.removeAll(recipientUsernames)) {
				updatedConversation = updatedConversation.withQueuedAction(queuedAction, currentUsername);
			}
			updatedConversations.add(updatedConversation);
		}
		// Builds one conversation per leftover group from the group's first action, then folds in
		// the rest in queue order.
		for (Collection<QueuedAction> runningQueuedActions : queuedActionsByRecipientUsernames.asMap().values()) {
			List<QueuedAction> queuedActionsList = Lists.newArrayList(runningQueuedActions);
			Conversation newConversation = Conversation.forQueuedAction(queuedActionsList.get(0), currentUsername);
			for (int i = 1; i < queuedActionsList.size(); i++ ) {
				newConversation = newConversation.withQueuedAction(queuedActionsList.get(i), currentUsername);
			}
			updatedConversations.add(newConversation);
		}
		return updatedConversations;
	}
	
	/**
	 * Fetches the onboarding status. A user who has viewed an action gets the roulette contacts.
	 * Otherwise the grid and roulette are hidden and a prompt is inflated into the root view,
	 * greeting the user by the lowercased username. Nothing happens if the view is gone when the
	 * status arrives.
	 */
	private void showEmptyList() {
		OnboardingStatusManager.getInstance().fetchOnboardingStatus(getActivity(), new OnboardingStatusManager.OnboardingStatusCallback() {
			@Override
			public void handleResult(OnboardingStatus onboardingStatus) {
				final View view = getView();
				if (view != null) {
					if ( onboardingStatus.hasViewedAction()) 
						showRouletteContacts();
					else {
						mGridView.setVisibility(View.GONE);
						view.findViewById(R.id.roulette_layout)
						.setVisibility(View.GONE);
						// Inflating with the root as parent attaches the prompt to it;
						// setupGridViewAdapter removes this view by its id when conversations are
						// later shown.
						View promptLayout = View.inflate(
								getActivity(), 
								R.layout.new_user_prompt_for_stream, (ViewGroup)view );
						final String loggedInUsernameLowered = NotificationsDb.getInstance(getActivity())
								.getLoweredLoggedInUsername().get();
						TextView promptText = (TextView)view.findViewById(R.id.new_user_prompt_text);
						promptText.setText(String.format(getResources().getString(R.string.hootini_hi_stream), loggedInUsernameLowered));
						promptLayout.setOnTouchListener(gestureListener);
						promptLayout.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}
	
	/**
	 * Fetches suggested contacts and fills the roulette grid if the view still exists when they
	 * arrive.
	 */
	private void showRouletteContacts() {
		HootApiClient.rouletteContacts(getActivity(), new ContactsHandler() {
			@Override
			public void handleUnknownException(Throwable ex) {
				// Unknown failures are told while the view exists.
				if (viewExists()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void handleSuccess(List<Contact> rouletteContacts) {
				if (viewExists()) {
					mRouletteContacts = rouletteContacts;
					fillRouletteLayoutWithContacts();
				}
			}
		});
	}
	
	/**
	 * Hides the conversation grid and the corner image and shows the roulette layout. Wrapping the
	 * contacts lets ContactAdapter reuse SelectableGridAdapter's row handling.
	 */
	private void fillRouletteLayoutWithContacts() {
		View view = getView();
		
		mGridView.setVisibility(View.GONE);
		view.findViewById(R.id.corner_hootini).setVisibility(View.GONE);
		view.findViewById(R.id.roulette_layout)
		.setVisibility(View.VISIBLE);
		// This is kind of cheating, but setup the adapter to
		// avoid duplicating logic.
		mRouletteContactsAdapter = new ContactAdapter(
				getActivity(), 
				R.layout.contacts_grid_item, R.id.display_name, 
				Lists.newArrayList(Lists.transform(mRouletteContacts, new Function<Contact, ContactWrapper>() {
					@Override
					@Nullable
					public ContactWrapper apply(@Nullable Contact contact) {
						return new ContactWrapper(contact);
					}
				})));
		mRouletteGridView.setAdapter(mRouletteContactsAdapter);
		mRouletteGridView.setOnTouchListener(gestureListener);
		mRouletteGridView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Removes the new-user prompt, hides the roulette layout and corner image, and rebuilds the
	 * adapter. The rows are a copy of displayedConversations sorted by last-action date, newest
	 * first, with the worldwide tile appended last. The layout listener shows the corner image
	 * again once the grid lays out. Requires the view to exist.
	 */
	private void setupGridViewAdapter() {
		View view = getView();
		((ViewGroup) view).removeView(view.findViewById(R.id.new_user_prompt));
		view.findViewById(R.id.corner_hootini).setVisibility(View.GONE);
		view
		.findViewById(R.id.roulette_layout)
		.setVisibility(View.GONE);
		List<Conversation> conversationsCopy = Lists.newArrayList(displayedConversations);
		// Sorting a copy keeps displayedConversations in merge order, which is the order the
		// equality check in maybeDisplayConversationsFromApiCall compares against.
		Collections.sort(conversationsCopy, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation t1, Conversation t2) {
				return t2.getLastAction().getCreatedDate().compareTo(t1.getLastAction().getCreatedDate());
			}
		});
		List<HootStreamItem> itemsForAdapter = Lists.newArrayList(Lists.transform(conversationsCopy, new Function<Conversation, HootStreamItem>() {
			@Override
			@Nullable
			public HootStreamItem apply(@Nullable Conversation conversation) {
				return new HootStreamItem(conversation);
			}
		}));
		itemsForAdapter.add(new HootStreamItem(displayedWorldwideInfo));
		mConversationAdapter = new ConversationAdapter(
				getActivity(), R.layout.conversations_grid_item,
				R.id.display_name, itemsForAdapter);
		mGridView.invalidateViews();
		mGridView.setAdapter(mConversationAdapter);
		mGridView.setOnTouchListener(gestureListener);
		
		mGridView.setVisibility(View.VISIBLE);
	}

	/**
	 * Relative creation time of the last action. The unviewed count is appended only when it is
	 * two or more: three unviewed actions add the suffix " (3)", while one or none adds nothing.
	 */
	private static String getTimestampTextForConversation(Context context, Conversation conversation) {
		StringBuilder timestampLine = new StringBuilder(conversation.getLastAction().getCreatedTimedelta(context));
		final List<ConversationAction> unviewedActions = conversation.getUnviewedActions();
		if (unviewedActions.size() > 1) {
			timestampLine.append(" (")
				.append(unviewedActions.size())
				.append(")");
		}
		return timestampLine.toString();
	}

	/**
	 * Opens the participant dialog for the last action. It passes all participants as contacts,
	 * de-duplicated and ordered by a TreeSet, so Contact must be comparable, plus the subset that
	 * viewed the last action. This fragment is set as the dialog's target.
	 */
	private void showConversationParticipantsAndViewedState(Conversation conversation) {
		DialogFragment newFragment = UserlistDialogFragment.newInstance(this);
		Bundle args = new Bundle();
		final Function<ConversationParticipant, Contact> conversationParticipantToContact =
				new Function<ConversationParticipant, Contact>() {
			@Override
			public Contact apply(ConversationParticipant participant) {
				return participant.toContact();
			}
		};
		args.putString(UserlistDialogFragment.ACTION_ID,
				conversation.getLastAction().getActionId());
		args.putBoolean(UserlistDialogFragment.ALWAYS_SHOW_SELF_KEY, false);
		args.putBoolean(UserlistDialogFragment.ONLY_DIALOG_KEY, true);
		args.putSerializable(UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES,
				Lists.newArrayList(Sets.newTreeSet(Lists.transform(conversation.getConversationParticipants(), 
						conversationParticipantToContact))));
		args.putSerializable(UserlistDialogFragment.FRAGMENT_CONTACTS_VIEWED,
				ImmutableSet.copyOf(Lists.transform(Lists.newArrayList(
						conversation.getLastAction().getViewedParticipants(conversation.getConversationParticipants())), 
						conversationParticipantToContact)));

		newFragment.setArguments(args);
		newFragment.setTargetFragment(this, 999);
		newFragment.show(getActivity().getSupportFragmentManager(), "owlets");
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog,
			Optional<String> caption) {
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
	}
	
	@Override
	public void onDialogCancel(DialogFragment dialog) {}
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {}

	/**
	 * One grid cell. One constructor sets the conversation and the other sets the worldwide info,
	 * leaving the other field null, and each configure method branches on which one is set.
	 */
	private static class HootStreamItem extends SelectableRowItem {
		private final Conversation conversation;
		private final WorldwideInfo worldwideInfo;
		
		public HootStreamItem(Conversation conversation) {
			this.conversation = conversation;
			this.worldwideInfo = null;
		}
		public HootStreamItem(WorldwideInfo worldwideInfo) {
			this.conversation = null;
			this.worldwideInfo = worldwideInfo;
		}
		/**
		 * Throws for the worldwide item, so callers such as hideConversation must use it only on
		 * conversation items.
		 */
		public Conversation getConversation() {
			if (conversation == null)
				throw new IllegalStateException("Asked for conversation, but this doesn't wrap one!");
			return conversation;
		}

		/**
		 * Conversation id used as the view tag for the timestamp refresher; null for the worldwide
		 * cell.
		 */
		public Object getTag() {
			return conversation != null ? conversation.getConversationId() : null;
		}

		/**
		 * Touching dims the preview only for cells without an unviewed action, which includes the
		 * worldwide tile.
		 */
		public boolean dimActionPreviewOnActionDown() {
			return conversation == null
					|| !conversation.getFirstUnviewedAction().isPresent();
		}

		/**
		 * A conversation with a queued action opens a new action addressed to its recent
		 * participants. Other conversations open a reaction to the conversation, and the worldwide
		 * item opens the worldwide actions.
		 */
		public void handleOnClick(Activity activity) {
			if (conversation != null) {
				if (conversation.hasQueuedAction()) {
					makeAction( 
							activity, 
							Optional.<List<Contact>>of( 
									Lists.transform(
											conversation.getRecentParticipants(
													NotificationsDb.getInstance(
															activity).getLoweredLoggedInUsername()),
											new Function<ConversationParticipant, Contact>() {
										@Override
										public Contact apply(ConversationParticipant conversationParticipant) {
											return conversationParticipant.toContact();
										}
									})));
				} else {
					makeReaction( activity, conversation ); 
				}
			} else {
				viewWorldwideActions(activity, worldwideInfo);
			}
		}

		/**
		 * Clicking the faces opens the participant dialog. All slots are hidden first because cell
		 * views are recycled. Recent participants, most recent first, then fill a layout chosen by
		 * count: four or more show the first four as small quadrants, three show one large image
		 * on the left and two small on the right, two show two large halves, one fills the area,
		 * and none shows nothing.
		 */
		private void configureUserImagesForConversation(final Activity activity, final ActionableConversationsStream conversationStreamFragment,
				final SelectableGridAdapter.ViewHolder holder, int largeProfileEdge, int smallProfileEdge) {
			holder.layoutForUserImages.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					conversationStreamFragment.showConversationParticipantsAndViewedState(conversation);
				}
			});
			for (View view : Arrays.asList(
					holder.userimage_full,
					holder.userimage_left,
					holder.userimage_right,
					holder.userimage_left_top,
					holder.userimage_left_bottom,
					holder.userimage_right_top,
					holder.userimage_right_bottom
					)) {
				view.setVisibility(View.GONE);
			}
			List<ConversationParticipant> recentParticipants = conversation.getRecentParticipants(
					NotificationsDb.getInstance(activity).getLoweredLoggedInUsername());
			// Note that recentParticipants are sorted by most recent first.
			if (recentParticipants.size() >= 4) {
				holder.userimage_left_top.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 0 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_left_top);	
				holder.userimage_left_bottom.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 1 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_left_bottom);	
				holder.userimage_right_top.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 2 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_right_top);	
				holder.userimage_right_bottom.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 3 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_right_bottom);	
			} else if (recentParticipants.size() == 3) {
				holder.userimage_left.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 0 ).getUsername(),
						largeProfileEdge)).placeholder(null).into(holder.userimage_left);		
				holder.userimage_right_top.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 1 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_right_top);	
				holder.userimage_right_bottom.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 2 ).getUsername(),
						smallProfileEdge)).placeholder(null).into(holder.userimage_right_bottom);	
			} else if (recentParticipants.size() == 2) {
				holder.userimage_left.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 0 ).getUsername(),
						largeProfileEdge)).placeholder(null).into(holder.userimage_left);		
				holder.userimage_right.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 1 ).getUsername(),
						largeProfileEdge)).placeholder(null).into(holder.userimage_right);	
			} else if (recentParticipants.size() == 1) {
				holder.userimage_full.setVisibility(View.VISIBLE);
				HootPicasso.with(activity)
				.load(HootApiClient.getUserImageUrl(
						recentParticipants.get( 0 ).getUsername(),
						largeProfileEdge)).placeholder(null).into(holder.userimage_full);		
			}  
		}
		public void configureLayoutForCornerImages(
				Activity activity,
				ActionableConversationsStream actionableConversationsStream,
				SelectableGridAdapter.ViewHolder holder,
				int largeProfileEdge,
				int smallProfileEdge) {
			// Nothing is drawn for the worldwide item; configureTextLayoutForWorldwideInfo hides
			// its face area.
			if (conversation != null) {
				configureUserImagesForConversation(activity,
						actionableConversationsStream,
						holder,
						largeProfileEdge,
						smallProfileEdge);
			}
		}
		public void configureTextLayout(Context context,
				SelectableGridAdapter.ViewHolder holder, int squareSize) {
			if (conversation != null) {
				configureTextLayoutForConversation(context, holder, squareSize);
			} else {
				configureTextLayoutForWorldwideInfo(context, holder);
			}
		}
		/**
		 * Sets the header and subhead strings and a bold title, with no seen marker and no face
		 * area.
		 */
		private void configureTextLayoutForWorldwideInfo(
				Context context,
				SelectableGridAdapter.ViewHolder holder) {
			holder.displayName.setText(R.string.worldwide_header);
			holder.displayName.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			holder.timestamp.setText(R.string.worldwide_subhead);
			holder.seenHoot.setVisibility(View.INVISIBLE);
			holder.layoutForUserImages.setVisibility(View.GONE);
		}
		
		/**
		 * Builds a comma-separated list of recent participants that fits beside the faces, with "
		 * + n" for the rest, then shrinks the text size until the list fits.
		 */
		private void configureTextLayoutForConversation(
				Context context,
				SelectableGridAdapter.ViewHolder holder, 
				int squareSize) {
			final List<ConversationParticipant> recentParticipants = conversation.
					getRecentParticipants(
							NotificationsDb.getInstance(context).getLoweredLoggedInUsername());
			StringBuilder displayName = new StringBuilder();
			int actionPreviewWidth = squareSize;
			final ViewGroup.LayoutParams userImageLayoutParams = holder.layoutForUserImages
					.getLayoutParams();
			int remainingNumNames;
			Paint p = new Paint();
			p.setTextSize(Utils.convertSpToPixelFloat(13, context));
			p.setTypeface(Typeface.defaultFromStyle(conversation.isActionable() ? Typeface.BOLD : Typeface.NORMAL));
			// Width left for names: the square minus the face area, an allowance for " + X" and 5
			// dp.
			int widthAvailablePx = Math.round(actionPreviewWidth
					- userImageLayoutParams.width - p.measureText(" + X")
					- Utils.convertDpToPixelFloat(5, context));
			// Assumes at least one recent participant.
			displayName.append(recentParticipants.get( 0 ).getDisplayNameOrUsername());
			remainingNumNames = recentParticipants.size() - 1;
			// Adds names while the candidate string, including its + count, is narrower than the
			// space. For example, with A, B, C and D, "A, B + 2" fits but "A, B, C + 1" does not,
			// so the loop stops and the suffix gives "A, B + 2".
			for (int i = 1; i < recentParticipants.size(); i++) {
				StringBuilder tempDisplayName = new StringBuilder(displayName).append(", ")
					.append(recentParticipants.get(i).getDisplayNameOrUsername());
				// Don't bother to overrun
				if (remainingNumNames - 1 > 0)
					tempDisplayName.append(" + ")
					.append(remainingNumNames - 1);
				float rawTextWidth = p
						.measureText(tempDisplayName.toString());
				if (rawTextWidth < widthAvailablePx) {
					displayName.append(", ").append(
							recentParticipants.get(i).getDisplayNameOrUsername());
					remainingNumNames--;
				} else
					break;
			}
			// Don't bother to overrun
			if (remainingNumNames > 0)
				displayName.append(" + ").append(remainingNumNames);
	
			int displayNameTextSizeSp = 13;
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, displayNameTextSizeSp);
			// Steps the size down by 1 sp while the string is too wide, updating the view and the
			// Paint together. Reaching 0 sp logs an error and falls back to 13 sp.
			while (p.measureText(displayName.toString()) > widthAvailablePx) {
				holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, displayNameTextSizeSp-1);
				p.setTextSize(Utils.convertSpToPixelFloat(--displayNameTextSizeSp, context));
				if (displayNameTextSizeSp <= 0) {
					Log.e("How could we possibly not be able to draw: '"+displayName.toString()+"'?");
					holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
					break;
				}
			}
			holder.displayName.setText(displayName.toString());
			holder.timestamp.setText(getTimestampTextForConversation(context, conversation));
			final ConversationAction lastAction = conversation.getLastAction();
			List<ConversationParticipant> conversationParticipants = conversation.getConversationParticipants();
	
			// Show the seen indicator only when every participant has viewed the last hoot.
			int numParticipants = conversationParticipants.size();
			int numUsersViewedLastHoot =
				lastAction.getViewedParticipants(conversationParticipants).size();
			holder.seenHoot.setVisibility(
					numParticipants == numUsersViewedLastHoot ?
							View.VISIBLE : View.INVISIBLE);
		}
		public void configureActionPreview(Context context,
				SelectableGridAdapter.ViewHolder holder, int squareSize) {
			if (conversation != null) {
				configureActionPreviewForConversation(context, holder, squareSize);
			} else {
				configureActionPreviewForWorldwideInfo(context, holder, squareSize);
			}
		}
		/**
		 * Loads a static image resized to the square and hides the swap views, spinner and play
		 * triangle, so a recycled cell shows none of them.
		 */
		private void configureActionPreviewForWorldwideInfo(Context context,
				SelectableGridAdapter.ViewHolder holder, int squareSize) {
			holder.actionPreviewSwapOne.setVisibility(View.INVISIBLE);
			holder.actionPreviewSwapTwo.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.playTriangle.setVisibility(View.GONE);
			holder.actionPreview.setVisibility(View.VISIBLE);
			HootPicasso.with(context)
				.load(R.drawable.hootini_window)
				.resize(squareSize, squareSize)
				.placeholder( null )
				.into(holder.actionPreview);
		}
		/**
		 * A queued action shows a spinner a quarter of the square wide in place of the preview,
		 * for example 100 px on a 400 px square. The timestamp refresher skips such cells because
		 * their preview is not VISIBLE. Otherwise the sample frame is loaded at square width.
		 */
		private void configureActionPreviewForConversation(Context context,
				SelectableGridAdapter.ViewHolder holder, int squareSize) {
			holder.actionPreviewSwapOne.setVisibility(View.INVISIBLE);
			holder.actionPreviewSwapTwo.setVisibility(View.INVISIBLE);
			if (conversation.hasQueuedAction()) {
				android.view.ViewGroup.LayoutParams progressBarLayoutParams = holder.progressBar.getLayoutParams();
				progressBarLayoutParams.width = squareSize / 4;
				progressBarLayoutParams.height = squareSize / 4;
				holder.progressBar.setLayoutParams(progressBarLayoutParams);

				holder.actionPreview.setVisibility( View.INVISIBLE );
				holder.progressBar.setVisibility(View.VISIBLE);
			} else { 
				// Show the first unviewed action, falling back to the last action.
				final Optional<ConversationAction> maybeFirstUnviewedAction = conversation.getFirstUnviewedAction();
				final ConversationAction lastAction = conversation.getLastAction();
				HootPicasso.with(context)
						.load(HootApiClient.getSampleFrameUrl(
								maybeFirstUnviewedAction.or(lastAction).getActionId(),
								SampleFrameContext.STREAM, 
								squareSize))
						.placeholder( null )
						.into(holder.actionPreview);
				holder.actionPreview.setVisibility( View.VISIBLE );
				holder.progressBar.setVisibility(View.GONE);					
			}
			// The play triangle and bold name mark actionable conversations with no pending
			// action; on a 400 px square the triangle is 160 px.
			if (conversation.isActionable() && !conversation.hasQueuedAction()) {
				android.view.ViewGroup.LayoutParams playTriangleLayoutParams = holder.playTriangle.getLayoutParams();
				playTriangleLayoutParams.width = (int)(squareSize / 2.5);
				playTriangleLayoutParams.height = (int)(squareSize / 2.5);
				holder.playTriangle.setLayoutParams(playTriangleLayoutParams);		
				holder.playTriangle.setVisibility( View.VISIBLE );				
				holder.displayName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			} else {					
				holder.playTriangle.setVisibility( View.GONE );
				holder.displayName.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			}					
	
		}
	
		public void configurePopupMenu(
				Context context,
				ActionableConversationsStream actionableConversationsStream,
				SelectableGridAdapter.ViewHolder holder) {
			if (conversation != null) {
				configurePopupMenuForConversation(context, actionableConversationsStream, holder);
			} else {
				configurePopupMenuForWorldwideInfo(holder);
			}
		}
		/**
		 * The worldwide tile has no menu; only its detail strip is tinted.
		 */
		private void configurePopupMenuForWorldwideInfo(
				SelectableGridAdapter.ViewHolder holder) {
			holder.layoutForDetail.setBackgroundColor(
					holder.layoutForDetail.getContext().getResources().getColor(R.color.actionbar_15p));
		}
		/**
		 * Tapping the detail strip opens a menu that can nudge the recent participants or hide the
		 * conversation.
		 */
		private void configurePopupMenuForConversation(
				final Context context,
				final ActionableConversationsStream actionableConversationsStream,
				SelectableGridAdapter.ViewHolder holder) {
			final PopupMenu popupMenu = new PopupMenu(context, holder.layoutForDetail);
			popupMenu.inflate(R.menu.popup_conversation);
			holder.layoutForDetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.show();
				}
			});
	
			final List<ConversationParticipant> recentParticipants = conversation.
			getRecentParticipants(
					NotificationsDb.getInstance(context).getLoweredLoggedInUsername());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(android.view.MenuItem menuItem) {
					switch (menuItem.getItemId()) {
					case R.id.menu_nudge:
						PromptUtils.queryPrompt(
								context, 
								toContacts(recentParticipants));
						return true;
					case R.id.menu_hide:
						// hideConversation calls getConversation, which is valid here because this
						// menu is only built for conversation items.
						actionableConversationsStream.hideConversation(HootStreamItem.this);
						return true;
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Adapter item holding one roulette contact.
	 */
	private static class ContactWrapper extends SelectableRowItem {
		private final Contact contact;
		public ContactWrapper(Contact contact) {
			this.contact = contact;
		}
		public Contact getContact() {
			return contact;
		}
		@Override
		public String toString() {
			return "ContactWrapper [contact=" + contact + "]";
		}
	}
	
	/**
	 * Draws roulette contacts as squares of rouletteContactSquareWidthPx. A tap starts a new
	 * action to that one contact; a long press does nothing.
	 */
	private class ContactAdapter extends SelectableGridAdapter<ContactWrapper> {
		public ContactAdapter(Context context, int resource,
				int textViewResourceId, List<ContactWrapper> items) {
			super(context, resource, textViewResourceId, items);
		}

		@Override
		protected void drawItemInView(SelectableGridAdapter.ViewHolder holder, View view, ContactWrapper contact) {
			// Uses the edge computed by configureGridView, and requests the image at the same
			// size.
			final int size = rouletteContactSquareWidthPx;
			view.setLayoutParams(new AbsListView.LayoutParams( size, size));
			Context context = getContext();
			view.setPadding(
					Utils.convertDpToPixel(
							GRIDVIEW_ROULETTE_CONTACT_PADDING_LEFT_DP, context),
							Utils.convertDpToPixel(
									GRIDVIEW_ROULETTE_CONTACT_PADDING_TOP_DP, context),
									Utils.convertDpToPixel(
											GRIDVIEW_ROULETTE_CONTACT_PADDING_RIGHT_DP, context),
											Utils.convertDpToPixel(
													GRIDVIEW_ROULETTE_CONTACT_PADDING_BOTTOM_DP, context) );
			view.setOnTouchListener(gestureListener);
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			holder.displayName.setText(contact.getContact().getDisplayNameOrUsername());
			holder.userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			HootPicasso.with(context).load(
					HootApiClient.getUserImageUrl(
							contact.getContact().getUsername(),
							size)).placeholder(null).into(holder.userImage);
		}

		@Override
		protected ItemClickListener<ContactWrapper> getItemClickListenerForItem(
				final ContactWrapper contactWrapper) {
			return new ItemClickListener<ContactWrapper>() {
				@Override
				public void onClick(View view, SelectableGridAdapter<ContactWrapper> adapter) {
					// getActivity returns null once the fragment is detached, and the tap is then
					// ignored.
					Activity activity = getActivity();
					if (activity != null) {
						makeAction(
								activity, 
								Optional.<List<Contact>>of( ImmutableList.of(contactWrapper.getContact())));
					}
				}
			};
		}

		@Override
		protected ItemLongClickListener<ContactWrapper> getItemLongClickListenerForItem(
				@SuppressWarnings("unused") final ContactWrapper contact) {
			return new ItemLongClickListener<ContactWrapper>() {
				@Override
				public void onLongClick(View view, SelectableGridAdapter<ContactWrapper> adapter) {
					// Do nothing
				}
			};
		}
	}

	/**
	 * Adapter for HootStreamItem grid.
	 * 
	 */
	private class ConversationAdapter extends SelectableGridAdapter<HootStreamItem> {
		public ConversationAdapter(final Context context, final int rowResourceId,
				final int textViewResourceId, final List<HootStreamItem> items) {
			super(context, rowResourceId, textViewResourceId, items);
		}
	
		/**
		 * Fills out a particular entry in the grid.
		 */
		@Override
		protected void drawItemInView(
				final SelectableGridAdapter.ViewHolder holder, View view, final HootStreamItem item) {
			// The tag lets the timestamp refresher find this cell's conversation.
			view.setTag(item.getTag());
			// Setup all other other hooks to go.
			// First setup heights and widths. 
			final int margin = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_ITEM_CONTAINER_MARGIN, getContext());
			final int padding = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_ITEM_CONTAINER_PADDING, getContext());
			// The image square is the cell edge minus both margins, so the view width of 2 *
			// margin + layoutWidthPx equals conversationSquareWidthPx. For example, if the margin
			// converts to 10 px, a 360 px cell gets a 340 px preview. The height also adds the
			// face strip, which is the face layout's declared height, plus padding and margins.
			final int layoutWidthPx = conversationSquareWidthPx - 2 * margin;
			final int profileEdgePx = holder.layoutForUserImages.getLayoutParams().height;
			final int smallProfileEdgePx = profileEdgePx / 2;
			holder.layoutForTriangles.setLayoutParams(new RelativeLayout.LayoutParams(
					layoutWidthPx, layoutWidthPx));
			holder.actionPreview
					.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidthPx, layoutWidthPx));
			final int paddingLeft = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_LEFT_DP, getContext());
			final int paddingTop = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_TOP_DP, getContext());
			final int paddingRight = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_RIGHT_DP, getContext());
			final int paddingBottom = Utils.convertDpToPixel(GRIDVIEW_CONVERSATION_PADDING_BOTTOM_DP, getContext());
			view.setLayoutParams(new AbsListView.LayoutParams(
					2 * margin + layoutWidthPx,
					2 * margin + 2 * padding + profileEdgePx + layoutWidthPx + paddingTop + paddingBottom));
			view.setPadding(
					paddingLeft, 
					paddingTop, 
					paddingRight, 
					paddingBottom);
			view.setOnTouchListener(gestureListener);
	
			// Handles taps on the preview. A press highlights the triangle and may dim the
			// preview, a release restores both and opens the item, and a cancel only restores
			// them. Returning true on ACTION_DOWN is what lets this view receive the matching
			// ACTION_UP.
			holder.layoutForTriangles.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent motionEvent) {
					switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						holder.playTriangle.setPressed(true);
						if (item.dimActionPreviewOnActionDown()) {
							holder.actionPreview.setAlpha(0.25f);
						}
						return true;
					case MotionEvent.ACTION_UP:
						holder.playTriangle.setPressed(false);
						holder.actionPreview.setAlpha(1.0f);
						Activity activity = getActivity();
						if (activity != null) {
							item.handleOnClick(activity);
						}
						return true;
					case MotionEvent.ACTION_CANCEL:
						holder.playTriangle.setPressed(false);
						holder.actionPreview.setAlpha(1.0f);
						return true;
					}
					return false;
				}
			});
			// First draw the face image off to the left or right
			item.configureLayoutForCornerImages(getActivity(),
					ActionableConversationsStream.this,
					holder,
					profileEdgePx,
					smallProfileEdgePx);

			// Text and preview are laid out against the inner square, not the full cell.
			item.configureTextLayout(getActivity(), holder, layoutWidthPx);
			item.configureActionPreview(getActivity(), holder, layoutWidthPx);
			item.configurePopupMenu(getActivity(), ActionableConversationsStream.this, holder);
		}
	}
	
	/**
	 * Carries the merged result from doInBackground to onPostExecute.
	 */
	private static class ConversationsAndWorldwideInfo {
		List<Conversation> newConversations;
		WorldwideInfo newWorldwideInfo;
		public ConversationsAndWorldwideInfo(List<Conversation> newConversations,
				WorldwideInfo newWorldwideInfo) {
			this.newConversations = newConversations;
			this.newWorldwideInfo = newWorldwideInfo;
		}
	}

	/**
	 * Ignores the menu item and runs the default refresh, which also clears notifications.
	 */
	public void refreshStream(MenuItem menu) {
		refreshStream();
	}

	public void viewContacts(MenuItem menu) {
		startActivity(new Intent(getActivity(), UserFragment.class));
	}
	
	/**
	 * Runs the same refresh when the logo view is tapped.
	 */
	public void logoClicked(@SuppressWarnings("unused") View v) {
		refreshStream();
	}

	/**
	 * Copies into a new ArrayList rather than returning the lazy transform view.
	 */
	private static List<Contact> toContacts(final List<ConversationParticipant> conversationParticipants) {
		List<Contact> targetUsers = Lists.newArrayList();
		targetUsers.addAll(Lists.transform(conversationParticipants, new Function<ConversationParticipant, Contact>() {
			@Override
			public Contact apply(ConversationParticipant conversationParticipant) {
				return conversationParticipant.toContact();
			}
		}));
		return targetUsers;
	}

	/**
	 * Opens MRController with the targets as an ArrayList extra, so the list is Serializable; when
	 * there are no targets the extra is left out.
	 */
	private static void makeAction(
			final Activity activity, 
			final Optional<? extends List<Contact>> maybeTargetContacts) {
		Intent intent = new Intent( activity, MRController.class);
		if (maybeTargetContacts.isPresent()) {
			intent.putExtra(TARGET_CONTACTS_LIST_TAG, Lists.newArrayList(maybeTargetContacts.get()));
		}
		activity.startActivity(intent);
	}


	/**
	 * Passes the whole conversation as an extra, which compiles only because Conversation is
	 * Serializable or Parcelable.
	 */
	private static void makeReaction(
			final Activity activity, 
			final Conversation conversation) {
		activity.startActivity(new Intent( activity, MRController.class)
				.putExtra(CONVERSATION_TAG, conversation));
	}
	
	/**
	 * Copies the worldwide actions into an ArrayList extra.
	 */
	private static void viewWorldwideActions(
			final Activity activity,
			final WorldwideInfo worldwideInfo) {
		activity.startActivity(new Intent( activity, MRController.class)
		.putExtra(WORLDWIDE_ACTIONS_TAG, Lists.newArrayList(worldwideInfo.getWorldwideActions())));		
	}
	
	
	/**
	 * On success the conversation is removed from displayedConversations by equals and the grid
	 * rebuilt. An empty list with no worldwide info shows the empty view instead. Unknown failures
	 * are told as errors.
	 */
	private void hideConversation(final HootStreamItem wrappedConversation) {
		HootApiClient.hideConversation(
				getActivity(), wrappedConversation.getConversation().getConversationId(),
				new HideConversationsHandler() {
			@Override
			public void handleErrors(EnumSet<HideConversationsError> hideConversationsErrors) {
				// The generic error toast and the log entry happen only while the view exists.
				if (viewExists()) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.unknown_errors),
							Toast.LENGTH_SHORT)
							.show();
					Log.d("We have some errors "+hideConversationsErrors);
				}
			}
			@Override
			public void handleSuccess() {
				if (viewExists()) {
					Toast.makeText(getActivity(),
							getResources().getString(R.string.hide_success),
							Toast.LENGTH_SHORT)
							.show();
					// Removes the first equal conversation from the displayed list in place.
					// apiConversations is a separate list and keeps the conversation until the
					// next fetch.
					displayedConversations.remove(wrappedConversation.getConversation());
					// Simplest solution to refresh UI to remove hidden conversation
					if (displayedConversations.isEmpty() && displayedWorldwideInfo == null)
						showEmptyList();
					else
						setupGridViewAdapter();
				}
			}
			@Override
			public void handleUnknownException(Throwable ex) {
				handleErrors(EnumSet.of(HideConversationsError.UNKNOWN));
			}
		});
	}

}
