/*
 * Shows a live camera preview cropped to a square, takes a JPEG, turns it upright, crops it square
 * and uploads it as the user's image. onResume picks one of two SurfaceViews, back or front, and
 * registers a PreviewSurface on it. That callback opens the camera when the surface is created,
 * starts the preview when the surface changes, and releases the camera when the surface is
 * destroyed or the activity pauses. Which SurfaceView is visible is the shared state that decides
 * the active camera for capture, flash and rotation. A static map keeps each camera's flash mode
 * between activity instances.
 */
package com.eldevan.genesis.app.activity.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.user.UploadUserImageHandler;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TakeSquarePicture extends SherlockActivity {
    private static final HootLogger Log = HootLogger.forClass(TakeSquarePicture.class);

    /**
     * Sent with the upload; it matches the JPEG format savePhoto compresses into.
     */
    private static final String mImageMimeType = "image/jpeg";

    private SurfaceView mSurfaceViewBack;
    private SurfaceView mSurfaceViewFront;

    private PreviewSurface mPreviewSurfaceBack;
    private PreviewSurface mPreviewSurfaceFront;

    /**
     * Starts true, but configurePreviewSurfaces and setPreviewButtons overwrite it from surface
     * visibility, and toggleCamera flips it after switching.
     */
    private boolean isBackCamera = true;
    /**
     * Blocks a second capture while autofocus and takePicture are pending; it is cleared in the
     * picture callback or on each early return.
     */
    private boolean isTakingPhoto = false;
    /**
     * Read once in onCreate; when false the back SurfaceView and PreviewSurface stay null, which
     * is why the code null-checks them.
     */
    private boolean hasBackFacingCamera;

    /**
     * Compressed square JPEG filled by savePhoto; uploadProfilePicture requires it to be non-null.
     */
    private byte[] imageData;
    /**
     * Intent extra that chooses the default camera and whether confirm uploads; it stays null if
     * there is no intent.
     */
    private String origin;

    // camera Id => flash mode
    // This is an in-memory cache that keeps track of the flash mode state
    // during app lifetime
    private static Map<Integer, String> currentFlashModesByCameraId = Maps.newHashMap();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.take_square_picture);

        if (getIntent() != null) {
            origin = getIntent().getStringExtra(ActionableConversationsStream.REQUEST_ORIGIN_TAG);
        }

        // Cached so the flip button and back-surface setup don't query the hardware again on every
        // resume.
        hasBackFacingCamera = Utils.hasBackFacingCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Surfaces must be set up first, because setPreviewButtons derives isBackCamera from the
        // back surface's visibility.
        configurePreviewSurfaces();
        setDisplayAndButton();
        setPreviewButtons(false /* isPreview */);
    }

    /**
     * Configure the preview surface, including hiding the one we aren't using.
     */
    private void configurePreviewSurfaces() {
        mSurfaceViewFront = (SurfaceView) findViewById(R.id.surfaceViewFront);
        mSurfaceViewFront.setKeepScreenOn(true);
        mSurfaceViewFront.setVisibility(View.INVISIBLE);
        // Both surfaces start INVISIBLE and only the chosen one is shown below, so only its
        // PreviewSurface receives surface callbacks and opens a camera.
        mPreviewSurfaceFront = new PreviewSurface(mSurfaceViewFront, Camera.CameraInfo.CAMERA_FACING_FRONT);

        if (hasBackFacingCamera) {
            // Callers from the three profile-related screens start on the front camera; any other
            // origin, including null, starts on the back camera.
            isBackCamera =
                    !ViewSettings.TAG.equals(origin) &&
                            !ProfileFragment.TAG.equals(origin) &&
                            !UserFragment.TAG.equals(origin);

            mSurfaceViewBack = (SurfaceView) findViewById(R.id.surfaceViewBack);
            mSurfaceViewBack.setKeepScreenOn(true);
            mSurfaceViewBack.setVisibility(View.INVISIBLE);
            mPreviewSurfaceBack = new PreviewSurface(mSurfaceViewBack, Camera.CameraInfo.CAMERA_FACING_BACK);
        } else {
            isBackCamera = false;
        }

        if (isBackCamera) {
            mSurfaceViewBack.setVisibility(View.VISIBLE);
            // Adding the callback before making the view visible ensures surfaceCreated reaches
            // this PreviewSurface when the surface first appears.
            mSurfaceViewBack.getHolder().addCallback(mPreviewSurfaceBack);
        } else {
            mSurfaceViewFront.setVisibility(View.VISIBLE);
            mSurfaceViewFront.getHolder().addCallback(mPreviewSurfaceFront);
        }
    }

    /**
     * Sizes the cover below the square preview and places the buttons on it. It is posted so the
     * layout has been measured first. The layout width is the side of the square. For a 1080x1920
     * layout the cover is 840 px tall at y=1080, and a 160 px center button sits at y = 1080 + 420
     * - 80 = 1420.
     */
    private void setDisplayAndButton() {
        final RelativeLayout entireLayout = (RelativeLayout) findViewById(R.id.entireLayout);
        entireLayout.post(new Runnable() {
            @Override
            public void run() {
                int newImageWidth = entireLayout.getWidth();
                int layoutHeight = entireLayout.getHeight();

                View previewCover = findViewById(R.id.previewCover);
                Button centerButton = (Button) findViewById(R.id.centerButton);

                int yPixelsLeft = layoutHeight - newImageWidth;

                RelativeLayout.LayoutParams rParams =
                        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, yPixelsLeft);
                previewCover.setLayoutParams(rParams);
                previewCover.setY(newImageWidth);

                // Integer division, so odd sizes lose half a pixel when centring; the progress bar
                // shares this Y so it replaces the center button while uploading.
                float buttonY = newImageWidth + (yPixelsLeft / 2 - centerButton.getHeight() / 2);
                centerButton.setY(buttonY);

                View progressBar = findViewById(R.id.progress_bar);
                progressBar.setY(buttonY);

                ImageButton flashToggle = (ImageButton) findViewById(R.id.flash_toggle);
                ImageButton cameraFlip = (ImageButton) findViewById(R.id.camera_flip);

                int padding = Utils.convertDpToPixel(5f, TakeSquarePicture.this);


                // The flash toggle sits half its own height below the cover's top edge and half
                // its width from the left, both pulled in by 5 dp.
                flashToggle.setY(previewCover.getY() + (flashToggle.getHeight() / 2) - padding);
                flashToggle.setX(flashToggle.getWidth() / 2 - padding);

                cameraFlip.setY(previewCover.getY() + (cameraFlip.getHeight() / 2) - padding);
                // The flip button mirrors the flash toggle at the right edge: 1.5 widths in from
                // the square's width, plus the same padding.
                cameraFlip.setX(newImageWidth - Math.round(cameraFlip.getWidth() * 1.5) + padding);
            }
        });
    }

    /**
     * Switches the controls between capture mode (camera icon, flip shown) and review mode after a
     * shot (refresh icon, cancel and confirm shown). The center button's touch listener is
     * replaced to match the mode.
     */
    private void setPreviewButtons(boolean isPreview) {
        // Re-derives the active camera from the visible surface, so callers like
        // refreshButtonPressed see the camera actually on screen.
        isBackCamera = mSurfaceViewBack != null && mSurfaceViewBack.getVisibility() == View.VISIBLE;

        final Button cancel = (Button) findViewById(R.id.cancelButton);
        final Button confirm = (Button) findViewById(R.id.confirmButton);
        final Button center = (Button) findViewById(R.id.centerButton);
        ImageButton flashButton = (ImageButton) findViewById(R.id.flash_toggle);
        final ImageButton cameraFlip = (ImageButton) findViewById(R.id.camera_flip);

        if (isPreview) {
            cancel.setVisibility(View.VISIBLE);
            confirm.setVisibility(View.VISIBLE);

            flashButton.setVisibility(View.INVISIBLE);
            cameraFlip.setVisibility(View.INVISIBLE);

            center.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_refresh_white, 0, 0, 0);
            // ACTION_DOWN only shows the pressed look and the action runs on ACTION_UP; returning
            // true consumes DOWN, which Android needs in order to deliver the later UP.
            center.setOnTouchListener(new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Utils.setBackground(center,
                                    getResources().getDrawable(R.drawable.round_button_selected));
                            center.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_refresh_black,
                                    0, 0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            refreshButtonPressed();
                            break;
                    }
                    return true;
                }
            });
        } else {
            cancel.setVisibility(View.INVISIBLE);
            confirm.setVisibility(View.INVISIBLE);
            center.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_camera_white, 0, 0, 0);
            center.setOnTouchListener(new View.OnTouchListener() {
                @SuppressWarnings("deprecation")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            Utils.setBackground(center,
                                    getResources().getDrawable(R.drawable.round_button_selected));
                            center.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_camera_black, 0, 0, 0);
                            break;
                        case MotionEvent.ACTION_UP:
                            photoButtonPressed();
                            break;
                    }
                    return true;
                }
            });

            // Without a back camera there is nothing to flip to, so the button is GONE.
            cameraFlip.setVisibility(hasBackFacingCamera ? View.VISIBLE : View.GONE);
        }

        //noinspection deprecation
        Utils.setBackground(center, getResources().getDrawable(R.drawable.round_button_selector));

        // Cancel and confirm are laid out relative to the cover, so this depends on
        // setDisplayAndButton having sized it.
        View previewCover = findViewById(R.id.previewCover);

        // Both are centred vertically in the cover, then nudged down 6 px.
        cancel.setY(previewCover.getY() + (previewCover.getHeight() / 2 - cancel.getHeight() / 2) + 6);
        confirm.setY(previewCover.getY() + (previewCover.getHeight() / 2 - confirm.getHeight() / 2) + 6);

        // Width of each strip beside the center button. With a 1080 px cover and a 200 px button
        // it is 440, so cancel is centred at x=220 and confirm at x=860.
        int portionSize = (previewCover.getWidth() - center.getWidth()) / 2;

        cancel.setX((portionSize / 2) - cancel.getWidth() / 2);
        confirm.setX(previewCover.getWidth() - (portionSize / 2) - confirm.getWidth() / 2);
    }

    public void toggleFlash(View view) {
        PreviewSurface surface = getVisiblePreviewSurface();
        // Flips the flash mode on the active camera, then redraws the icon from the camera's new
        // mode.
        surface.toggleFlash();

        configFlashButton();
    }

    /**
     * The flip button is GONE when there is no back camera, so this only runs on devices that have
     * one.
     */
    public void toggleCamera(View view) {
        if (isBackCamera) {
            useFrontCamera();
        } else {
            useBackCamera();
        }

        // Flipped after switching, because useFrontCamera and useBackCamera branch on surface
        // visibility rather than on this flag.
        isBackCamera = !isBackCamera;
    }

    /**
     * If the front surface is already showing, as after a capture, it just restarts the stopped
     * preview. Otherwise it hides the back surface, whose surface is then destroyed and its camera
     * released. Showing the front surface triggers surfaceCreated and surfaceChanged, which open
     * the camera and start the preview.
     */
    private void useFrontCamera() {
        Log.d("using front-facing camera");

        if (mSurfaceViewFront.getVisibility() == View.VISIBLE) {
            final Camera camera = mPreviewSurfaceFront.getCamera();
            // getCamera may wait up to five seconds and finish the activity on timeout, returning
            // null.
            if (camera == null) {
                return;
            }

            camera.startPreview();
        } else {
            mSurfaceViewBack.setVisibility(View.INVISIBLE);
            mSurfaceViewFront.getHolder().addCallback(mPreviewSurfaceFront);
            mSurfaceViewFront.setVisibility(View.VISIBLE);
        }

        // For a newly shown surface the camera may not be open yet, in which case this does
        // nothing and surfaceChanged configures the button later.
        configFlashButton();
    }

    /**
     * Mirror of useFrontCamera for the back surface.
     */
    private void useBackCamera() {
        Log.d("using back-facing camera");

        if (mSurfaceViewBack.getVisibility() == View.VISIBLE) {
            final Camera camera = mPreviewSurfaceBack.getCamera();
            if (camera == null) {
                return;
            }

            camera.startPreview();
        } else {
            mSurfaceViewFront.setVisibility(View.INVISIBLE);
            mSurfaceViewBack.getHolder().addCallback(mPreviewSurfaceBack);
            mSurfaceViewBack.setVisibility(View.VISIBLE);
        }

        configFlashButton();
    }

    /**
     * Shows the flash toggle only if the active camera supports FLASH_MODE_ON. The icon shows the
     * flash as off only for FLASH_MODE_OFF; any other mode shows the on icon.
     */
    private void configFlashButton() {
        final Camera currentCamera = getVisiblePreviewSurface().mCamera;
        if (currentCamera != null) {
            ImageButton flashButton = (ImageButton) findViewById(R.id.flash_toggle);
            List<String> supportedFlashModes = currentCamera.getParameters().getSupportedFlashModes();

            // getSupportedFlashModes returns null on cameras without flash, so that case also
            // hides the button.
            if (supportedFlashModes != null && (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON))) {
                String flashMode = currentCamera.getParameters().getFlashMode();
                if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                    flashButton.setImageDrawable(TakeSquarePicture.this.getResources().getDrawable(
                            R.drawable.ic_action_camera_flash_no_white));
                } else {
                    flashButton.setImageDrawable(TakeSquarePicture.this.getResources().getDrawable(
                            R.drawable.ic_action_camera_flash_white));
                }

                flashButton.setVisibility(View.VISIBLE);
            } else {
                flashButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Visibility is the source of truth: back is checked first, and if neither surface is visible
     * it throws, as it would after onPause hides both.
     */
    private PreviewSurface getVisiblePreviewSurface() {
        final PreviewSurface surface;

        if (mSurfaceViewBack != null && mSurfaceViewBack.getVisibility() == View.VISIBLE) {
            surface = mPreviewSurfaceBack;
        } else if (mSurfaceViewFront.getVisibility() == View.VISIBLE) {
            surface = mPreviewSurfaceFront;
        } else {
            throw new RuntimeException("No SurfaceViews are visible...?");
        }

        return surface;
    }

    private void cleanupCameras() {
        // The back PreviewSurface is null on devices without a back camera.
        for (PreviewSurface previewSurface : Arrays.asList(mPreviewSurfaceBack, mPreviewSurfaceFront)) {
            if (previewSurface != null) {
                previewSurface.cleanupCamera();
            }
        }
    }

    /**
     * Runs autofocus, then takePicture, then savePhoto, then switches to review mode, all on
     * camera callbacks; isTakingPhoto ignores presses until the JPEG arrives.
     */
    private void photoButtonPressed() {
        if (!isTakingPhoto) {
            isTakingPhoto = true;

            final PreviewSurface previewSurface = getVisiblePreviewSurface();
            // cameraReady becomes true only after surfaceChanged has started the preview, so
            // presses before that do nothing.
            if (!previewSurface.isCameraReady()) {
                isTakingPhoto = false;
                return;
            }

            final Camera camera = previewSurface.getCamera();
            if (camera == null) {
                isTakingPhoto = false;
                return;
            }

            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // The picture is taken whether or not focus succeeded; only the JPEG callback
                    // is supplied.
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, final Camera camera) {
                            Log.d(String.format("CAPTURED %d bytes of data!", data.length));
                            // The preview stays stopped while reviewing; refresh restarts it
                            // through useBackCamera or useFrontCamera.
                            camera.stopPreview();
                            savePhoto(data, camera.getParameters());
                            setPreviewButtons(true /* isPreview */);

                            isTakingPhoto = false;
                        }
                    });
                }
            });

        }
    }

    /**
     * setPreviewButtons runs first so isBackCamera matches the visible surface; that surface is
     * still visible, so the call below only restarts its preview.
     */
    private void refreshButtonPressed() {
        setPreviewButtons(false /* isPreview */);

        if (isBackCamera) {
            useBackCamera();
        } else {
            useFrontCamera();
        }
    }

    public void cancelButtonPressed(View view) {
        // Finishes without setting a result, so the caller gets the default result.
        finish();
    }

    public void confirmButtonPressed(View view) {
        // Only the three profile-related origins upload; any other origin throws here.
        if (ViewSettings.TAG.equals(origin) ||
                ProfileFragment.TAG.equals(origin) ||
                UserFragment.TAG.equals(origin)) {
            uploadProfilePicture();
        } else {
            throw new RuntimeException("Where'd we come from? " + origin);
        }
    }

    /**
     * Decodes the JPEG, turns it upright, crops it to a square and re-encodes it at quality 95
     * into imageData. The preview size, not the picture size, supplies the aspect ratio for
     * cropping.
     */
    private void savePhoto(byte[] data, Camera.Parameters cameraParameters) {
        Bitmap bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        bitmapImage = rotateBitmap(bitmapImage);

        bitmapImage = cropBitmap(bitmapImage, cameraParameters.getPreviewSize());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final int JPEG_QUALITY = 95;
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos);
        imageData = baos.toByteArray();
    }

    /**
     * Turns the landscape sensor frame into portrait: 90 degrees for the back camera, 270 for the
     * front. A 640x480 frame becomes 480x640.
     */
    private Bitmap rotateBitmap(Bitmap bmp) {
        Matrix matrix = new Matrix();

        int cameraDirection = getVisiblePreviewSurface().getCameraDirection();
        if (cameraDirection == Camera.CameraInfo.CAMERA_FACING_BACK) {
            matrix.postRotate(90);
        } else {
            matrix.postRotate(270);
        }

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    /**
     * Crops a portrait bitmap to a width-by-width square. Both ratios compare the long side to the
     * short side. For a 480x720 bitmap and a 640x480 preview, 1.5 exceeds about 1.333, so about 80
     * extra rows start the crop near y=40. Otherwise the crop starts at the top.
     */
    private static Bitmap cropBitmap(Bitmap bmp, Camera.Size previewSize) {
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        // Throws IllegalArgumentException for a landscape bitmap, which rotateBitmap is relied on
        // to prevent.
        Preconditions.checkArgument(bmpHeight >= bmpWidth, "Bitmap height must be >= width!");

        final int x = 0;
        final int y = 0;

        float aspectRatio;

        // previewWidth > previewHeight for landscape
        aspectRatio = (float) previewSize.width / (float) previewSize.height;

        final float bmpAspectRatio = (float) bmpHeight / (float) bmpWidth;
        if (bmpAspectRatio > aspectRatio &&
                bmpWidth >= previewSize.height &&
                bmpHeight >= previewSize.width) {
            // The image is too tall.  Centre crop
            int numExtraYPixels = (int) ((bmpAspectRatio - aspectRatio) * bmpWidth);

            return Bitmap.createBitmap(bmp, x, numExtraYPixels / 2, bmpWidth, bmpWidth);
        } else {
            return Bitmap.createBitmap(bmp, x, y, bmpWidth, bmpWidth);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cameras are released first; hiding both surfaces then lets configurePreviewSurfaces in
        // onResume show exactly one again.
        cleanupCameras();

        mSurfaceViewFront.setVisibility(View.INVISIBLE);
        if (mSurfaceViewBack != null) {
            mSurfaceViewBack.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Owns one camera for one SurfaceView and ties its opening, preview and release to that
     * surface's lifecycle callbacks.
     */
    private class PreviewSurface implements SurfaceHolder.Callback {
        private Camera mCamera = null;

        /**
         * Opened by openCamera; getCamera waits on it so callers don't read mCamera before it is
         * set.
         */
        private final ConditionVariable mCameraOpened = new ConditionVariable();
        /**
         * -1 until a camera opens; it is also the key into the static flash-mode map.
         */
        private int mCameraId = -1;
        private boolean cameraReady = false;

        private final int mCameraDirection;

        private SurfaceView mSurfaceView = null;

        public PreviewSurface(SurfaceView surfaceView, int cameraDirection) {
            mCameraDirection = cameraDirection;
            mSurfaceView = surfaceView;
        }

        public boolean isCameraReady() {
            return cameraReady;
        }

        /**
         * Blocks the calling thread up to five seconds for the camera to open. On timeout it logs,
         * shows a toast, finishes the activity and returns null.
         */
        public Camera getCamera() {
            final Camera camera;
            if (!mCameraOpened.block(TimeUnit.SECONDS.toMillis(5))) {
                finishOnCameraFailure("open_timeout");
                camera = null;
            } else {
                camera = mCamera;
            }

            return camera;
        }

        public int getCameraDirection() {
            return mCameraDirection;
        }

        /**
         * OFF becomes ON and any other mode becomes OFF. The choice is stored per camera id so
         * surfaceCreated restores it on reopen. mCamera must be open.
         */
        public void toggleFlash() {
            Camera.Parameters parameters = mCamera.getParameters();
            String flashMode = parameters.getFlashMode();

            String newFlashMode;
            if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
                newFlashMode = Camera.Parameters.FLASH_MODE_ON;
            } else {
                newFlashMode = Camera.Parameters.FLASH_MODE_OFF;
            }

            parameters.setFlashMode(newFlashMode);

            currentFlashModesByCameraId.put(mCameraId, newFlashMode);

            mCamera.setParameters(parameters);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // mCamera is null if opening failed in surfaceCreated, in which case the preview is
            // never started and cameraReady stays false.
            if (mCamera != null) {
                mCamera.startPreview();

                cameraReady = true;

                configFlashButton();
            }
        }

        /**
         * Change the picture and preview size of the camera to approximately what we want.
         */
        private void setPictureAndPreviewSize(Camera.Parameters parameters, final int targetWidth) {
            // Picture and preview sizes are both chosen by width closest to the target, and each
            // is set only when it differs from the current size.
            List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
            Utils.logSizes(Log, pictureSizes, "picture");
            Camera.Size optimal = getOptimalSize(pictureSizes, targetWidth);
            if (optimal != null && !parameters.getPictureSize().equals(optimal)) {
                parameters.setPictureSize(optimal.width, optimal.height);
            }

            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            Utils.logSizes(Log, previewSizes, "preview");
            optimal = getOptimalSize(previewSizes, targetWidth);
            if (optimal != null && !parameters.getPreviewSize().equals(optimal)) {
                parameters.setPreviewSize(optimal.width, optimal.height);
            }

        }

        /**
         * Returns null for a null or empty list. Otherwise it sorts a copy so sizes at least as
         * wide as the target come before narrower ones, then by distance. For target 480 and
         * widths 320, 640 and 800, the order is 640, 800, 320, so 640 is chosen.
         */
        private Camera.Size getOptimalSize(List<Camera.Size> sizes, final int targetWidth) {
            Camera.Size optimalSize = null;

            if (sizes != null && !sizes.isEmpty()) {
                // Copied so sorting never reorders the list the camera parameters returned.
                List<Camera.Size> localSizes = Lists.newArrayList(sizes);

                Collections.sort(localSizes, new Comparator<Camera.Size>() {

                    private int getTargetWidthDiff(Camera.Size size) {
                        return size.width - targetWidth;
                    }

                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        final int lhsTargetWidthDiff = getTargetWidthDiff(lhs);
                        final int rhsTargetWidthDiff = getTargetWidthDiff(rhs);

                        if (lhsTargetWidthDiff < 0 && rhsTargetWidthDiff > 0) {
                            return 1;
                        } else if (rhsTargetWidthDiff < 0 && lhsTargetWidthDiff > 0) {
                            return -1;
                        }

                        return Integer.valueOf(Math.abs(lhsTargetWidthDiff))
                                .compareTo(Math.abs(rhsTargetWidthDiff));
                    }
                });

                optimalSize = localSizes.get(0);
            }

            return optimalSize;
        }

        /**
         * Stops and releases the camera and unregisters this callback, so the surface no longer
         * reports to it. A second call finds mCamera null and only logs.
         */
        public void cleanupCamera() {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;

                mSurfaceView.getHolder().removeCallback(this);

                cameraReady = false;

                Log.d("Camera cleaned up!");
            } else {
                Log.d("Skipped cleanup...");
            }
        }

        /**
         * Opens the first camera facing mCameraDirection. If opening one fails, it logs and tries
         * the next match. It returns false, logging couldnt_find_camera, when no match opened.
         */
        private boolean openCamera() {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, cameraInfo);
                Log.d("Checking camera " + i);
                if (cameraInfo.facing == mCameraDirection) {
                    try {
                        mCamera = Camera.open(i);
                        mCameraId = i;
                        Utils.setCameraDisplayOrientation(TakeSquarePicture.this, Optional.<Integer>absent(),
                                mCameraId, mCamera);
                        // Releases any thread waiting in getCamera.
                        mCameraOpened.open();
                        return true;
                    } catch (RuntimeException e) {
                        logCameraFailure("failed_to_open_camera");
                    }
                }
            }

            logCameraFailure("couldnt_find_camera." + mCameraDirection);
            return false;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, acquire the camera if needed and tell it where
            // to draw.
            if (mCamera == null && !openCamera()) {
                // Opening failed, so the activity is closed with a toast rather than left showing
                // a blank preview.
                finishOnCameraFailure("couldnt_open_camera");
                return;
            }

            try {
                // If binding the preview fails, the camera is released here and the activity
                // finishes.
                mCamera.setPreviewDisplay(holder);
            } catch (IOException exception) {
                Log.e("IOException " + exception.getLocalizedMessage());
                mCamera.release();
                mCamera = null;

                finishOnCameraFailure("couldnt_set_preview_display");
                return;
            }

            Camera.Parameters parameters = mCamera.getParameters();

            // Target width in pixels for both picture and preview size selection.
            final int width = 480;
            setPictureAndPreviewSize(parameters, width);

            Camera.Size previewSize = parameters.getPreviewSize();
            float previewCameraAspectRatio = (float) previewSize.width / (float) previewSize.height;

            // Configure the layout to fix the aspect ratio of the surface views and fix it in place
            ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
            // The preview is landscape, so height = view width x (width/height) keeps the portrait
            // preview undistorted. For a 1080 px view and a 640x480 preview that is 1440 px, and
            // the cover hides everything below the top square.
            layoutParams.height = (int) (mSurfaceView.getWidth() * previewCameraAspectRatio);
            mSurfaceView.setLayoutParams(layoutParams);

            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto focus is needed for the autoFocus call in photoButtonPressed.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                if (!Camera.Parameters.FOCUS_MODE_AUTO.equals(parameters.getFocusMode())) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }

            // The camera encodes at quality 95, and savePhoto re-encodes the cropped bitmap at the
            // same quality.
            parameters.setJpegQuality(95);

            // The first open of each camera id in this process defaults to flash off; later opens
            // reuse the last mode set by toggleFlash.
            if (!currentFlashModesByCameraId.containsKey(mCameraId)) {
                currentFlashModesByCameraId.put(mCameraId, Camera.Parameters.FLASH_MODE_OFF);
            }

            List<String> flashModes = parameters.getSupportedFlashModes();
            // Flash is applied only when the camera reports flash modes.
            if (flashModes != null) {
                parameters.setFlashMode(currentFlashModesByCameraId.get(mCameraId));
            }

            mCamera.setParameters(parameters);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Destroying the surface, for example when its view is hidden by a camera switch,
            // releases that camera.
            cleanupCamera();
        }
    }

    /**
     * Records a stats counter tagged with this class and a camera_fail reason, and logs the same
     * reason.
     */
    private void logCameraFailure(final String statsReason) {
        Stats.Counter(this, Utils.makeStatsLine(TakeSquarePicture.class, "camera_fail." + statsReason));
        Log.e("Camera failure.  Reason: " + statsReason);
    }

    /**
     * Logs the failure, shows a short centred toast and closes the activity.
     */
    private void finishOnCameraFailure(final String statsReason) {
        logCameraFailure(statsReason);
        Utils.showTextCenteredToast(this, R.string.camera_fail, Toast.LENGTH_SHORT);
        finish();
    }

    /**
     * Requires imageData, throwing NullPointerException otherwise. The buttons are disabled and
     * hidden while the upload runs. On errors they are restored with a toast. On success the
     * activity returns RESULT_OK and finishes.
     */
    private void uploadProfilePicture() {
        Preconditions.checkNotNull(imageData);

        final View progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        final Button confirmButton = ((Button) findViewById(R.id.confirmButton));
        confirmButton.setEnabled(false);
        confirmButton.setVisibility(View.INVISIBLE);

        final Button centerButton = ((Button) findViewById(R.id.centerButton));
        centerButton.setEnabled(false);
        centerButton.setVisibility(View.INVISIBLE);

        final Button cancelButton = ((Button) findViewById(R.id.cancelButton));
        cancelButton.setEnabled(false);
        cancelButton.setVisibility(View.INVISIBLE);

        HootApiClient.uploadUserImage(this, imageData, mImageMimeType, new UploadUserImageHandler() {
            @Override
            public void handleErrors(EnumSet<UploadUserImageError> errors) {
                progressBar.setVisibility(View.INVISIBLE);

                confirmButton.setEnabled(true);
                confirmButton.setVisibility(View.VISIBLE);

                centerButton.setEnabled(true);
                centerButton.setVisibility(View.VISIBLE);

                cancelButton.setEnabled(true);
                cancelButton.setVisibility(View.VISIBLE);
                Toast.makeText(TakeSquarePicture.this,
                        getResources().getString(R.string.unknown_errors),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void handleSuccess() {
                progressBar.setVisibility(View.INVISIBLE);

                // The buttons are re-enabled but stay hidden, since the activity finishes right
                // after.
                confirmButton.setEnabled(true);
                centerButton.setEnabled(true);
                cancelButton.setEnabled(true);

                Toast.makeText(TakeSquarePicture.this,
                        getResources().getString(R.string.profileimg_success),
                        Toast.LENGTH_LONG)
                        .show();

                // success
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void handleUnknownException(Throwable ex) {
                // Unexpected upload failures restore the buttons and show the unknown-error toast.
                handleErrors(EnumSet.of(UploadUserImageError.UNKNOWN));
            }
        });
    }

}
