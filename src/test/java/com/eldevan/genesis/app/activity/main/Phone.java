/*
 * Static helpers that play the device's side for the conversation-screen tests by driving
 * Robolectric shadows. They declare the sensors and cameras, advance the main looper, dispatch
 * touches and read views. They also open HootController and the MRController a tile starts, find
 * pager pages, drive the VideoView's prepare and completion callbacks, fire camera-surface
 * callbacks, and write into the app's stash files. The tests call declareCameras in setUp before
 * opening any screen. A page must be created before page, play, complete or createSurface can use
 * it, and recorderWrites needs a recording's stash file to already exist.
 */
package com.eldevan.genesis.app.activity.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.host.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/** The device's part in the conversation screens: cameras, surfaces, touches, the recorder, the player. */
final class Phone {

    private Phone() {
    }

    /**
     * A back camera (id 0) and a front camera (id 1), each with a high-quality camcorder profile, and the
     * light sensor and accelerometer the camera page listens to.
     */
    static void declareCameras() {
        // The shadow of the application's own SensorManager, so the sensors added here are the
        // ones the app finds.
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Id 0 gets facing 0 (CAMERA_FACING_BACK) and orientation 90; id 1 gets facing 1
        // (CAMERA_FACING_FRONT) and orientation 270.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Both ids get the same profile, stored under QUALITY_HIGH, so a lookup of that
            // quality finds one for either camera.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                    10, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 640, 480, 3, 96000, 44100, 2));
        }
    }

    static void idleFor(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due, so delayed
        // handler posts in the app fire only through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void touch(View view, int action) {
        // Down time and event time are both "now", at (10, 10) with no meta state, and the event
        // goes straight to the view rather than through the window.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    static void tap(View view) {
        // A down then an up at the same instant, so a click fires but no long-press delay passes.
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    static String text(View root, int id) {
        // The view must be a TextView; any other view type throws ClassCastException here.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        // Checks only this view's own visibility flag, so a visible child of a hidden parent still
        // counts as shown.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** HootController as the launcher opens it, once the stream shows this many tiles. */
    static HootController openStream(final int tiles) throws Exception {
        // setup runs the activity up to resumed; the wait needs the grid's child count to equal
        // tiles exactly, not just reach it.
        HootController controller = Robolectric.buildActivity(HootController.class).setup().get();
        final GridView grid = (GridView) controller.findViewById(R.id.grid_view);
        Host.idleUntil(() -> grid.getChildCount() == tiles);
        return controller;
    }

    /** Taps a tile's preview and opens the MRController it starts. */
    static MRController openTile(HootController controller, int index) {
        GridView grid = (GridView) controller.findViewById(R.id.grid_view);
        tap(grid.getChildAt(index).findViewById(R.id.layout_for_action_preview));
        // getNextStartedActivity consumes the recorded intent, so a second call would return a
        // later start, not this one.
        Intent intent = shadowOf(controller).getNextStartedActivity();
        return Robolectric.buildActivity(MRController.class, intent).setup().get();
    }

    /** The view of the pager's page at this position. */
    static View page(FragmentActivity controller, int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>". Only
        // pages the pager has already created are found, and a missing one makes getView throw
        // NullPointerException.
        return controller.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    static ShadowVideoView video(View watchPage) {
        return shadowOf((VideoView) watchPage.findViewById(R.id.actionVideoView));
    }

    /** Prepares the shown watch page's video as the player would and starts it (past the onboarding tip). */
    static MediaPlayer play(final View watchPage) throws Exception {
        final ShadowVideoView video = video(watchPage);
        // Prepared is simulated only after the app has set both its listener and the video URI,
        // and a fresh MediaPlayer stands in for the prepared player.
        Host.idleUntil(() -> video.getOnPreparedListener() != null && video.getVideoURIString() != null);
        MediaPlayer player = new MediaPlayer();
        video.getOnPreparedListener().onPrepared(player);
        // After preparing, the page either shows the onboarding tip or starts playing. A down
        // touch on the tip dismisses it, and then playback must start.
        Host.idleUntil(() -> shown(watchPage, R.id.onboarding_layout) || video.getCurrentVideoState() == ShadowVideoView.START);
        if (shown(watchPage, R.id.onboarding_layout)) {
            touch(watchPage.findViewById(R.id.onboarding_layout), MotionEvent.ACTION_DOWN);
        }
        Host.idleUntil(() -> video.getCurrentVideoState() == ShadowVideoView.START);
        return player;
    }

    static void complete(View watchPage) {
        // The completion listener gets null instead of a player.
        video(watchPage).getOnCompletionListener().onCompletion(null);
    }

    /** Creates the shown camera surface, as a SurfaceHolder does, and waits for the camera. */
    static void createSurface(final View recordPage) throws Exception {
        // Only the visible surface of the front and back views gets callbacks. The callback list
        // is copied because a callback may register or remove callbacks while the loop runs.
        for (int id : new int[] {R.id.frontSurfaceView, R.id.backSurfaceView}) {
            SurfaceView view = (SurfaceView) recordPage.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                // A 480x640 (portrait) surface change follows creation, as a real holder reports.
                // The camera counts as ready once the progress bar is hidden.
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
            }
        }
        Host.idleUntil(() -> !shown(recordPage, R.id.progress_bar));
    }

    /** Stash files (recordings and uploads waiting) of the app. */
    static File[] stash(Activity activity) {
        // Only files named with the "Stash_" prefix count. listFiles returns null if the files
        // directory can't be listed.
        return activity.getFilesDir().listFiles((dir, name) -> name.startsWith("Stash_"));
    }

    /** What the device's recorder writes into the recording file (the newest stash file). */
    static void recorderWrites(Activity activity, String content) throws Exception {
        File newest = null;
        for (File file : stash(activity)) {
            // The lexicographically greatest name is taken as newest, which holds only while stash
            // names sort in creation order.
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) {
                newest = file;
            }
        }
        // Opening without append replaces whatever the file held with exactly these UTF-8 bytes.
        try (FileOutputStream out = new FileOutputStream(newest)) {
            out.write(content.getBytes("UTF-8"));
        }
    }
}
