/*
 * Plays one action video inside a paged viewer, using a small state machine to decide when to
 * load, prepare, play, pause and stop. The lifecycle callbacks (setUserVisibleHint, onResume,
 * onPause, onDestroyView) and the media callbacks update isActive or currentVideoState and then
 * call resolveVideoStateMaybeAsync. That method acts only when the pair of state and visibility
 * differs from the pair it last saw. Loading asks HootApiClient.viewAction for a cached filename,
 * preparing wires the VideoView's listeners and a five-second watchdog, and starting marks the
 * action viewed and counts a view after one second. Overlay buttons mute, loop, heart, report
 * abuse, list participants or leave, and UserlistDialogFragment reports back through the dialog
 * listener methods at the end.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.conversation.ViewActionHandler;
import com.eldevan.genesis.app.api.models.Action;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.api.models.ConversationParticipant;
import com.eldevan.genesis.app.api.models.OnboardingStatus;
import com.eldevan.genesis.app.api.models.SampleFrameContext;
import com.eldevan.genesis.app.api.models.WorldwideAction;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.CachedActionProvider;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpResponseException;

/**
 * Implements the dialog listener so that the participant-list and abuse-report dialogs, which it
 * opens with itself as target fragment, can call back into it.
 */
public class MRWatchFragment extends HootFragment
                             implements UserlistDialogFragment.ConfirmDialogListener {
    private final static HootLogger Log = HootLogger.forClass(MRWatchFragment.class);

    /**
     * Shown while viewAction fetches the video and hidden once prepareVideoView runs.
     */
    private ProgressBar mProgressBar;

    // Name of the locally cached action file, once loaded.
    private String actionFilename;

    /**
     * Set in onPrepared and cleared by cleanupVideoViewer, and read by toggleVideoMute and
     * loopVideo. While it is null, loopVideo does nothing and resolveMuteState changes only the
     * icon.
     */
    private volatile MediaPlayer mMediaPlayer = null;
    private VideoView mVideoViewer;

    /**
     * These two flags make each interstitial show at most once per fragment instance, even when
     * the onboarding status still says not viewed. Each is set just before its layout is made
     * visible.
     */
    private boolean hasShownViewedActionInterstitial = false;
    private boolean hasShownViewedWorldwideActionInterstitial = false;
    /**
     * Holds only local heart state. Turning it back off sends nothing to the server.
     */
    private boolean heartButtonIsFilled = false;

    /**
     * In the shown code, LOADING and LOADED are set by loadAction and handleSuccess, READY_TO_PLAY
     * by the onboarding callback, PLAYING and PAUSED by startVideo and maybePauseVideo, STOPPED by
     * stopVideo, FINISHED by onCompletion, DESTROYED by onDestroyView, and NOT_LOADED again by the
     * error listener.
     */
    private static enum VideoState {
        NOT_LOADED,
        LOADING,
        LOADED,
        READY_TO_PLAY,
        PLAYING,
        PAUSED,
        STOPPED,
        FINISHED,
        DESTROYED
    };

    // The video in this fragment isn't active unless:
    // (1) this fragment's views are inflated
    // (2) this fragment is resumed
    // (3) this fragment is set as the user-visible fragment
    private volatile boolean isActive = false;
    // We use a state machine to decide exactly when we load, play, pause and stop things.
    private volatile VideoState currentVideoState = VideoState.NOT_LOADED;

    // Whether we last thought the fragment was the one visible in the ViewPager.
    private volatile Boolean previousFragmentIsVisible = null;
    // Here we try to ensure that we *don't* actually make the state changes below if nothing has
    // changed.
    private volatile VideoState previousVideoState = null;

    /**
     * Cached from the arguments in onCreateView and used by the load, stats, heart and abuse
     * paths.
     */
    private Action action;
    /**
     * Present only when newInstance was given a next action. Its download is queued after this
     * action loads.
     */
    private Optional<? extends Action> maybeNextAction;
    /**
     * This page's pager index. position + 1 is the page that completion and a confirmed abuse
     * report move to.
     */
    private int position;
    /**
     * Only delayed sample-frame shows are posted here, so hiding can cancel all of them with one
     * removeCallbacksAndMessages(null).
     */
    private Handler actionSampleFrameVisibilityHandler;
    private ImageView actionSampleFrameImageView;
    private ImageView muteButton;
    private ImageView loopingButton;
    private RelativeLayout pausedLayout;
    /**
     * The prepare watchdog from the latest prepareVideoView. It is kept so that the next prepare
     * can cancel it while it is still running.
     */
    private AsyncTask<Void, Void, Void> preparedWatcherTask;
    private TextView contextHeaderTextView;
    private TextView contextSubheaderTextView;
    private TextView contextCaptionTextView;
    /**
     * Only the delayed subtitle fade-out is posted here, which lets clearSubtitleAnimation cancel
     * it wholesale.
     */
    private Handler contextDisplayHandler;

    /**
     * Argument keys. Fragment arguments are saved and restored by the framework, so changing a key
     * stops restored fragments from finding their values.
     */
    private final static String ACTION_BUNDLE_KEY = 
            "com.eldevan.genesis.app.activity.main.MakeReactionFragment.ACTION";

    private final static String NEXT_ACTION_BUNDLE_KEY = 
            "com.eldevan.genesis.app.activity.main.MakeReactionFragment.NEXT_ACTION";

    private final static String PARTICIPANTS_BUNDLE_KEY =
            "com.eldevan.genesis.app.activity.main.MakeReactionFragment.PARTICIPANTS";

    /**
     * Holds the conversation's own participant list, kept apart from the caller's list under
     * PARTICIPANTS_BUNDLE_KEY. Only showConversationParticipantsAndViewedState reads it.
     */
    private final static String SERVER_PARTICIPANTS_BUNDLE_KEY =
            "com.eldevan.genesis.app.activity.main.MakeReactionFragment.SERVER_PARTICIPANTS";

    private final static String POSITION_KEY = 
            "com.eldevan.genesis.app.activity.main.MakeReactionFragment.POSITION";

    /**
     * Keeps everything in the arguments Bundle rather than in fields, so a recreated fragment can
     * read it back. The action is required. The next action, participants and conversation are
     * stored only when present, and the getters return absent otherwise. Lists are copied into
     * ArrayLists so they can be stored as Serializable.
     */
    public static MRWatchFragment newInstance(
            final Action action,
            final Optional<? extends Action> maybeNextAction,
            final Optional<? extends List<? extends ConversationParticipant>> maybeConversationParticipants,
            final Optional<Conversation> maybeConversation,
            final int position) {
        MRWatchFragment newFragment = new MRWatchFragment();
        Bundle args = new Bundle();
        args.putSerializable(ACTION_BUNDLE_KEY, action);
        if (maybeNextAction.isPresent()) {
            args.putSerializable(NEXT_ACTION_BUNDLE_KEY, maybeNextAction.get());
        }
        if (maybeConversationParticipants.isPresent()) {
            args.putSerializable(PARTICIPANTS_BUNDLE_KEY,
                                 Lists.newArrayList(maybeConversationParticipants.get()));
        }
        if (maybeConversation.isPresent()) {
            // The server's order, which the viewed indexes of its actions refer to.
            args.putSerializable(SERVER_PARTICIPANTS_BUNDLE_KEY,
                                 Lists.newArrayList(maybeConversation.get().getConversationParticipants()));
        }
        args.putInt(POSITION_KEY, position);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Reads the action back from the arguments. onCreateView caches it in the action field, but
     * setupUserImages and the participant dialog call this again.
     */
    private Action getAction() {
        return (Action) getArguments().getSerializable(ACTION_BUNDLE_KEY);
    }

    /**
     * Absent when newInstance received no next action.
     */
    private Optional<Action> getMaybeNextAction() {
        return Optional.fromNullable((Action) getArguments().getSerializable(NEXT_ACTION_BUNDLE_KEY));
    }

    private int getPosition() {
        return getArguments().getInt(POSITION_KEY);
    }

    /**
     * The cast is unchecked because the Bundle returns a plain Serializable. For a non-worldwide
     * action, setupUserImages treats absence as an error.
     */
    @SuppressWarnings("unchecked")
    private Optional<List<ConversationParticipant>> getMaybeConversationParticipants() {
        return Optional.fromNullable((List<ConversationParticipant>) getArguments()
                .getSerializable(PARTICIPANTS_BUNDLE_KEY));
    }

    /**
     * Binds views, copies the arguments into fields, starts the sample-frame image download and
     * wires the buttons and participant images. It does not load the video; that waits until
     * resolveVideoState finds the page visible.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.make_reaction_watch, container, false);
        mVideoViewer = (VideoView) view.findViewById(R.id.actionVideoView);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);

        contextHeaderTextView = (TextView) view.findViewById(R.id.contextHeader);
        contextSubheaderTextView = (TextView) view.findViewById(R.id.contextSubheader);
        contextCaptionTextView = (TextView) view.findViewById(R.id.contextCaption);
        // Handlers created without a Looper bind to the calling thread, here the thread running
        // onCreateView, so their posted runnables can touch these views.
        contextDisplayHandler = new Handler();

        pausedLayout = (RelativeLayout) view.findViewById(R.id.paused_layout_container);

        actionSampleFrameVisibilityHandler = new Handler();
        actionSampleFrameImageView = (ImageView) view.findViewById(R.id.actionSampleFrame);

        muteButton = (ImageView) view.findViewById(R.id.mute_button);
        loopingButton = (ImageView) view.findViewById(R.id.loop_button);

        // These fields must be set before setupUserImages and before any state-machine pass that
        // loads or plays, since those paths read action, maybeNextAction and position.
        action = getAction();
        maybeNextAction = getMaybeNextAction();
        position = getPosition();

        // Load the sample frame from the server to show while the video loads.
        HootPicasso.with(getActivity())
                   .load(HootApiClient.getSampleFrameUrl(action.getActionId(),
                                                         SampleFrameContext.ACTION_CONTEXT))
                   .into(actionSampleFrameImageView);

        setupButtonListeners(view);
        setupUserImages(view);

        // The heart and abuse controls apply only to worldwide actions. For conversation actions,
        // both buttons and their helper views are removed with GONE.
        if (!action.isWorldwide()) {
            view.findViewById(R.id.heart_button_helper).setVisibility(View.GONE);
            view.findViewById(R.id.heart_unfilled_button).setVisibility(View.GONE);
            view.findViewById(R.id.heart_filled_button).setVisibility(View.GONE);
            view.findViewById(R.id.abuse_button).setVisibility(View.GONE);
            view.findViewById(R.id.abuse_button_helper).setVisibility(View.GONE);
        }

        // This text sits in pausedLayout and fades out 1250 ms after playback starts (see
        // prepDisplayForVideoStart).
        contextHeaderTextView.setText(action.getSenderDisplayString());
        contextSubheaderTextView.setText(action.getCreatedTimedelta(getActivity()));
        contextCaptionTextView.setText(action.getCaptionText());

        return view;
    }

    /**
     * Leaving DESTROYED means that when the views are inflated again and the page is visible, the
     * state machine starts over from loadAction.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // no matter what else happens, we can't show video after the view is destroyed.
        currentVideoState = VideoState.DESTROYED;
    }

    /**
     * Each change of the user-visible hint re-runs the state machine, so becoming the current page
     * can start a load and leaving it can stop playback.
     */
    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("in setUserVisibleHint for position " + position);
        resolveVideoState();
    }

    /**
     * isActive is set before resolving so that fragmentIsVisible already sees the resumed state.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("in onResume for position " + position);
        isActive = true;
        resolveVideoState();
    }

    /**
     * With isActive false, a PLAYING, PAUSED or STOPPED video goes to stopVideo on this pass.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("in onPause for position " + position);
        isActive = false;
        resolveVideoState();
    }

    /**
     * Runs the state machine inline on the calling thread.
     */
    private void resolveVideoState() {
        resolveVideoStateMaybeAsync(null);
    }

    /**
     * Posts with zero delay so the transition runs after the current callback or state-machine
     * pass returns, instead of re-entering it.
     */
    private void resolveVideoStateAsync() {
        resolveVideoStateMaybeAsync(0L);
    }

    /**
     * Used by the error listener to retry after 500 ms.
     */
    private void resolveVideoStateAsyncWithDelay(long delayMillis) {
        resolveVideoStateMaybeAsync(delayMillis);
    }

    /**
     * Visible means all three hold: resumed (isActive), user-visible hint set, and a view present.
     */
    private boolean fragmentIsVisible() {
        return isActive && getUserVisibleHint() && viewExists();
    }

    /**
     * A null delay runs the work inline; any non-null value, zero included, posts it to a new
     * Handler on the calling thread. Visibility is sampled once here and captured by the runnable,
     * so a delayed run acts on visibility as it was when scheduled, while currentVideoState is
     * read at run time.
     */
    private void resolveVideoStateMaybeAsync(Long delayMillis) {
        // The visibility hint may change before the views exist, so visibility also requires
        // the views to be inflated.
        boolean fragmentIsVisible = fragmentIsVisible();

        Log.d("position: " + position + ", previous: " + previousVideoState + ", " + previousFragmentIsVisible +
                " | " + currentVideoState + ", " + fragmentIsVisible);

        // Only act if the state or the visibility has changed.
        if ((previousVideoState != currentVideoState) ||
                (previousFragmentIsVisible != fragmentIsVisible)) {
            previousFragmentIsVisible = fragmentIsVisible;
            previousVideoState = currentVideoState;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Consider what we should do based on the state of the video (mostly) and the visibility of
                    // this fragment to the user.
                    switch (currentVideoState) {
                    case NOT_LOADED:
                        // Don't bother to do work that's not needed.
                        if (fragmentIsVisible) {
                            loadAction();
                        }
                        break;

                    case LOADING:
                        // Dont change state; the load action should auto-change state when its done.
                        break;

                    case LOADED:
                        // If we should see this video, move it into prepared mode
                        if (fragmentIsVisible) {
                            prepareVideoView();
                        }
                        break;

                    case READY_TO_PLAY:
                        // If a video is prepared and we should see the video, then show the video.
                        if (fragmentIsVisible) {
                            startVideo();
                        }
                        break;

                    // Playing while invisible, for example after a swipe away or onPause, tears
                    // the player down through stopVideo.
                    case PLAYING:
                        // If the video is playing and we're not visible, stop the video.
                        if (!fragmentIsVisible) {
                            stopVideo();
                        }
                        break;

                    // PAUSED and STOPPED reload through loadAction when visible. Because
                    // actionFilename is kept, that reload skips the network and goes straight to
                    // LOADED.
                    case PAUSED:
                    case STOPPED:
                        if (fragmentIsVisible) {
                            loadAction();
                        } else {
                            // stopVideo sets STOPPED and resolves again. While still invisible,
                            // that pass calls stopVideo once more, and the pass after it sees an
                            // unchanged pair and stops.
                            stopVideo();
                        }
                        break;

                    // FINISHED and DESTROYED wait until the page is shown again, then replay from
                    // a fresh load.
                    case FINISHED:
                    case DESTROYED:
                        if (fragmentIsVisible) {
                            loadAction();
                        }
                        break;

                    // Every enum value has a case, so this is reached only if a new state is added
                    // without one.
                    default:
                        throw new IllegalStateException("Unhandled VideoState: " + currentVideoState);
                    }
                }
            };

            if (delayMillis != null) {
                new Handler().postDelayed(runnable, delayMillis);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Resets the viewer and overlay for a fresh start. It then either reuses the cached filename
     * and goes straight to LOADED, or fetches the video and stays LOADING until the handler
     * reports back.
     */
    private void loadAction() {
        // We also need to prepare UI elements
        cleanupVideoViewer();
        // Show the sample frame until the video renders.
        setSampleFrameVisibility(true, true);
        showSubtitlesOnly();
        // A null player means only the mute icon is set from the shared mute flag; the volume is
        // applied later in onPrepared.
        resolveMuteState(null);

        if (actionFilename != null) {
            // We've got our video locally
            currentVideoState = VideoState.LOADED;
            // Posted rather than run inline, so the LOADED pass starts after the current
            // state-machine pass has finished.
            resolveVideoStateAsync();
        } else {
            // Among the handlers shown, only handleSuccess leaves LOADING. The failure handlers
            // close the activity instead, when one is still attached.
            currentVideoState = VideoState.LOADING;

            // Fetch the action video; the handler hands back the name of the cached file.
            mProgressBar.setVisibility(View.VISIBLE);
            // Captured at request time for the stats counters in the 404 and cache handlers. The
            // other paths call getActivity again and do nothing when it returns null.
            final Activity activity = getActivity();
            HootApiClient.viewAction(activity, action.getActionId(), new ViewActionHandler() {

                @Override
                public void handleUnknownException(Throwable ex) {
                    indicateMediaFailure();
                }

                // Runs the base handler's connection-failure handling first, then finishes the
                // activity if the fragment is still attached.
                @Override
                public void handleConnectionFailure(Context applicationContext) {
                    super.handleConnectionFailure(applicationContext);
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }

                // Shared by the failure handlers: shows a media-error toast and finishes the
                // activity, or does nothing at all when detached.
                private void indicateMediaFailure() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Toast.makeText(activity, R.string.media_error, Toast.LENGTH_SHORT)
                             .show();

                        activity.finish();
                    }
                }

                @Override
                public void handleNotFound(HttpResponseException e) {
                    Log.d("Couldn't find actionId: " + action.getActionId());
                    Stats.Counter(activity,
                                  Utils.makeStatsLine(MRWatchFragment.class, "video_fail.404"));
                    indicateMediaFailure();
                }

                @Override
                public void handleCannotReadFromActionCacheException() {
                    Log.d("Cannot read action from disk cache: " + action.getActionId());
                    Stats.Counter(activity,
                                  Utils.makeStatsLine(MRWatchFragment.class,
                                                "video_fail.cant_read_from_action_cache"));
                    indicateMediaFailure();
                }

                // Keeps the filename so that later reloads after pause, stop or finish skip the
                // network. It then queues the next action's download and re-resolves. If the page
                // became invisible meanwhile, that pass records LOADED and waits for visibility.
                @Override
                public void handleSuccess(String filename) {
                    actionFilename = filename;

                    currentVideoState = VideoState.LOADED;

                    Activity activity = getActivity();
                    // The prefetch needs both an attached activity and a next action. The last
                    // page in the sequence has none.
                    if (activity != null && maybeNextAction.isPresent()) {
                        HootApiClient.queueActionDownload(
                                activity, maybeNextAction.get().getActionId());
                    }

                    // reset our state in case things have changed
                    resolveVideoState();
                }
            });
        }
    }

    /**
     * Set the video viewer to play the current action.  Presumes that actionFilename is non-null
     * and names the local action file.
     */
    private void prepareVideoView() {
        // State stays LOADED through this method. Only the onboarding callback inside onPrepared
        // moves it to READY_TO_PLAY, so the prepared, completion and error listeners installed
        // here drive every later step.
        Log.d("Displaying action for position " + position);

        // don't waste space showing both the loading animation and the video
        mProgressBar.setVisibility(View.GONE);

        // now we know we *can* have the video - let's ensure that it's up and ready to play when we
        // need it.
        mVideoViewer.setVisibility(View.VISIBLE);
        showSubtitlesOnly();

        // The content URI is the provider base plus the filename escaped by Uri.encode, so the
        // VideoView reads the cached file through CachedActionProvider.
        mVideoViewer.setVideoURI(Uri.parse(CachedActionProvider.CONTENT_URI_BASE
                                         + Uri.encode(actionFilename)));
        mVideoViewer.requestFocus();

        // A fresh ConditionVariable is created on each call, so a prepare for a later call can
        // never release an earlier watcher.
        final ConditionVariable mediaPlayerPrepared = new ConditionVariable();
        mVideoViewer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // Opening first releases the watchdog before any further work in this callback
                // runs.
                mediaPlayerPrepared.open();

                // Hold on to a reference of the MediaPlayer so that we can modify its state
                // (looping, volume).
                mMediaPlayer = mediaPlayer;

                // Applies the current shared mute flag to the new player, since volume is not
                // carried over from a previous player.
                resolveMuteState(mediaPlayer);

                // MEDIA_INFO_VIDEO_RENDERING_START exists from API 17 (JELLY_BEAN_MR1). On older
                // devices, startVideo hides the sample frame instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                // The one-argument form hides the frame at once and cancels any
                                // pending delayed show.
                                setSampleFrameVisibility(false);
                            }
                            // Returning false reports the info event as not handled.
                            return false;
                        }
                    });
                }

                // Returns true for down and move events so the rest of the gesture keeps arriving
                // here, then toggles pause on ACTION_UP. It is installed only once the player has
                // prepared.
                mVideoViewer.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            maybePauseVideo();
                            // Don't consume the finishing touch event
                            return false;
                        }
                        return true;
                    }
                });

                // Decides whether an onboarding interstitial comes before playback. Every branch
                // that runs ends in READY_TO_PLAY plus a posted resolve, either at once or when
                // the interstitial is tapped.
                OnboardingStatusManager.getInstance().fetchOnboardingStatus(getActivity(),
                        new OnboardingStatusManager.OnboardingStatusCallback() {
                            @Override
                            public void handleResult(OnboardingStatus onboardingStatus) {
                                // With no view, nothing here runs and the state stays LOADED, so
                                // the video is not played from this callback.
                                if (viewExists()) {
                                    final View onboardingLayout =
                                            getView().findViewById(R.id.onboarding_layout);
                                    ImageView head = (ImageView) onboardingLayout.findViewById(R.id.owl_head);
                                    TextView headline = (TextView) onboardingLayout.findViewById(R.id.headline);
                                    // Sets the headline to 35sp in a typeface loaded from the
                                    // app's assets; this is redone on every prepare that gets
                                    // here.
                                    headline.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35.0f);
                                    headline.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "hobostd.ttf"));

                                    onboardingLayout.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View view, MotionEvent motionEvent) {
                                            // Dismisses on ACTION_DOWN and then lets the state
                                            // machine start the video.
                                            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                                onboardingLayout.setVisibility(View.GONE);

                                                currentVideoState = VideoState.READY_TO_PLAY;
                                                resolveVideoStateAsync();
                                            }

                                            // Consume any touch events while this is showing
                                            return true;
                                        }
                                    });

                                    // The worldwide and conversation interstitials are
                                    // independent. Each needs its local flag unset and the server
                                    // status not yet viewed. Example: a first worldwide prepare
                                    // with hasViewedWorldwideAction() false shows it, and a reload
                                    // in the same fragment skips it because the flag is now set.
                                    if (action.isWorldwide() &&
                                            !hasShownViewedWorldwideActionInterstitial &&
                                            !onboardingStatus.hasViewedWorldwideAction()) {
                                        hasShownViewedWorldwideActionInterstitial = true;

                                        head.setImageResource(R.drawable.hootini_head_tophat);

                                        headline.setText(getResources().getString(R.string.watch_worldwide));
                                        ((TextView) onboardingLayout.findViewById(R.id.detail)).setText(getResources().getString(R.string.watch_worldwide_longer));

                                        onboardingLayout.setVisibility(View.VISIBLE);
                                    } else if (!action.isWorldwide() &&
                                            !hasShownViewedActionInterstitial &&
                                            !onboardingStatus.hasViewedAction()) {
                                        hasShownViewedActionInterstitial = true;

                                        head.setImageResource(R.drawable.hootini_head_tophat);

                                        ((ImageView) onboardingLayout.findViewById(R.id.arrow))
                                                .setImageResource(R.drawable.arrow);

                                        onboardingLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        // No interstitial is due, so the video is ready to play at
                                        // once.
                                        currentVideoState = VideoState.READY_TO_PLAY;
                                        resolveVideoStateAsync();
                                    }
                                }
                            }
                        });
            }
        });

        // Watch for the mediaPlayer to be prepared, replacing any earlier watcher
        if (preparedWatcherTask != null && AsyncTask.Status.RUNNING.equals(preparedWatcherTask.getStatus())) {
            // cancel(false) only marks the old task cancelled. It still waits out its block, but
            // its isCancelled check then skips the error toast.
            preparedWatcherTask.cancel(false);
        }
        // Runs off the main thread and waits for onPrepared. If the wait times out, it closes the
        // activity with an error toast.
        preparedWatcherTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Wait for 5 seconds and then spin up an alert if the media player didn't prepare.
                if (!mediaPlayerPrepared.block(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS))) {
                    // A timeout is ignored if this watcher was replaced or if the page is no
                    // longer visible, for example after the user swiped away.
                    if (!isCancelled() && fragmentIsVisible()) {
                        Log.e("Couldn't prepare mediaPlayer for position: " + position);
                        // This runs on a background thread, so the toast and finish are sent to
                        // the UI thread.
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            activity, R.string.media_error, Toast.LENGTH_SHORT).show();
                                    activity.finish();
                                }
                            });
                        }
                    }
                }
                return null;
            }
        };
        preparedWatcherTask.execute();

        // Advances the pager only if completion arrives while PLAYING. In every case the state
        // becomes FINISHED, so showing this page again reloads it. A MediaPlayer set to loop does
        // not report completion, so looping keeps the page in place.
        mVideoViewer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (currentVideoState == VideoState.PLAYING) {
                    // This is how we achieve videos playing back to back: move the viewpager
                    // to the video to the right, so the user sees the next video.
                    // We also suspend() the mediaPlayer to kill the playback.
                    MRController.mPager.setCurrentItem(position + 1);
                    mVideoViewer.suspend();
                    cleanupVideoViewer();
                }
                currentVideoState = VideoState.FINISHED;
            }
        });

        // After an error the mediaPlayer is dropped and the action is reloaded.
        mVideoViewer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            private boolean errorCaught = false;

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("Caught error with mediaPlayer in position: " + position + " what: " + what +
                        ", extra: " + extra);
                // Later errors on the same listener are still swallowed by returning true but
                // trigger no further reload.
                if (!errorCaught) {
                    // We suspend() to kill playback and reload the action.
                    mVideoViewer.suspend();
                    cleanupVideoViewer();
                    currentVideoState = VideoState.NOT_LOADED;

                    // reload after a .5 second pause
                    resolveVideoStateAsyncWithDelay(500);

                    errorCaught = true;
                }

                // Return true to indicate that we've handled the error.  This will suppress the
                // built-in error dialog that says the video can't be played.
                return true;
            }
        });
    }

    /**
     * Starts playing the video the video viewer has been prepared with.
     */
    private void startVideo() {
        // pausedLayout also holds the subtitles, which showSubtitlesOnly makes visible. Hiding it
        // clears them until prepDisplayForVideoStart shows them again.
        pausedLayout.setVisibility(View.GONE);
        mVideoViewer.start();

        // Track views with stats.  After 1 second, if the fragment is still visible, we count
        // it as a view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();

                // Start recording stats if I'm still visible
                if ((activity != null) && fragmentIsVisible()) {

                    if (action instanceof ConversationAction) {
                        ConversationAction conversationAction = (ConversationAction) action;

                        // Compares usernames case-insensitively. get() unwraps the Optional, so
                        // this presumes a logged-in user.
                        boolean isOwnAction = conversationAction.getUsername().equalsIgnoreCase(
                                NotificationsDb.getInstance(activity)
                                               .getLoweredLoggedInUsername().get());

                        // The buckets are exclusive and checked in order: own action first, then
                        // already viewed ("old"), otherwise "new".
                        if (isOwnAction) {
                            Stats.Counter(activity,
                                          Utils.makeStatsLine(MRWatchFragment.class,
                                                        "video_views.own"));
                        } else if (conversationAction.isViewed()) {
                            Stats.Counter(activity,
                                          Utils.makeStatsLine(MRWatchFragment.class,
                                                        "video_views.old"));
                        } else {
                            Stats.Counter(activity,
                                          Utils.makeStatsLine(MRWatchFragment.class,
                                                        "video_views.new"));
                        }
                    } else if (action instanceof WorldwideAction) {
                        Stats.Counter(activity,
                                      Utils.makeStatsLine(MRWatchFragment.class,
                                                    "video_views.worldwide"));
                    } else {
                        // Only ConversationAction and WorldwideAction are expected here; any other
                        // type throws when the delayed check runs.
                        throw new IllegalStateException(
                            "Unrecognized action type: " + action.getClass());
                    }
                }
            }
        }, 1000);

        // Pairs with the API 17 branch in onPrepared; exactly one of the two hides the frame.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Without a rendering-start callback, hide the sample frame right away.
            setSampleFrameVisibility(false);
        }

        // PLAYING is set before the display prep is queued. runOnUiThread runs inline when already
        // on the UI thread, and getActivity() must be non-null here.
        currentVideoState = VideoState.PLAYING;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prepDisplayForVideoStart();
            }
        });

        // Mark the action viewed.
        HootApiClient.queueMarkActionViewed(getActivity(), action.getActionId(), action.isWorldwide());
    }

    /**
     * Toggles pause. It is called from a tap on the video, from the abuse button and from a
     * negative dialog click: the abuse path pauses a playing video, and the dialog's negative path
     * then resumes it.
     */
    private void maybePauseVideo() {
        // Toggle pause: pause if the video is playing, otherwise resume it.
        showPauseScreen(mVideoViewer.isPlaying());
        if (mVideoViewer.isPlaying()) {
            Log.d("We're showing the pause screen");
            mVideoViewer.pause();
            // PAUSED is recorded without resolving. A later pass, such as from onPause, sees
            // PAUSED and invisible and calls stopVideo.
            currentVideoState = VideoState.PAUSED;
        } else {
            Log.d("We're removing the pause screen");
            mVideoViewer.start();
            // Clean up the pause screen when we return
            prepDisplayForVideoStart();
            // Resumes the same player instead of reloading. A reload from PAUSED happens only if a
            // state-machine pass runs while paused and visible.
            currentVideoState = VideoState.PLAYING;
        }
    }

    /**
     * This gets rid of the mediaPlayer.  After this runs, it's invalid to use the cached
     * mMediaPlayer anymore.
     */
    private void cleanupVideoViewer() {
        // Hides the view and drops the player reference but does not stop playback itself.
        // stopVideo, onCompletion and onError stop or suspend first. Afterwards, loopVideo does
        // nothing and toggleVideoMute changes only the flag and icon.
        mVideoViewer.setVisibility(View.GONE);
        mMediaPlayer = null;

        // A new media player doesn't loop.
        setLoopVideoButtonResource(false);
    }

    /**
     * Shows the sample frame after a short delay, or hides it at once.
     */
    private void setSampleFrameVisibility(boolean willBeVisible) {
        // Delayed form: a show waits 250 ms, while a hide always happens at once.
        setSampleFrameVisibility(willBeVisible, false);
    }

    /**
     * Acts only when the wanted state differs from whether the frame is VISIBLE. checkArgument
     * rejects a request to hide "immediately" with IllegalArgumentException. Hiding uses
     * INVISIBLE, which keeps the layout space, and cancels every pending show, so a show quickly
     * followed by a hide leaves the frame hidden.
     */
    private void setSampleFrameVisibility(boolean willBeVisible, boolean visibleImmediately) {
        Preconditions.checkArgument(willBeVisible || !visibleImmediately,
                      "Can't set invisible immediately!  That doesn't really make sense.");

        // While a delayed show is still pending, the view is not yet VISIBLE, so a second show
        // request posts another runnable.
        boolean isCurrentlyVisible =
                actionSampleFrameImageView.getVisibility() == View.VISIBLE;
        if (isCurrentlyVisible != willBeVisible) {
            if (willBeVisible) {
                Runnable setVisibleRunnable = new Runnable() {
                    @Override
                    public void run() {
                        actionSampleFrameImageView.setVisibility(View.VISIBLE);
                    }
                };
                if (visibleImmediately) {
                    setVisibleRunnable.run();
                } else {
                    // 250 millis is a magic number here - mostly just taking into account how long
                    // the animations seem to take.
                    actionSampleFrameVisibilityHandler.postDelayed(setVisibleRunnable, 250);
                }
            } else {
                // Cancel anything that would set the sample frame visible.
                actionSampleFrameVisibilityHandler.removeCallbacksAndMessages(null);
                actionSampleFrameImageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Order matters: playback stops before cleanupVideoViewer drops the player, and STOPPED is set
     * before resolving, so the next pass sees the new state.
     */
    private void stopVideo() {
        mVideoViewer.stopPlayback();
        showPauseScreen(false);
        // Uses the delayed show, so the frame reappears 250 ms later rather than on top of the
        // stopping video.
        setSampleFrameVisibility(true, false);
        cleanupVideoViewer();
        currentVideoState = VideoState.STOPPED;
        // Re-resolving lets a page that is still visible reload at once, because STOPPED with
        // visibility calls loadAction.
        resolveVideoState();
    }

    /**
     * Hides the pause overlay, shows the subtitles and, 1250 ms later, starts a fade-out on all
     * three text views. showPauseScreen and showSubtitlesOnly both cancel a pending fade through
     * clearSubtitleAnimation.
     */
    private void prepDisplayForVideoStart() {
        showPauseScreen(false);

        // Fade out the subtitles after a short delay
        showSubtitlesOnly();
        // One Animation instance is shared by the three views so they fade together.
        final Animation fadeOutAnimation =
                AnimationUtils.loadAnimation(getActivity(), R.anim.conversation_subtext_fadeout);
        contextDisplayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                contextHeaderTextView.clearAnimation();
                contextSubheaderTextView.clearAnimation();
                contextCaptionTextView.clearAnimation();

                contextHeaderTextView.setAnimation(fadeOutAnimation);
                contextSubheaderTextView.setAnimation(fadeOutAnimation);
                contextCaptionTextView.setAnimation(fadeOutAnimation);
            }
        }, 1250);
    }

    /**
     * The darkened cover and pausedLayout switch between VISIBLE and GONE together, and the
     * buttons follow through showPauseScreenButtons.
     */
    private void showPauseScreen(boolean show) {
        final int visibility = show ?  View.VISIBLE : View.GONE;
        getView().findViewById(R.id.darkenedCover)
                 .setVisibility(visibility);
        pausedLayout.setVisibility(visibility);

        // Showing or hiding the pause screen always cancels the pending subtitle fade.
        showPauseScreenButtons(show);

        // Stop any pending subtitle fade-out.
        clearSubtitleAnimation();
    }

    /**
     * Hidden buttons are set INVISIBLE rather than GONE, so they keep their layout space. With no
     * view, nothing changes.
     */
    private void showPauseScreenButtons(boolean show) {
        final int visibility = show ? View.VISIBLE : View.INVISIBLE;
        final View view = getView();
        if (view != null) {
            for (Integer i : Arrays.asList(R.id.leave_watching,
                                           R.id.leave_watching_helper,
                                           R.id.mute_button,
                                           R.id.mute_button_helper,
                                           R.id.loop_button,
                                           R.id.loop_button_helper,
                                           R.id.pause_image,
                                           R.id.recipient_userimages)) {
                view.findViewById(i).setVisibility(visibility);
            }
        }
    }

    /**
     * Making pausedLayout visible with its buttons hidden leaves only the context texts showing.
     */
    private void showSubtitlesOnly() {
        pausedLayout.setVisibility(View.VISIBLE);
        showPauseScreenButtons(false);
        clearSubtitleAnimation();
    }

    /**
     * Cancels every pending runnable on contextDisplayHandler, which in the shown code is only the
     * fade-out, and then stops any running fade.
     */
    private void clearSubtitleAnimation() {
        contextDisplayHandler.removeCallbacksAndMessages(null);
        contextHeaderTextView.clearAnimation();
        contextSubheaderTextView.clearAnimation();
        contextCaptionTextView.clearAnimation();
    }

    /**
     * Reads the mute flag from MRController, so every page follows one setting.
     */
    private void resolveMuteState(MediaPlayer mediaPlayer) {
        resolveMuteState(mediaPlayer, MRController.isMuted());
    }

    /**
     * Example: muted gives volume 0.0f on both channels and the sound-off icon; unmuted gives
     * 1.0f. With a null player only the icon changes.
     */
    private void resolveMuteState(
            final MediaPlayer mediaPlayer, final boolean muted) {
        final float muteVolume;
        final int muteButtonDrawable;
        if (muted) {
            muteVolume = 0.0f;
            muteButtonDrawable = R.drawable.ic_action_soundoff_white;
        } else {

            muteVolume = 1.0f;
            muteButtonDrawable = R.drawable.ic_action_soundon_white;
        }
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(muteVolume, muteVolume);
        }
        muteButton.setImageResource(muteButtonDrawable);
    }

    /**
     * Switches the "isMuted" state, and mutes/unmutes the current stream if possible
     */
    public void toggleVideoMute() {
        // Flips the shared flag first, then applies it to this page's player. Other pages pick up
        // the change when they next call resolveMuteState, in loadAction or onPrepared.
        boolean isMuted = MRController.isMuted();
        Log.d("Toggle mute.  Current isMuted: " + isMuted);
        isMuted = !isMuted;
        MRController.setMuted(isMuted);
        resolveMuteState(this.mMediaPlayer, isMuted);
    }

    /**
     * Shows the images of the other conversation participants, or the worldwide image.
     */
    private void setupUserImages(View view) {
        final Action action = getAction();
        if (action.isWorldwide()) {
            ImageView mainUserView = (ImageView) view.findViewById(R.id.grid_item_userimage_full);
            int dp75 = Utils.convertDpToPixel(75, getActivity());

            HootPicasso.with(getActivity())
                    .load(R.drawable.hootini_window)
                    .resize(dp75, dp75)
                    .placeholder(null)
                    .into(mainUserView);

            mainUserView.setVisibility(View.VISIBLE);
        } else {
            final Optional<List<ConversationParticipant>> maybeConversationParticipants =
                    getMaybeConversationParticipants();

            // A non-worldwide action must come with participants, so this fails as soon as the
            // view is created.
            if (!maybeConversationParticipants.isPresent()) {
                throw new IllegalStateException(
                    "Non-worldwide action (" + action + ") without conversation participants!");
            }
            final List<String> participantUsernames = Lists.newArrayList();
            for (ConversationParticipant participant : maybeConversationParticipants.get()) {
                // Skip the logged-in user.
                if (!participant.getUsername()
                                .equalsIgnoreCase(NotificationsDb.getInstance(getActivity())
                                                       .getLoweredLoggedInUsername().get())) {
                    participantUsernames.add(participant.getUsername());
                }
            }

            final List<String> orderedUsernames = Collections.unmodifiableList(participantUsernames);
            ImageView leftTopView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_left_top);
            ImageView rightTopView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_right_top);
            ImageView leftBottomView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_left_bottom);
            ImageView rightBottomView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_right_bottom);
            ImageView leftView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_left);
            ImageView rightView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_right);
            ImageView mainUserView =
                    (ImageView) view.findViewById(R.id.grid_item_userimage_full);

            int dp37 = Utils.convertDpToPixel(37, getActivity());
            int dp77 = Utils.convertDpToPixel(77, getActivity());
            // For four or more, names 0 to 3 go to left-top, left-bottom, right-top and
            // right-bottom, in the list's order.
            if (orderedUsernames.size() >= 4) {
                leftTopView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(0), dp37))
                           .placeholder(null)
                           .into(leftTopView);

                leftBottomView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(1), dp37))
                           .placeholder(null)
                           .into(leftBottomView);

                rightTopView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(2), dp37))
                           .placeholder(null)
                           .into(rightTopView);

                rightBottomView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(3), dp37))
                           .placeholder(null)
                           .into(rightBottomView);
            } else if (orderedUsernames.size() == 3) {
                leftView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(0), dp77))
                           .placeholder(null)
                           .into(leftView);

                rightTopView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(1), dp37))
                           .placeholder(null)
                           .into(rightTopView);

                rightBottomView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                           .load(HootApiClient.getUserImageUrl(orderedUsernames.get(2), dp37))
                           .placeholder(null)
                           .into(rightBottomView);
            } else if (orderedUsernames.size() == 2) {
                leftView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                        .load(HootApiClient.getUserImageUrl(orderedUsernames.get(0), dp77))
                        .placeholder(null)
                        .into(leftView);

                rightView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                        .load(HootApiClient.getUserImageUrl(orderedUsernames.get(1), dp77))
                        .placeholder(null)
                        .into(rightView);
            } else if (orderedUsernames.size() == 1) {
                mainUserView.setVisibility(View.VISIBLE);
                HootPicasso.with(getActivity())
                        .load(HootApiClient.getUserImageUrl(orderedUsernames.get(0), dp77))
                        .placeholder(null)
                        .into(mainUserView);
            }
        }
    }

    /**
     * Sets up the click listeners of the overlay buttons.
     */
    private void setupButtonListeners(View view) {
        // Each overlay control and its helper view call the same method, so either one triggers
        // the action.
        view.findViewById(R.id.mute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoMute();
            }
        });
        view.findViewById(R.id.mute_button_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVideoMute();
            }
        });

        view.findViewById(R.id.recipient_userimages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConversationParticipantsAndViewedState();
            }
        });

        view.findViewById(R.id.loop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loopVideo();
            }
        });
        view.findViewById(R.id.loop_button_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loopVideo();
            }
        });

        view.findViewById(R.id.abuse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markActionOffensive();

            }
        });
        view.findViewById(R.id.abuse_button_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markActionOffensive();
            }
        });

        view.findViewById(R.id.heart_button_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markActionHearted();
            }
        });

        view.findViewById(R.id.heart_filled_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markActionHearted();
            }
        });

        view.findViewById(R.id.heart_unfilled_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markActionHearted();
            }
        });

        view.findViewById(R.id.leave_watching).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling overridePendingTransition right after finish applies the slide
                // animations to this exit.
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
            }
        });

        view.findViewById(R.id.leave_watching_helper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                getActivity().overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
            }
        });
    }

    /**
     * Launches a dialog fragment showing the conversation participants and which of them viewed the action
     */
    public void showConversationParticipantsAndViewedState() {
        // For conversation actions, adds two lists: all participants converted to Contacts,
        // deduplicated and sorted through a TreeSet, and the viewed subset computed by
        // getViewedParticipants from the server-ordered list under SERVER_PARTICIPANTS_BUNDLE_KEY.
        // Worldwide actions carry only the two boolean flags.
        DialogFragment newFragment = UserlistDialogFragment.newInstance(MRWatchFragment.this);

        final Bundle args = new Bundle();

        final Function<ConversationParticipant, Contact> conversationParticipantToContact =
            new Function<ConversationParticipant, Contact>() {
                @Override public Contact apply(final ConversationParticipant participant) {
                    return participant.toContact();
                }
            };

        final Action action = getAction();
        args.putBoolean(UserlistDialogFragment.ONLY_DIALOG_KEY, true);
        args.putBoolean(UserlistDialogFragment.IS_WORLDWIDE,
                action.isWorldwide());
        if (action instanceof ConversationAction) {
            final ConversationAction conversationAction = (ConversationAction)action;
            final Optional<List<ConversationParticipant>> maybeConversationParticipants =
                getMaybeConversationParticipants();

            if (!maybeConversationParticipants.isPresent()) {
                throw new IllegalStateException("ConversationAction with no participants!");
            }
            args.putSerializable(
                UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES,
                Lists.newArrayList(Sets.newTreeSet(Lists.transform(
                        maybeConversationParticipants.get(),
                        conversationParticipantToContact)))
            );
            args.putSerializable(
                UserlistDialogFragment.FRAGMENT_CONTACTS_VIEWED,
                ImmutableSet.copyOf(Lists.transform(
                        Lists.newArrayList(
                                conversationAction.getViewedParticipants(
                                        (List<ConversationParticipant>) getArguments()
                                                .getSerializable(SERVER_PARTICIPANTS_BUNDLE_KEY))),
                        conversationParticipantToContact)));
        }

        newFragment.setArguments(args);
        // Setting the target fragment is how the dialog reaches the listener methods below.
        newFragment.setTargetFragment(MRWatchFragment.this, 999);
        newFragment.show(getActivity().getSupportFragmentManager(), "owlets");
    }

    /**
     * Keeps the loop icon in step with whether the player loops.
     */
    private void setLoopVideoButtonResource(final boolean looping) {
        if (looping) {
            loopingButton.setImageResource(R.drawable.ic_action_loop_white);
        } else {
            loopingButton.setImageResource(R.drawable.ic_action_loop_no_white);

        }
    }

    /**
     * Flips looping on the live player. With no player, neither the player nor the icon changes.
     * While looping, completion does not fire, so the pager does not advance.
     */
    public void loopVideo() {
        if (mMediaPlayer != null) {
            final boolean looping = !mMediaPlayer.isLooping();
            mMediaPlayer.setLooping(looping);
            setLoopVideoButtonResource(looping);
        }
    }

    /**
     * Pauses a playing video, then opens the report dialog. The report is sent only on a positive
     * click, and a negative click resumes playback.
     */
    private void markActionOffensive() {
        maybePauseVideo();

        DialogFragment abuseReportFragment = UserlistDialogFragment.newInstance(MRWatchFragment.this);
        Bundle args = new Bundle();
        args.putBoolean(UserlistDialogFragment.REPORTING_ABUSE_KEY, true);
        abuseReportFragment.setArguments(args);
        abuseReportFragment.setTargetFragment(MRWatchFragment.this, 999);
        // TODO: find a way of clearing the back stack when we show this dialog
        abuseReportFragment.show(getActivity().getSupportFragmentManager(), "unsavoryOwlets");
    }

    /**
     * Cross-fades the two heart images over 400 ms. Only filling the heart queues a server call.
     * The flag flips on each tap with a view present, so the next tap reverses the fade.
     */
    private void markActionHearted() {
        if (viewExists()) {
            View view = getView();
            ImageView filledHeart = (ImageView) view.findViewById(R.id.heart_filled_button);
            ImageView unfilledHeart = (ImageView) view.findViewById(R.id.heart_unfilled_button);

            if (heartButtonIsFilled) {
                unfilledHeart.animate().alpha(1.0f).setDuration(400L);
                filledHeart.animate().alpha(0.0f).setDuration(400L);
            } else {
                unfilledHeart.animate().alpha(0.0f).setDuration(400L);
                filledHeart.animate().alpha(1.0f).setDuration(400L);
                HootApiClient.queueMarkActionHearted(getActivity(), action.getActionId());
            }

            heartButtonIsFilled = !heartButtonIsFilled;
        }
    }


    /**
     * The caption form of the positive callback does nothing here.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog, Optional<String> caption) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Dismisses the dialog and toggles pause again, which resumes the video that
        // markActionOffensive paused.
        if (viewExists()) {
            dialog.dismiss();
            maybePauseVideo();
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog) {
        // no-op
    }

    /**
     * Confirms the abuse report and moves on to the next video.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The dismiss, toast and move to the next page need a view. The report below is queued
        // either way.
        if (viewExists()) {
            dialog.dismiss();
            Toast.makeText(getActivity(), getResources().getString(R.string.mark_action_offensive), Toast.LENGTH_LONG)
                    .show();
            MRController.mPager.setCurrentItem(position + 1);
        }
        // Queued after the page moves on, using the action this fragment was created with.
        HootApiClient.queueMarkActionOffensive(getActivity(), action.getActionId());
    }
}
