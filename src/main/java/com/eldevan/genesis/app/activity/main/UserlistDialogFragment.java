/*
 * Builds a title-less confirmation dialog from its argument Bundle. It shows an optional headline,
 * then either a description or up to eleven rows, each with a contact's name, avatar and viewed
 * marker, then an optional caption field and an optional positive/negative button row. Clicks and
 * cancellation go to a ConfirmDialogListener. That listener is either passed to the constructor,
 * which also retains the instance across configuration changes, or looked up in onCreateDialog
 * when the framework re-creates the fragment. Every setting is read in onCreateDialog from
 * getArguments() without a null check, so arguments must be set before the dialog is shown.
 */
package com.eldevan.genesis.app.activity.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.utils.Hootini;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

@SuppressLint("ValidFragment")
public class UserlistDialogFragment extends DialogFragment {
    private static HootLogger Log = HootLogger.forClass(UserlistDialogFragment.class);

    /**
     * Argument keys read in onCreateDialog; the class-qualified strings keep them apart from other
     * entries that may share the same Bundle.
     */
    public static final String FRAGMENT_MESSAGE_TAG =
        "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.FRAGMENT_MESSAGE_TAG";
    public static final String FRAGMENT_CONTACTS_FOR_IMAGES =
        "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES";
    public static final String FRAGMENT_CONTACTS_VIEWED =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.FRAGMENT_CONTACTS_VIEWED";
    public static final String ACTION_ID =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.ACTION_ID";
    public static final String ONLY_DIALOG_KEY =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.ONLY_DIALOG_KEY";
    public static final String IS_WORLDWIDE =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.IS_WORLDWIDE";
    public static final String IS_SHARED_PUBLICLY =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.IS_SHARED_PUBLICLY";
    /**
     * Read with a default of true, while every other boolean key here defaults to false.
     */
    public static final String ALWAYS_SHOW_SELF_KEY =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.ALWAYS_SHOW_SELF_KEY";
    public static final String SHOW_CAPTION_KEY =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.SHOW_CAPTION_KEY";
    public static final String REPORTING_ABUSE_KEY =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.REPORTING_ABUSE";
    public static final String FORCE_CAPTION_TEXT =
            "com.eldevan.genesis.app.activity.main.UserlistDialogFragment.FORCE_CAPTION_TEXT";


