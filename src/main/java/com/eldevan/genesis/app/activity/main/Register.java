/*
 * Login and sign-up screen that switches between two modes by showing or hiding the email field,
 * and other methods read that field's visibility to tell which mode is active. doLogin and
 * doCreate read the fields, open a progress dialog and call HootApiClient with an anonymous
 * handler. On failure, showErrorMessage turns the dialog into an error message and re-enables the
 * mode's button after a delay. On success, Utils.handleLogin runs and a fresh task is started.
 * onResume wipes session data each time the screen comes forward, and ResetPassword is started for
 * a result so it can hand an identifier back.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.common.base.CharMatcher;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.db.QueuedApiCallDb;
import com.eldevan.genesis.app.db.ResponseCacheDb;
import com.eldevan.genesis.app.storage.FileStash;
import com.eldevan.genesis.app.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * The activity is registered as a TextWatcher on the username field only, and afterTextChanged is
 * the only callback that does any work.
 */
public class Register extends SherlockActivity implements TextWatcher {

    /**
     * Milliseconds an error message stays in the progress dialog before the dialog closes and the
     * action button is enabled again. ResetPassword and ChangePassword use it too.
     */
    public static final int DIALOG_LENGTH = 2000;
    /**
     * Kept as a field because afterTextChanged rewrites this field's text and cursor.
     */
    private EditText mUsername;

