/*
 * Drives sign-up, log-in, password reset, settings, logout and profile-picture flows under
 * Robolectric as a user would: helpers type into views and click, then follow waits for the next
 * started activity and builds it from that intent. Host.idleUntil runs the main looper until a
 * condition holds, which is how every wait for a reply, toast or dialog is done;
 * idleWithClockUntil also moves the clock. The Accounts helpers create accounts and check logins
 * apart from the screens, returning "ok" or the error set as text. Setting server.failStatus to a
 * status and back to 0 brackets the steps that must see a failed reply.
 */
package com.eldevan.genesis.app;

import static com.eldevan.genesis.app.host.Accounts.accountInfo;
import static com.eldevan.genesis.app.host.Accounts.createAccount;
import static com.eldevan.genesis.app.host.Accounts.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.eldevan.genesis.app.activity.main.ChangePassword;
import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.activity.main.OnboardingSplash;
import com.eldevan.genesis.app.activity.main.Register;
import com.eldevan.genesis.app.activity.main.ResetPassword;
import com.eldevan.genesis.app.activity.main.TakeSquarePicture;
import com.eldevan.genesis.app.activity.main.ViewSettings;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.account.PasswordResetHandler;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.db.QueuedApiCallDb;
import com.eldevan.genesis.app.db.ResponseCacheDb;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.eldevan.genesis.app.storage.FileStash;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Callable;

