/*
 * Runs a full-screen camera page that previews the front or back camera, may show an onboarding
 * card or a three-second countdown, records a short video and sends it to recipients. Lifecycle
 * callbacks feed resolveRecordingStateMaybeAsync, which compares the visibility and RecordingState
 * it handled last with the current ones, then prepares the camera, cancels the countdown or
 * finishes the page. Each SurfaceView has a CameraPreviewSurfaceCallback that opens its camera off
 * the main thread and opens a ConditionVariable once the preview runs. prepareRecording waits on
 * that variable, and the countdown's end starts MediaRecorder through the current callback. The
 * make-action timer drives the progress wheel; when it ends, recording stops and either
 * UserlistDialogFragment or ChooseRecipients picks recipients before HootApiClient queues the
 * stashed file.
 */
package com.eldevan.genesis.app.activity.main;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.api.models.ConversationParticipant;
import com.eldevan.genesis.app.api.models.OnboardingStatus;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.storage.FileStash;
import com.eldevan.genesis.app.utils.UnmuteIntentService;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootFragment;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Over-the-top hackey fragment for Make Reaction.
 */
public class MRHootFragment extends HootFragment implements UserlistDialogFragment.ConfirmDialogListener {

  /**
   * Packs the optional inputs into the argument Bundle. An absent Optional leaves its key out, so
   * the matching getter below reads null and returns absent. Target contacts are copied into an
   * ArrayList before being stored as a Serializable.
   */
  public static MRHootFragment newInstance(
      boolean isWorldwide,
      Optional<Conversation> maybeConversation,
      Optional<? extends List<Contact>> maybeTargetContacts,
      Optional<String> maybeNudgeText,
      Optional<String> maybeNudgeId) {
    MRHootFragment newFragment = new MRHootFragment();
    Bundle args = new Bundle();
    args.putBoolean(UserlistDialogFragment.IS_WORLDWIDE, isWorldwide);
    if (maybeConversation.isPresent()) {
      args.putSerializable(CONVERSATIONS_TAG, maybeConversation.get());
    }
    if (maybeTargetContacts.isPresent()) {
      args.putSerializable(TARGET_CONTACTS_TAG, Lists.newArrayList(maybeTargetContacts.get()));
    }
    if (maybeNudgeText.isPresent()) {
      args.putString(NUDGE_TEXT_TAG, maybeNudgeText.get());
    }
    if (maybeNudgeId.isPresent()) {
      args.putString(NUDGE_ID_TAG, maybeNudgeId.get());
    }
    newFragment.setArguments(args);
    return newFragment;
  }
  /**
   * Reads the argument on every call instead of caching it, and defaults to false when the key is
   * missing.
   */
  private boolean isWorldwide() {
    return getArguments().getBoolean(
        UserlistDialogFragment.IS_WORLDWIDE, false);
  }

  private Optional<Conversation> getMaybeConversation() {
    return Optional.fromNullable((Conversation) getArguments().getSerializable(CONVERSATIONS_TAG));
  }

  /**
   * Hands back a fresh ArrayList copy of the deserialized list, so callers can't change the list
   * held in the arguments. The cast to List<Contact> is unchecked.
   */
  private Optional<? extends List<Contact>> getMaybeTargetContacts() {
    Serializable serializedContacts = getArguments().getSerializable(TARGET_CONTACTS_TAG);
    return serializedContacts == null ?
        Optional.<List<Contact>>absent() :
        Optional.<List<Contact>>of(Lists.newArrayList((List<Contact>) serializedContacts));
  }

  private Optional<String> getMaybeNudgeText() {
    return Optional.fromNullable(getArguments().getString(NUDGE_TEXT_TAG));
  }
  private Optional<String> getMaybeNudgeId() {
    return Optional.fromNullable(getArguments().getString(NUDGE_ID_TAG));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Reads the arguments into fields once here; every later method reads those fields, not the
    // Bundle. The light listener is only built here and is registered later, when the page becomes
    // visible. The orientation listener is enabled right away.
    View view = inflater.inflate(R.layout.make_reaction_record, container, false);

    Activity activity = getActivity();
    audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);

    setupLightSensorListener();
    setupOrientationListener(activity);

    contextNudgeTextView = (TextView) view.findViewById(R.id.contextNudge);
    contextParticipantsTextView = (TextView) view.findViewById(R.id.contextParticipants);

    maybeNudgeId = getMaybeNudgeId();
    maybeNudgeText = getMaybeNudgeText();
    maybeConversation = getMaybeConversation();
    maybeTargetContacts = getMaybeTargetContacts();

    // A nudge needs target contacts, because maybeTargetContacts.get() throws
    // IllegalStateException when it is absent. The TreeSet drops duplicate display names and sorts
    // them before they are joined.
    if (maybeNudgeText.isPresent()) {
      // This is a nudge!
      contextNudgeTextView.setText(maybeNudgeText.get());
      contextParticipantsTextView.setText(
          Utils.joinDisplayStrings(Sets.newTreeSet(
              Lists.transform(maybeTargetContacts.get(), new Function<Contact, String>() {
                @Override
                public String apply(Contact contact) {
                  return contact.getDisplayNameOrUsername();
                }
              }))));
    }
    // The usernames come from the first source present, in this order: target contacts, then the
    // conversation's recent participants, then a single placeholder for worldwide. The final else
    // can't be reached, because the enclosing test already requires one of the three.
    if (maybeTargetContacts.isPresent() || maybeConversation.isPresent() || isWorldwide()) {
      List<String> orderedUsernames;
      if (maybeTargetContacts.isPresent()) {
        orderedUsernames = Lists.transform(maybeTargetContacts.get(), new Function<Contact, String>() {
          @Override
          public String apply(Contact contact) {
            return contact.getUsername();
          }
        });
      } else if (maybeConversation.isPresent()) {
        // The lowered logged-in username, itself an Optional, is passed to getRecentParticipants
        // with the conversation; the participants are mapped to their usernames in the order that
        // call returns them.
        orderedUsernames =
                Lists.transform(
                        maybeConversation.get().getRecentParticipants(
                                NotificationsDb.getInstance(getActivity()).getLoweredLoggedInUsername()),
                        new Function<ConversationParticipant, String>() {
                          @Override
                          public String apply(ConversationParticipant participant) {
                            return participant.getUsername();
                          }
                        });
      } else if (isWorldwide()) {
        orderedUsernames = ImmutableList.of("_global_");
      } else {
        throw new IllegalStateException("Shouldn't have gotten here...");
      }

      ImageView leftTop = (ImageView) view.findViewById(R.id.grid_item_userimage_left_top);
      ImageView rightTop = (ImageView) view.findViewById(R.id.grid_item_userimage_right_top);
      ImageView leftBottom = (ImageView) view.findViewById(R.id.grid_item_userimage_left_bottom);
      ImageView rightBottom = (ImageView) view.findViewById(R.id.grid_item_userimage_right_bottom);
      ImageView left = (ImageView) view.findViewById(R.id.grid_item_userimage_left);
      ImageView right = (ImageView) view.findViewById(R.id.grid_item_userimage_right);
      ImageView full = (ImageView) view.findViewById(R.id.grid_item_userimage_full);

      // Image edges of 37dp and 77dp are converted to pixels and passed to getUserImageUrl as the
      // requested size: 37dp for the quarter tiles and 77dp for the half and full tiles.
      int smallProfileEdge = Utils.convertDpToPixel(37f, getActivity());
      int largeProfileEdge = Utils.convertDpToPixel(77f, getActivity());
      // The avatar layout depends on the count. Worldwide shows one drawable full size; four or
      // more fill four quarters with the first four users (five users show only the first four);
      // three show one large left tile and two small right tiles; two show large halves; one shows
      // a full tile. An empty list shows no tile, but the container below is still made visible.
      if (isWorldwide()) {
        HootPicasso.with(getActivity()).load(R.drawable.hootini_window)
            .placeholder(null).into(full);
        full.setVisibility(View.VISIBLE);
      }
      else if (orderedUsernames.size() >= 4) {
        leftTop.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(0), smallProfileEdge))
            .placeholder(null).into(leftTop);