    /* The creator of this dialog fragment supplies an implementation of
     * this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface ConfirmDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        /**
         * Used by the normal confirm path, which passes the sanitized caption text; the
         * abuse-report path calls the one-argument overload instead.
         */
        public void onDialogPositiveClick(DialogFragment dialog, Optional<String> caption);
        public void onDialogNegativeClick(DialogFragment dialog);
        /**
         * Called on cancel, right after onDialogNegativeClick, so a listener that only handles
         * negative clicks still reacts to a cancel.
         */
        public void onDialogCancel(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    ConfirmDialogListener mListener;
    /**
     * Kept so the positive click handler can read the caption field from the live dialog at click
     * time.
     */
    private Dialog mDialog;

    /**
     * The framework uses this to re-create the fragment; an instance built this way takes its
     * listener in onCreateDialog.
     */
    public UserlistDialogFragment() { }

    /**
     * Retaining the instance keeps this listener reference across configuration changes, so
     * onCreateDialog does not need its fallback lookup.
     */
    public UserlistDialogFragment(ConfirmDialogListener listener) {
        mListener = listener;
        setRetainInstance(true);
    }

    public static UserlistDialogFragment newInstance(ConfirmDialogListener listener) {
        return new UserlistDialogFragment(listener);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel covers the back key and, where enabled, a touch outside the dialog; mListener
        // must already be set, either here or in onCreateDialog.
        mListener.onDialogNegativeClick(UserlistDialogFragment.this);

        mListener.onDialogCancel(UserlistDialogFragment.this);
    }

    @Override
    public void onDestroyView()
    {
        Dialog dialog = getDialog();
        // keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Re-created without a listener, it reports to the target fragment that showed it, or
        // else to its activity.
        if (mListener == null) {
            // The cast throws ClassCastException if the chosen host does not implement
            // ConfirmDialogListener.
            mListener = (ConfirmDialogListener) (getTargetFragment() != null ? getTargetFragment() : getActivity());
        }
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the view becomes the content of the Dialog built
        // below, not part of a fragment container.
        View rootView = inflater.inflate(R.layout.dialog_userlist, null);

        final Bundle fragmentArguments = getArguments();

        // The headline is made visible only when a message is supplied; otherwise it keeps the
        // visibility set in the layout.
        String message = fragmentArguments.getString(FRAGMENT_MESSAGE_TAG);

        if (message != null) {
            TextView messageTextView = (TextView) rootView.findViewById(R.id.dialog_headline);
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }

        // Only read in the contact-row branch, where it must be non-null and hold at most eleven
        // entries, because each index picks from the eleven-element id lists; a twelfth contact
        // would throw IndexOutOfBoundsException.
        List<Contact> contacts = (List<Contact>) fragmentArguments.getSerializable(
                UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES);
        // An absent set hides every viewed marker with GONE; a present set decides VISIBLE or
        // INVISIBLE per contact.
        Optional<Set<Contact>> contactsViewed = Optional.fromNullable((Set<Contact>)
                fragmentArguments.getSerializable(UserlistDialogFragment.FRAGMENT_CONTACTS_VIEWED));
        String actionId = fragmentArguments.getString(UserlistDialogFragment.ACTION_ID);

        boolean onlyDialog = fragmentArguments.getBoolean(ONLY_DIALOG_KEY, false);
        boolean isWorldwide = fragmentArguments.getBoolean(IS_WORLDWIDE, false);
        boolean isSharedPublicly = fragmentArguments.getBoolean(IS_SHARED_PUBLICLY, false);
        boolean alwaysShowSelf = fragmentArguments.getBoolean(ALWAYS_SHOW_SELF_KEY, true);
        boolean showCaption = fragmentArguments.getBoolean(SHOW_CAPTION_KEY, false);
        boolean reportingAbuse = fragmentArguments.getBoolean(REPORTING_ABUSE_KEY, false);
        Optional<String> forcedCaptionText = Optional.fromNullable(fragmentArguments.getString(FORCE_CAPTION_TEXT));

        // Used to recognise the logged-in user's own row; with no user, orNull yields null and
        // equalsIgnoreCase(null) returns false, so no row counts as self.
        Optional<String> loweredLoggedInUsername = NotificationsDb.getInstance(getActivity()).getLoweredLoggedInUsername();

        // Four parallel id lists indexed by contact position: row i uses the i-th line, username,
        // image and viewed-marker view.
        final List<Integer> viewedStateResourceIds =  Arrays.asList(
                R.id.viewed_1, R.id.viewed_2, R.id.viewed_3, R.id.viewed_4, R.id.viewed_5,
                R.id.viewed_6, R.id.viewed_7, R.id.viewed_8, R.id.viewed_9, R.id.viewed_10,
                R.id.viewed_11);
        final List<Integer> textViewResourceIds = Arrays.asList(
                R.id.username_1, R.id.username_2, R.id.username_3, R.id.username_4, R.id.username_5,
                R.id.username_6, R.id.username_7, R.id.username_8, R.id.username_9, R.id.username_10,
                R.id.username_11);
        final List<Integer> imageViewResourceIds = Arrays.asList(
                R.id.userimage_1, R.id.userimage_2, R.id.userimage_3, R.id.userimage_4, R.id.userimage_5,
                R.id.userimage_6, R.id.userimage_7, R.id.userimage_8, R.id.userimage_9, R.id.userimage_10,
                R.id.userimage_11);
        final List<Integer> linearLayoutResourceIds = Arrays.asList(
                R.id.line_1, R.id.line_2, R.id.line_3, R.id.line_4, R.id.line_5, R.id.line_6,
                R.id.line_7, R.id.line_8, R.id.line_9, R.id.line_10, R.id.line_11);

        // Width passed to the image URL builder for every avatar.
        int imageWidth = 40;

        // Public sharing shows neither description nor rows. Otherwise worldwide shows the
        // layout's description, an abuse report replaces the headline with the report text, and
        // any other case fills contact rows.
        if (!isSharedPublicly) {
            if (isWorldwide) {
                View descriptionView = rootView.findViewById(R.id.dialog_description);
                descriptionView.setVisibility(View.VISIBLE);
            } else if (reportingAbuse) {
                rootView.findViewById(R.id.dialog_headline).setVisibility(View.GONE);

                TextView descriptionView = (TextView) rootView.findViewById(R.id.dialog_description);
                descriptionView.setText(R.string.report_inappropriate);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                for (int index = 0; index < contacts.size(); index++) {
                    // Rows are revealed one by one, so rows past contacts.size() keep their layout
                    // visibility.
                    rootView.findViewById(linearLayoutResourceIds.get(index)).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) rootView.findViewById(textViewResourceIds.get(index));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    Utils.setTextFieldValue(rootView, textViewResourceIds.get(index),
                            contacts.get(index).getDisplayNameOrUsername());

                    Contact contact = contacts.get(index);

                    HootPicasso
                            .with(getActivity().getBaseContext())
                            .load(HootApiClient.getUserImageUrl(contact.getUsername(), imageWidth))
                            .into(((ImageView) rootView.findViewById(
                                    imageViewResourceIds.get(index))));

                    boolean showViewedState;

                    // The own-row marker is forced on when alwaysShowSelf is set or the action id
                    // is in the recently viewed map; for example, with alwaysShowSelf false and an
                    // action not in that map, the own row falls back to the viewed set like any
                    // other contact.
                    if (contact.getUsername().equalsIgnoreCase(loweredLoggedInUsername.orNull()) &&
                            (alwaysShowSelf ||
                             HootApiClient.getRecentlyViewedActionIds().containsKey(actionId))) {
                        showViewedState = true;
                    } else {
                        showViewedState = false;
                    }

                    int viewedState;

                    // Example with the viewed set {A} and rows A, B and self (alwaysShowSelf
                    // true): A is VISIBLE, B is INVISIBLE, which keeps its space so rows stay
                    // aligned, and self is VISIBLE; a contact matching Hootini.USERNAME is also
                    // VISIBLE whenever a set is given.
                    if (contactsViewed.isPresent()) {
                        if (contactsViewed.get().contains(contact) || showViewedState ||
                            contact.getUsername().equalsIgnoreCase(Hootini.USERNAME)) {
                            viewedState = View.VISIBLE;
                        } else {
                            viewedState = View.INVISIBLE;
                        }
                    } else {
                        viewedState = View.GONE;
                    }

                    rootView.findViewById(viewedStateResourceIds.get(index)).setVisibility(viewedState);
                }
            }
        }

        mDialog = new Dialog(getActivity());

        // Android requires window features to be requested before content is set, so this must
        // precede setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mDialog.setContentView(rootView);

        if (showCaption) {
            // Looked up through the dialog, which works only after setContentView above.
            mDialog.findViewById(R.id.caption_line).setVisibility(View.VISIBLE);

            if (forcedCaptionText.isPresent()) {
                // A forced caption is fixed: the field is disabled with no input type so it can't
                // be edited, and the positive click still reads it back as the caption.
                final EditText captionText = (EditText) mDialog.findViewById(R.id.caption);
                captionText.setText(forcedCaptionText.get());
                captionText.setEnabled(false);
                captionText.setInputType(InputType.TYPE_NULL);
            }
        }

        // Without buttons the dialog is closed by touching outside, which cancels it and so
        // reaches onCancel with its negative and cancel callbacks.
        if (onlyDialog) {
            mDialog.setCanceledOnTouchOutside(true);
        } else {
            rootView.findViewById(R.id.button_line).setVisibility(View.VISIBLE);

            final Button yesButton = (Button) mDialog.findViewById(R.id.button_positive);
            final Button cancelButton = (Button) mDialog.findViewById(R.id.button_negative);

            // Abuse reports relabel the buttons and confirm through the caption-less positive
            // callback.
            if (reportingAbuse) {
                mDialog.setCanceledOnTouchOutside(true);

                yesButton.setText(R.string.report);
                cancelButton.setText(R.string.cancel);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        mListener.onDialogPositiveClick(UserlistDialogFragment.this);
                    }
                });
            } else {
                yesButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The caption is read when the button is clicked, so it includes every
                        // edit made up to then, and passes through Utils.sanitizeCaption before
                        // reaching the listener.
                        mListener.onDialogPositiveClick(UserlistDialogFragment.this,
                                Utils.sanitizeCaption(
                                        Utils.getTextFieldValue(mDialog, R.id.caption)));
                    }
                });
            }

            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mListener.onDialogNegativeClick(UserlistDialogFragment.this);
                }
            });
        }


        mDialog.show();

        return mDialog;
    }
}
