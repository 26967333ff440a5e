/*
 * Builds an Android GestureDetector that turns flings into up, down, left or right callbacks and
 * single taps into a tap callback. The Builder collects optional Runnables, and build() passes
 * them to a private listener that rejects a set with none present. onFling compares path ratios, a
 * velocity ratio, a minimum distance and a minimum speed, testing the vertical case before the
 * horizontal one. The caller must feed touch events into the returned detector, and the callbacks
 * run on whichever thread does so.
 */
package com.eldevan.genesis.app.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.utils.log.HootLogger;

public class SwipeGestureDetector {

    private static final HootLogger Log = HootLogger.forClass(SwipeGestureDetector.class);

    /**
     * A Builder class for quickly setting up Runnables for any of the potential swipe directions
     */
    public static class Builder {
        /**
         * Every callback starts absent. Each setter replaces the earlier value, and Optional.of
         * rejects null, so a null Runnable fails at the setter.
         */
        private Optional<Runnable> onSwipeUp = Optional.absent();
        private Optional<Runnable> onSwipeDown = Optional.absent();
        private Optional<Runnable> onSwipeLeft = Optional.absent();
        private Optional<Runnable> onSwipeRight = Optional.absent();
        private Optional<Runnable> onSingleTapUp = Optional.absent();
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onSwipeUp(Runnable val) {
            this.onSwipeUp = Optional.of(val);
            return this;
        }

        public Builder onSwipeDown(Runnable val) {
            this.onSwipeDown = Optional.of(val);
            return this;
        }

        public Builder onSwipeLeft(Runnable val) {
            this.onSwipeLeft = Optional.of(val);
            return this;
        }

        public Builder onSwipeRight(Runnable val) {
            this.onSwipeRight = Optional.of(val);
            return this;
        }

        public Builder onSingleTapUp(Runnable val) {
            this.onSingleTapUp = Optional.of(val);
            return this;
        }

        /**
         * Each call builds a new listener from the current settings. It throws
         * IllegalStateException if no callback was set.
         */
        public GestureDetector build() {
            return new GestureDetector(context, new OnSwipeGestureListener(
                    onSwipeUp, onSwipeDown, onSwipeLeft, onSwipeRight, onSingleTapUp));
        }
    }

    private static class OnSwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in raw screen pixels. SWIPE_THRESHOLD_VELOCITY is in pixels per second,
         * as GestureDetector reports velocity.
         */
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 600;

        private final Optional<Runnable> onSwipeUp;
        private final Optional<Runnable> onSwipeDown;
        private final Optional<Runnable> onSwipeLeft;
        private final Optional<Runnable> onSwipeRight;
        private final Optional<Runnable> onSingleTapUp;

        private OnSwipeGestureListener(
                Optional<Runnable> onSwipeUp,
                Optional<Runnable> onSwipeDown,
                Optional<Runnable> onSwipeLeft,
                Optional<Runnable> onSwipeRight,
                Optional<Runnable> onSingleTapUp) {
            // Fails at build time instead of producing a detector that could never do anything.
            if (!onSwipeUp.isPresent() && !onSwipeDown.isPresent()
                    && !onSwipeLeft.isPresent() && !onSwipeRight.isPresent()
                    && !onSingleTapUp.isPresent()) {
                throw new IllegalStateException("Must pass one of onSwipeUp, onSwipeDown, " +
                        "onSwipeLeft, onSwipeRight, and onSingleTapUp!");
            }
            this.onSwipeUp = onSwipeUp;
            this.onSwipeDown = onSwipeDown;
            this.onSwipeLeft = onSwipeLeft;
            this.onSwipeRight = onSwipeRight;
            this.onSingleTapUp = onSingleTapUp;
        }

        /**
         * Absent callbacks are skipped, so gestures with no handler do nothing.
         */
        private void runIfPresent(Optional<Runnable> toRun) {
            if (toRun.isPresent()) {
                toRun.get().run();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                // Nothing to measure without both events
                return false;
            }
            try {
                float xDiff = e2.getRawX() - e1.getRawX();
                float yDiff = e2.getRawY() - e1.getRawY();
                float verticalRatioMax = 3f;
                // Dividing by a zero difference is avoided: a flat move (yDiff 0) gets the largest
                // ratio, so it reads as fully horizontal.
                float horizontalRatio = Math.abs(yDiff) > 0 ? Math.abs(xDiff) / Math.abs(yDiff) : Float.MAX_VALUE;
                float verticalRatio = Math.abs(xDiff) > 0 ? Math.abs(yDiff) / Math.abs(xDiff) : Float.MAX_VALUE;
                float velocityVerticalRatio = Math.abs(velocityX) > 0 ?
                        Math.abs(velocityY) / Math.abs(velocityX) :
                        Float.MAX_VALUE;

                Log.d("xDiff is " + xDiff);
                Log.d("yDiff is " + yDiff);
                Log.d("horizontalRatio is " + horizontalRatio);
                Log.d("verticalRatio is " + verticalRatio);
                Log.d("velocityVerticalRatio is " + velocityVerticalRatio);
                Log.d("velocityX is " + velocityX);
                Log.d("velocityY is " + velocityY);
                Log.d("e1.getRawX() is " + e1.getRawX());
                Log.d("e2.getRawX() is " + e2.getRawX());
                Log.d("e1.getRawY() is " + e1.getRawY());
                Log.d("e2.getRawY() is " + e2.getRawY());

                // A vertical fling needs all four tests. Example: xDiff 20, yDiff -300, vx 100, vy
                // -2000 gives a velocity ratio of 20 (over 3), a vertical ratio of 15 (over about
                // 0.07), distance 300 (over 100) and speed 2000 (over 600), so onSwipeUp runs.
                if (velocityVerticalRatio > verticalRatioMax
                        && verticalRatio > horizontalRatio
                        && Math.abs(yDiff) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    // Screen y grows downward, so a positive yDiff is a downward swipe.
                    if (yDiff > 0) {
                        runIfPresent(onSwipeDown);
                    } else {
                        runIfPresent(onSwipeUp);
                    }
                } else if (horizontalRatio > verticalRatio
                        && Math.abs(xDiff) > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // The horizontal branch has no velocity-ratio test. Example: xDiff -250, yDiff
                    // 40, vx -900 passes the path ratio, distance and speed tests, and the
                    // negative xDiff runs onSwipeLeft.
                    if (xDiff > 0) {
                        runIfPresent(onSwipeRight);
                    } else {
                        runIfPresent(onSwipeLeft);
                    }
                }
            } catch (Exception ex) {
                // Exceptions thrown by the callbacks themselves are also caught and logged here,
                // so they never reach the detector.
                Log.e("Caught exception handling fling", ex);
            }
            // Always reports the fling as not consumed, whether or not a callback ran.
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The tap callback runs first. super.onSingleTapUp then returns
            // SimpleOnGestureListener's default of false.
            runIfPresent(onSingleTapUp);
            return super.onSingleTapUp(e);
        }
    }
}
