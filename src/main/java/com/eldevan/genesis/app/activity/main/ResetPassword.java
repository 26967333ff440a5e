/*
 * Asks for a username or e-mail, requests a password reset through HootApiClient, and on success
 * swaps the input for an e-mail-sent notice and a button leading back to Register. The identifier
 * arrives through the USER_IDENTIFIER_TAG extra, is kept in maybeUserIdentifier, and goes back to
 * Register in the same extra from onEmailedClick. An entry that is empty or only whitespace shows
 * a short-lived message dialog instead of calling the API.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.PasswordResetHandler;
import com.eldevan.genesis.app.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;

public class ResetPassword extends SherlockActivity {

    /**
     * Register uses the same key both when it starts this screen and when it reads the identifier
     * sent back.
     */
    public static final String USER_IDENTIFIER_TAG = "com.eldevan.genesis.app.activity.main.ResetPassword.USER_IDENTIFIER_TAG";
    ProgressDialog mProgressDialog;
    /**
     * Holds the incoming extra until a submit replaces it with the trimmed entry. Register
     * therefore gets back the last value submitted, or the incoming one if nothing was submitted.
     */
    private Optional<String> maybeUserIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);

        setContentView(R.layout.reset_password);
        // Opens the soft keyboard as soon as the screen appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        EditText userIdentifier = (EditText) findViewById(R.id.user_identifier);
        maybeUserIdentifier = Optional.absent();

        Intent intent = getIntent();
        if (intent != null) {
            maybeUserIdentifier = Optional.fromNullable(intent.getStringExtra(USER_IDENTIFIER_TAG));

            if (maybeUserIdentifier.isPresent()) {
                userIdentifier.setText(maybeUserIdentifier.get());
                // Places the cursor after the prefilled text.
                userIdentifier.setSelection(userIdentifier.getText().length());
            }
        }

        // The keyboard action behaves like the button and passes the reset button view, so
        // handleSuccess hides that button rather than the text field.
        userIdentifier.setOnEditorActionListener(Utils.getEditTextCompletedFieldsOnEditorActionListener(this, Arrays.asList(R.id.user_identifier), new Runnable() {
            @Override
            public void run() {
                onEmailMeClick(findViewById(R.id.reset_password_button));
            }
        }));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
    }

    public void onEmailMeClick(final View view) {
        final String userIdentifier = Utils.getTextFieldValue(this, R.id.user_identifier);

        // An entry of only spaces counts as empty and never reaches the API.
        if (userIdentifier.trim().length() == 0) {
            showErrorMessage();
        }
        else {
            maybeUserIdentifier = Optional.of(userIdentifier.trim());

            HootApiClient.initiatePasswordReset(this, maybeUserIdentifier.get(), new PasswordResetHandler() {
                @Override
                public void handleErrors(EnumSet<PasswordResetError> errors) {
                    throw new RuntimeException("Didn't expect any typed errors with password change!  Got: " + errors);
                }

                @Override
                public void handleSuccess() {
                    findViewById(R.id.user_identifier).setVisibility(View.GONE);
                    findViewById(R.id.email_sent).setVisibility(View.VISIBLE);

                    // view is the reset button, whether it was tapped directly or passed in by the
                    // editor action listener.
                    view.setVisibility(View.GONE);
                    findViewById(R.id.check_email_button).setVisibility(View.VISIBLE);
                }

                @Override
                public void handleUnknownException(Throwable ex) {
                    // Shows only a toast, and the input stays on screen so the user can submit
                    // again.
                    Toast.makeText(ResetPassword.this, getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void showErrorMessage() {
        // The dialog is used as a plain message box: it is cancelable, its spinner is removed, and
        // it closes on its own after Register.DIALOG_LENGTH, which is 2000 ms.
        mProgressDialog = ProgressDialog.show(ResetPassword.this, "", getResources().getString(R.string.no_identifier), true, true);
        mProgressDialog.setIndeterminateDrawable(null);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
        }, Register.DIALOG_LENGTH);
    }

    public void onEmailedClick(View view) {
        // CLEAR_TOP removes any activities above an existing Register in the stack. Register's
        // onCreate reads this extra to open in log-in mode with the identifier filled in.
        startActivity(new Intent(this, Register.class)
                        .putExtra(USER_IDENTIFIER_TAG, maybeUserIdentifier.orNull())
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        );

        finish();
        // These are the same slide animations onBackPressed uses, so leaving this way looks like
        // going back.
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
    }
}
