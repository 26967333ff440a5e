/*
 * Static helpers for an Android app: reading and writing TextView text by id, screen and unit
 * measurements, camera preview orientation and white-balance choice, view-tree walking and
 * listener setup, file copying, cache sizing, connectivity checks and random short codes. The
 * class holds no mutable state; its only fields are a logger and a fixed set of valid angles.
 * Private helpers feed the public methods: getTextView backs the text accessors, getScreenSize
 * backs the width, height and square-length methods, getActiveNetworkInfo backs both connection
 * checks, and allLetters plus allDigits supply the alphabet for generateShortLink. handleLogin is
 * the one method that updates the notifications database and the notification handler.
 */
package com.eldevan.genesis.app.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.activity.main.Register;
import com.eldevan.genesis.app.api.notify.NotificationHandler;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.security.SecureRandom;
import java.util.Set;

public final class Utils {

    /**
     * Logger used only by setCameraDisplayOrientation to record the inputs and the chosen preview
     * angle.
     */
    private static final HootLogger Log = HootLogger.forClass(Utils.class);

    /**
     * Only right-angle sensor readings pass the precondition in setCameraDisplayOrientation; any
     * other value, such as 45, throws IllegalArgumentException.
     */
    private static final Set<Integer> VALID_ORIENTATION_DEGREES = ImmutableSet.of(0, 90, 180, 270);

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private Utils() {}

    // NOTE: these are just proxies to findViewById()
    private static TextView getTextView(final Activity activity, final int textViewId) {
        // The cast throws ClassCastException if the id belongs to a view that is not a TextView;
        // findViewById returns null when no view has the id.
        return (TextView)activity.findViewById(textViewId);
    }

    private static TextView getTextView(final View view, final int textViewId) {
        return (TextView)view.findViewById(textViewId);
    }

    private static TextView getTextView(final Dialog dialog, final int textViewId) {
        return (TextView)dialog.findViewById(textViewId);
    }

    /**
     * Returns the current text as a plain String; if no view has the id, the null from
     * findViewById makes this throw NullPointerException.
     */
    public static String getTextFieldValue(final Activity activity, final int textViewId) {
        return getTextView(activity, textViewId).getText().toString();
    }

    public static String getTextFieldValue(final View view, final int textViewId) {
        return getTextView(view, textViewId).getText().toString();
    }

    public static String getTextFieldValue(final Dialog dialog, final int textViewId) {
        return getTextView(dialog, textViewId).getText().toString();
    }

    public static void setTextFieldValue(final Activity activity, final int textViewId, final String value) {
        getTextView(activity, textViewId).setText(value);
    }

    public static void setTextFieldValue(final View view, final int textViewId, final String value) {
        getTextView(view, textViewId).setText(value);
    }

    /**
     * The int and long overloads reuse the String setter, so 42 is shown as "42", with no grouping
     * or locale formatting.
     */
    public static void setTextFieldValue(final Activity activity, final int textViewId, final int value) {
        // NOTE: delegate to string-value version
        setTextFieldValue(activity, textViewId, Integer.toString(value));
    }

    public static void setTextFieldValue(final View view, final int textViewId, final int value) {
        // NOTE: delegate to string-value version
        setTextFieldValue(view, textViewId, Integer.toString(value));
    }

    public static void setTextFieldValue(final Activity activity, final int textViewId, final long value) {
        // NOTE: delegate to string-value version
        setTextFieldValue(activity, textViewId, Long.toString(value));
    }

    public static void setTextFieldValue(final View view, final int textViewId, final long value) {
        // NOTE: delegate to string-value version
        setTextFieldValue(view, textViewId, Long.toString(value));
    }

    /**
     * Prefixes the simple class name with a dot, so String.class with "hits=3" gives
     * "String.hits=3".
     */
    public static String makeStatsLine(final Class<?> cls, String stats) {
        return cls.getSimpleName() + "." + stats;
    }

