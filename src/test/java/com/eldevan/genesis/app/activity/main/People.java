package com.eldevan.genesis.app.activity.main;

import android.content.Context;

import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.WorldwideAction;
import com.eldevan.genesis.app.api.models.WorldwideInfo;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.storage.FileStash;
import com.google.common.base.Optional;

import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts, contacts and hoots of several people, made through the app's own calls. */
@SuppressWarnings("unchecked")
final class People {

    private final Context context = RuntimeEnvironment.getApplication();
    private int videos;

    /** The first client starts the GCM registration; the device delivers it before any sign-up. */
    People() throws Exception {
        Accounts.registerDevice();
    }

    /** Signs each up (as Register does); the last one stays logged in. */
    People signUp(String... usernames) throws Exception {
        Accounts.signUp(usernames);
        return this;
    }

    /** Logs in as username (as Register does): the session cookie and the logged-in name switch. */
    People as(String username) throws Exception {
        Accounts.logIn(username);
        return this;
    }

    People adds(String... usernames) throws Exception {
        Accounts.addContacts(usernames);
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