    /**
     * onActivityResult checks this code to recognise the reply from ResetPassword.
     */
    private static final int RESET_PW_CODE = 224;
    /**
     * Counts INVALID_LOGIN responses for this activity instance. The shown code only ever
     * increments it. It picks the escalating message in the login handleErrors and, once above
     * zero, lets login errors reveal the forgot-password button.
     */
    private int numLoginTries = 0;
    /**
     * Shared by doLogin, doCreate, their callbacks and showErrorMessage. onPause dismisses it and
     * sets it to null, which is why every later use checks for null first.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.register);

        mUsername = (EditText) findViewById(R.id.username);
        // Every edit to the username passes through afterTextChanged below, which filters it in
        // sign-up mode.
        mUsername.addTextChangedListener(this);

        EditText password = (EditText) findViewById(R.id.password);

        password.setTypeface(Typeface.DEFAULT);
        // The transformation masks the typed characters, and the input type tells the keyboard
        // this is a password field.
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // When the keyboard action on the password field fires, the helper is given the username
        // and password field ids and runs doLogin in log-in mode, or doCreate once the email is
        // filled in too.
        password.setOnEditorActionListener(Utils.getEditTextCompletedFieldsOnEditorActionListener(this, Arrays.asList(R.id.username, R.id.password), new Runnable() {
            @Override
            public void run() {
                // A GONE email field means log-in mode. In sign-up mode, an email that is empty or
                // only whitespace makes the keyboard action do nothing.
                if (findViewById(R.id.email).getVisibility() == View.GONE) {
                    doLogin();
                } else if (Utils.getTextFieldValue(Register.this, R.id.email).trim().length() > 0) {
                    doCreate();
                }
            }
        }));

        Intent intent = getIntent();
        if (intent != null) {
            // ResetPassword.onEmailedClick sends the user here with this extra, which may be null.
            // When it is present, the screen opens in log-in mode with the identifier filled in
            // and focus on the password.
            Optional<String> maybeUserIdentifier = Optional.fromNullable(intent.getStringExtra(ResetPassword.USER_IDENTIFIER_TAG));

            if (maybeUserIdentifier.isPresent()) {
                showLoginElements();
                ((TextView) findViewById(R.id.username)).setText(maybeUserIdentifier.get());
                password.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not only the first launch. It clears cookies, the username
        // stored for notifications, cached responses, stashed files, queued API calls and
        // onboarding status, so nothing from an earlier session is left for the next login.
        HootApiClient.clearCookies(this);
        NotificationsDb.getInstance(this).clearLoggedInUsername();
        ResponseCacheDb.getInstance(this).clear();
        FileStash.removeAll(this);
        QueuedApiCallDb.getInstance(this).clear();
        OnboardingStatusManager.getInstance().clear();

        // Removes every notification this app is still showing.
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the field to null makes the null checks in the pending handler callbacks and
        // delayed runnables skip the dialog after the screen has paused.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from ResetPassword is handled. The identifier it sends back
        // fills the username field and switches the screen to log-in mode.
        if (requestCode == RESET_PW_CODE && resultCode == RESULT_OK) {
            Optional<String> maybeUsername = Optional.fromNullable(data.getStringExtra(ResetPassword.USER_IDENTIFIER_TAG));

            if (maybeUsername.isPresent()) {
                Utils.setTextFieldValue(this, R.id.username, maybeUsername.get());
                showLoginElements();
            }
        }
    }

    public void onForgotPasswordClick(View view) {
        hideSoftKeyboard();

        String maybeUsername = Utils.getTextFieldValue(this, R.id.username);
        Optional<String> maybeUserIdentifier;

        // An empty field sends a null extra, so ResetPassword opens with an empty box. Otherwise
        // the typed text is passed as it is, without trimming.
        if (maybeUsername.length() == 0) {
            maybeUserIdentifier = Optional.absent();
        }
        else {
            maybeUserIdentifier = Optional.of(Utils.getTextFieldValue(this, R.id.username));
        }

        startActivityForResult(new Intent(this, ResetPassword.class).putExtra(ResetPassword.USER_IDENTIFIER_TAG, maybeUserIdentifier.orNull()), RESET_PW_CODE);
    }

    private void doCreate() {
        hideSoftKeyboard();
        // The dialog opens before the connectivity check so that an offline error has a dialog to
        // appear in. The final true argument makes the dialog cancelable.
        mProgressDialog = ProgressDialog.show(Register.this, "", getResources().getString(R.string.signing_up), true, true);

        // When offline, the button was never disabled, but showErrorMessage still schedules it to
        // be enabled.
        if (!Utils.isConnectedToInternet(this)) {
            showCreateAccountErrorMessage(R.string.cant_connect);
        }
        else {
            // The button stays disabled until showErrorMessage enables it again. On success it
            // stays disabled, because the task is replaced.
            findViewById(R.id.signup_button).setEnabled(false);
            // Declared final because the success callback passes it to Utils.handleLogin.
            final String username = Utils.getTextFieldValue(this, R.id.username);
            String password = Utils.getTextFieldValue(this, R.id.password);
            String email = Utils.getTextFieldValue(this, R.id.email);

            HootApiClient.createAccount(this, username, password, email, new CreateAccountHandler() {
                @Override
                public void handleConnectionFailure(Context applicationContext) {
                    showCreateAccountErrorMessage(R.string.cant_connect);
                }

                @Override
                public void handleSuccess() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Toast.makeText(Register.this, getResources().getString(R.string.signup_success), Toast.LENGTH_SHORT).show();

                    Utils.handleLogin(Register.this, username);

                    // CLEAR_TASK together with NEW_TASK replaces the whole back stack with
                    // OnboardingSplash, so Back cannot return to this screen.
                    startActivity(new Intent(Register.this, OnboardingSplash.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    );

                    overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
                }

                @Override
                public void handleErrors(EnumSet<CreateAccountError> errors) {
                    // Each error calls showCreateAccountErrorMessage, and each call overwrites the
                    // dialog message. EnumSet iterates in the enum's declaration order, so with
                    // several errors the one declared last stays visible, and every call posts its
                    // own delayed dismiss and re-enable.
                    for (CreateAccountError error : errors) {
                        switch (error) {
                            case USERNAME_INVALID:
                                showCreateAccountErrorMessage(R.string.username_invalid);
                                break;
                            case PASSWORD_INVALID:
                                showCreateAccountErrorMessage(R.string.password_invalid);
                                break;
                            case EMAIL_INVALID:
                                showCreateAccountErrorMessage(R.string.email_invalid);
                                break;
                            case USERNAME_EXISTS:
                                showCreateAccountErrorMessage(R.string.username_unavailable);
                                break;
                            case EMAIL_EXISTS:
                                showCreateAccountErrorMessage(R.string.email_exists);
                                break;
                        }
                    }
                }

                @Override
                public void handleUnknownException(Throwable ex) {
                    showCreateAccountErrorMessage(R.string.unknown_errors);
                }
            });
        }
    }

    public void onCreateClick(View view) {
        doCreate();
    }

    private void doLogin() {
        hideSoftKeyboard();
        // Follows the same order as doCreate: the dialog opens first, then connectivity is
        // checked, then the button is disabled and the request is sent.
        mProgressDialog = ProgressDialog.show(Register.this, "", getResources().getString(R.string.logging_in), true, true);

        if (!Utils.isConnectedToInternet(this)) {
            showLoginErrorMessage(R.string.cant_connect);
        }
        else {
            // The field may hold a username or an e-mail, and it is sent without trimming.
            final String usernameOrEmail = Utils.getTextFieldValue(this, R.id.username);
            findViewById(R.id.login_button).setEnabled(false);
            String password = Utils.getTextFieldValue(this, R.id.password);
            HootApiClient.login(this, usernameOrEmail, password, new LoginHandler() {
                @Override
                public void handleConnectionFailure(Context applicationContext) {
                    showLoginErrorMessage(R.string.cant_connect);
                }

                @Override
                public void handleSuccess() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    Utils.handleLogin(Register.this, usernameOrEmail);

                    // Opens HootController on its conversations fragment as a fresh task, so this
                    // screen drops off the back stack.
                    startActivity(new Intent(Register.this, HootController.class)
                                    .putExtra(HootController.INTENDED_FRAGMENT_TAG, "CONVERSATIONS")
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    );
                }

                @Override
                public void handleForcePasswordChange(String resetToken, String usernameOrEmail) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    startActivity(new Intent(Register.this, ChangePassword.class)
                                    .putExtra(ChangePassword.USERNAME_OR_EMAIL_TAG, usernameOrEmail)
                                    .putExtra(ChangePassword.RESET_TOKEN_TAG, resetToken)
                    );

                    finish();
                }

                @Override
                public void handleErrors(EnumSet<LoginError> errors) {
                    // Only INVALID_LOGIN raises the count; other errors reuse the current value.
                    // Example: the first invalid login gives a count of 1 and login_failure_1, the
                    // second gives 2 and login_failure_2, the third gives 3 and login_failure_3,
                    // and a fourth gives 4, which falls back to login_failure_1.
                    if (errors.contains(LoginHandler.LoginError.INVALID_LOGIN)) {
                        numLoginTries++;
                    }

                    int errMsg = R.string.login_failure_1;

                    if (numLoginTries == 2) {
                        errMsg = R.string.login_failure_2;
                    }
                    else if (numLoginTries == 3) {
                        errMsg = R.string.login_failure_3;
                    }

                    showLoginErrorMessage(errMsg);
                }

                @Override
                public void handleUnknownException(Throwable ex) {
                    showLoginErrorMessage(R.string.unknown_errors);
                }
            });
        }
    }

    public void onLoginClick(View view) {
        doLogin();
    }

    public void onSwapSignupLoginClick(View view) {
        hideSoftKeyboard();
        // A GONE email field means the screen is currently in log-in mode, so the swap goes to
        // sign-up, and the reverse.
        boolean showSignup = findViewById(R.id.email).getVisibility() == View.GONE;

        if (showSignup) {
            showSignupElements();
        }
        else {
            showLoginElements();
        }
    }

    /**
     * Switching to sign-up also hides the forgot-password button, and the helper button's text
     * becomes the option to go back to log in.
     */
    private void showSignupElements() {
        Button helperText = (Button) findViewById(R.id.helper_text);

        findViewById(R.id.email).setVisibility(View.VISIBLE);
        findViewById(R.id.signup_button).setVisibility(View.VISIBLE);
        findViewById(R.id.login_button).setVisibility(View.GONE);
        findViewById(R.id.forgot_password_button).setVisibility(View.GONE);

        helperText.setText(getResources().getString(R.string.login));
    }

