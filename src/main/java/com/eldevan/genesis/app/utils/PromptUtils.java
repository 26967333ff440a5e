/*
 * Shows a dialog that asks the user to write a message for one or more contacts, then passes the
 * message and the recipients' usernames to HootApiClient.queueNudgeUsers and shows a confirmation
 * toast. queryPrompt inflates the dialog_nudge layout, fills its prompt with the recipients'
 * joined display names, wires the send and cancel buttons, and posts a request to open the soft
 * keyboard. The send path runs only after the typed text passes a non-blank check.
 */
package com.eldevan.genesis.app.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.Contact;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Utility class for firing off nudges to other users.
 */
public final class PromptUtils {

    private PromptUtils() {
    }

    /**
     * Called only from the send button, after the text has been checked as non-blank.
     */
    private static void sendPrompt(
            Context context,
            Collection<Contact> to,
            String content) {

        // The contacts are copied into a new list before Lists.transform wraps it in a lazy view,
        // so later changes to the caller's collection do not reach the usernames.
        final List<String> recipientUsernames = Lists.transform(
                Lists.newArrayList(to),
                new Function<Contact, String>() {
                    @Override
                    public String apply(Contact contact) {
                        return contact.getUsername();
                    }
                });

        HootApiClient.queueNudgeUsers(context, recipientUsernames, content);

        // The toast appears as soon as queueNudgeUsers returns.
        Toast.makeText(context, context.getResources().getString(R.string.nudged),Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Prompts user for a message to send as a nudge.
     *
     * @param context         The {@code Context} this was called from.
     * @param recipientContact The non-null recipient.
     */
    public static void queryPrompt(
            final Context context,
            final Contact recipientContact) {

        // Wraps the single recipient in a one-element list. A null contact fails later, when its
        // display name is read.
        queryPrompt(context, Arrays.asList(recipientContact));
    }

    /**
     * Prompts user for a message to send as a nudge.
     * 
     * @param context The {@code Context} this was called from.
     * @param recipientContacts The non-null list of recipients.
     */
    public static void queryPrompt(
            final Context context,
            final Collection<Contact> recipientContacts) {
        final Dialog dialog = new Dialog(context);
        // Android requires window features to be requested before setContentView, so this line
        // must stay above the next one.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_nudge);

        // These lookups rely on nudge_prompt, input, button_positive and button_negative existing
        // in dialog_nudge. A missing id gives null, which fails on first use.
        TextView helperText = (TextView) dialog.findViewById(R.id.nudge_prompt);

        List<String> recipientDisplayStrings =
                Lists.transform(
                        Lists.newArrayList(recipientContacts),
                        new Function<Contact, String>() {
                            @Override
                            public String apply(Contact contact) {
                                return contact.getDisplayNameOrUsername();
                            }
                        });
        // The nudge_prompt string is used as a format pattern and receives the joined display
        // names as its only argument.
        String text = String.format(
                context.getResources().getString(R.string.nudge_prompt),
                Utils.joinDisplayStrings(recipientDisplayStrings));

        helperText.setText(text);

        final EditText input = (EditText) dialog.findViewById(R.id.input);
        Button send = (Button) dialog.findViewById(R.id.button_positive);
        Button cancel = (Button) dialog.findViewById(R.id.button_negative);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming rejects input made only of whitespace, but the untrimmed text is what
                // gets sent.
                if (input.getText().toString().trim().length() > 0) {
                    sendPrompt(context, recipientContacts, input.getText().toString());
                    // The dialog closes only after a send. Blank input leaves it open and shows a
                    // toast instead.
                    dialog.dismiss();
                } else {
                    Toast.makeText(
                            context,
                            context.getResources().getString(R.string.prompt_write_toast),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Post the keyboard opening so it runs once the input view is ready
        input.post(new Runnable() {

            @Override
            public void run() {
                // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may
                // decline.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                
            }
        });

        // All listeners are attached before the dialog is shown.
        dialog.show();
    }
}
