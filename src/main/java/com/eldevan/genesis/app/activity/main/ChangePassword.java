/*
 * Sets a new password for the account named by a username or email, using a reset token that comes
 * either from the query parameters "u" and "t" of a link or from two intent extras. If either
 * value is missing, the user is sent back to ResetPassword with an error toast. The button or the
 * keyboard's action key calls doPasswordChange, which opens a progress dialog, checks the
 * connection, disables the button and sends the request. Success logs the user in and opens the
 * conversations screen in a fresh task, an invalid password keeps the user here with a message,
 * and any other error returns to ResetPassword. mProgressDialog is shared by onPause, the request
 * callbacks and the delayed runnable in showErrorMessage.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.PasswordChangeHandler;
import com.eldevan.genesis.app.utils.Utils;

import java.util.Arrays;
import java.util.EnumSet;

public class ChangePassword extends SherlockActivity {
    /**
     * Extra keys for callers that start this screen with an intent instead of a link.
     */
    static final String USERNAME_OR_EMAIL_TAG = "com.eldevan.genesis.app.activity.main.ChangePassword.USERNAME_OR_EMAIL";
    static final String RESET_TOKEN_TAG = "com.eldevan.genesis.app.activity.main.ChangePassword.RESET_TOKEN_TAG";
	private ProgressDialog mProgressDialog;
	
	private String usernameOrEmail;
	private String resetToken;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        setContentView(R.layout.change_password);
        // The keyboard opens as soon as the screen appears, since the only input is the new
        // password.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Set textview to always mask the password
        final EditText password = (EditText) findViewById(R.id.new_password);
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The keyboard's action key is wired through Utils with the password field's id and a
        // Runnable that submits the change, the same path as the button.
        password.setOnEditorActionListener(
                Utils.getEditTextCompletedFieldsOnEditorActionListener(
                        this, Arrays.asList(R.id.new_password),
                        new Runnable() {
                    @Override
                    public void run() {
                        doPasswordChange();
                    }
        }));

        Intent intent = getIntent();
        if (intent != null) {
        	Uri data = intent.getData();
            if (data != null) {
            	// Opened from a reset link: read the values from its query.
            	usernameOrEmail = data.getQueryParameter("u");
                resetToken = data.getQueryParameter("t");
			} else {
				// Otherwise, pull from extras bundle.
				usernameOrEmail = intent.getStringExtra(USERNAME_OR_EMAIL_TAG);
				resetToken = intent.getStringExtra(RESET_TOKEN_TAG);
			}
        }
        
        // Hide the head image when the button reaches down past its top
        final ImageView hootiniHeadShoulders = (ImageView) findViewById(R.id.hootini_head_image);
        findViewById(R.id.change_password_button).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                hootiniHeadShoulders.setVisibility((hootiniHeadShoulders.getTop() > bottom) ? View.VISIBLE : View.GONE);
            }
        });
        
        // Checked after the layout listener is attached. Either value missing ends this screen at
        // once through goBackToResetPassword.
        if (usernameOrEmail == null || resetToken == null) {
        	goBackToResetPassword();
        } else {
            ((TextView) findViewById(R.id.change_password_text)).setText(
            		String.format(getResources().getString(R.string.change_password_prompt), usernameOrEmail));
        }
	}    

    @Override
    public void onPause() {
        super.onPause();
        // Set to null after dismissing, so later callbacks and the delayed runnable skip a dialog
        // that is already closed.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }        
    }
	
	/**
	 * Return user to reset password screen with an error message.
	 */
	private void goBackToResetPassword() {
		// CLEAR_TOP with SINGLE_TOP returns to an existing ResetPassword instance in the task,
		// closing whatever sits above it, instead of stacking a new copy.
		startActivity(new Intent(this, ResetPassword.class)
			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        	.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(R.anim.slide_out_to_top, R.anim.slide_in_from_bottom);
        Toast.makeText(this, R.string.invalid_reset_link, Toast.LENGTH_SHORT).show();
        finish();		
	}
	
	private void doPasswordChange() {
	    // Immediately start waiting
        mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.changing_password), true, true);

	    // When offline, no request is sent and the button is never disabled. showErrorMessage
	    // still schedules its re-enable.
	    if (!Utils.isConnectedToInternet(this)) {
            showErrorMessage(R.string.cant_connect);
	    } else {
            String newPassword = Utils.getTextFieldValue(this, R.id.new_password);
            // Disabled to stop repeated submits while the request runs; every failure path
            // re-enables it through showErrorMessage.
            findViewById(R.id.change_password_button).setEnabled(false);
            HootApiClient.changePassword(this, usernameOrEmail, resetToken, newPassword, new PasswordChangeHandler() {

				@Override
				public void handleUnknownException(Throwable ex) {
					showErrorMessage(R.string.unknown_errors);
				}

				@Override
				public void handleSuccess() {
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}

					// Login state is recorded before the next screen starts, using the same
					// username or email that was sent with the request.
					Utils.handleLogin(ChangePassword.this, usernameOrEmail);

					// Send the user to the conversations screen. Remove this screen from the stack,
					// so that the next back button will exit the app.
					startActivity(new Intent(ChangePassword.this, HootController.class)
						.putExtra(HootController.INTENDED_FRAGMENT_TAG,
		                		"CONVERSATIONS")
		                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
		                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		        finish();
					
				}

				@Override
				public void handleErrors(
						EnumSet<PasswordChangeError> errors) {				    
					// Only PASSWORD_INVALID keeps the user here to try again; any other error set
					// is treated as a bad link.
					if (errors.contains(PasswordChangeHandler.PasswordChangeError.PASSWORD_INVALID)) {
			        	showErrorMessage(R.string.password_invalid);
			        } else {
			        	goBackToResetPassword();
			        }
				}

		    	@Override
	            public void handleConnectionFailure(Context applicationContext) {
					showErrorMessage(R.string.cant_connect);
	            }

			});
	    }

	}
	
	public void onChangePasswordClick(View view) {
		doPasswordChange();
	}
	
    private void showErrorMessage(int resourceId) {
        // Dropping the spinner turns the dialog into a plain message, which closes after DIALOG_LENGTH
        // along with re-enabling the button. A dialog that onPause closed shows no message.
        if (mProgressDialog != null) {
            mProgressDialog.setIndeterminateDrawable(null);
            mProgressDialog.setMessage(getResources().getString(resourceId));
        }
        // The button is looked up now, so the delayed runnable re-enables it without a second
        // lookup.
        final Button changePasswordButton = (Button) findViewById(R.id.change_password_button);
        // The Handler is created on the main thread, so the runnable runs there after
        // Register.DIALOG_LENGTH milliseconds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checks isShowing because the dialog is cancelable and may already have been
                // closed by the user.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                	mProgressDialog.dismiss();
                }
                changePasswordButton.setEnabled(true);
            }
        }, Register.DIALOG_LENGTH);
    }    
}