    /**
     * This method does not touch the forgot-password button. After a trip through sign-up it stays
     * hidden until the next login error reveals it again.
     */
    private void showLoginElements() {
        Button helperText = (Button) findViewById(R.id.helper_text);

        findViewById(R.id.email).setVisibility(View.GONE);
        findViewById(R.id.signup_button).setVisibility(View.GONE);
        findViewById(R.id.login_button).setVisibility(View.VISIBLE);

        helperText.setText(getResources().getString(R.string.signup));
    }

    /**
     * Passes false, so sign-up errors never reveal the reset button and they re-enable the sign-up
     * button.
     */
    private void showCreateAccountErrorMessage(int errorMessageId) {
        showErrorMessage(errorMessageId, false);
    }

    private void showLoginErrorMessage(int errorMessageId) {
        showErrorMessage(errorMessageId, true);
    }

    /**
     * Only log-in errors can reveal the reset button, and only after at least one invalid login.
     * If the dialog is no longer showing, the message is not displayed, but the button is still
     * enabled again after DIALOG_LENGTH.
     */
    private void showErrorMessage(int errorMessageId, boolean isLoginError) {
        if (isLoginError && numLoginTries > 0) {
            showResetButton();
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // Removing the indeterminate drawable leaves the dialog showing only the error text.
            mProgressDialog.setIndeterminateDrawable(null);
            mProgressDialog.setMessage(getResources().getString(errorMessageId));
        }

        // The button of the failed request's mode is the one enabled, even if the user has
        // switched modes since.
        final Button button = (Button) findViewById(isLoginError ? R.id.login_button : R.id.signup_button);

        // With several errors, several of these runnables are posted. The first to run dismisses
        // the dialog, and the later ones only set the button enabled again.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                button.setEnabled(true);
            }
        }, DIALOG_LENGTH);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Usernames keep only ASCII letters, digits and underscore. Example: "bob.smith!" becomes
        // "bobsmith". In log-in mode the field may hold an e-mail, which is left as typed.
        if (findViewById(R.id.email).getVisibility() == View.GONE) {
            return;
        }
        // Matches a-z, A-Z, 0-9 and '_'. Everything else is dropped by retainFrom.
        CharMatcher cm = CharMatcher.inRange('a', 'z');
        cm = cm.or(CharMatcher.inRange('A', 'Z'));
        cm = cm.or(CharMatcher.inRange('0', '9'));
        cm = cm.or(CharMatcher.is('_'));

        String filtered = cm.retainFrom(s);

        // The text is replaced only when something was removed. setText fires afterTextChanged
        // again, but the filtered text then matches, so the second pass stops here.
        if (!filtered.equals(s.toString())) {
            Toast.makeText(this, R.string.username_nofunnythings, Toast.LENGTH_SHORT).show();
            mUsername.setText(filtered);
            // Moves the cursor to the end, because setText would otherwise leave it at the start.
            mUsername.setSelection(filtered.length());
        }
    }

    private void showResetButton() {
        findViewById(R.id.forgot_password_button).setVisibility(View.VISIBLE);
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard hides whichever field has focus.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

}
