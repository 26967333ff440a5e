/*
 * Account settings screen. On create it fetches the account info through the API and, on success,
 * fills the username, email, display name and phone fields and loads the profile picture. Saving
 * sends the edited fields back and closes the screen only on success. Saving is started either by
 * the edit button, which first requires a non-empty email, or by the phone field's editor action.
 * Other handlers open the square-picture screen and reload the image on return, start a feedback
 * email, or log out to Register with a cleared task.
 */
package com.eldevan.genesis.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.AccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.account.EditAccountInfoHandler;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;

import java.util.Arrays;
import java.util.EnumSet;

public class ViewSettings extends SherlockActivity {
    /**
     * Request code for the picture screen, matched in onActivityResult.
     */
    public static final int PROFILE_PICTURE_CHANGE_CODE = 515;

    /**
     * Sent to TakeSquarePicture as the request origin.
     */
    static final String TAG = "SettingsActivity";

    /**
     * Null until the fetch succeeds; loadProfileImage checks it, so a picture result that arrives
     * earlier does nothing.
     */
    private AccountInfo mAccountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);

        setContentView(R.layout.settings);

        EditText phoneText = (EditText) findViewById(R.id.settings_phone);
        // The phone field's editor action is built by Utils from the email field id and a Runnable
        // that calls saveSettings.
        phoneText.setOnEditorActionListener(Utils.getEditTextCompletedFieldsOnEditorActionListener(this,
                        Arrays.asList(R.id.settings_email),
                        new Runnable() {
                @Override
                public void run() {
                    saveSettings();
                }
            }));

        // Starts the asynchronous fetch; the fields keep their inflated contents until
        // handleSuccess fills them.
        viewAccountInfo(findViewById(R.layout.settings));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverse slide animation, pairing with the one set in onCreate.
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
    }

    /**
     * Fields are set by id on the activity itself, and then the image is loaded.
     */
    private void populateSettingsFields(View view) {
        Utils.setTextFieldValue(this, R.id.username, mAccountInfo.getUsername());
        Utils.setTextFieldValue(this, R.id.settings_email, mAccountInfo.getEmail());
        Utils.setTextFieldValue(this, R.id.settings_display_name, mAccountInfo.getDisplayName());
        Utils.setTextFieldValue(this, R.id.settings_phone, mAccountInfo.getPhone());

        loadProfileImage();
    }

    private void loadProfileImage() {
        if (mAccountInfo != null) {
            final ImageView profileImage = (ImageView) findViewById(R.id.profile_image);

            // The ImageView's current width is used as the requested size. skipMemoryCache makes a
            // newly taken picture, served at the same URL, replace the cached one.
            HootPicasso
                .with(this)
                .load(HootApiClient.getUserImageUrl(mAccountInfo.getUsername(),
                        profileImage.getWidth()))
                .skipMemoryCache()
                .into(profileImage);
        }
    }

    private void viewAccountInfo(final View view) {
        HootApiClient.viewAccountInfo(this, new AccountInfoHandler() {
                @Override
                public void handleUnknownException(Throwable e) {
                    Toast.makeText(ViewSettings.this,
                                   getResources().getString(R.string.unknown_errors),
                                   Toast.LENGTH_SHORT).show();
                }

                @Override
                public void handleSuccess(AccountInfo accountInfo) {
                    mAccountInfo = accountInfo;

                    populateSettingsFields(view);
                }
            });
    }

    private void saveSettings() {
        // Values are read at save time; display name and phone are wrapped with fromNullable,
        // while email is passed as is.
        String email = getTextFieldValue(R.id.settings_email);
        String displayName = getTextFieldValue(R.id.settings_display_name);
        String phone = getTextFieldValue(R.id.settings_phone);

        HootApiClient.editAccountInfo(this, email, Optional.fromNullable(displayName),
                Optional.fromNullable(phone), new EditAccountInfoHandler() {
                    @Override
                    public void handleUnknownException(Throwable e) {
                        Toast.makeText(ViewSettings.this,
                                       getResources().getString(R.string.unknown_errors),
                                       Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void handleSuccess() {
                        Toast.makeText(ViewSettings.this, 
                                       getResources().getString(R.string.settings_success),
                                       Toast.LENGTH_SHORT).show();
                        // Only success closes the screen, so after any error the user's edits stay
                        // in the fields.
                        finish();
                    }

                    @Override
                    public void handleErrors(EnumSet<EditAccountInfoError> errors) {
                        // Checked in order: an invalid email wins over an existing one, so a set
                        // of {EMAIL_INVALID, EMAIL_EXISTS} shows only email_invalid; any other set
                        // shows the generic message.
                        if (errors.contains(EditAccountInfoError.EMAIL_INVALID)) {
                            Toast.makeText(ViewSettings.this, 
                                           getResources().getString(R.string.email_invalid),
                                           Toast.LENGTH_SHORT).show();
                        } else if (errors.contains(EditAccountInfoError.EMAIL_EXISTS)) {
                            Toast.makeText(ViewSettings.this,
                                           getResources().getString(R.string.email_exists),
                                           Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ViewSettings.this, 
                                           getResources().getString(R.string.unknown_errors),
                                           Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    //
    // Event listeners
    //

    public void changeProfilePicture(View view) {
        // The result comes back through onActivityResult under PROFILE_PICTURE_CHANGE_CODE.
        Intent i = new Intent(this, TakeSquarePicture.class);
        i.putExtra(ActionableConversationsStream.REQUEST_ORIGIN_TAG, TAG);
        startActivityForResult(i, PROFILE_PICTURE_CHANGE_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PROFILE_PICTURE_CHANGE_CODE:
                // Only RESULT_OK reloads the picture; a cancelled result leaves the old one, and
                // other request codes are ignored.
                if (resultCode == RESULT_OK) {
                    loadProfileImage();
                }
                break;
        }
    }

    public void onEditAccountInfoClick(View view) {
        String emailAddress = getTextFieldValue(R.id.settings_email);

        // An empty or null email blocks the save with a need_email message; this check lives here,
        // not in saveSettings.
        if ((emailAddress != null) && (!emailAddress.isEmpty())) {
            saveSettings();
        } else {
            Toast.makeText(ViewSettings.this, 
                           getResources().getString(R.string.need_email),
                           Toast.LENGTH_SHORT).show();
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    public void onFeedbackClick(View view) {
        // Send email to the feedback address
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { getResources().getString(R.string.feedback_email) });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.email_subject));

        // The chooser lets the user pick which app sends the feedback mail.
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_intent)));
    }

    public void onLogoutClick(View view) {
        // NEW_TASK with CLEAR_TASK empties the back stack, so Back from Register can't return to
        // the signed-in screens.
        startActivity(new Intent(this, Register.class).
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));

        finish();
        overridePendingTransition(R.anim.slide_out_to_bottom, R.anim.slide_in_from_top);
    }

    private String getTextFieldValue(int fieldResourceId) {
        // Reads the field through Utils with this activity as the view source.
        return Utils.getTextFieldValue(this, fieldResourceId);
    }
}
