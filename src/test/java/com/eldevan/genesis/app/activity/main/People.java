package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.WorldwideAction;
import com.eldevan.genesis.app.api.models.WorldwideInfo;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.storage.FileStash;
import com.eldevan.genesis.app.utils.Utils;
import com.google.common.base.Optional;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts, contacts and hoots of several people, made through the app's own calls. */
@SuppressWarnings("unchecked")
final class People {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private int videos;

    /** The first client starts the GCM registration; the device delivers it before any sign-up. */
    People() throws Exception {
        HootApiClient.clearCookies(context);
        Host.deliverStartedServices();
    }

    /** Signs each up (as Register does); the last one stays logged in. */
    People signUp(String... usernames) throws Exception {
        for (final String username : usernames) {
            final AtomicReference<String> outcome = new AtomicReference<String>();
            HootApiClient.createAccount(context, username, "pw", username + "@example.com", new CreateAccountHandler() {
                @Override
                public void handleSuccess() {
                    outcome.set("ok");
                }

                @Override
                public void handleErrors(EnumSet<CreateAccountError> errors) {
                    outcome.set(errors.toString());
                }

                @Override
                public void handleUnknownException(Throwable t) {
                    outcome.set(t.toString());
                }
            });
            Host.idleUntil(() -> outcome.get() != null);
            assertEquals("ok", outcome.get());
            Utils.handleLogin(activity, username);
        }
        return this;
    }

    /** Logs in as username (as Register does): the session cookie and the logged-in name switch. */
    People as(final String username) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.login(context, username, "pw", new LoginHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleForcePasswordChange(String resetToken, String name) {
                outcome.set("reset");
            }

            @Override
            public void handleErrors(EnumSet<LoginError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        });
        Host.idleUntil(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        Utils.handleLogin(activity, username);
        return this;
    }

    People adds(String... usernames) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.addContacts(context, Arrays.asList(usernames), new ModifyContactsHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleErrors(EnumSet<ModifyContactsError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        });
        Host.idleUntil(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        return this;
    }

    /** The logged-in user hoots a new video to these people, queued and flushed as the app does. */
    People hoots(String... recipients) throws Exception {
        List<Contact> contacts = new ArrayList<Contact>();
        for (String recipient : recipients) {
            contacts.add(new Contact(recipient, null));
        }
        HootApiClient.queueCreateActionForRecipients(context, video(), ActionType.VIDEO_CAPTURE, "video/mp4",
                contacts, Optional.<String>absent());
        return flush();
    }

    People hootsWorldwide() throws Exception {
        HootApiClient.queueCreatedWorldwideAction(context, video(), ActionType.VIDEO_CAPTURE, "video/mp4",
                Optional.<String>absent());
        return flush();
    }

    People nudges(String text, String... recipients) throws Exception {
        HootApiClient.queueNudgeUsers(context, Arrays.asList(recipients), text);
        return flush();
    }

    /** The queue is flushed by AsyncHootApiService, as the device runs it. */
    People flush() throws Exception {
        AsyncHootApiService.triggerQueueFlush(context, true);
        Host.deliverStartedServices();
        return this;
    }

    /** A stashed video with bytes of its own (the server takes the same bytes again as a retry). */
    private String video() throws Exception {
        String name = FileStash.getFilename("mp4");
        Thread.sleep(2);
        try (FileOutputStream out = FileStash.getFileOutputStream(context, name)) {
            out.write(("video " + ++videos + " " + name).getBytes("UTF-8"));
        }
        return name;
    }

    /** The logged-in user's conversations as the server lists them, newest first. */
    List<Conversation> conversations() throws Exception {
        return (List<Conversation>) actionable()[0];
    }

    /** The worldwide hoots the logged-in user has still to see. */
    List<WorldwideAction> worldwide() throws Exception {
        return ((WorldwideInfo) actionable()[1]).getWorldwideActions();
    }

    private Object[] actionable() throws Exception {
        final AtomicReference<Object[]> result = new AtomicReference<Object[]>();
        HootApiClient.actionableConversations(context, new ActionableConversationsHandler() {
            @Override
            public void handleSuccess(List<Conversation> conversations, WorldwideInfo worldwideInfo) {
                result.set(new Object[] {conversations, worldwideInfo});
            }

            @Override
            public void handleUnknownException(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Host.idleUntil(() -> result.get() != null);
        return result.get();
    }
}