    /**
     * Builds a listener that runs the runnable when the user finishes input, but only if every
     * listed field holds some non-whitespace text.
     */
    public static TextView.OnEditorActionListener getEditTextCompletedFieldsOnEditorActionListener(
            final Activity activity, final List<Integer> editTextViewIds, final Runnable runnable) {

        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Both the keyboard's Done action and a physical Enter key-down count as
                // completion; an Enter key-up and any other action fall through and return false.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (event != null &&
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

                    /* NOTE: prohibit blank/whitespace only entries */
                    boolean isFormFilledOut = true;
                    // Lists.transform is a lazy view, so each field is read only when the loop
                    // reaches it, and reading stops at the first blank field.
                    for (String s : Lists.transform(editTextViewIds, new Function<Integer, String>() {
                        @Override
                        public String apply(final Integer editTextViewId) {
                            return getTextFieldValue(activity, editTextViewId);
                        }
                    })) {
                        if (s == null || "".equals(s.trim())) {
                            isFormFilledOut = false;
                            break;
                        }
                    }

                    // handled stays false when any field is blank, so the event is left unconsumed
                    // for the TextView's default handling.
                    if (isFormFilledOut) {
                        runnable.run();
                        handled = true;
                    }
                }

                return handled;
            }
        };
    }

    /* Same as above, without any required input fields */
    public static TextView.OnEditorActionListener getEditTextCompletedFieldsOnEditorActionListener(
            final Activity activity, final Runnable runnable) {

        // With an empty id list the loop has nothing to check, so every completion action runs the
        // runnable.
        return getEditTextCompletedFieldsOnEditorActionListener(activity, Collections.<Integer>emptyList(), runnable);
    }
    
    /**
     * Integer division of the view's current width: 1080 px over 4 columns gives 270, and any
     * remainder is dropped. The width is 0 before layout, and zero columns throws
     * ArithmeticException.
     */
    public static int getSquareLength(final View view, final int numColumns) {
        return view.getWidth() / numColumns;
    }

    /**
     * Fills a Point with the default display's size in pixels, with x as width and y as height for
     * the current rotation.
     */
    public static Point getScreenSize(final Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static int getScreenWidth(final Activity activity) {
        return getScreenSize(activity).x;
    }

    public static int getScreenHeight(final Activity activity) {
        return getScreenSize(activity).y;
    }

    /**
     * Like the View overload, but divides the whole display width; for example, 1440 px over 3
     * columns gives 480.
     */
    public static int getSquareLength(final Activity activity, final int numColumns) {
        Point size = getScreenSize(activity);
        int displayWidth = size.x;
        return displayWidth / numColumns;
    }

    /*
     * Sets the camera preview orientation to match the current screen rotation.
     */
    public static void setCameraDisplayOrientation(final Activity activity,
                                                   final Optional<Integer> maybeOrientationSensorDegrees,
                                                   final int cameraId,
                                                   final Camera camera) {

        // Reads the sensor's mounting angle and its facing for this camera id into info.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        // Starts at 0, so a rotation constant that no case matches is treated as the natural
        // orientation.
        int screenRotationDegrees = 0;
        switch (screenRotation) {
            case Surface.ROTATION_0:
                screenRotationDegrees = 0;
                break;
            case Surface.ROTATION_90:
                screenRotationDegrees = 90;
                break;
            case Surface.ROTATION_180:
                screenRotationDegrees = 180;
                break;
            case Surface.ROTATION_270:
                screenRotationDegrees = 270;
                break;
        }

        int result;
        // Front camera: the angles are added, then negated to undo the mirror. For example,
        // orientation 270 with the screen at 90 gives (270+90)%360 = 0, then (360-0)%360 = 0.
        if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + screenRotationDegrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera: the screen rotation is subtracted, and the +360 keeps the value
            // non-negative before the modulo. For example, orientation 90 with the screen at 270
            // gives (90-270+360)%360 = 180.
            result = (info.orientation - screenRotationDegrees + 360) % 360;
        }

        if (maybeOrientationSensorDegrees.isPresent()) {
            // NOTE: flip the result in landscape when the orientation sensor matches the screen rotation

            int orientationSensorDegrees = maybeOrientationSensorDegrees.get();
            // Fails fast on a bad sensor value before it is compared with the screen rotation.
            Preconditions.checkArgument(VALID_ORIENTATION_DEGREES.contains(orientationSensorDegrees),
                    "Orientation degrees value " + orientationSensorDegrees + " invalid!  Valid values: " + VALID_ORIENTATION_DEGREES);

            // Only the landscape rotations are flipped. With the screen and sensor both at 270, a
            // result of 180 becomes (180+180)%360 = 0; portrait rotations leave the result
            // unchanged.
            boolean landscapeOrientation = screenRotationDegrees == 90 || screenRotationDegrees == 270;
            if (landscapeOrientation &&
                    screenRotationDegrees == orientationSensorDegrees) {

                result = (result + 180) % 360;
            }
        }

        Log.d("Selected displayOrientation: " + result +
                "; screenRotation: " + screenRotation +
                ", cameraOrientation: " + info.orientation +
                ", facing: " + info.facing +
                ", orientationSensorDegrees: " + maybeOrientationSensorDegrees.orNull()
        );

        camera.setDisplayOrientation(result);
    }

    /**
     * Rounds to the nearest whole pixel: 16 dp at 480 dpi is 3 × 16 = 48 px, and 1 dp at 120 dpi
     * is 0.75, which rounds to 1.
     */
    public static int convertDpToPixel(float dp, final Context context) {
        return Math.round(convertDpToPixelFloat(dp, context));
    }

    public static float convertDpToPixelFloat(float dp, final Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the scale relative to the 160 dpi baseline; float division keeps
        // fractional scales such as 1.5 at 240 dpi.
        return (metrics.densityDpi / 160f) * dp;
    }

    /**
     * Unlike dp, sp goes through TypedValue, which applies scaledDensity and so follows the user's
     * font-size setting; the float result is then rounded.
     */
    public static int convertSpToPixel(float sp, final Context context) {
        return Math.round(convertSpToPixelFloat(sp, context));
    }

    public static float convertSpToPixelFloat(float sp, final Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Absent when the theme does not resolve actionBarSize; otherwise the resolved dimension
     * converted to whole pixels for the current display metrics.
     */
    public static Optional<Integer> getActionBarHeightPx(final ContextThemeWrapper contextThemeWrapper) {
        TypedValue tv = new TypedValue();
        if (contextThemeWrapper.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,contextThemeWrapper.getResources().getDisplayMetrics());
            return Optional.of(actionBarHeight);
        }

        return Optional.absent();
    }

    public static Optional<Integer> getStatusBarHeightPx(final Context context) {
        // getIdentifier returns 0 when the platform defines no such dimen, which is why only
        // positive ids are looked up.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return Optional.of(context.getResources().getDimensionPixelSize(resourceId));
        }

        return Optional.absent();
    }

    // Converts a text to a bitmap which will be displayed in the display
    public static BitmapDrawable setTextInDisplay(final Context context, final String headline) {
        // Inflated with no parent, so the view is measured and drawn off-screen and never
        // attached.
        TextView textView = (TextView) LayoutInflater.from(context)
                .inflate(R.layout.actionbar_text, null);
        // Pass the text to be displayed in the text view
        textView.setText(headline, TextView.BufferType.SPANNABLE);
        // Set the text font style
        Typeface type = Typeface.createFromAsset(context.getAssets(),
                "hobostd.ttf");

        textView.setTypeface(type);
        // A zero MeasureSpec is UNSPECIFIED, which lets the text take its natural width and
        // height.
        textView.measure(0, 0); // measure text
        // The layout call gives the view bounds; without them draw would have no area to render
        // into.
        textView.layout(0, 0, textView.getMeasuredWidth(),
                textView.getMeasuredHeight());// set the bounds of the textview
        // A new bitmap starts fully transparent, so only what the TextView draws appears in the
        // drawable.
        Bitmap b = Bitmap.createBitmap(textView.getMeasuredWidth(),
                textView.getMeasuredHeight(), Bitmap.Config.ARGB_8888); // generate a bitmap of the textview's size
        Canvas c = new Canvas(b);
        textView.draw(c);
        return new BitmapDrawable(context.getResources(), b);

    }

    // stores the logged-in user and flushes queued push-notification backend tasks
    public static void handleLogin(Activity activity, String username) {
        // update DB to reflect logged-in state
        NotificationsDb.getInstance(activity).setLoggedInUsername(username);

        // The username is stored first, so it is already in the database when the queued
        // notifications are flushed.
        NotificationHandler notificationHandler = NotificationHandler.getInstance();
        notificationHandler.flushQueuedNotifications(activity);
    }

    public static void redirectToRegister(Activity activity) {
        Intent intent = new Intent(activity, Register.class);
        // These flags start Register as the root of a new task placed over the home screen, so
        // Back from it goes home. Finishing the current activity afterwards removes it from the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Multiplies by 1000 because Date takes milliseconds, so 1500 becomes 1,500,000 ms. A null
     * input gives null rather than the epoch.
     */
    public static Date secondsTimestampToDate(Long secondsTimestamp) {
        if (secondsTimestamp != null) {
            return new Date(secondsTimestamp * 1000);
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    public static void setBackground(final View view, final Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean); older devices use the
        // deprecated setBackgroundDrawable, which has the same effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            view.setBackgroundDrawable(drawable);

        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Copies the whole source through FileChannel.transferTo. FileOutputStream truncates an
     * existing destination before writing.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileInputStream is = new FileInputStream(sourceFile);
        FileOutputStream os;
        try {
            os = new FileOutputStream(destFile);
        } catch (IOException ex) {
            // If the destination cannot be opened, the already-open input is closed before the
            // exception is rethrown.
            is.close();
            throw ex;
        }

        FileChannel src = is.getChannel();
        FileChannel dst = os.getChannel();

        try {
            src.transferTo(0, src.size(), dst);

        } finally {
            // Channels and streams are closed whether or not the transfer throws.
            if (src != null) src.close();
            if (dst != null) dst.close();
            is.close();
            os.close();
        }
    }

    /**
     * The lux value is rounded first, so 39.6 becomes 40 and misses the auto band.
     */
    public static String findWhiteBalance(float unscaledLux, List<String> supportedWhiteBalances) {
        // NOTE: pick a white-balance mode matching the ambient light level if the camera
        // supports it, otherwise keep the default (auto) setting:
        String whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;
        int scaledLux = Math.round(unscaledLux);

        // Below 40 the result is auto whatever the camera supports. A band whose mode is
        // unsupported falls through to the next test: 55 lux without fluorescent support but with
        // incandescent gives incandescent, while 200 lux without daylight support keeps auto.
        if (scaledLux < 40) {
            whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO;

        } else if (scaledLux < 70 && supportedWhiteBalances.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
            whiteBalance = Camera.Parameters.WHITE_BALANCE_FLUORESCENT;

        } else if (scaledLux < 150 && supportedWhiteBalances.contains(Camera.Parameters.WHITE_BALANCE_INCANDESCENT)) {
            whiteBalance = Camera.Parameters.WHITE_BALANCE_INCANDESCENT;

        } else if (scaledLux >= 150 && supportedWhiteBalances.contains(Camera.Parameters.WHITE_BALANCE_DAYLIGHT)) {
            whiteBalance = Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
        }

        return whiteBalance;
    }

    /**
     * Checks camera ids from 0 upward with one reused CameraInfo and stops at the first
     * back-facing camera; a device reporting no cameras returns false.
     */
    public static boolean hasBackFacingCamera() {
        Camera.CameraInfo ci = new Camera.CameraInfo();
        boolean hasBackFacingCamera = false;
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                hasBackFacingCamera = true;
                break;
            }
        }

        return hasBackFacingCamera;
    }

    /**
     * Depth-first, with each child added before its own children. For a root R holding B and D,
     * where B holds C, the order is B, C, D; R itself is never added.
     */
    private static void addChildrenRecursive(Collection<View> found, final ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); ++i) {
            View child = viewGroup.getChildAt(i);
            found.add(child);

            if (child instanceof ViewGroup) {
                addChildrenRecursive(found, (ViewGroup)child);
            }
        }
    }

    /**
     * Returns a new mutable ArrayList, which is empty for a group with no children.
     */
    public static Collection<View> findAllChildren(final ViewGroup viewGroup) {
        Collection<View> found = Lists.newArrayList();
        addChildrenRecursive(found, viewGroup);
        return found;
    }

    /**
     * Runs the runnable once, on the next pre-draw pass, then unregisters the listener.
     */
    public static void setupOneTimePreDrawListener(final View view, final Runnable runnable) {
        final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        viewTreeObserver.addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // NOTE: run first to allow obtaining expanded dimensions,
                // in case dimensions change
                runnable.run();

                ViewTreeObserver currViewTreeObserver;
                // The observer captured at registration may no longer be alive, for example after
                // the view is reattached; removal then goes through the view's current observer.
                if (viewTreeObserver.isAlive()) {
                    currViewTreeObserver = viewTreeObserver;

                } else {
                    currViewTreeObserver = view.getViewTreeObserver();
                }

                currViewTreeObserver.removeOnPreDrawListener(this);

                // Returning true lets the pending draw go ahead.
                return true;
            }
        });
    }

    /**
     * Joins with commas and " and " before the last item: [a, b, c] gives "a, b and c", [a] gives
     * "a", and an empty collection gives "". Items follow the collection's iteration order.
     */
    public static String joinDisplayStrings(final Collection<String> strings) {
        List<String> stringsList = Lists.newArrayList(strings);
        int lastPos = stringsList.size() - 1;
        if (lastPos < 0) {
            return "";
        }
        StringBuilder display = new StringBuilder(Joiner.on(", ").join(stringsList.subList(0, lastPos)));
        // With a single item the comma join over the empty sublist is "", so " and " is added only
        // for two or more items.
        if (lastPos > 0) {
            display.append(" and ");
        }
        display.append(stringsList.get(lastPos));
        return display.toString();
    }

    /* Replaces any touch listener with one that leaves touch events unconsumed */
    public static void disableOnTouchListener(final View view) {
        // Replaces any existing touch listener; returning false leaves every event to the view's
        // own onTouchEvent.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                return false;
            }
        });
    }

    /* For preventing click events from propagating through to their parent views */
    public static void disableOnClickListener(final View view) {
        // setOnClickListener also makes the view clickable, so taps are consumed by the empty
        // handler instead of reaching the parent.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });
    }

    /**
     * Returns a Guava Stopwatch that is already running, ready for elapsed() to be read later.
     */
    public static Stopwatch createStartedStopwatch() {
        return Stopwatch.createStarted();
    }

    public static void showTextCenteredToast(final Context context, final int resourceId, final int duration) {
        TextView textView = new TextView(context);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setText(R.string.cant_connect);
        // The toast's text comes from resourceId, shown for the given duration.
        Toast toast = Toast.makeText(context, resourceId, duration);

        // Centres the message only when the toast's standard message view is found; otherwise the
        // toast is shown as built.
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if(v != null) {
            v.setGravity(Gravity.CENTER);
        }

        toast.show();
    }

    /**
     * Targets 2% of disk space, clamped to [min, max]; for example, 5 GB free gives about 100 MB
     * before clamping. StatFs on an unusable path throws IllegalArgumentException, which leaves
     * size at min.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long calculateDiskCacheSize(File root, long min, long max) {
        long size = min;

        try {
            StatFs statFs = new StatFs(root.getAbsolutePath());

            // Before API 18 only block counts are used, so that branch measures total space rather
            // than available space.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                long total = ((long) statFs.getBlockCount()) * statFs.getBlockSize();
                // Target 2% of the total space.
                size = total / 50;

            } else {
                long available = statFs.getAvailableBytes();
                // Target 2% of the available space.
                size = available / 50;
            }

        } catch (IllegalArgumentException ignored) {
        }
        // Bound inside min/max size for disk cache.
        return Math.max(Math.min(size, max), min);
    }

    /**
     * Takes the heap class in MB times 1 MiB, divides by 10, then caps the result at maxCacheSize.
     * For example, memoryClass 64 gives 67,108,864 / 10 = 6,710,886 bytes.
     */
    public static int calculateMemoryCacheSize(final Context context, int maxCacheSize) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        // The large memory class is used only when the manifest sets largeHeap and the API is at
        // least 11, where getLargeMemoryClass exists.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = am.getLargeMemoryClass();
        }

        // Target ~10% of available heap.
        int size = 1024 * 1024 * memoryClass / 10;
        return Math.min(size, maxCacheSize);
    }

    /**
     * Returns null when no network is active; both callers check for that.
     */
    private static NetworkInfo getActiveNetworkInfo(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnectedToInternet(final Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True only when the active network is both Wi-Fi and connected; a connected mobile network
     * gives false.
     */
    public static boolean isOnWifi(final Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }

    /**
     * Null, empty and whitespace-only captions become absent. Others are returned untrimmed, so "
     * hi " stays "  hi ".
     */
    public static Optional<String> sanitizeCaption(final String caption) {
        return caption == null ? Optional.<String>absent() :
                caption.trim().isEmpty() ? Optional.<String>absent() :
                Optional.of(caption);
    }

    public static void logSizes(final HootLogger logger, List<Camera.Size> sizes, String descriptor) {
        // A null list logs as "null". Otherwise each size is formatted as WIDTHxHEIGHT (for
        // example 640x480) when the string is built, with Locale.US keeping ASCII digits.
        List<String> sizeStrs = sizes == null ? null : Lists.transform(sizes, new Function<Camera.Size, String>() {
            @Override
            public String apply(final Camera.Size size) {
                return String.format(Locale.US, "%dx%d", size.width, size.height);
            }
        });

        logger.d("Supported " + descriptor + " sizes: " + sizeStrs);
    }

    /**
     * Scans every char below Character.MAX_VALUE and keeps those that are both ASCII-encodable and
     * letters, giving the 52 characters A–Z then a–z. The string is rebuilt on every call.
     */
    private static String allLetters() {
        // Collects every ASCII letter
        String letters = "";
        CharsetEncoder ce = Charset.forName("US-ASCII").newEncoder();
        for (char c = 0; c < Character.MAX_VALUE; ++c) {
            if (ce.canEncode(c) && Character.isLetter(c)) {
                letters += c;
            }
        }

        return letters;
    }

    private static String allDigits() {
        return "0123456789";
    }

    /**
     * Picks 6 characters uniformly from the 62 letters and digits with SecureRandom, which gives
     * 62^6 = 56,800,235,584 possible codes.
     */
    public static String generateShortLink() {
        String options = allLetters().concat(allDigits());
        SecureRandom rand = new SecureRandom();
        StringBuilder shortLink = new StringBuilder();
        for (int i = 0; i < 6; ++i) {
            int pos = rand.nextInt(options.length());
            shortLink.append(Character.toString(options.charAt(pos)));
        }

        return shortLink.toString();
    }

    public enum MediaType {
        PICTURE,
        VIDEO,
    }
}