/** The account jobs as a user runs them, from the launcher, through the app's screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends ServerTest {

    /**
     * The application context, used wherever the app's own static helpers and databases are
     * queried directly.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void signUpKeepsSessionAndGreetsUser() throws Exception {
        Register register = openRegister();
        // The typed username is mixed case, while the greeting checked below is expected to show
        // it lower-cased.
        fill(register, "Alice", "alice@example.com", "secret");
        register.findViewById(R.id.signup_button).performClick();

        // The splash is not assumed to open synchronously; follow polls until its start appears.
        Activity splash = follow(OnboardingSplash.class);
        assertEquals("Hi alice! Find your friends.", text(splash, R.id.hootini_head_text));
        assertTrue(HootApiClient.isLoggedIn(app));
        assertEquals("alice@example.com", accountInfo().getEmail());
    }

    @Test
    public void signUpWithTakenUsernameShowsUnavailable() throws Exception {
        Register register = openRegister();
        // openRegister has already delivered the started services, the same step other tests take
        // with Accounts.registerDevice before creating an account outside the screens.
        assertEquals("ok", createAccount("alice", "secret"));
        // This differs from the existing username only by case, and the test expects it to be
        // refused as taken.
        fill(register, "ALICE", "other@example.com", "secret");
        register.findViewById(R.id.signup_button).performClick();

        // Reads the progress dialog only after its text stops being the signing-up wait message,
        // so the reply's message is what gets compared.
        assertEquals(register.getString(R.string.username_unavailable), dialogMessage(register, R.string.signing_up));
    }

    @Test
    public void logInByUsernameAndByEmailOpensConversations() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        logIn(register, "alice", "secret");
        HootController controller = follow(HootController.class);
        // After log-in the pager is expected on index 1, its second page.
        assertEquals(1, ((ViewPager) controller.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(HootApiClient.isLoggedIn(app));

        // Register again, as logging out opens it, and by e-mail this time.
        register = Robolectric.buildActivity(Register.class).setup().get();
        // Setting up Register on its own is expected to end the session, so the second log-in
        // below starts logged out.
        assertFalse(HootApiClient.isLoggedIn(app));
        logIn(register, "alice@example.com", "secret");
        follow(HootController.class);
        assertEquals("alice", accountInfo().getUsername());
    }

    @Test
    public void logInFromPasswordKeyboardAction() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        // Register opens in sign-up mode here, so one click on the helper text shows the log-in
        // form; logIn checks the mode first instead.
        register.findViewById(R.id.helper_text).performClick();
        type(register, R.id.username, "alice");
        type(register, R.id.password, "secret");
        ((TextView) register.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // The Done action on the password field is expected to submit the log-in just as the
        // button does.
        follow(HootController.class);
        assertTrue(HootApiClient.isLoggedIn(app));
    }

    @Test
    public void failedLogInEnablesLogInAgainAfterDialogCancelledAndModeSwitched() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        logIn(register, "alice", "wrong");
        View login = register.findViewById(R.id.login_button);
        // The log-in button stays disabled while the failed attempt is still being reported.
        assertFalse(login.isEnabled());
        // Cancelling the dialog and switching to sign-up mode before the failure arrives is what
        // the wait below must survive.
        ShadowDialog.getLatestDialog().cancel();
        register.findViewById(R.id.helper_text).performClick();

        // The failure arrives in sign-up mode; the log-in button is enabled after the message's time.
        idleWithClockUntil(login::isEnabled);
        // Back to log-in mode; logIn then finds the button visible and leaves the mode alone.
        register.findViewById(R.id.helper_text).performClick();
        logIn(register, "alice", "secret");
        follow(HootController.class);
    }

    @Test
    public void wrongPasswordShowsFailureAndForgotPassword() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        logIn(register, "alice", "wrong");

        // The wrong password must produce the first log-in failure message, after the logging-in
        // wait text clears.
        assertEquals(register.getString(R.string.login_failure_1), dialogMessage(register, R.string.logging_in));
        assertEquals(View.VISIBLE, register.findViewById(R.id.forgot_password_button).getVisibility());
        assertFalse(HootApiClient.isLoggedIn(app));
    }

    @Test
    public void loginAnsweredWithResetTokenOpensChangePassword() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        // The reset token is the link's "t" query parameter; passing it as the password is the
        // case under test.
        String token = Uri.parse(resetLink("alice")).getQueryParameter("t");
        logIn(register, "alice", token);

        ChangePassword change = follow(ChangePassword.class);
        // Register is expected to finish once the reply sends the user on to ChangePassword.
        assertTrue(register.isFinishing());
        assertEquals("New password for alice:", text(change, R.id.change_password_text));
        type(change, R.id.new_password, "fresh");
        change.findViewById(R.id.change_password_button).performClick();
        follow(HootController.class);
        // The direct check returns "ok" only if the new password now works.
        assertEquals("ok", login("alice", "fresh"));
    }

    @Test
    public void forgotPasswordSendsResetAndReturnsToLogIn() throws Exception {
        Register register = openRegister();
        assertEquals("ok", createAccount("alice", "secret"));
        logIn(register, "alice", "wrong");
        // The forgot-password button appears only once the failed reply has been handled, so the
        // click must wait for it.
        Host.idleUntil(() -> register.findViewById(R.id.forgot_password_button).getVisibility() == View.VISIBLE);
        register.findViewById(R.id.forgot_password_button).performClick();

        ResetPassword reset = follow(ResetPassword.class);
        // ResetPassword opens with the identifier already typed at log-in.
        assertEquals("alice", text(reset, R.id.user_identifier));
        // A lone space counts as no identifier.
        type(reset, R.id.user_identifier, " ");
        reset.findViewById(R.id.reset_password_button).performClick();
        // The message is read at once, with no wait, so the refusal must come before any server
        // round trip.
        assertEquals(reset.getString(R.string.no_identifier), dialogMessage());

        type(reset, R.id.user_identifier, "alice@example.com");
        server.failStatus = 501;  // a status the app has no handling of its own for
        reset.findViewById(R.id.reset_password_button).performClick();
        // With the server answering the unhandled status, the generic unknown-errors toast is
        // expected.
        Host.idleUntil(() -> reset.getString(R.string.unknown_errors).equals(ShadowToast.getTextOfLatestToast()));
        // Zero restores normal answers for the retry.
        server.failStatus = 0;
        reset.findViewById(R.id.reset_password_button).performClick();
        Host.idleUntil(() -> reset.findViewById(R.id.email_sent).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, reset.findViewById(R.id.check_email_button).getVisibility());
        // Exactly one mail sent: the failed attempt must not have sent one.
        assertEquals(1, server.store.outbox.size());

        reset.findViewById(R.id.check_email_button).performClick();
        Register back = follow(Register.class);
        // Register comes back in log-in mode with the e-mail address prefilled as the username and
        // the e-mail field hidden.
        assertEquals("alice@example.com", text(back, R.id.username));
        assertEquals(View.VISIBLE, back.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, back.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void resetLinkSetsNewPasswordAndLogsIn() throws Exception {
        // No Register screen is opened in this test, so the device is registered directly before
        // creating the account.
        Accounts.registerDevice();
        assertEquals("ok", createAccount("alice", "secret"));
        String link = resetLink("alice");

        // The regex removes everything from the first "&t=" to the end, leaving a link without its
        // token; ChangePassword is expected to send such a link to ResetPassword with the
        // invalid-link toast.
        openLink(link.replaceFirst("&t=.*", ""));
        follow(ResetPassword.class);
        assertEquals(app.getString(R.string.invalid_reset_link), ShadowToast.getTextOfLatestToast());

        // The full link opens ChangePassword directly, with no log-in first.
        ChangePassword change = openLink(link);
        type(change, R.id.new_password, "fresh");
        change.findViewById(R.id.change_password_button).performClick();
        follow(HootController.class);
        assertTrue(HootApiClient.isLoggedIn(app));
        // The old password must now fail with exactly INVALID_LOGIN, compared as the set's text.
        assertEquals(EnumSet.of(LoginHandler.LoginError.INVALID_LOGIN).toString(), login("alice", "secret"));
        assertEquals("ok", login("alice", "fresh"));
    }

    @Test
    public void changePasswordAnsweredWhilePaused() throws Exception {
        Accounts.registerDevice();
        assertEquals("ok", createAccount("alice", "secret"));
        // setup runs create, start and resume, so the activity is fully shown before typing.
        ActivityController<ChangePassword> controller = Robolectric.buildActivity(ChangePassword.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(resetLink("alice")))).setup();
        View button = controller.get().findViewById(R.id.change_password_button);
        type(controller.get(), R.id.new_password, "fresh");

        // The user leaves before the server's failure arrives, and comes back to try again.
        server.failStatus = 503;
        button.performClick();
        // Paused before the idle below lets the failed reply arrive.
        controller.pause();
        // The button must come back enabled even though the reply was handled while paused.
        idleWithClockUntil(button::isEnabled);
        controller.resume();
        server.failStatus = 0;

        // And leaves before the success arrives.
        button.performClick();
        // Paused again before the success arrives; HootController must still be started.
        controller.pause();
        follow(HootController.class);
        assertEquals("ok", login("alice", "fresh"));
    }

    @Test
    public void settingsShowAccountAndSaveChanges() throws Exception {
        // No other accounts are needed, so loggedIn gets no names.
        ViewSettings settings = openSettings(loggedIn());
        type(settings, R.id.settings_display_name, "Al");
        type(settings, R.id.settings_phone, "555 0100");
        type(settings, R.id.settings_email, "al@example.com");
        tap(settings, R.string.save);

        // Saving finishes the settings screen only after the server accepts the change.
        Host.idleUntil(settings::isFinishing);
        assertEquals(settings.getString(R.string.settings_success), ShadowToast.getTextOfLatestToast());
        AccountInfo saved = accountInfo();
        assertEquals("Al", saved.getDisplayName());
        assertEquals("555 0100", saved.getPhone());
        assertEquals("al@example.com", saved.getEmail());
    }

    @Test
    public void settingsRefuseTakenOrEmptyEmailAndOfferFeedback() throws Exception {
        // The other account exists so that its e-mail address is taken.
        ViewSettings settings = openSettings(loggedIn("bob"));
        // An upper-case form of the other account's address is expected to be refused as taken.
        type(settings, R.id.settings_email, "BOB@example.com");
        tap(settings, R.string.save);
        Host.idleUntil(() -> settings.getString(R.string.email_exists).equals(ShadowToast.getTextOfLatestToast()));
        // An empty e-mail is refused on the spot: the toast is read without waiting.
        type(settings, R.id.settings_email, "");
        tap(settings, R.string.save);
        assertEquals(settings.getString(R.string.need_email), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        // Neither save reached the account: its e-mail is unchanged.
        assertEquals("alice@example.com", accountInfo().getEmail());

        tap(settings, R.string.feedback);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, whose first recipient must be the feedback address
        // string.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(settings.getString(R.string.feedback_email), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void settingsShowMessageWhenServerFailsAndKeepEdits() throws Exception {
        Accounts.registerDevice();
        assertEquals("ok", createAccount("alice", "secret"));
        assertEquals("ok", login("alice", "secret"));
        // Set before building the screen, so its first account fetch fails too and shows the
        // toast.
        server.failStatus = 400;
        ViewSettings settings = Robolectric.buildActivity(ViewSettings.class).setup().get();
        String failed = settings.getString(R.string.unknown_errors);
        Host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));

        type(settings, R.id.settings_email, "al@example.com");
        // Clears the toast, or the wait below would pass at once on the identical earlier message.
        ShadowToast.reset();
        tap(settings, R.string.save);
        Host.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(settings.isFinishing());
        // The failed save must keep the typed e-mail in the field.
        assertEquals("al@example.com", text(settings, R.id.settings_email));

        server.failStatus = 0;
        tap(settings, R.string.save);
        Host.idleUntil(settings::isFinishing);
        assertEquals("al@example.com", accountInfo().getEmail());
    }

    @Test
    public void logoutClearsSessionCacheQueueAndStash() throws Exception {
        // The second account is the recipient of the queued hoot.
        HootController controller = loggedIn("bob");
        // What a logged-in user leaves on the device: the stream's cached reply, a hoot queued with its video.
        Host.idleUntil(() -> ResponseCacheDb.getInstance(app).fetchValue("conversations/actionable").isPresent());
        // Stashes three bytes as an mp4 and keeps the returned name, used below to find the file
        // again.
        String video = FileStash.stashFile(app, new byte[] {1, 2, 3}, "mp4");
        HootApiClient.queueCreateActionForRecipients(app, video, ActionType.VIDEO_CAPTURE, "video/mp4",
                Collections.singletonList(new Contact("bob", null)), Optional.<String>absent());
        ViewSettings settings = openSettings(controller);
        tap(settings, R.string.logout);

        follow(Register.class);
        assertTrue(settings.isFinishing());
        // Logout must clear the login cookie, the cached stream reply, the queued call and the
        // stashed file.
        assertFalse(HootApiClient.fetchLoginCookieValue(app).isPresent());
        assertFalse(ResponseCacheDb.getInstance(app).fetchValue("conversations/actionable").isPresent());
        assertTrue(QueuedApiCallDb.getInstance(app).fetchQueuedActions().isEmpty());
        assertFalse(new File(FileStash.getAbsoluteFilePath(app, video)).exists());

        // A fresh launch must also land on Register, since nobody is logged in.
        launch();
        follow(Register.class);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HostCamera.class)
    public void pictureFromSettingsUploadsWhatThePreviewFramed() throws Exception {
        declareCameras();
        ViewSettings settings = openSettings(loggedIn());
        tap(settings, R.string.change_picture);
        TakeSquarePicture picture = follow(TakeSquarePicture.class);
        // The preview must be running before the flip, as it would be on a device.
        showPreview(picture);
        picture.findViewById(R.id.camera_flip).performClick();
        assertFalse(picture.isFinishing());
        // After one flip the back surface is the visible one.
        assertEquals(View.VISIBLE, picture.findViewById(R.id.surfaceViewBack).getVisibility());
        takePhoto(picture);
        picture.findViewById(R.id.confirmButton).performClick();

        Host.idleUntil(picture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picture).getResultCode());
        assertEquals(picture.getString(R.string.profileimg_success), ShadowToast.getTextOfLatestToast());
        byte[] jpeg = HootApiClient.fetchUserImageSync(app, "alice", 0);
        Bitmap kept = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 720x480 picture is expected cropped to a 480 square.
        assertEquals(480, kept.getWidth());
        assertEquals(480, kept.getHeight());
        // The top of the square is what the top of the preview showed, not the band the preview left out.
        int top = kept.getPixel(240, 10);
        // Loose thresholds allow for JPEG colour error; a red pixel here would mean the crop
        // included a side band.
        assertTrue(Color.green(top) > 200 && Color.red(top) < 60);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = HostCamera.class)
    public void pictureFromContactsPageCancelledLeavesImage() throws Exception {
        declareCameras();
        HootController controller = loggedIn();
        // Kept to compare byte for byte after the cancelled picture.
        byte[] before = HootApiClient.fetchUserImageSync(app, "alice", 0);
        controller.findViewById(R.id.user_tab).performClick();
        View image = controller.findViewById(R.id.profile_image);
        // The profile image is clickable only after the contacts page has set its listener.
        Host.idleUntil(image::hasOnClickListeners);
        image.performClick();
        TakeSquarePicture picture = follow(TakeSquarePicture.class);
        takePhoto(picture);
        picture.findViewById(R.id.cancelButton).performClick();

        assertTrue(picture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picture).getResultCode());
        // Cancelling must upload nothing: the stored image is unchanged.
        assertArrayEquals(before, HootApiClient.fetchUserImageSync(app, "alice", 0));
    }

    // Helpers

    /**
     * The host's camera, with a 3:2 sensor: focusing succeeds at once, and a picture comes out at the set
     * picture size, red in the side bands that the 4:3 preview leaves out.
     */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Sets the supported picture sizes to 720x480 alone, so whatever size the app chooses
            // is that one.
            parameters.set("picture-size-values", "720x480");
            return parameters;
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // Focus succeeds at once and synchronously, handing back the real camera.
            callback.onAutoFocus(true, camera);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // Read at shot time, so these are the sizes the app set on the camera.
            Camera.Size size = getParameters().getPictureSize();
            Camera.Size preview = getParameters().getPreviewSize();
            // Width the preview shows at full picture height; multiplying first keeps the integer
            // division exact. With 720x480 and a 4:3 preview, 480 * 4 / 3 = 640.
            int shown = size.height * preview.width / preview.height;
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            Paint green = new Paint();
            green.setColor(Color.GREEN);
            // Green covers the shown width centred; with the numbers above it spans x 40 to 680,
            // leaving red bands 40 pixels wide on each side.
            new Canvas(picture).drawRect((size.width - shown) / 2, 0, (size.width + shown) / 2, size.height, green);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            // Only the JPEG callback is called; shutter and raw are never invoked.
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    /** The host's cameras: back (id 0) and front (id 1), mounted as usual. */
    private static void declareCameras() {
        // Each camera's id is its facing constant, back 0 and front 1.
        for (int facing : new int[] {Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /** The host creates the shown preview surface and destroys the hidden one, as a SurfaceHolder does. */
    private static void showPreview(TakeSquarePicture activity) {
        for (int id : new int[] {R.id.surfaceViewBack, R.id.surfaceViewFront}) {
            SurfaceView view = (SurfaceView) activity.findViewById(id);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            // Walks a copy of the callback list, so a callback that adds or removes callbacks does
            // not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                if (view.getVisibility() == View.VISIBLE) {
                    callback.surfaceCreated(holder);
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            if (view.getVisibility() == View.VISIBLE) {
                // Only the visible surface gets a size, taken from its view's current width and
                // height.
                holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        }
    }

    /** The shown preview runs; then the user takes a photo. */
    private static void takePhoto(TakeSquarePicture activity) {
        // Runs the preview again, because a flip may have changed which surface is visible.
        showPreview(activity);
        View center = activity.findViewById(R.id.centerButton);
        // A down and then an up on the centre button make one press; the coordinates do not
        // matter.
        center.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        center.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The confirm button shows only once the picture has come back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.confirmButton).getVisibility());
    }

    /** The launcher with nobody logged in leads to Register; the device then delivers the GCM registration. */
    private Register openRegister() throws Exception {
        launch();
        Register register = follow(Register.class);
        Host.deliverStartedServices();
        return register;
    }

    private static void launch() {
        // MAIN with the LAUNCHER category is the intent a launcher tap sends.
        Robolectric.buildActivity(HootController.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** alice (alice@example.com, password secret) logged in through Register; the others have accounts too. */
    private HootController loggedIn(String... others) throws Exception {
        Register register = openRegister();
        // The others are created before the logged-in account.
        for (String other : others) {
            assertEquals("ok", createAccount(other, "secret"));
        }
        assertEquals("ok", createAccount("alice", "secret"));
        logIn(register, "alice", "secret");
        return follow(HootController.class);
    }

    private ViewSettings openSettings(HootController controller) throws Exception {
        tap(controller, R.string.settings);
        ViewSettings settings = follow(ViewSettings.class);
        // Waits for the account fetch to fill the screen before checking or editing it.
        Host.idleUntil(() -> text(settings, R.id.username).equals("alice"));
        assertEquals("alice@example.com", text(settings, R.id.settings_email));
        return settings;
    }

    /** Taps the button labelled with this string. */
    private static void tap(Activity activity, int label) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // Exactly one view may carry the label, so an ambiguous label fails here instead of
        // tapping the wrong view.
        assertEquals(1, found.size());
        // performClick returns true only if a click listener ran.
        assertTrue(found.get(0).performClick());
    }

    private ChangePassword openLink(String link) {
        return Robolectric.buildActivity(ChangePassword.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .setup().get();
    }

    private static void fill(Register register, String username, String email, String password) {
        type(register, R.id.username, username);
        type(register, R.id.email, email);
        type(register, R.id.password, password);
    }

    private static void logIn(Register register, String usernameOrEmail, String password) {
        // The helper text toggles the mode, so it is clicked only when the log-in button is
        // hidden; an unconditional click would switch back.
        if (register.findViewById(R.id.login_button).getVisibility() != View.VISIBLE) {
            register.findViewById(R.id.helper_text).performClick();
        }
        type(register, R.id.username, usernameOrEmail);
        type(register, R.id.password, password);
        register.findViewById(R.id.login_button).performClick();
    }

    /** Asks for a reset through HootApiClient, as ResetPassword does, and returns the link the server mailed. */
    private String resetLink(String usernameOrEmail) throws Exception {
        HootApiClient.initiatePasswordReset(app, usernameOrEmail, new PasswordResetHandler() {
            @Override
            public void handleSuccess() {
            }

            @Override
            public void handleErrors(EnumSet<PasswordResetError> errors) {
                // Any error or failure fails the test, since the link is needed.
                throw new AssertionError(errors);
            }

            @Override
            public void handleUnknownException(Throwable t) {
                throw new AssertionError(t);
            }
        });
        // The mail is sent asynchronously, so the outbox is polled until something arrives.
        Host.idleUntil(() -> !server.store.outbox.isEmpty());
        String mail = server.store.outbox.get(server.store.outbox.size() - 1);
        // Keeps the mail from its link onward to the end; a mail with no link makes indexOf return
        // -1 and substring throw.
        return mail.substring(mail.indexOf("http://"));
    }

    /** Lets the main looper run, its clock moving on (delayed messages fall due), until the condition holds. */
    private static void idleWithClockUntil(Callable<Boolean> condition) throws Exception {
        Host.idleUntil(() -> {
            // Each poll moves the clock 500 ms, so a message delayed by a few seconds falls due
            // within a handful of polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }

    /** The message of the progress dialog once it no longer reads as the wait (the given text). */
    private static String dialogMessage(Activity activity, int waiting) throws Exception {
        Host.idleUntil(() -> !activity.getString(waiting).equals(dialogMessage()));
        return dialogMessage();
    }

    private static String dialogMessage() {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Waits until an activity of the expected class is started and builds it from the intent. Others
     * started meanwhile are passed over (the launcher's pages, answered 403, start Register again).
     */
    private static <T extends Activity> T follow(Class<T> expected) throws Exception {
        return Robolectric.buildActivity(expected, started(expected)).setup().get();
    }

    private static Intent started(Class<? extends Activity> expected) throws Exception {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] next = new Intent[1];
        Host.idleUntil(() -> {
            // Taking the next started activity removes it, so each non-matching intent is passed
            // over and never seen again.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent().getClassName().equals(expected.getName());
        });
        return next[0];
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