        leftBottom.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(1), smallProfileEdge))
            .placeholder(null).into(leftBottom);

        rightTop.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(2), smallProfileEdge))
            .placeholder(null).into(rightTop);

        rightBottom.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(3), smallProfileEdge))
            .placeholder(null).into(rightBottom);
      }
      else if (orderedUsernames.size() == 3) {
        left.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(0), largeProfileEdge))
            .placeholder(null).into(left);

        rightTop.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(1), smallProfileEdge))
            .placeholder(null).into(rightTop);

        rightBottom.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(2), smallProfileEdge))
            .placeholder(null).into(rightBottom);
      }
      else if (orderedUsernames.size() == 2) {
        left.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(0), largeProfileEdge))
            .placeholder(null).into(left);

        right.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(1), largeProfileEdge))
            .placeholder(null).into(right);
      }
      else if (orderedUsernames.size() == 1) {
        full.setVisibility(View.VISIBLE);
        HootPicasso.with(getActivity()).load(
                HootApiClient.getUserImageUrl(orderedUsernames.get(0), largeProfileEdge))
            .placeholder(null).into(full);
      }

      view.findViewById(R.id.recipient_userimages).setVisibility(View.VISIBLE);
    }

    // Listeners are attached before the surfaces exist. prepareRecorderSurfaces sets
    // currentSurfaceViewAndCallback, which the lifecycle-driven resolveRecordingState reads later.
    setupButtonListeners(view);
    prepareRecorderSurfaces(view);
    return view;
  }

  /**
   * A page switch inside the host changes this hint without pausing the fragment, so the state is
   * re-resolved here as well as in onResume and onPause.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    resolveRecordingState();
  }
  @Override
  public void onResume() {
    super.onResume();
    // isActive is one of the three conditions for "visible" in resolveRecordingStateMaybeAsync, so
    // it must be set before resolving.
    isActive = true;
    resolveRecordingState();
  }
  @Override
  public void onPause() {
    super.onPause();
    isActive = false;
    resolveRecordingState();
  }
  @Override
  public void onDestroyView() {
    // Each onCreateView enables a new orientation listener; the view's own goes with it.
    myOrientationEventListener.disable();
    super.onDestroyView();
  }
  private void resolveRecordingState() {
    resolveRecordingStateMaybeAsync(null);
  }
  /**
   * Work happens only when the recording state or the visibility differs from what was handled
   * last. A null previous value, at start or after finishFragment, counts as a change. The
   * previous values are updated before the runnable runs, so a nested call from inside it
   * (startCountdownTimer calls resolveRecordingState) compares against the new state and doesn't
   * repeat the same work.
   */
  private void resolveRecordingStateMaybeAsync(final Long delayMillis) {
    // Visible means resumed, shown to the user and holding a view. Dropping any one of the three
    // counts as hidden.
    final boolean isVisible = isActive && getUserVisibleHint() && viewExists();
    Log.d("previous: " + previousRecordingState + ", " + previousFragmentIsVisible +
        " | " + currentRecordingState + ", " + isVisible);
    final boolean visibilityStateChanged = previousFragmentIsVisible == null ||
        previousFragmentIsVisible != isVisible;
    final boolean recordingStateChanged = previousRecordingState == null ||
        previousRecordingState != currentRecordingState;
    if (recordingStateChanged || visibilityStateChanged) {
      // The state handled last time is kept for the runnable, which prepares again only when the
      // state is unchanged and the page has just become visible.
      final RecordingState priorRecordingState = previousRecordingState;
      previousFragmentIsVisible = isVisible;
      previousRecordingState = currentRecordingState;
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          // The surface, light sensor and unmute are touched only when visibility actually
          // flipped, and only if there is still a view whose surface can be changed.
          if (visibilityStateChanged && viewExists()) {
            updateForVisibilityState(isVisible);
          }
          // Swiping the host pager is allowed in every state except RECORDING, so a swipe can't
          // tear the page away mid-recording.
          setControllerSwipeEnabled(currentRecordingState != RecordingState.RECORDING);
          switch (currentRecordingState) {
          // Example: the page becomes visible while NOT_LOADED, so the camera is prepared. While
          // hidden, NOT_LOADED does nothing and waits for the next visible pass.
          case NOT_LOADED:
            if (isVisible) {
              prepareRecording();
            }
            break;
          case READY_TO_RECORD:
            // Hidden while ready resets the page without closing an MRController activity. Visible
            // with READY_TO_RECORD also handled last means only visibility changed, for example on
            // returning to the page, so the camera is prepared again.
            if (!isVisible) {
              finishFragment(/* finishMrController= */ false);
            } else if (priorRecordingState == RecordingState.READY_TO_RECORD) {
              prepareRecording();
            }
            break;
          case COUNTDOWN_TIMER_ACTIVE:
            // Hiding the page stops the countdown but leaves the state at COUNTDOWN_TIMER_ACTIVE.
            // Coming back visible then matches the prior state and prepares the camera again.
            if (!isVisible) {
              cancelMovieWheelCountdownTimer();
            } else if (priorRecordingState == RecordingState.COUNTDOWN_TIMER_ACTIVE) {
              prepareRecording();
            }
            break;
          case RECORDING:
            // Hiding the page mid-recording calls finishFragment(), which cancels the make-action
            // timer without sending and, under MRController, closes the activity.
            if (!isVisible) {
              finishFragment();
            }
            break;
          case CHOOSING_RECIPIENTS:
            // Choosing recipients lifecycle is separate.
            break;
          case CONFIRM_DIALOG_ACTIVE:
            // Handled by dialog.
            break;
          // Any RecordingState constant added later must get a case here, or the first pass in
          // that state throws.
          default:
            throw new IllegalStateException("Unhandled RecordingState: " +
                String.valueOf(currentRecordingState));
          }
        }
      };
      // See if we should do some async stuff:
      if (delayMillis != null) {
        // new Handler() binds to the calling thread's Looper, so a delayed resolve must be
        // requested from a thread that has one, such as the main thread.
        new Handler().postDelayed(runnable, delayMillis);
      } else {
        runnable.run();
      }
    }
  }
  /**
   * Enables or disables the swipe controller.
   * @param enabled
   */
  private void setControllerSwipeEnabled(boolean enabled) {
    // The swipe flag is set through a static method on whichever host class this activity is. A
    // detached fragment, with a null activity, is skipped, and any other activity type throws.
    Activity activity = getActivity();
    if (activity != null) {
      if (activity instanceof MRController) {
        MRController.setSwipeable(enabled);
      } else if (activity instanceof HootController) {
        HootController.setSwipeable(enabled);
      } else {
        throw new IllegalStateException("Activity is instance neither of MRController nor HootController!");
      }
    }
  }

  private void cancelMovieWheelCountdownTimer() {
    prepareToMakeActionTimer.cancelCountdown();
  }

  private void updateForVisibilityState(boolean isVisible) {
    // Setting the SurfaceView to GONE makes Android destroy its surface, which runs
    // surfaceDestroyed and releases the camera; showing it again leads to surfaceCreated and
    // surfaceChanged reopening it. The light sensor is registered only while visible, and leaving
    // the page schedules the ringer to be restored if it was silenced.
    currentSurfaceViewAndCallback.surfaceView.setVisibility(
        isVisible ? View.VISIBLE : View.GONE);
    configureLightSensor(isVisible);
    if (!isVisible) {
      maybeTriggerDelayedUnmute();
    }
  }
  private void finishFragment() {
    finishFragment(/* finishMrController= */ true);
  }
  /**
   * The tracked previous state is cleared so the next resolve always runs, and the state returns
   * to NOT_LOADED. Timers are stopped, and the make-action timer is cancelled with sendRecording
   * false, so the recorder stops at once and no dialog opens. Under HootController the pager
   * scrolls to center whatever the flag says; under MRController the activity finishes only when
   * finishMrController is true.
   */
  private void finishFragment(boolean finishMrController) {
    previousFragmentIsVisible = null;
    previousRecordingState = null;
    currentRecordingState = RecordingState.NOT_LOADED;

    if (prepareToMakeActionTimer.isRunning()) {
      prepareToMakeActionTimer.cancelCountdown();
    }
    // getMakeActionTimer creates the timer on first use, so this call can build it even if nothing
    // has recorded yet; cancelAndFinish then does nothing, because it isn't running.
    CancelAndFinishCountDownTimer makeActionTimer = getMakeActionTimer();
    if (makeActionTimer.isRunning()) {
      makeActionTimer.cancelAndFinish(/* sendRecording= */ false);
    }

    // Decide how to pop off the fragment:
    Activity activity = getActivity();
    if (activity != null) {
      if (activity instanceof HootController) {
        HootController.scrollToCenter();
      } else if (activity instanceof MRController) {
        if (finishMrController) {
          activity.finish();
          activity.overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
        }
      } else {
        throw new IllegalStateException("Activity is instance neither of MRController nor HootController!");
      }
    } else {
      Log.d("Activity was null when trying to finish the fragment!");
    }
  }

  /**
   * Prepares both camera {@link SurfaceView}s.
   *
   * @param view
   */
  private void prepareRecorderSurfaces(View view) {
    // Each SurfaceView gets its own CameraPreviewSurfaceCallback, registered on its holder, so
    // each surface opens and releases its own camera as it is created and destroyed. The front
    // surface always exists. With a back camera, a conversation starts on the front camera and
    // every other case starts on the back. Without one, maybeBackSurface is absent, and
    // toggleRecordingButtons keeps the flip buttons hidden.
    boolean hasBackFacingCamera = Utils.hasBackFacingCamera();

    SurfaceView frontSurfaceView = (SurfaceView) view.findViewById(R.id.frontSurfaceView);
    frontSurface = new SurfaceViewAndCallback(
        frontSurfaceView,
        new CameraPreviewSurfaceCallback(Camera.CameraInfo.CAMERA_FACING_FRONT, frontSurfaceView));
    frontSurface.surfaceView.setKeepScreenOn(true);
    SurfaceHolder holder = frontSurface.surfaceView.getHolder();
    holder.addCallback(frontSurface.callback);

    if (hasBackFacingCamera) {
      SurfaceView backSurfaceView = (SurfaceView) view.findViewById(R.id.backSurfaceView);
      SurfaceViewAndCallback backSurface =
          new SurfaceViewAndCallback(
              backSurfaceView,
              new CameraPreviewSurfaceCallback(Camera.CameraInfo.CAMERA_FACING_BACK, backSurfaceView));
      backSurface.surfaceView.setKeepScreenOn(true);
      holder = backSurface.surfaceView.getHolder();
      holder.addCallback(backSurface.callback);
      maybeBackSurface = Optional.of(backSurface);
      if (hasConversation()) {
        // If we have a conversation, the front-facing surface should be "up".
        currentSurfaceViewAndCallback = frontSurface;
      } else {
        currentSurfaceViewAndCallback = backSurface;
      }
    } else {
      Log.d("no back-facing surface present!");
      maybeBackSurface = Optional.absent();
      currentSurfaceViewAndCallback = frontSurface;
    }
  }

  /**
   * Sets up click and touch listeners for buttons that need them.
   *
   * @param view
   */
  private void setupButtonListeners(View view) {
    // A long press starts recording, and the flag is set only when startRecording accepted the
    // request. Release is handled in the touch listener below. Returning true stops a plain click
    // from firing after the long press.
    View recording = view.findViewById(R.id.recording_button);
    recording.setOnLongClickListener(
        new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            if (startRecording(Optional.<Runnable>absent())) {
              longPressRecordInProgress = true;
            }
            // We're handling the long press.
            return true;
          }
        });
    recording.setOnTouchListener(
        new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // The listener returns true, which skips the view's own touch handling, so the event
            // is passed to onTouchEvent by hand; without this the long-click and click listeners
            // would never fire.
            v.onTouchEvent(event);
            // Stop recording if we've pressed, held and stopped pressing.
            if (event.getAction() == MotionEvent.ACTION_UP && longPressRecordInProgress) {
              stopAndSendRecording();
              longPressRecordInProgress = false;
            }
            // Consume the event.
            return true;
          }
        });

    View recipientUserImages = view.findViewById(R.id.recipient_userimages);
    // Tapping the avatars opens the dialog in thumbnail-only mode, with no caption and no sending.
    recipientUserImages.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showParticipantsDialog(/* toSendReaction= */ false);
          }
        });

    View canceler = view.findViewById(R.id.movie_wheel);
    // Tapping the countdown number cancels the countdown and leaves the camera ready for a manual
    // start.
    canceler.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (prepareToMakeActionTimer.isRunning()) {
              prepareToMakeActionTimer.cancelCountdown();
            }
          }
        });

    // Each flip button has a helper view, and both toggle the camera.
    for (Integer resourceId : Arrays.asList(R.id.camera_flip, R.id.camera_flip_helper)) {
      view.findViewById(resourceId).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toggleCamera();
            }
          });
    }

    for (Integer resourceId : Arrays.asList(R.id.stop_recording, R.id.stop_recording_helper)) {
      // During a countdown this only cancels the countdown; at any other time it leaves the page
      // and, under MRController, finishes the activity.
      view.findViewById(resourceId).setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (prepareToMakeActionTimer.isRunning()) {
                prepareToMakeActionTimer.cancelCountdown();
              } else {
                finishFragment();
              }
            }
          });
    }
  }

  private void setupLightSensorListener() {
    // The listener only records the latest lux reading, values[0]. prepareCameraParameters reads
    // it to pick a white balance when a camera opens, so a new reading has no effect until the
    // next open.
    lightSensorListener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
          setCurrentLightLevel(sensorEvent.values[0]);
        }
      }
      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
  }
  /**
   * Registration follows page visibility, which updateForVisibilityState passes in.
   * unregisterListener removes this listener from every sensor it was registered for.
   */
  private void configureLightSensor(boolean enable) {
    if (enable) {
      sensorManager.registerListener(
          lightSensorListener,
          sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT),
          SensorManager.SENSOR_DELAY_NORMAL);
    } else {
      sensorManager.unregisterListener(lightSensorListener);
    }
  }

  /**
   * Synchronized because the reading is written from sensor callbacks and read while camera
   * parameters are prepared.
   */
  private synchronized void setCurrentLightLevel(float lightLevel) {
    currentLightLevel = lightLevel;
  }

  /**
   * Re-running the full-screen sizing recomputes the display orientation and fits the surface to
   * the new screen width and height.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // In case we've been asked to change orientations, this will take care of the flip.
    currentSurfaceViewAndCallback.callback.setCameraFullScreen();
  }

  private void setupOrientationListener(Context context) {
    myOrientationEventListener
      = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL){

      @Override
      public void onOrientationChanged(int iAngle) {
          // The table maps 15-degree buckets, indexed by angle / 15 (0 to 23 for 0 to 359
          // degrees), to the nearest right angle. Example: 44 gives index 2 and 0; 45 gives index
          // 3 and 90; 100 gives 6 and 90; 350 gives 23 and 0. So 0 covers 315 to 44 degrees.
          int[] iLookup = { 0, 0, 0,
                            90, 90, 90, 90, 90, 90,
                            180, 180, 180, 180, 180, 180,
                            270, 270, 270, 270, 270, 270,
                            0, 0, 0 };

          // ORIENTATION_UNKNOWN is reported for example when the device lies flat; the last
          // orientation is kept.
          if (iAngle != OrientationEventListener.ORIENTATION_UNKNOWN) {
            int iNewOrientation = iLookup[iAngle / 15];
            // Reconfiguring the camera only when the right angle changes avoids recomputing layout
            // on every sensor event within the same bucket.
            if (mCurrentOrientation != iNewOrientation) {
              setCurrentOrientation(iNewOrientation);
            }
          }
      }
    };

    // Without orientation sensing the value stays at portrait (0), and a stats counter records
    // that the listener couldn't be enabled.
    if (myOrientationEventListener.canDetectOrientation()) {
      myOrientationEventListener.enable();
    } else {
      Log.e("Can't enable an orientation event listener!  Defaulting to portrait.");
      Stats.Counter(context, Utils.makeStatsLine(MRHootFragment.class, "cant_set_orientation"));
      mCurrentOrientation = 0;
    }
  }
  /**
   * Synchronized with getOrientationHint so the recorder never reads an orientation that is half
   * updated. Changing it immediately re-applies the preview orientation and size for the camera on
   * screen.
   */
  private synchronized void setCurrentOrientation(int val) {
    mCurrentOrientation = val;
    // Change the current camera's orientation:
    currentSurfaceViewAndCallback.callback.setCameraFullScreen();
  }

  /**
   * Combines the sensor's mounting angle with the device orientation to get the MediaRecorder
   * rotation. The back camera adds: mount 90 and device 270 give (90 + 270) % 360 = 0. The front
   * camera subtracts, because its image is mirrored: mount 270 and device 90 give (270 - 90 + 360)
   * % 360 = 180; the + 360 keeps the result from going negative.
   */
  private synchronized int getOrientationHint(int cameraId, int facingDirection) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    Camera.getCameraInfo(cameraId, info);
    int orientationHint;
    switch (facingDirection) {
    case Camera.CameraInfo.CAMERA_FACING_BACK:
      orientationHint = (info.orientation + mCurrentOrientation) % 360;
      break;
    case Camera.CameraInfo.CAMERA_FACING_FRONT:
      orientationHint = (info.orientation - mCurrentOrientation + 360) % 360;
      break;
    default:
      throw new RuntimeException("Unrecognized facing direction: " + facingDirection);
    }
    return orientationHint;
  }

  /** Toggles camera "up" if we have a back-facing camera at all. */
  public void toggleCamera() {
    // Buttons are disabled before the switch so a tap can't land on a half-released camera. The
    // incoming surface takes the outgoing one's layout params. Hiding the old surface releases its
    // camera, and showing the new one opens the other. forceCameraReload then prepares the newly
    // current surface.
    currentSurfaceViewAndCallback.callback.disableRecordingButtons();
    if (maybeBackSurface.isPresent()) {
      SurfaceViewAndCallback backSurface = maybeBackSurface.get();
      if (backSurface == currentSurfaceViewAndCallback) {
        Log.d("switching to front-facing camera");
        frontSurface.surfaceView.setLayoutParams(backSurface.surfaceView.getLayoutParams());
        backSurface.surfaceView.setVisibility(View.GONE);
        frontSurface.surfaceView.setVisibility(View.VISIBLE);
        currentSurfaceViewAndCallback = frontSurface;
      } else if (frontSurface == currentSurfaceViewAndCallback) {
        Log.d("switching to back-facing camera");
        backSurface.surfaceView.setLayoutParams(frontSurface.surfaceView.getLayoutParams());
        frontSurface.surfaceView.setVisibility(View.GONE);
        backSurface.surfaceView.setVisibility(View.VISIBLE);
        currentSurfaceViewAndCallback = backSurface;
      } else {
        throw new RuntimeException("Unrecognized currentSurfaceViewAndCallback: " +
                currentSurfaceViewAndCallback);
      }
      forceCameraReload();
    }
  }
  private void forceCameraReload() {
    // Setting NOT_LOADED makes the next resolve prepare the camera if the page is visible. If
    // NOT_LOADED was already the state handled last and visibility hasn't changed, no pass runs.
    currentRecordingState = RecordingState.NOT_LOADED;
    resolveRecordingState();
  }

  private boolean hasConversation() {
    return maybeConversation.isPresent();
  }
  private boolean hasTargetContacts() {
    return maybeTargetContacts.isPresent();
  }
  private boolean triggeredByNudge() {
    return maybeNudgeText.isPresent();
  }

  /**
   * Worldwide always counts down; a page with only target contacts never does. For a conversation
   * it counts down when some action is unviewed and the last action isn't by the logged-in user.
   * With no logged-in user, orNull gives null, equalsIgnoreCase(null) is false, and so it counts
   * down.
   */
  private boolean shouldHaveCountdown() {
    if (isWorldwide()) {
      return true;
    }
    if (hasConversation()) {
      Optional<ConversationAction> firstUnviewedAction =
              maybeConversation.get().getFirstUnviewedAction();
      ConversationAction lastAction = maybeConversation.get().getLastAction();
      Optional<String> loggedInUsernameLowered =
              NotificationsDb.getInstance(getActivity()).getLoweredLoggedInUsername();
      // Count down only if something is unviewed and the last action isn't the logged-in user's.
      return firstUnviewedAction.isPresent() &&
              !lastAction.getUsername().equalsIgnoreCase(loggedInUsernameLowered.orNull());
    }
    return false;
  }
  /**
   * These flags are per fragment instance, so each onboarding card shows at most once per page,
   * even when the camera is prepared again.
   */
  private boolean hasShownNudgeInterstitial = false;
  private boolean hasShownMakeWorldwideActionInterstitial = false;
  private boolean hasShownMakeActionInterstitial = false;
  private boolean hasShownCountdownTimer = false;
  /**
   * Only the first call shows the countdown; later calls, such as after a camera reload, go
   * straight to READY_TO_RECORD. The countdown wheel's view and typeface are set before the timer
   * starts, because the timer's ticks write into it. The state is set before resolving, so the
   * resolve sees a change and applies the swipe rule.
   */
  private void startCountdownTimer() {
    if (!hasShownCountdownTimer) {
      hasShownCountdownTimer = true;
      View view = getView();
      TextView textView = (TextView) view.findViewById(R.id.movie_wheel);
      Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "hobostd.ttf");
      textView.setTypeface(typeface);
      textView.setVisibility(View.VISIBLE);
      view.findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
      view.findViewById(R.id.recipient_userimages).setClickable(false);
      prepareToMakeActionTimer.start();
      currentRecordingState = RecordingState.COUNTDOWN_TIMER_ACTIVE;
    } else {
      currentRecordingState = RecordingState.READY_TO_RECORD;
    }
    resolveRecordingState();
  }
  /**
   * Skips the countdown. The resolve that follows changes no UI, because the prior state differs
   * from READY_TO_RECORD, but it records the new state for later comparisons.
   */
  private void startMakeAction() {
    currentRecordingState = RecordingState.READY_TO_RECORD;
    resolveRecordingState();
  }
  /**
   * Waits until the current camera is previewing, then fetches the onboarding status and picks one
   * of three paths. A nudge gets a card once if the user hasn't answered a nudge, then the
   * countdown. A countdown case gets the worldwide card, which leads to startMakeAction with no
   * countdown, or else the countdown. Any other case gets the make-action card or starts directly.
   */
  private void prepareRecording() {
    // Fade in the "camera flip" and "record video" buttons:
    final AfterCameraPreparedRunnable afterCameraPrepared = new AfterCameraPreparedRunnable() {
      @Override
      public void run(final SurfaceViewAndCallback currentCamera) {
        OnboardingStatusManager.getInstance().fetchOnboardingStatus(getActivity(),
            new OnboardingStatusManager.OnboardingStatusCallback() {
              @Override
              public void handleResult(OnboardingStatus onboardingStatus) {
                // We may have been finished and may no longer have a view.
                if (viewExists()) {
                  View view = getView();
                  view.findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
                  View recipientUserImages = view.findViewById(R.id.recipient_userimages);

                  boolean showConversationParticipants =
                          hasConversation() || hasTargetContacts() || isWorldwide();
                  recipientUserImages.setVisibility(
                          showConversationParticipants ? View.VISIBLE : View.GONE);
                  recipientUserImages.setClickable(true);

                  ImageView recordButton = (ImageView) view.findViewById(R.id.recording_button);
                  // Clearing the image removes the stop square that startTimerAndVideoRecording
                  // set during an earlier recording.
                  recordButton.setImageResource(0);
                  View onboardingLayout = view.findViewById(R.id.onboarding_layout);
                  ((ImageView) onboardingLayout.findViewById(R.id.owl_head))
                      .setImageResource(R.drawable.hootini_head_tophat);
                  TextView headlineText = (TextView) view.findViewById(R.id.headline);
                  TextView detailText = (TextView) view.findViewById(R.id.detail);
                  Typeface typeface =
                      Typeface.createFromAsset(getActivity().getAssets(), "hobostd.ttf");
                  headlineText.setTypeface(typeface);
                  if (triggeredByNudge()) {
                    if (!hasShownNudgeInterstitial && !onboardingStatus.hasRespondedToNudge()) {
                      hasShownNudgeInterstitial = true;
                      onboardingLayout.setVisibility(View.VISIBLE);
                      headlineText.setText(R.string.been_nudged);
                      detailText.setText(R.string.nudge_longer);
                      onboardingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          view.setVisibility(View.GONE);
                          startCountdownTimer();
                        }
                      });
                    } else {
                      startCountdownTimer();
                    }
                  } else if (shouldHaveCountdown()) {
                    if (isWorldwide() && !hasShownMakeWorldwideActionInterstitial
                        && !onboardingStatus.hasCreatedWorldwideAction()) {
                      hasShownMakeWorldwideActionInterstitial = true;
                      onboardingLayout.setVisibility(View.VISIBLE);
                      headlineText.setText(R.string.hoot_worldwide);
                      detailText.setText(R.string.hoot_worldwide_longer);
                      onboardingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          view.setVisibility(View.GONE);
                          startMakeAction();
                        }
                      });
                    } else {
                      startCountdownTimer();
                    }
                  } else {
                    if (!hasShownMakeActionInterstitial && !onboardingStatus.hasCreatedAction()) {
                      hasShownMakeActionInterstitial = true;
                      onboardingLayout.setVisibility(View.VISIBLE);
                      headlineText.setText(R.string.make_hoot);
                      detailText.setText(R.string.make_hoot_longer);
                      onboardingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          view.setVisibility(View.GONE);
                          startMakeAction();
                        }
                      });
                    } else {
                      startMakeAction();
                    }
                  }
                }
              }
            });
      }
    };
    setupCameraDisplay(afterCameraPrepared);
  }
  private volatile boolean startRecordingUnderway = false;
  /**
   * Clears startRecordingUnderway so a new recording may start after this preparation. The camera
   * is captured now, so if the user flips before the wait ends, the callback still shows the
   * surface it waited on. The follow-up runs only if showCamera succeeded, meaning the view exists
   * and the camera is open.
   */
  private void setupCameraDisplay(
      final AfterCameraPreparedRunnable afterCameraPrepared) {
    startRecordingUnderway = false;
    final SurfaceViewAndCallback currentCamera = currentSurfaceViewAndCallback;
    currentCamera.callback.executeWhenCameraPrepared(new Runnable() {
      @Override
      public void run() {
        if (currentCamera.callback.showCamera()) {
          afterCameraPrepared.run(currentCamera);
        }
      }
    });
  }

  private int getMaximumRecordingSeconds() {
    // Worldwide recordings are capped at 7 seconds and conversation recordings at 10.
    return isWorldwide() ?
            MAXIMUM_RECORDING_SECONDS_WORLDWIDE :
            MAXIMUM_RECORDING_SECONDS_CONVERSATION;
  }

  /**
   * Example: a conversation gives 10 * 1000 + 450 = 10450 ms; worldwide gives 7450 ms. The extra
   * 450 ms is the delay before the wheel starts.
   */
  private int getTotalMakeActionTimerMillis() {
    // Add some for the countdown.
    return getMaximumRecordingSeconds() * 1000 + TIMER_START_DELAY_MILLIS;
  }

  /**
   * Built once per fragment and reused; synchronized so concurrent first calls can't build two
   * timers. Its durations are fixed from isWorldwide at creation. It ticks every 5 ms so the wheel
   * moves smoothly.
   */
  private synchronized CancelAndFinishCountDownTimer getMakeActionTimer() {
    if (_makeActionTimer == null) {
      final int maximumRecordingSeconds = getMaximumRecordingSeconds();
      final int totalMakeActionTimerMillis = getTotalMakeActionTimerMillis();
      _makeActionTimer = new CancelAndFinishCountDownTimer(totalMakeActionTimerMillis, 5) {
        private volatile boolean isRunning = false;
        private ProgressWheel progressWheel = null;
        private volatile boolean wheelStarted = false;
        private Optional<Runnable> onWheelStartedCallback = null;
        private Optional<Runnable> onFinishCallback = null;
        private Stopwatch stopwatch = null;

        // Must be used instead of plain start(). onTick and onFinish read the callbacks, the wheel
        // and the stopwatch set here, so starting any other way leaves them null. The wheel is
        // reset to 0 and the stopwatch starts measuring the recorded length.
        @Override
        public void startAndSetCallback(
            Optional<Runnable> onWheelStartedCallback, Optional<Runnable> onFinishCallback) {
          this.onWheelStartedCallback = onWheelStartedCallback;
          this.onFinishCallback = onFinishCallback;
          progressWheel = (ProgressWheel) getView().findViewById(R.id.countdown_progress_bar);
          progressWheel.setProgress(0);
          progressWheel.setVisibility(View.VISIBLE);
          isRunning = true;
          wheelStarted = false;
          stopwatch = Utils.createStartedStopwatch();
          start();
        }

        @Override
        public void onTick(long millisUntilFinished) {
          // Example for a conversation: with 5000 ms left of 10450, elapsed is 5450. That is past
          // the 450 ms delay, so progress is 5000 / 10000 = 0.5, which sets 180 of 360 degrees.
          // The wheel-started callback runs once, on the first tick past the delay.
          long millisElapsed = totalMakeActionTimerMillis - millisUntilFinished;
          if (millisElapsed >= TIMER_START_DELAY_MILLIS) {
            if (!wheelStarted) {
              wheelStarted = true;
              if (onWheelStartedCallback.isPresent()) {
                onWheelStartedCallback.get().run();
              }
            }
            long progressMillis = millisElapsed - TIMER_START_DELAY_MILLIS;
            float progressPercentage = (float) progressMillis /
                    TimeUnit.MILLISECONDS.convert(maximumRecordingSeconds, TimeUnit.SECONDS);
            progressWheel.setProgress(Math.round(360 * progressPercentage));
          }
        }

        @Override
        public boolean isRunning() {
          return isRunning;
        }

        @Override
        public void cancelAndFinish(final boolean sendRecording) {
          // Does nothing when the timer isn't running, so a second stop tap, a touch release after
          // the timer ended, or finishFragment can't stop the recorder twice.
          if (isRunning) {
            cancel();
            onFinish(sendRecording);
          }
        }

        @Override
        public void onFinish() {
          onFinish(/* sendRecording= */ true);
        }

        // Runs both for the natural end, which always sends, and for early cancels. The stopwatch
        // is frozen so elapsed time reflects the recorded length, and the button and wheel are
        // hidden at once even though the stop may be delayed.
        private void onFinish(final boolean sendRecording) {
          isRunning = false;

          if (stopwatch.isRunning()) {
            stopwatch.stop();
          }

          if (viewExists()) {
            getView().findViewById(R.id.recording_button).setVisibility(View.GONE);
          }
          if (progressWheel != null) {
            progressWheel.setVisibility(View.GONE);
          }
          Runnable stopRecordingRunnable = new Runnable() {
            @Override
            public void run() {
              final boolean stoppedRecording =
                  currentSurfaceViewAndCallback.callback.stopVideoRecording();
              // Sending needs a successful stop. A caller-supplied finish callback takes priority;
              // otherwise a known audience (conversation, target contacts or worldwide) gets the
              // confirm dialog, and with no audience ChooseRecipients is started with the stashed
              // filename and returns through onActivityResult.
              if (stoppedRecording && sendRecording) {
                if (onFinishCallback.isPresent()) {
                  onFinishCallback.get().run();
                } else if (hasConversation() || maybeTargetContacts.isPresent() || isWorldwide()) {
                  showParticipantsDialog(/* toSendReaction= */ true);
                  currentRecordingState = RecordingState.CONFIRM_DIALOG_ACTIVE;
                } else {
                  Activity activity = getActivity();
                  if (activity != null) {
                    startActivityForResult(
                        new Intent(activity, ChooseRecipients.class)
                            .putExtra(MRHootFragment.SAVED_ACTION_VIDEO_FILENAME_TAG, mStashedVideoFilename),
                        MAKE_REACTION_CHOOSE_RECIPIENTS_CODE
                    );
                    // Set our current recording state so we don't kill this fragment
                    // while it's busy choosing recipients!
                    currentRecordingState = RecordingState.CHOOSING_RECIPIENTS;
                  }
                }
              }
            }
          };

          // Example: stopping 500 ms into a recording waits 750 + max(1700 - 500, 0) = 1950 ms;
          // stopping after 3000 ms waits only the 750 ms tail. Not sending stops at once.
          if (sendRecording) {
            // Stop only after the minimum recording length has passed, plus a short tail.
            long stopVideoDelay = VIDEO_POST_RECORD_MILLIS +
                Math.max(MIN_VIDEO_RECORDING_MILLIS - stopwatch.elapsed(TimeUnit.MILLISECONDS), 0);
            new Handler().postDelayed(stopRecordingRunnable, stopVideoDelay);
          } else {
            // Don't want any delay if we're not sending!
            stopRecordingRunnable.run();
          }
        }
      };
    }
    return _makeActionTimer;
  }

  /**
   * The toast and finishFragment run right after queueing; this method doesn't wait for any
   * upload.
   */
  private void queueCreatedWorldwideActionAndFinish(
      String stashedFilename, Optional<String> maybeCaptionText) {
    HootApiClient.queueCreatedWorldwideAction(
            getActivity(),
            stashedFilename,
            ActionType.VIDEO_CAPTURE,
            VIDEO_MIMETYPE,
            maybeCaptionText);
    toastSuccess(getResources().getString(R.string.worldwide_success));
    finishFragment();
  }
  private void queueCreatedActionAndFinish(
      String stashedFilename,
      List<Contact> recipients,
      Optional<String> nudgeId,
      Optional<String> maybeCaptionText) {
    // A nudge id routes the upload as a nudge response, and that call takes no caption; otherwise
    // the caption goes with the recipient list.
    if (nudgeId.isPresent()) {
      HootApiClient.queueCreateActionForNudge(
              getActivity(),
              stashedFilename,
              ActionType.VIDEO_CAPTURE,
              VIDEO_MIMETYPE,
              recipients,
              nudgeId.get());
    } else {
      HootApiClient.queueCreateActionForRecipients(
              getActivity(),
              stashedFilename,
              ActionType.VIDEO_CAPTURE,
              VIDEO_MIMETYPE,
              recipients,
              maybeCaptionText);
    }
    toastSuccess(recipients);
    finishFragment();
  }
  /**
   * The success toast lists the conversation's recent participants, mapped to contacts. get() on
   * the logged-in username throws if no user is logged in.
   */
  private void queueCreatedActionAndFinish(
          String stashedFilename,
          Conversation conversation,
          Optional<String> maybeCaptionText) {
    HootApiClient.queueCreateActionForConversation(
            getActivity(),
            stashedFilename,
            ActionType.VIDEO_CAPTURE,
            VIDEO_MIMETYPE,
            conversation.getConversationId(),
            maybeCaptionText);
    // There should be a logged-in username here:
    String loggedInUsernameLowered =
            NotificationsDb.getInstance(getActivity()).getLoweredLoggedInUsername().get();
    toastSuccess(Lists.transform(
            conversation.getRecentParticipants(Optional.of(loggedInUsernameLowered)),
            new Function<ConversationParticipant, Contact>() {
              @Override
              public Contact apply(ConversationParticipant participant) {
                return participant.toContact();
              }
            }));
    finishFragment();
  }

  private void toastSuccess(Collection<Contact> recipients) {
    // Works on copies so the caller's collection isn't changed. Names are sorted
    // case-insensitively, so "bob" comes before "Carol", and then joined for the toast.
    List<String> names = Lists.newArrayList(Lists.transform(Lists.newArrayList(recipients),
            new Function<Contact, String>() {
              @Override
              public String apply(Contact participant) {
                return participant.getDisplayNameOrUsername();
              }
            }));
    Collections.sort(names, new Comparator<String>() {
      @Override
      public int compare(String lhs, String rhs) {
        return lhs.compareToIgnoreCase(rhs);
      }
    });
    toastSuccess(Utils.joinDisplayStrings(names));
  }
  private void toastSuccess(String target) {
    // The message is the success string followed directly by the joined names and "!", with no
    // separator added here.
    String message = getResources().getString(R.string.hoot_success) + target + "!";
    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case MAKE_REACTION_CHOOSE_RECIPIENTS_CODE:
      // On OK the result carries the stashed filename back. checkNotNull throws if it is missing,
      // and the worldwide flag chooses the upload path. Recipients come from the result, while the
      // nudge id comes from this fragment. Any other result reloads the camera, which moves the
      // state out of CHOOSING_RECIPIENTS.
      if (resultCode == Activity.RESULT_OK) {
        @SuppressWarnings("unchecked")
        List<Contact> targetContacts =
                (List<Contact>) data.getSerializableExtra(TARGET_CONTACTS_TAG);
        boolean isWorldwide = data.getExtras().getBoolean(
                UserlistDialogFragment.IS_WORLDWIDE, false);
        String stashedFilename = data.getStringExtra(SAVED_ACTION_VIDEO_FILENAME_TAG);
        Preconditions.checkNotNull(stashedFilename);
        Optional<String> maybeCaption =
                Optional.fromNullable(data.getStringExtra(
                        MRController.CAPTION_TEXT_TAG));
        if (isWorldwide) {
          queueCreatedWorldwideActionAndFinish(stashedFilename, maybeCaption);
        } else {
          queueCreatedActionAndFinish(
                  stashedFilename, targetContacts, maybeNudgeId, maybeCaption);
        }
      } else {
        forceCameraReload();
      }
      break;
    default:
      break;
    }
  }

  /** Mute all the things! */
  private void muteSounds() {
    Log.d("Muting");
    // The ringer mode is saved before it is silenced so maybeTriggerDelayedUnmute can restore it.
    // A second call before the unmute would save the silent mode.
    savedRingerMode = Optional.of(audioManager.getRingerMode());
    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
  }

  /** Trigger a delayed unmute for the beginning of the video playback. */
  private void maybeTriggerDelayedUnmute() {
    // The service gets the saved mode and a 1600 ms delay. The saved mode is cleared so only one
    // restore is scheduled, whether the stop or leaving the page gets here first.
    if (savedRingerMode.isPresent()) {
      UnmuteIntentService.triggerUnmute(
              getActivity(), savedRingerMode.get(), shutterSoundLengthMillis);
      savedRingerMode = Optional.absent();
    }
  }

  /** Fades nudge text if we haven't already. */
  private void maybeFadeNudgeText() {
    // Runs at most once per fragment. The flag is cleared at once, while the fade itself is posted
    // 500 ms later. Both text views share one Animation instance, so they fade in step.
    if (shouldFadeNudgeTextOnRecord) {
      final Animation fadeOutAnimation = AnimationUtils.loadAnimation(
              getActivity(), R.anim.conversation_subtext_fadeout);
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          contextNudgeTextView.clearAnimation();
          contextParticipantsTextView.clearAnimation();
          contextNudgeTextView.setAnimation(fadeOutAnimation);
          contextParticipantsTextView.setAnimation(fadeOutAnimation);
        }
      }, 500);
      shouldFadeNudgeTextOnRecord = false;
    }
  }

  /**
   * @return True if we started recording.
   */
  private boolean startRecording(Optional<Runnable> onTimerFinishCallback) {
    // Long press, record-button tap and the countdown's end can all reach here. The underway flag
    // lets only the first through, until setupCameraDisplay clears it for the next preparation. A
    // detached or view-less fragment refuses.
    if (startRecordingUnderway || !viewExists() || getActivity() == null) {
      return false;
    }
    startRecordingUnderway = true;

    maybeFadeNudgeText();
    // Stop the prepare timer so the timer and recording don't clash on the UI.
    if (prepareToMakeActionTimer.isRunning()) {
      // cancelPrepareTimer also re-shows the camera and the buttons before recording hides them
      // again.
      cancelPrepareTimer();
    }

    currentSurfaceViewAndCallback.callback.startTimerAndVideoRecording(onTimerFinishCallback);
    return true;
  }

  /** Cancels the preparation timer and resets the button handlers and whatnot. */
  public void cancelPrepareTimer(View view) {
    // Ignores its View argument and does the same as the private overload.
    cancelPrepareTimer();
  }
  /**
   * Cancelling alone would leave the countdown's hidden buttons hidden, so the camera display and
   * record buttons are shown again.
   */
  private void cancelPrepareTimer() {
    prepareToMakeActionTimer.cancelCountdown();
    currentSurfaceViewAndCallback.callback.showCamera();
    toggleRecordingButtons(/* makeVisible= */ true);
  }

  /**
   * Flip buttons are shown only when visible and a back camera exists. Clickability is restored
   * because disableRecordingButtons turns it off during a camera switch. The click listener is
   * reinstalled because a recording replaces it with a stop action and then disables it.
   */
  private void toggleRecordingButtons(boolean makeVisible) {
    View view = getView();
    View recordingButton =
            view.findViewById(R.id.recording_button);
    View cameraFlipButton =
            view.findViewById(R.id.camera_flip);
    View cameraFlipHelper =
            view.findViewById(R.id.camera_flip_helper);

    recordingButton.setVisibility(
            makeVisible ?
                    View.VISIBLE :
                    View.GONE);
    int cameraFlipButtonVisibility =
        makeVisible && maybeBackSurface.isPresent() ?
        View.VISIBLE :
        View.GONE;
    cameraFlipButton.setVisibility(cameraFlipButtonVisibility);
    cameraFlipHelper.setVisibility(cameraFlipButtonVisibility);

    recordingButton.setClickable(true);
    cameraFlipButton.setClickable(true);
    cameraFlipHelper.setClickable(true);

    if (makeVisible) {
      // We need these because we may reset them after a long record.
      recordingButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  // Start recording on a later pass of the message loop.
                  new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                      startRecording(Optional.<Runnable>absent());
                    }
                  });
                }
              }
      );
    }
  }


  /**
   * Stops the recording and fires a dialog.
   *
   * Separate function to facilitate holding down the video button.
   */
  private void stopAndSendRecording() {
    // Posted so a touch release or a stop tap finishes before the timer's finish code hides the
    // button it came from.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        getMakeActionTimer().cancelAndFinish(/* sendRecording= */ true);
      }
    });
  }

  /**
   * Collecting into a TreeSet drops duplicate contacts and sorts them by Contact's natural
   * ordering. Excluding the logged-in user calls get() on their username, which throws if nobody
   * is logged in.
   */
  private Collection<Contact> getParticipantsSorted(
      Conversation conversation, boolean includeLoggedinUser) {
    Optional<String> skipUsername;
    if (includeLoggedinUser) {
      skipUsername = Optional.absent();
    } else {
      skipUsername =
              Optional.of(NotificationsDb.getInstance(getActivity()).getLoweredLoggedInUsername().get());
    }
    Set<Contact> participants = Sets.newTreeSet();
    for (ConversationParticipant participant :
            conversation.getRecentParticipants(skipUsername)) {
      participants.add(participant.toContact());
    }
    return participants;
  }

  /**
   * Shows the participant list, optionally as the confirmation before sending the recording.
   */
  private void showParticipantsDialog(boolean toSendReaction) {
    // Returns quietly if detached. The countdown and the camera preview stop first, so the dialog
    // doesn't compete with them. Sending adds a message and a caption box, forcing the nudge text
    // as the caption; otherwise the dialog only shows thumbnails. The audience comes from the
    // conversation (with the last action id), then target contacts, then worldwide; with none, it
    // throws. This fragment is the dialog's target, which routes its clicks to the
    // ConfirmDialogListener methods below.
    if (getActivity() == null || !viewExists()) {
      return;
    }
    cancelMovieWheelCountdownTimer();
    // Make sure the camera preview pauses while we're dealing with this dialog
    // to prevent dropped frames and such.
    currentSurfaceViewAndCallback.callback.maybeStopCameraPreview();
    DialogFragment newFragment = UserlistDialogFragment.newInstance(this);
    Bundle args = new Bundle();
    if (toSendReaction) {
      args.putString(
              UserlistDialogFragment.FRAGMENT_MESSAGE_TAG,
              getResources().getString(R.string.choose_recipients));
      args.putBoolean(
              UserlistDialogFragment.SHOW_CAPTION_KEY, true);
      if (maybeNudgeText.isPresent()) {
        args.putString(
                UserlistDialogFragment.FORCE_CAPTION_TEXT,
                maybeNudgeText.get());
      }
    } else {
      // This is the "just show me the thumbnails" scenario.
      args.putBoolean(
              UserlistDialogFragment.ONLY_DIALOG_KEY, true);
    }

    if (hasConversation()) {
      boolean includeLoggedInUser = true;
      // When sending, the logged-in user is left out of the grid; the thumbnail-only view includes
      // them.
      if (toSendReaction) {
        // If you're sending a reaction, you aren't included in the user
        // grid to reduce clutter.
        includeLoggedInUser = false;
      }
      args.putSerializable(
              UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES,
              Lists.newArrayList(
                      getParticipantsSorted(maybeConversation.get(), includeLoggedInUser)));
      args.putString(
              UserlistDialogFragment.ACTION_ID,
              maybeConversation.get().getLastAction().getActionId());
    } else if (hasTargetContacts()) {
      args.putSerializable(
              UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES,
              Lists.newArrayList(Sets.newTreeSet(maybeTargetContacts.get())));
    } else if (isWorldwide()) {
      args.putBoolean(
              UserlistDialogFragment.IS_WORLDWIDE, true);
      args.putString(
              UserlistDialogFragment.FRAGMENT_MESSAGE_TAG,
              getResources().getString(R.string.choose_recipients_worldwide));
    } else {
      throw new RuntimeException("I'd love to show a confirm dialog but don't have a conversation "
              + "context or targetUsernames, and this isn't a worldwide hoot!");
    }
    newFragment.setArguments(args);
    newFragment.setTargetFragment(this, /* requestCode= */ 999);
    newFragment.show(getActivity().getSupportFragmentManager(), "hooting");
  }

  @Override
  public void onDialogPositiveClick(
      DialogFragment dialog, Optional<String> maybeCaption) {
    // Uses the same audience order as showParticipantsDialog, and mStashedVideoFilename, which
    // prepareVideoRecorder set for this recording. Each path ends in finishFragment.
    dialog.dismiss();

    if (maybeConversation.isPresent()) {
      queueCreatedActionAndFinish(
              mStashedVideoFilename, maybeConversation.get(), maybeCaption);
    } else if (maybeTargetContacts.isPresent()) {
      queueCreatedActionAndFinish(
              mStashedVideoFilename, maybeTargetContacts.get(), maybeNudgeId, maybeCaption);
    } else if (isWorldwide()) {
      queueCreatedWorldwideActionAndFinish(mStashedVideoFilename, maybeCaption);
    } else {
      throw new RuntimeException("Got a positive dialog click but don't have a conversation "
              + "context or targetUsernames!");
    }
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    // Won't ever do anything.
  }
  @Override
  public void onDialogNegativeClick(DialogFragment dialog) {
    // Restarts the preview that showParticipantsDialog stopped. The reload moves the state from
    // CONFIRM_DIALOG_ACTIVE to NOT_LOADED, so a visible page prepares again and the recording is
    // discarded from this flow.
    dialog.dismiss();
    currentSurfaceViewAndCallback.callback.maybeStartCameraPreview();
    forceCameraReload(); // Reset so we reload the fancy stuff.
    if (viewExists()) {
      getView().findViewById(R.id.recipient_userimages).setClickable(true);
    }
  }

  @Override
  public void onDialogCancel(DialogFragment dialog) {
    // Cancelling, for example with Back or an outside tap, restores the page the same way as the
    // negative button.
    dialog.dismiss();
    currentSurfaceViewAndCallback.callback.maybeStartCameraPreview();
    forceCameraReload(); // Reset so we reload the fancy stuff.
    if (viewExists()) {
      getView().findViewById(R.id.recipient_userimages).setClickable(true);
    }
  }

  /**
   * Caches one profile per camera id, because choosing sizes queries camera parameters.
   * Synchronized because both the surface-creation background task and the recording path call it.
   * Every call here asks for QUALITY_HIGH.
   */
  private synchronized HootCamcorderProfile getCamcorderProfile(Camera camera, int cameraId)
      throws FailedToFetchCameraParametersException {
    if (selectedHootCamcorderProfilesByCameraId.containsKey(cameraId)) {
      return selectedHootCamcorderProfilesByCameraId.get(cameraId);
    }

    HootCamcorderProfile selectedHootCamcorderProfile =
            new HootCamcorderProfile(camera, cameraId, CamcorderProfile.QUALITY_HIGH);
    selectedHootCamcorderProfilesByCameraId.put(cameraId, selectedHootCamcorderProfile);
    return selectedHootCamcorderProfile;
  }

  /**
   * A capped copy of the device's high-quality CamcorderProfile, with a preview size and video
   * size chosen to fit the camera. It applies those values to Camera.Parameters and to a
   * MediaRecorder.
   */
  private static class HootCamcorderProfile {
    /**
     * Lowball bitrate in deference to keeping things ultra low bandwidth.
     */
    private static final int MAXIMUM_VIDEO_BIT_RATE_BITS = 600000;
    /**
     * Each MAXIMUM value is applied with Math.min, so a device profile already below the cap keeps
     * its own value.
     */
    private static final int MAXIMUM_AUDIO_BIT_RATE_BITS = 64000;
    private static final int MAXIMUM_AUDIO_CHANNELS = 1;
    /**
     * Lower than the ultra high default we receive to save bandwidth.
     */
    private static final int MAXIMUM_AUDIO_SAMPLE_RATE = 22050;

    private final int quality;
    private final int fileFormat;
    private final int videoCodec;
    private final int videoFrameRate;
    private final int videoBitRate;
    private final int audioCodec;
    private final int audioChannels;
    private final int audioSampleRate;
    private final int audioBitRate;
    private final int previewFrameWidth;
    private final int previewFrameHeight;
    private final int videoFrameWidth;
    private final int videoFrameHeight;

    public HootCamcorderProfile(Camera camera, int cameraId, int quality)
        throws FailedToFetchCameraParametersException {
      Preconditions.checkNotNull(camera);

      // The device profile is always fetched at QUALITY_HIGH; the quality argument is kept only
      // for the audio test in configureMediaRecorder. Example caps: a 17 Mbps video profile drops
      // to 600000 bps, 48000 Hz audio drops to 22050, and stereo becomes mono.
      CamcorderProfile highCamcorderProfile =
              CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
      this.quality = quality;
      this.fileFormat = highCamcorderProfile.fileFormat;
      this.videoCodec = highCamcorderProfile.videoCodec;
      this.videoFrameRate = highCamcorderProfile.videoFrameRate;
      this.videoBitRate =
          Math.min(MAXIMUM_VIDEO_BIT_RATE_BITS, highCamcorderProfile.videoBitRate);
      this.audioCodec = highCamcorderProfile.audioCodec;
      this.audioChannels =
        Math.min(MAXIMUM_AUDIO_CHANNELS, highCamcorderProfile.audioChannels);
      this.audioSampleRate =
              Math.min(MAXIMUM_AUDIO_SAMPLE_RATE, highCamcorderProfile.audioSampleRate);
      this.audioBitRate =
              Math.min(MAXIMUM_AUDIO_BIT_RATE_BITS, highCamcorderProfile.audioBitRate);
      Camera.Parameters parameters = null;
      // A RuntimeException from getParameters becomes a checked exception, so callers must handle
      // it; they give up on the camera or the recording.
      try {
        parameters = camera.getParameters();
      } catch (RuntimeException ex) {
        throw new FailedToFetchCameraParametersException();
      }
      OptimalPreviewAndVideoSizes optimalSizes =
              selectPreviewAndVideoSizes(
                      highCamcorderProfile,
                      parameters.getSupportedPreviewSizes(),
                      parameters.getSupportedVideoSizes(),
                      parameters.getPreferredPreviewSizeForVideo());
      this.previewFrameWidth = optimalSizes.previewFrameWidth;
      this.previewFrameHeight = optimalSizes.previewFrameHeight;
      Log.d("Selected preview size: " + previewFrameWidth + " x " + previewFrameHeight);
      this.videoFrameWidth = optimalSizes.videoFrameWidth;
      this.videoFrameHeight = optimalSizes.videoFrameHeight;
      Log.d("Selected video size: " + videoFrameWidth + " x " + videoFrameHeight);
      Log.d("Configured profile: " + toString());
    }

    /**
     * With separate video sizes, the best-ordered video size that is also a preview size is used
     * for both. Failing that, the first video size, in preferred order, that has a preview size of
     * the same aspect ratio is used, paired with that preview size. If neither works it throws.
     * With no separate video sizes, the best preview size serves as both.
     */
    private OptimalPreviewAndVideoSizes selectPreviewAndVideoSizes(
        CamcorderProfile highCamcorderProfile,
        List<Camera.Size> supportedPreviewSizes,
        List<Camera.Size> supportedVideoSizes,
        Camera.Size preferredPreviewSizeForVideo) {
      Utils.logSizes(Log, supportedPreviewSizes, "preview");
      Utils.logSizes(Log, supportedVideoSizes, "video");

      if (supportedVideoSizes != null) {
        Log.d("preferredPreviewSizeForVideo: " + preferredPreviewSizeForVideo.width +
                'x' + preferredPreviewSizeForVideo.height);
        List<Camera.Size> preferredVideoSizesOrdered =
                getPreferredSizesOrdered(supportedVideoSizes);
        Utils.logSizes(Log, preferredVideoSizesOrdered, "preferredVideoSizesOrdered");

        for (Camera.Size size : preferredVideoSizesOrdered) {
          Log.d("trying to match video size exactly: " + size.width + 'x' + size.height);
          // contains relies on Camera.Size equality, which compares width and height, so 1280x720
          // matches any Size of 1280x720.
          if (supportedPreviewSizes.contains(size)) {
            Log.d("found exact match!");
            return new OptimalPreviewAndVideoSizes(size.width, size.height, size.width, size.height);
          }
        }
        // If we couldn't get an exact match, we'll have to fall back to matching
        // sizes by aspect ratio:
        for (Camera.Size videoSize : preferredVideoSizesOrdered) {
          double ratio = (double)videoSize.width / videoSize.height;
          Log.d("trying to match video aspect ratio: " + videoSize.width + 'x' + videoSize.height);
          Optional<Camera.Size> optimalSize = getAspectRatioMatchingPreviewSize(
              supportedPreviewSizes, ratio, videoSize.height);
          if (optimalSize.isPresent()) {
            Camera.Size previewSize = optimalSize.get();
            Log.d("found matching preview size: " + previewSize.width + 'x' + previewSize.height);
            return new OptimalPreviewAndVideoSizes(
                previewSize.width, previewSize.height, videoSize.width, videoSize.height);
          }
        }
        throw new RuntimeException("Couldn't pick preview size!");
      } else {
        // Can't pick a separate video size!
        Camera.Size optimalSize = getPreferredSizesOrdered(supportedPreviewSizes).get(0);
        return new OptimalPreviewAndVideoSizes(
            optimalSize.width, optimalSize.height, optimalSize.width, optimalSize.height);
      }
    }

    public void setPreviewSize(
        Camera.Parameters cameraParameters) {
      cameraParameters.setPreviewSize(previewFrameWidth, previewFrameHeight);
    }

    /**
     * MediaRecorder enforces call order: the sources set in prepareVideoRecorder must come before
     * setOutputFormat, and the sizes, rates and encoders must come after it. Audio settings are
     * skipped for the time-lapse quality range; with QUALITY_HIGH, the value passed here, audio is
     * configured.
     */
    public void configureMediaRecorder(MediaRecorder mediaRecorder) {
      mediaRecorder.setOutputFormat(fileFormat);
      mediaRecorder.setVideoFrameRate(videoFrameRate);
      mediaRecorder.setVideoSize(videoFrameWidth, videoFrameHeight);
      mediaRecorder.setVideoEncodingBitRate(videoBitRate);
      mediaRecorder.setVideoEncoder(videoCodec);

      if (quality < CamcorderProfile.QUALITY_TIME_LAPSE_LOW
              || quality > CamcorderProfile.QUALITY_TIME_LAPSE_QVGA) {
        mediaRecorder.setAudioEncodingBitRate(audioBitRate);
        mediaRecorder.setAudioChannels(audioChannels);
        mediaRecorder.setAudioSamplingRate(audioSampleRate);
        mediaRecorder.setAudioEncoder(audioCodec);
      }
    }

    /**
     * Keeps only sizes whose ratio is within 0.001 of the target, and among those picks the
     * smallest height difference. Example: for 1280x720 (ratio 1.7778, height 720), 640x480 is
     * rejected; 1920x1080 differs by 360 and 1280x720 by 0, so 1280x720 wins. A null list or no
     * ratio match gives absent.
     */
    private static Optional<Camera.Size> getAspectRatioMatchingPreviewSize(
        List<Camera.Size> supportedSizes, double targetRatio, int targetHeight) {
      Log.d("finding preview size given targetRatio: " + targetRatio +
          " and targetHeight: " + targetHeight);

      if (supportedSizes == null) {
        return Optional.absent();
      }

      Camera.Size optimalSize = null;
      double minDiff = Double.MAX_VALUE;
      for (Camera.Size size : supportedSizes) {
        Log.d("trying " + size.width + 'x' + size.height);
        double ratio = (double) size.width / size.height;
        // Only accept aspect ratios within one thousandth of the target:
        if (Math.abs(ratio - targetRatio) > 0.001) {
          continue;
        }
        if (Math.abs(size.height - targetHeight) < minDiff) {
          optimalSize = size;
          minDiff = Math.abs(size.height - targetHeight);
          Log.d("optimal!");
        }
      }
      return Optional.fromNullable(optimalSize);
    }
    /**
     * Sorts a copy in three tiers, checked against the preferred sizes in order: an exact match to
     * an earlier preferred size first, then a closer aspect ratio, then a smaller height
     * difference. Example: 1920x1080 sorts before 960x720, because it matches 1280x720's 16:9
     * ratio while 960x720 only matches the later 640x480 ratio.
     */
    private static List<Camera.Size> getPreferredSizesOrdered(List<Camera.Size> supportedVideoSizes) {
      final List<PreferredSize> preferredSizes = ImmutableList.of(
          new PreferredSize(1280, 720),
          new PreferredSize(720, 480),
          new PreferredSize(640, 480));
      List<Camera.Size> supportedSizesCopy = Lists.newArrayList(supportedVideoSizes);
      Collections.sort(
          supportedSizesCopy,
          new Comparator<Camera.Size>() {
            private boolean isExactMatch(PreferredSize preferredSize, Camera.Size size) {
              return preferredSize.targetWidth == size.width && preferredSize.targetHeight == size.height;
            }

            private float getAspectRatioDiff(PreferredSize preferredSize, Camera.Size size) {
              return Math.abs(preferredSize.targetAspectRatio - ((float) size.width / size.height));
            }

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
              for (PreferredSize preferredSize : preferredSizes) {
                boolean lhsExactMatch = isExactMatch(preferredSize, lhs);
                boolean rhsExactMatch = isExactMatch(preferredSize, rhs);
                // Comparing the negations is the same as lhsExactMatch == rhsExactMatch. Equal
                // means this preferred size can't tell the two apart, so the next preferred size
                // decides.
                if (!lhsExactMatch == !rhsExactMatch) {
                  // Both or neither match; keep looking.
                  continue;
                } else if (lhsExactMatch) {
                  return -1;
                } else if (rhsExactMatch) {
                  return 1;
                }
                throw new IllegalStateException("Shouldn't have gotten here.");
              }
              for (PreferredSize preferredSize : preferredSizes) {
                float lhsAspectRatioDiff = getAspectRatioDiff(preferredSize, lhs);
                float rhsAspectRatioDiff = getAspectRatioDiff(preferredSize, rhs);
                boolean lhsClose = lhsAspectRatioDiff < 0.001f;
                boolean rhsClose = rhsAspectRatioDiff < 0.001f;
                if (!lhsClose == !rhsClose) {
                  // Both or neither match; keep looking.
                  continue;
                } else if (lhsClose) {
                  return -1;
                } else if (rhsClose) {
                  return 1;
                }
                throw new IllegalStateException("Shouldn't have gotten here.");
              }
              // Example: 352x288 and 176x144 match no preferred ratio; against height 720 they
              // differ by 432 and 576, so 352x288 sorts first.
              for (PreferredSize preferredSize : preferredSizes) {
                int lhsHeightDiff = Math.abs(lhs.height - preferredSize.targetHeight);
                int rhsHeightDiff = Math.abs(rhs.height - preferredSize.targetHeight);
                if (lhsHeightDiff == rhsHeightDiff) {
                  continue;
                }
                return lhsHeightDiff - rhsHeightDiff;
              }
              // Everything is apparently equal!
              return 0;
            }
          });
      // No mutating please:
      return Collections.unmodifiableList(supportedSizesCopy);
    }

    @Override
    public String toString() {
      return "HootCamcorderProfile [quality=" + quality + ", fileFormat=" + fileFormat
              + ", previewFrameWidth=" + previewFrameWidth + ", previewFrameHeight="
              + previewFrameHeight + ", videoFrameWidth=" + videoFrameWidth + ", videoFrameHeight="
              + videoFrameHeight + ", videoCodec=" + videoCodec + ", videoFrameRate="
              + videoFrameRate + ", videoBitRate=" + videoBitRate + ", audioCodec=" + audioCodec
              + ", audioChannels=" + audioChannels + ", audioSampleRate=" + audioSampleRate
              + ", audioBitRate=" + audioBitRate + "]";
    }

    private static class PreferredSize {
      public final int targetWidth;
      public final int targetHeight;
      public final float targetAspectRatio;
      /**
       * Example: 720x480 gives a float ratio of 1.5. The comparator checks ratios against this
       * value with a 0.001 tolerance.
       */
      public PreferredSize(int targetWidth, int targetHeight) {
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
        this.targetAspectRatio = (float) targetWidth /targetHeight;
      }
      @Override
      public String toString() {
        return "PreferredSize [targetWidth=" + targetWidth + ", targetHeight=" + targetHeight
            + ", targetAspectRatio=" + targetAspectRatio + "]";
      }
    }

    private static class OptimalPreviewAndVideoSizes {
      public final int previewFrameWidth;
      public final int previewFrameHeight;
      public final int videoFrameWidth;
      public final int videoFrameHeight;

      OptimalPreviewAndVideoSizes(
          int previewFrameWidth,
          int previewFrameHeight,
          int videoFrameWidth,
          int videoFrameHeight) {
        this.previewFrameWidth = previewFrameWidth;
        this.previewFrameHeight = previewFrameHeight;
        this.videoFrameWidth = videoFrameWidth;
        this.videoFrameHeight = videoFrameHeight;
      }

      @Override
      public String toString() {
        return "OptimalPreviewAndVideoSizes [previewFrameWidth=" + previewFrameWidth
            + ", previewFrameHeight=" + previewFrameHeight + ", videoFrameWidth=" + videoFrameWidth
            + ", videoFrameHeight=" + videoFrameHeight + "]";
      }
    }
  }

  /**
   * Owns the camera and recorder for one facing direction, tied to its surface: creation opens and
   * configures the camera, a change starts the preview and opens cameraPrepared, and destruction
   * closes the gate and releases everything. Camera fields are volatile because background tasks
   * write them and the main thread reads them.
   */
  private class CameraPreviewSurfaceCallback implements SurfaceHolder.Callback {

    private volatile Camera mCamera;
    private volatile int mCameraId;
    private volatile MediaRecorder mMediaRecorder;
    private AsyncTask<Void, Void, Void> prepCameraTask;
    private AsyncTask<Void, Void, Void> surfaceCreatedTask;
    private final ConditionVariable cameraPrepared = new ConditionVariable();

    private final int facingDirection;
    private final SurfaceView surfaceView;

    public CameraPreviewSurfaceCallback(int facingDirection, SurfaceView surfaceView) {
      // Only the two Camera.CameraInfo facing constants are accepted, because openCamera and
      // getOrientationHint branch on exactly these.
      if (facingDirection != Camera.CameraInfo.CAMERA_FACING_FRONT && facingDirection != Camera.CameraInfo.CAMERA_FACING_BACK) {
        throw new IllegalArgumentException("facingDirection must be one of CAMERA_FACING_FRONT and CAMERA_FACING_BACK!");
      }
      this.facingDirection = facingDirection;
      this.surfaceView = surfaceView;
    }

    /**
     * Starts the camera preview once the surface has been created.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      Log.d("Surface changed; width: " + width + ", height: " + height);
      // A new preparation task starts only when none exists or the last one finished, so repeated
      // size changes don't start the preview twice. The task waits up to 120 seconds for the
      // creation task, starts the preview and opens the gate. When the camera failed to open, the
      // gate stays closed and waiters time out.
      if (prepCameraTask == null ||
          AsyncTask.Status.FINISHED.equals(prepCameraTask.getStatus())) {
        prepCameraTask = new AsyncTask<Void, Void, Void>() {
          // Background threads can't show a Toast or change the fragment, so the failure path runs
          // on the UI thread, and only if an activity is still attached.
          private void toastCameraFail(final Activity activity) {
            if (activity != null) {
              activity.runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          Toast.makeText(activity, R.string.camera_fail, Toast.LENGTH_SHORT).show();
                          finishFragment();
                        }
                      });
            }
          }
          @Override
          protected Void doInBackground(Void... params) {
            // Make sure the surface has been created:
            try {
              surfaceCreatedTask.get(120, TimeUnit.SECONDS);
            } catch (Exception ex) {
              Log.e("The surface never finished being created!", ex);
              toastCameraFail(getActivity());
              return null;
            }
            if (mCamera != null) {
              try {
                mCamera.startPreview();
              } catch (RuntimeException ex) {
                logCameraFailure("startpreview_failed_sc");
                toastCameraFail(getActivity());
                return null;
              }
              Log.d("Started preview display for the camera");
              cameraPrepared.open();
            }
            return null;
          }
        }.execute();
      }
    }

    private boolean openCamera() {
      Log.d("Trying to open the camera");

      // Uses the first camera whose facing matches and records its id, which later picks its
      // CamcorderProfile and orientation. An open failure counts a stat, toasts, finishes the page
      // and returns false. With no matching camera it logs a stat and returns false without
      // finishing.
      Camera.CameraInfo info = new Camera.CameraInfo();
      int numberOfCameras = Camera.getNumberOfCameras();
      for (int cameraId = 0; cameraId < numberOfCameras; cameraId++) {
        Camera.getCameraInfo(cameraId, info);
        if (info.facing != facingDirection) {
          continue;
        }
        try {
          mCamera = Camera.open(cameraId);
          mCameraId = cameraId;
          maybeDisableShutterSound(info, mCamera);
          Log.d("Camera has been opened!");
          return true;
        } catch (RuntimeException ex) {
          Log.e("Camera failed to open", ex);
          logCameraFailure("failed_to_open_camera");
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Toast.makeText(getActivity(), R.string.camera_fail, Toast.LENGTH_SHORT).show();
              finishFragment();
            }
          });
          return false;
        }
      }
      Log.e("Couldn't find camera facing: " + facingDirection);
      logCameraFailure("couldnt_find_camera." + facingDirection);
      return false;
    }

    public void executeWhenCameraPrepared(final Runnable runnable) {
      // A fresh single-thread executor per call blocks on the gate for up to 120000 ms, off the
      // main thread. When the gate opens, the runnable runs on the UI thread if an activity is
      // still attached; on timeout the page toasts and finishes.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      executor.execute(new Runnable() {
        @Override
        public void run() {
          if (!cameraPrepared.block(TimeUnit.MILLISECONDS.convert(120, TimeUnit.SECONDS))) {
            Log.e("Camera wasn't prepared after 120 seconds!");
            logCameraFailure("prepare_timeout");
            final Activity activity = getActivity();
            if (activity != null) {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(getActivity(), R.string.camera_fail, Toast.LENGTH_SHORT).show();
                  finishFragment();
                }
              });
            }
          } else {
            final Activity activity = getActivity();
            if (activity != null) {
              // Thread is finished, so post the call to the activity:
              activity.runOnUiThread(runnable);
            }
          }
        }
      });
      // Its thread ends once the task has run.
      executor.shutdown();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void maybeDisableShutterSound(Camera.CameraInfo info, Camera camera) {
      // Shutter-sound control exists from API 17 and only on cameras that report it can be
      // disabled; elsewhere the call is skipped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && info.canDisableShutterSound) {
        camera.enableShutterSound(false);
      }
    }

    /**
     * Assign the preview screen to the camera.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
      Log.d("Surface created!");
      // The gate closes first, so any executeWhenCameraPrepared issued from now on blocks until
      // this surface's camera is previewing again. The task releases leftovers, opens the camera,
      // stops if surfaceDestroyed cancelled it, applies parameters and attaches the holder.
      // Success returns early with the camera held open for surfaceChanged; every other path
      // releases it.
      cameraPrepared.close();
      surfaceCreatedTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          maybeCleanupCamera();
          if (getActivity() == null) {
            maybeCleanupCamera();
            return null;
          }
          if (openCamera()) {
            if (isCancelled()) {
              maybeCleanupCamera();
              return null;
            }
            Optional<Camera.Parameters> parameters = prepareCameraParameters(mCamera.getParameters());
            if (parameters.isPresent()) {
              mCamera.setParameters(parameters.get());
              try {
                mCamera.setPreviewDisplay(holder);
                Log.d("Set preview display for the camera");
                return null;
              } catch (IOException ex) {
                Log.e("Couldn't set preview display", ex);
                logCameraFailure("couldnt_set_preview_display");
                getActivity().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(getActivity(), R.string.camera_fail, Toast.LENGTH_SHORT)
                        .show();
                    finishFragment();
                  }
                });
              }
            }
          }
          maybeCleanupCamera();
          return null;
        }
      }.execute();
    }

    /**
     * Stops and removes the camera preview.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // Closes the gate, then cancels both tasks. get() throws CancellationException for a
      // cancelled task, and that and any other failure are logged and ignored. Finally the
      // recorder and camera are released, so a hidden or destroyed surface never keeps the camera.
      Log.d("Surface destroyed");
      cameraPrepared.close();
      if (prepCameraTask != null) {
        prepCameraTask.cancel(true);
        try {
          prepCameraTask.get();
        } catch (CancellationException ex) {
          Log.e("Ignoring cancellation exception for prepCameraTask");
        } catch (Exception ex) {
          Log.e("Ignoring exception while trying to cancel prepCameraTask", ex);
        }
      }

      if (surfaceCreatedTask != null) {
        surfaceCreatedTask.cancel(true);
        try {
          surfaceCreatedTask.get();
        } catch (CancellationException ex) {
          Log.e("Ignoring cancellation exception for surfaceCreatedTask");
        } catch (Exception ex) {
          Log.e("Ignoring exception while trying to cancel surfaceCreatedTask", ex);
        }
      }
      maybeCleanupCamera();
    }

    private void maybeCleanupCamera() {
      // The recorder goes first because it holds the camera that prepareVideoRecorder unlocked;
      // releasing it relocks the camera before release.
      maybeReleaseMediaRecorder();
      maybeReleaseCamera();
    }

    protected void maybeReleaseMediaRecorder() {
      // reset and release are each guarded, so a failure in one doesn't skip the other or leave
      // the field set. The camera is relocked because prepareVideoRecorder unlocked it for the
      // recorder.
      if (mMediaRecorder != null) {
        try {
          mMediaRecorder.reset();
        } catch (RuntimeException ex) {
          // Don't really care what the exception is; we're cleaning up, after all!
        }
        try {
          mMediaRecorder.release();
        } catch (RuntimeException ex) {
        }
        mMediaRecorder = null;

        if (mCamera != null) {
          mCamera.lock();
        }
      }
    }

    private void maybeReleaseCamera() {
      if (mCamera != null) {
        mCamera.release();
        mCamera = null;
      }
    }

    private void logCameraFailure(String statsReason) {
      // The stat is counted only when an activity is attached, but the reason is always logged.
      Context context = getActivity();
      if (context != null) {
        Stats.Counter(
                context,
                Utils.makeStatsLine(MRHootFragment.class, "recording_fail." + statsReason));
      }
      Log.e("Camera failure.  Reason: " + statsReason);
    }

    private boolean startVideoRecording() {
      // The swipe is disabled and the ringer silenced before start(). The state becomes RECORDING
      // only after start() succeeds, so a failed start leaves the state unchanged.
      if (prepareVideoRecorder()) {
        setControllerSwipeEnabled(/* enabled= */ false);

        muteSounds();
        try {
          mMediaRecorder.start();
        } catch (RuntimeException ex) {
          logCameraFailure("start_failed");
          return false;
        }
        currentRecordingState = RecordingState.RECORDING;
        Log.i("Started recording");
        return true;
      }
      return false;
    }

    private void startTimerAndVideoRecording(Optional<Runnable> onTimerFinishCallback) {
      // The buttons hide and avatar taps are disabled before the start is tried. On failure the
      // recorder is released, a toast shown and the page finished. On success the timer starts,
      // and the button stays pressed and inert until the wheel-started callback makes it a stop
      // button, about 450 ms in.
      final View view = getView();
      view.findViewById(R.id.button_layout).setVisibility(View.GONE);
      view.findViewById(R.id.recipient_userimages).setClickable(false);

      if (!startVideoRecording()) {
        maybeReleaseMediaRecorder();
        Log.e("Couldn't prepare the mMediaRecorder " + mMediaRecorder);
        Toast.makeText(getActivity(), R.string.record_fail, Toast.LENGTH_SHORT).show();
        finishFragment();
        return;
      }

      // So animate the countdown timer:
      Runnable onWheelStartedCallback = new Runnable() {
        @Override
        public void run() {
          // Turn the record button into "stop".
          ImageView recordButton = (ImageView) view.findViewById(R.id.recording_button);
          recordButton.setImageResource(R.drawable.white_square_large);
          recordButton.setPressed(/* pressed= */ false);
          recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              new Handler().post(new Runnable() {
                @Override
                public void run() {
                  stopAndSendRecording();
                }
              });
            }
          });
        }
      };
      getMakeActionTimer().startAndSetCallback(
          Optional.of(onWheelStartedCallback), onTimerFinishCallback);

      // Set the button to a darkened state to cancel out interference from subsequent
      // inadvertent button presses
      final ImageView recordingButton = (ImageView) view.findViewById(R.id.recording_button);
      recordingButton.setPressed(/* pressed= */ true);
      Utils.disableOnClickListener(recordingButton);
    }

    private boolean prepareVideoRecorder() {
      Log.d("Preparing video recorder");
      if (mCamera == null) {
        Log.d("mCamera is null?");
        return false;
      }

      if (getActivity() == null) {
        Log.d("activity is null?");
        return false;
      }

      // The preview stops and the camera is unlocked before MediaRecorder.setCamera, because the
      // recorder needs the unlocked camera. maybeReleaseMediaRecorder locks it again.
      mCamera.stopPreview();
      try {
        mCamera.unlock();
      } catch (RuntimeException ex) {
        logCameraFailure("cant_unlock");
        return false;
      }

      final HootCamcorderProfile hootCamcorderProfile;
      try {
        hootCamcorderProfile = getCamcorderProfile(mCamera, mCameraId);
      } catch (FailedToFetchCameraParametersException e) {
        logCameraFailure("get_parameters_profile");
        return false;
      }

      try {
        mMediaRecorder = new MediaRecorder();
      } catch (RuntimeException ex) {
        logCameraFailure("unable_to_initialize");
        return false;
      }
      mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
          Log.d("MediaRecorder info: " + what + ", " + extra);
        }
      });
      mMediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
          Log.d("MediaRecorder error: " + what + ", " + extra);
        }
      });
      mMediaRecorder.setCamera(mCamera);
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

      hootCamcorderProfile.configureMediaRecorder(mMediaRecorder);

      // A new stash filename is picked per recording. mStashedVideoFilename is read later by the
      // confirm dialog and the ChooseRecipients intent.
      mStashedVideoFilename = FileStash.getFilename("mp4");
      // Rotate the output video to the user-desired orientation
      int orientationHint = getOrientationHint(mCameraId, facingDirection);
      Log.d("MediaRecorder orientation hint: " + orientationHint);
      mMediaRecorder.setOrientationHint(orientationHint);
      final FileOutputStream videoOutputStream;
      try {
        videoOutputStream = FileStash.getFileOutputStream(getActivity(), mStashedVideoFilename);
        mMediaRecorder.setOutputFile(videoOutputStream.getFD());
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }

      // Set the preview output
      mMediaRecorder.setPreviewDisplay(surfaceView.getHolder().getSurface());

      // Prepare configured MediaRecorder
      try {
        mMediaRecorder.prepare();
        Log.d("mMediaRecorder has been prepared");
        return true;
      } catch (IllegalStateException e) {
        Log.e("IllegalStateException preparing MediaRecorder: " + e.getMessage());
        logCameraFailure("prepare_illegalstate");
      } catch (IOException e) {
        Log.e("IOException preparing MediaRecorder: " + e.getMessage());
        logCameraFailure("prepare_ioexception");
      } finally {
        // prepare() has handed the descriptor to the recorder, which keeps its own copy.
        try {
          videoOutputStream.close();
        } catch (IOException ignored) {
        }
      }

      return false;
    }

    private Optional<Camera.Parameters> prepareCameraParameters(Camera.Parameters parameters) {
      HootCamcorderProfile hootCamcorderProfile;
      try {
        hootCamcorderProfile = getCamcorderProfile(mCamera, mCameraId);
      } catch (FailedToFetchCameraParametersException e) {
        return Optional.absent();
      }
      // Applies the profile's preview size and the recording hint, picks a white balance from the
      // last light reading if the device supports it, turns on stabilization when available and
      // prefers continuous video focus. A profile failure gives absent, and surfaceCreated then
      // releases the camera.
      hootCamcorderProfile.setPreviewSize(parameters);
      parameters.setRecordingHint(true);
      List<String> supportedWBs = parameters.getSupportedWhiteBalance();
      if (supportedWBs != null) {
        String whiteBalanceConstantToUse =
                Utils.findWhiteBalance(currentLightLevel, supportedWBs);
        Log.d("White balance constant is " + whiteBalanceConstantToUse);
        if (supportedWBs.contains(whiteBalanceConstantToUse)) {
          parameters.setWhiteBalance(whiteBalanceConstantToUse);
        }
      }

      maybeStabilizeVideo(parameters);
      List<String> supportedFocusModes = parameters.getSupportedFocusModes();
      // getSupportedFocusModes is called on without a null check.
      if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
      }
      return Optional.of(parameters);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void maybeStabilizeVideo(Camera.Parameters parameters) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && parameters.isVideoStabilizationSupported()) {
        parameters.setVideoStabilization(true);
      }
    }

    private boolean stopVideoRecording() {
      if (mMediaRecorder != null) {
        // MediaRecorder.stop throws RuntimeException, for example when too little was recorded;
        // the stop delay keeps at least MIN_VIDEO_RECORDING_MILLIS to lower that chance. On
        // failure the recorder is reset, the camera reloaded and false returned, so nothing is
        // sent. A null recorder, already released, returns true, so the send path still runs.
        try {
          mMediaRecorder.stop();
          maybeTriggerDelayedUnmute();
        } catch (RuntimeException ex) {
          Log.e("Caught runtime exception when cleaning up the media recorder.", ex);
          logCameraFailure("couldnt_stop_recorder");
          mMediaRecorder.reset();
          forceCameraReload(); // Reset so we reload the fancy stuff.
          return false;
        }
        maybeReleaseMediaRecorder();

        Log.d("Stopped the recording");
      } else {
        Log.d("mMediaRecorder already cleaned up!");
        // Could be that the user destroyed us in the meantime.
        return true;
      }
      return true;
    }


    public void disableRecordingButtons() {
      // toggleRecordingButtons makes these three clickable again when the camera is shown.
      View view = getView();
      for (Integer resourceId : Arrays.asList(
              R.id.recording_button, R.id.camera_flip, R.id.camera_flip_helper)) {
        view.findViewById(resourceId).setClickable(/* clickable= */ false);
      }
    }

    public boolean showCamera() {
      // False when the view is gone or the camera isn't open, which makes setupCameraDisplay skip
      // its follow-up. Otherwise the spinner hides and the surface and buttons appear.
      if (!viewExists() || mCamera == null) {
        return false;
      }
      getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
      toggleCameraDisplay(/* makeVisible= */ true);
      return true;
    }

    public void maybeStopCameraPreview() {
      if (mCamera != null) {
        mCamera.stopPreview();
      }
    }
    public void maybeStartCameraPreview() {
      if (mCamera != null) {
        mCamera.startPreview();
      }
    }

    private void toggleCameraDisplay(boolean makeVisible) {
      // Hiding doesn't change visibility: a negative right margin of three layout widths, for
      // example -3240 for a width of 1080, slides the surface off screen. Math.max(..., 1) keeps
      // the margin and width nonzero before layout has measured anything.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
      if (makeVisible) {
        params.rightMargin = 0;
      } else {
        // Move the SurfaceView off screen.
        params.rightMargin =
            -3 * Math.max(getView().findViewById(R.id.entireLayout).getWidth(), 1);
        params.width = Math.max(surfaceView.getWidth(), 1);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        Utils.disableOnClickListener(surfaceView);
      }
      surfaceView.setLayoutParams(params);
      toggleRecordingButtons(/* makeVisible= */ makeVisible);
      if (makeVisible) {
        // Re-apply orientation and size now that the surface is on screen again.
        setCameraFullScreen();
      }
    }

    /**
     * Make the camera image show in full screen.
     */
    public void setCameraFullScreen() {
      // Fits the preview inside the screen while keeping its aspect ratio. Each early return
      // leaves the layout as it was: no camera, no activity, parameters unreadable, or no preview
      // size.
      if (mCamera == null) {
        Log.d("Can't set camera fullscreen.  mCamera is null!");
        return;
      }
      Activity activity = getActivity();
      if (activity == null) {
        Log.d("Can't set camera fullscreen.  Activity is null!");
        return;
      }
      Camera.Parameters parameters;
      try {
        parameters = mCamera.getParameters();
      } catch (RuntimeException ex) {
        return;
      }
      Camera.Size previewSize = parameters.getPreviewSize();
      if (previewSize == null) {
        // No camera size so maybe camera is being switched or camera won't open
        Log.e("Valid camera parameters have null previewSize!");
        return;
      }

      Utils.setCameraDisplayOrientation(
              activity, Optional.of(mCurrentOrientation), mCameraId, mCamera);

      Point screenSize = Utils.getScreenSize(activity);
      final int screenWidth = screenSize.x;
      final int screenHeight = screenSize.y;

      Log.d("screenWidth is " + screenWidth + " and screenHeight is " + screenHeight);

      float previewAspectRatio;
      // Preview sizes are landscape, so in portrait the ratio is inverted to compare with the
      // screen. Example: 1280x720 on a 1080x1920 portrait screen gives 720 / 1280 = 0.5625.
      if (screenWidth > screenHeight) {
        previewAspectRatio = (float) previewSize.width / previewSize.height;
      } else {
        previewAspectRatio = (float) previewSize.height / previewSize.width;
      }
      Log.d("previewAspectRatio: " + previewAspectRatio);

      // Continuing the example: drawnWidth = 1920 * 0.5625 = 1080 and drawnHeight = 1080 / 0.5625
      // = 1920.
      int drawnWidth = (int) (screenHeight * previewAspectRatio);
      int drawnHeight = (int) (screenWidth / previewAspectRatio);

      Log.d("drawnWidth is " + drawnWidth + " and drawnHeight is " + drawnHeight);

      final RelativeLayout.LayoutParams surfaceViewLayoutParams;

      // One dimension fills the screen and the other keeps the ratio. In the example 1080 isn't
      // greater than 1080, so the width is 1080 and the height MATCH_PARENT. A 640x480 preview
      // gives ratio 0.75 and drawnWidth 1440, which is greater than 1080, so the width is
      // MATCH_PARENT and the height 1440.
      if (drawnWidth > screenWidth) {
        surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, drawnHeight);
      } else {
        surfaceViewLayoutParams = new RelativeLayout.LayoutParams(
                drawnWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
      }
      surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      surfaceViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
      surfaceViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

      Log.d("surfaceViewLayoutParams: " + surfaceViewLayoutParams.width + " x " + surfaceViewLayoutParams.height);

      surfaceView.setLayoutParams(surfaceViewLayoutParams);
    }
  }

  /**
   * Used to silence the ringer while recording.
   */
  private AudioManager audioManager;
  /**
   * If present, this is the ring mode we had before we set it to SILENT.
   */
  private Optional<Integer> savedRingerMode = Optional.absent();

  /** The {@link SensorManager} used to update white balance. */
  private SensorManager sensorManager;
  /** The listener that keeps track of our light levels. */
  private SensorEventListener lightSensorListener;
  /** The listener that keeps track of the device orientation, enabled while the view exists. */
  private OrientationEventListener myOrientationEventListener;

  /** A countdown timer that can be cancelled and asked whether it's still running. */
  private abstract static class PiggybackCountdownTimer extends CountDownTimer {
    public PiggybackCountdownTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }
    /** Immediately cancels the timer. */
    public abstract void cancelCountdown();
    /** @return true if the timer is still running. */
    public abstract boolean isRunning();
  }

  /** A countdown timer that can be stopped early, optionally still running its finish work. */
  private abstract static class CancelAndFinishCountDownTimer extends CountDownTimer {
    public CancelAndFinishCountDownTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }
    /**
     * With sendRecording false the recorder stops at once and no dialog or chooser follows; with
     * true the stop is delayed and the result goes to the send path.
     */
    public abstract void cancelAndFinish(boolean sendRecording);
    public abstract boolean isRunning();
    /**
     * Sets the callbacks and starts the timer. onWheelStartedCallback runs once when the wheel
     * begins; an onFinishCallback, when present, replaces the default send handling after a
     * successful stop.
     */
    public abstract void startAndSetCallback(
        Optional<Runnable> onWheelStartedCallback, Optional<Runnable> onFinishCallback);
  }

  /** Total time for video record (in seconds). */
  private static final int MAXIMUM_RECORDING_SECONDS_CONVERSATION = 10;
  /**
   * Worldwide recordings are 3 seconds shorter than conversation recordings.
   */
  private static final int MAXIMUM_RECORDING_SECONDS_WORLDWIDE = 7;
  /** Minimum recording time. */
  private static final int MIN_VIDEO_RECORDING_MILLIS = 1700;
  /** Video record will stop after this many extra ms. */
  private static final int VIDEO_POST_RECORD_MILLIS = 750;
  /** How long after recording starts before the progress wheel begins. */
  private static final int TIMER_START_DELAY_MILLIS = 450;

  /**
   * Example: a 3000 ms countdown ticking every 50 ms.
   */
  private static final int COUNTDOWN_TIMER_SECONDS = 3;
  /**
   * isRunning is set only on a tick while the view exists, not in start(), so before the first
   * tick it still reads false. cancelCountdown does nothing then, which startRecording and the
   * stop buttons rely on when they test isRunning.
   */
  private final PiggybackCountdownTimer prepareToMakeActionTimer =
          new PiggybackCountdownTimer(COUNTDOWN_TIMER_SECONDS * 1000, 50) {
    private TextView movieWheel = null;
    private boolean isRunning = false;

    // The wheel view is looked up once and cached; it stays bound to the view present at that
    // first lookup.
    private TextView getMovieWheel() {
      if (movieWheel == null) {
        movieWheel = (TextView) getView().findViewById(R.id.movie_wheel);
      }
      return movieWheel;
    }
    @Override
    public void onTick(long millisUntilFinished) {
      if (viewExists()) {
        isRunning = true;
        movieWheel = getMovieWheel();
        // Rounds up to whole seconds: 2950 ms left shows "3", 1999 shows "2" and 999 shows "1".
        // The text is set only when it changes.
        String tickText = Long.toString((millisUntilFinished / 1000) + 1);
        if (!tickText.equals(movieWheel.getText())) {
          movieWheel.setText(tickText);
        }
      }
    }
    @Override
    public boolean isRunning() {
      return isRunning;
    }
    @Override
    public void cancelCountdown() {
      if (isRunning) {
        isRunning = false;
        maybeFadeNudgeText();
        cancel();
        clearCountdown();

        if (viewExists()) {
          getView().findViewById(R.id.recipient_userimages).setClickable(true);
        }
      }
    }

    private void resetButtons() {}

    private void clearCountdown() {
      if (movieWheel != null) {
        movieWheel.setVisibility(View.GONE);
      }
      if (viewExists()) {
        View stopCountdownView = getView().findViewById(R.id.leave_watching);
        if (stopCountdownView != null) {
          stopCountdownView.setVisibility(View.GONE);
        }
      }
    }

    @Override
    public void onFinish() {
      isRunning = false;
      resetButtons();
      movieWheel.setText("!");

      new Handler().post(new Runnable() {
        @Override
        public void run() {
          startRecording(Optional.<Runnable>absent());
          clearCountdown();
        }
      });
    }
  };
  /**
   * Sent to UnmuteIntentService as the delay before the ringer mode is restored.
   */
  private static final long shutterSoundLengthMillis = 1600L;
  /**
   * Request code for ChooseRecipients, matched in onActivityResult.
   */
  public static final int MAKE_REACTION_CHOOSE_RECIPIENTS_CODE = 515;
  /**
   * Extra key that carries the stashed video filename to ChooseRecipients and back in its result.
   */
  public static final String SAVED_ACTION_VIDEO_FILENAME_TAG =
      "com.eldevan.genesis.app.activity.main.SAVED_ACTION_VIDEO_FILENAME_TAG";
  /**
   * Argument keys read by the getMaybe methods; a missing key means that input is absent.
   */
  private static final String CONVERSATIONS_TAG =
      "com.eldevan.genesis.app.activity.main.CONVERSATIONS_KEY";
  private static final String NUDGE_TEXT_TAG =
      "com.eldevan.genesis.app.activity.main.NUDGE_TEXT";
  private static final String NUDGE_ID_TAG =
      "com.eldevan.genesis.app.activity.main.NUDGE_ID";
  private static final String TARGET_CONTACTS_TAG =
          "com.eldevan.genesis.app.activity.main.TARGET_CONTACTS";

  private TextView contextNudgeTextView;
  private TextView contextParticipantsTextView;
  /**
   * Cleared by maybeFadeNudgeText, so the nudge text fades only once per fragment.
   */
  private boolean shouldFadeNudgeTextOnRecord = true;

  private Optional<String> maybeNudgeText;
  private Optional<String> maybeNudgeId;
  private Optional<Conversation> maybeConversation;
  private Optional<? extends List<Contact>> maybeTargetContacts;
  /**
   * Set in prepareVideoRecorder for each recording and read when sending. A failed recording can
   * still leave the previous or new name here.
   */
  private String mStashedVideoFilename;
  /**
   * Flag to keep track of whether we should be doing anything at the moment.  Controlled
   * primarily by the fragment's lifecycle.
   */
  private volatile boolean isActive = false;

  /**
   * Whether the user has pressed down in order to record.  The lifecycle of
   *  this instance is local.
   */
  private boolean longPressRecordInProgress = false;

  /** Last seen light level. */
  private float currentLightLevel;

  /** Holds the current device orientation.  The available values are 0, 90, 180, 270.  */
  private int mCurrentOrientation = 0;

  /** The container for a camera {@link SurfaceView} and its callback. */
  private static class SurfaceViewAndCallback {
    public final SurfaceView surfaceView;
    public final CameraPreviewSurfaceCallback callback;
    public SurfaceViewAndCallback(
        SurfaceView surfaceView,
        CameraPreviewSurfaceCallback callback) {
      this.surfaceView = surfaceView;
      this.callback = callback;
    }
  }

  /**
   * Usual path: NOT_LOADED, then READY_TO_RECORD or COUNTDOWN_TIMER_ACTIVE, then RECORDING, then
   * CONFIRM_DIALOG_ACTIVE or CHOOSING_RECIPIENTS. finishFragment and forceCameraReload set it back
   * to NOT_LOADED.
   */
  private enum RecordingState {
    NOT_LOADED,
    READY_TO_RECORD,
    COUNTDOWN_TIMER_ACTIVE,
    RECORDING,
    CONFIRM_DIALOG_ACTIVE,
    CHOOSING_RECIPIENTS,
  }

  /**
   * The current state is written from the UI thread and from recording code; volatile makes each
   * write visible to the next resolve.
   */
  private volatile RecordingState currentRecordingState = RecordingState.NOT_LOADED;
  /**
   * Null means no state has been handled since creation or the last finishFragment, which forces
   * the next resolve to act.
   */
  private volatile Boolean previousFragmentIsVisible = null;
  private volatile RecordingState previousRecordingState = null;

  /**
   *  The {@link SurfaceViewAndCallback} that is currently associated with the on-deck
   *  video-capture object.
   */
  private volatile SurfaceViewAndCallback currentSurfaceViewAndCallback;
  /**
   * Always set by prepareRecorderSurfaces, whether or not a back camera exists.
   */
  private SurfaceViewAndCallback frontSurface;
  /**
   *  This {@link SurfaceViewAndCallback} may not be present if no back-facing camera is available.
   */
  private Optional<SurfaceViewAndCallback> maybeBackSurface;

  /**
   * Created lazily by getMakeActionTimer; access it through that method.
   */
  private CancelAndFinishCountDownTimer _makeActionTimer;
  private final static HootLogger Log =
      HootLogger.forClass(MRHootFragment.class);
  public static final String VIDEO_MIMETYPE = "video/mp4";

  /**
   * Keyed by camera id, so the front and back cameras each keep their own chosen sizes for the
   * life of the fragment.
   */
  private final Map<Integer, HootCamcorderProfile> selectedHootCamcorderProfilesByCameraId =
          Maps.newHashMap();

  /**
   * Receives the surface whose camera was waited on, which can differ from the current one if the
   * user flipped meanwhile.
   */
  private interface AfterCameraPreparedRunnable {
    void run(SurfaceViewAndCallback surfaceViewAndCallback);
  }

  /**
   * Checked exception from HootCamcorderProfile when the camera's parameters can't be read.
   */
  private static class FailedToFetchCameraParametersException extends Exception {}
}
