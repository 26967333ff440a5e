/*
 * Runs a full-screen pager that lets the user watch a list of actions and then make a reaction.
 * onCreate reads the conversation, worldwide actions, target contacts and nudge extras from the
 * launching intent. It picks which action list, which participants and which starting page to use.
 * MakeReactionAdapter then builds one watch page per action, followed by one final page for making
 * the reaction. The pager and the mute flag are held in static fields, so other classes can reach
 * them through setSwipeable, isMuted and setMuted. The activity finishes itself when stopped.
 */
package com.eldevan.genesis.app.activity.main;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ScrollingSwipeDisabledViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.models.Action;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.api.models.ConversationParticipant;
import com.eldevan.genesis.app.api.models.WWHeartNotification;
import com.eldevan.genesis.app.api.models.WorldwideAction;
import com.eldevan.genesis.app.widget.HootFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class MRController extends SherlockFragmentActivity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While this screen is in front, the hardware volume keys change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The flag is static, so it is reset here on every launch; otherwise a mute from an
		// earlier instance would carry over.
		isMuted = false;
		setContentView(R.layout.make_reaction_controller);
		overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        mPager = (ScrollingSwipeDisabledViewPager) findViewById(R.id.pager);
        final Intent intent = getIntent();
        // When the launch came from the worldwide-heart notification, the pending heart count is
        // cleared first.
        if (intent.getBooleanExtra(WWHeartNotification.FROM_WORLDWIDE_HEART_NOTIFICATION_KEY, false)) {
            WWHeartNotification.clearIncrementalHeartCount();
        }
        // Each extra is wrapped in an Optional, so a missing extra becomes absent rather than
        // null.
        final Optional<Conversation> maybeConversation = fromNullable((Conversation) intent.getSerializableExtra(ActionableConversationsStream.CONVERSATION_TAG));
        final List<WorldwideAction> worldwideActionsFromBundle = (List<WorldwideAction>) intent.getSerializableExtra(ActionableConversationsStream.WORLDWIDE_ACTIONS_TAG);
        final Optional<List<WorldwideAction>> maybeWorldwideActions = fromNullable(worldwideActionsFromBundle);
        final List<Contact> targetContactsFromBundle = (List<Contact>) intent.getSerializableExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG);
        // This is not final because the worldwide branch below replaces it with absent.
        Optional<List<Contact>> maybeTargetContacts = fromNullable(targetContactsFromBundle);
        final Optional<String> maybeNudgeId = fromNullable(intent.getStringExtra(NUDGE_ID_TAG));
        final Optional<String> maybeNudgeText = fromNullable(intent.getStringExtra(NUDGE_TEXT_TAG));
        
    	final Optional<? extends List<? extends Action>> maybeActions;
    	final Optional<? extends List<ConversationParticipant>> maybeConversationParticipants;
    	int targetPosition;
    	// For watching, still 0 for Worldwide Request
    	if (maybeConversation.isPresent()) {	// watching
    		final Conversation conversation = maybeConversation.get();
    		final List<ConversationAction> actions = conversation.getActions();
    		maybeActions = of(actions);
    		maybeConversationParticipants = of(conversation.getRecentParticipants(Optional.absent()));
    		// The pager opens on the first unviewed action, or on the last action when all have
    		// been viewed. For example, with 5 actions and none unviewed, it opens at position 4.
    		if (conversation.getFirstUnviewedAction().isPresent()) {
    			final ConversationAction target = conversation.getFirstUnviewedAction().get();
    			targetPosition = actions.indexOf(target);
    		} else {
    			targetPosition = actions.size() - 1;
    		}
    	} else if (maybeWorldwideActions.isPresent()) {	// watching request, reacting
    		maybeActions = maybeWorldwideActions;
    		maybeConversationParticipants = absent();
    		// In worldwide mode, the reaction page gets no target contacts, even if the intent
    		// carried some.
    		maybeTargetContacts = absent();
    		targetPosition = 0;
    	} else {	// no actions
    		maybeActions = absent();
    		maybeConversationParticipants = absent();
    		targetPosition = 0;
    	}
        
        // isWorldwide comes from whether the worldwide extra is present, not from the branch taken
        // above. So a conversation that arrives together with a worldwide list still passes true.
        mPager.setAdapter(new MakeReactionAdapter(
        		getSupportFragmentManager(),
        		maybeWorldwideActions.isPresent(),
        		maybeConversation,
        		maybeActions,
        		maybeConversationParticipants,
        		maybeTargetContacts,
        		maybeNudgeText,
        		maybeNudgeId));
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setSnap(true);
        // The indicator is bound to the pager, so setting its current item also moves the pager to
        // the target page.
        mIndicator.setCurrentItem(targetPosition);
        
        // With no actions there is only the reaction page, so the dots are hidden.
        if (!maybeActions.isPresent() || maybeActions.get().isEmpty()) {
        	mIndicator.setVisibility(View.GONE);
        }
    }

	/**
	 * Positions 0 to n-1 are watch pages, one for each action; position n is always the
	 * make-reaction page.
	 */
	private static class MakeReactionAdapter extends FragmentPagerAdapter {
		private final boolean isWorldwide;
		private final Optional<Conversation> maybeConversation;
		private final Optional<? extends List<? extends Action>> maybeActions;
		private final Optional<? extends List<ConversationParticipant>> maybeConversationParticipants;
		private final Optional<? extends List<Contact>> maybeTargetContacts;
		private final Optional<String> maybeNudgeText;
		private final Optional<String> maybeNudgeId;
		private final int pageCount;
		
		public MakeReactionAdapter(
				final FragmentManager fm,
				final boolean isWorldwide,
				final Optional<Conversation> maybeConversation,
				final Optional<? extends List<? extends Action>> maybeActions,
				final Optional<? extends List<ConversationParticipant>> maybeConversationParticipants,
				final Optional<? extends List<Contact>> maybeTargetContacts,
				final Optional<String> maybeNudgeText,
				final Optional<String> maybeNudgeId) {
			super(fm);
			this.isWorldwide = isWorldwide;
			this.maybeConversation = maybeConversation;
			this.maybeActions = maybeActions;
			this.maybeConversationParticipants = maybeConversationParticipants;
			this.maybeTargetContacts = maybeTargetContacts;
			this.maybeNudgeText = maybeNudgeText;
			this.maybeNudgeId = maybeNudgeId;
			
			if (maybeActions.isPresent()) {
				// For example, 3 actions give 4 pages, and the reaction page sits at index 3.
				pageCount = maybeActions.get().size()+1;	// + 1 for make reaction
			} else {
				pageCount = 1;								// just make reaction!
			}
		}
		
		@Override
		public Fragment getItem(final int position) {
			final HootFragment fragment;
			// When actions are absent, pageCount is 1 and position 0 lands here. The else branch
			// below therefore only runs when a list is present.
			if (position == pageCount - 1) {	// let's make a reaction!
				fragment = MRHootFragment.newInstance(isWorldwide, maybeConversation, maybeTargetContacts, maybeNudgeText, maybeNudgeId);
			} else {
				final List<? extends Action> actions = maybeActions.get();
				// Each watch page also receives the following action, or absent for the last one.
				// With 3 actions, position 2 gets absent.
				fragment = MRWatchFragment.newInstance(
						actions.get(position),
						(position + 1) < actions.size() ? of(actions.get(position + 1)) : Optional.<Action>absent(),
						maybeConversationParticipants,
						maybeConversation,
						position);
				
			}
			return fragment;
		}
		
		@Override
		public int getCount() {
			return pageCount;
		}
	}
	
	/**
	 * This is static so fragments can turn swiping on or off without holding the activity. It does
	 * nothing until onCreate has assigned mPager.
	 */
	public static void setSwipeable(final boolean swipeable) {
		if (mPager != null) {
			mPager.setSwipingEnabled(swipeable);
		}
	}

	/**
	 * These static references are replaced on each onCreate and are shared by every caller of
	 * setSwipeable.
	 */
	public static ScrollingSwipeDisabledViewPager mPager;
	public static CirclePageIndicator mIndicator;
	
	public static final String NUDGE_ID_TAG = "com.eldevan.genesis.app.activity.main.NUDGE_ID_TAG";
	public static final String NUDGE_TEXT_TAG = "com.eldevan.genesis.app.activity.main.NUDGE_TEXT_TAG";
	public static final String ACTION_IMAGE_FILENAME = "com.eldevan.genesis.Action_Image_Filename";
	public static final String ACTION_VIDEO_FILENAME = "com.eldevan.genesis.Action_Video_Filename";
	
	public final static String mImageMimeType = "image/jpeg";
	public final static String mVideoMimeType = "video/mp4";
	public static final String IMAGE_MIME_TYPE = "com.eldevan.genesis.Image_Mime_Type";
	public static final String VIDEO_MIME_TYPE = "com.eldevan.genesis.Video_Mime_Type";
	public static final String TARGET_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.TARGET_CONTACTS";
	public static final String PARTICIPANTS_BUNDLE_KEY = "com.eldevan.genesis.app.activity.main.MakeReactionFragment.PARTICIPANTS";
    public static final String CAPTION_TEXT_TAG = "com.eldevan.genesis.app.activity.main.NUDGE_TEXT_TAG";
	/**
	 * The flag is volatile so a change made on one thread is seen by readers on other threads.
	 */
	public static volatile boolean isMuted = false;
    public static boolean isMuted() { return isMuted; }
    public static void setMuted(final boolean val) { isMuted = val; }
	
	@Override
    public void onStop() {
        super.onStop();
        // Finishing on stop means that leaving the screen ends it, and a later launch rebuilds the
        // pager from a new intent.
        finish();
    }
    
	@Override
	public void onDestroy () {
		super.onDestroy();
		// This plays the reverse of the slide used on entry.
		overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
	}
}
