/*
 * Drives the contacts and onboarding screens through their views under Robolectric. Other users,
 * server lists and dave's own setup are created and read back through the app's own API calls in
 * HootApiClient and Accounts. A typical test signs dave up on Register and creates bob and carol.
 * It starts a screen with start, taps with tap, find and row, then waits with Host.idleUntil for a
 * toast or a row. Finally it reads the server's lists back with names or status. Asynchronous
 * replies pass through the outcome slot and the last started screen is kept in shown.
 * AddressBook.rows is static, so setUp clears it and re-registers the provider. The inherited
 * server's failStatus makes its requests fail, and 0 restores normal answers.
 */
package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.EditAccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** The contacts and onboarding jobs, from their first screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest extends ServerTest {

    /**
     * Application context used both to build intents and as the context of every API call.
     */
    private Context app;
    /**
     * One slot for the reply of an asynchronous API call; await empties it again, so only one such
     * call may be awaited at a time.
     */
    private final AtomicReference<String> outcome = new AtomicReference<String>();
    /** The screen start opened last, to pause, recreate or leave. */
    private ActivityController<? extends Activity> shown;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // rows is static and outlives the test instance, so rows added by an earlier test would
        // otherwise show up as phone contacts here.
        AddressBook.rows.clear();
        // Registers AddressBook under the contacts authority, so the app's e-mail and phone
        // queries are answered from rows.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void onboardingListsPhoneContactsToAddThenOpensCamera() throws Exception {
        account("bob");
        account("carol");
        edit("carol", "Carol C", "+1 555 0100");
        // The upper-case address still leads to bob, Stranger's address matches no account, and
        // Carol's number, written unlike her profile's "+1 555 0100", still leads to carol: two
        // rows in all.
        AddressBook.rows.add(new String[] {"emails", "Bob", "BOB@example.com"});
        AddressBook.rows.add(new String[] {"emails", "Stranger", "nobody@example.org"});
        AddressBook.rows.add(new String[] {"phones", "Carol", "(1) 555-0100"});
        Activity splash = start(signUpOnRegister("dave"), OnboardingSplash.class);
        assertEquals("Hi dave! Find your friends.", text(splash.findViewById(R.id.hootini_head_text)));

        tap(find(splash.getWindow().getDecorView(), splash.getString(R.string.find_from_phone)));
        Activity addressBook = start(next(splash), AddressBookImport.class);
        ListView list = (ListView) addressBook.findViewById(android.R.id.list);
        // The lookup answers asynchronously; the list is checked only once both matches are shown.
        Host.idleUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, addressBook.findViewById(R.id.progress_bar).getVisibility());
        tap(row(list, "bob"));
        awaitToast("Added bob.");
        assertEquals("[bob]", names(HootApiClient::allContacts));
        // Only bob was added, so carol's row, labelled with her display name, still offers Add.
        assertTrue(find(row(list, "Carol C"), addressBook.getString(R.string.add)).isShown());

        tap(find(addressBook.getWindow().getDecorView(), addressBook.getString(R.string.done)));
        assertCameraPageOpens(next(addressBook));
    }

    @Test
    public void onboardingSkipDialogOpensCameraOrChecksPhone() throws Exception {
        Activity splash = start(signUpOnRegister("dave"), OnboardingSplash.class);
        // Skip asks for confirmation first: the negative button goes on to the camera page, the
        // positive one goes back to the phone lookup.
        tap(splash.findViewById(R.id.skip));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(splash.getString(R.string.confirm_contactsfromphone_skip), shadowOf(dialog).getMessage());
        tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertCameraPageOpens(next(splash));

        // A second splash is started directly from a plain intent, without signing up again.
        splash = start(new Intent(app, OnboardingSplash.class), OnboardingSplash.class);
        tap(splash.findViewById(R.id.skip));
        tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(AddressBookImport.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void onboardingListRecreatedIsShownOnceAndFresh() throws Exception {
        account("bob");
        account("carol");
        AddressBook.rows.add(new String[] {"emails", "Bob", "bob@example.com"});
        AddressBook.rows.add(new String[] {"emails", "Carol", "carol@example.com"});
        signUpOnRegister("dave");
        Activity addressBook = start(new Intent(app, AddressBookImport.class), AddressBookImport.class);
        ListView list = (ListView) addressBook.findViewById(android.R.id.list);
        Host.idleUntil(() -> list.getChildCount() == 2);
        tap(row(list, "bob"));
        awaitToast("Added bob.");

        // Recreating the screen must not add a second fragment into the container; the count of 1
        // checks that.
        shown.recreate();
        ViewGroup container = (ViewGroup) shown.get().findViewById(R.id.fragment_container);
        assertEquals(1, container.getChildCount());
        // The new lookup leaves out bob, a contact by now.
        ListView fresh = (ListView) container.findViewById(android.R.id.list);
        // Carol has no display name in this test, so her row shows her username.
        Host.idleUntil(() -> fresh.getChildCount() == 1 && row(fresh, "carol") != null);
        assertEquals(View.GONE, shown.get().findViewById(R.id.progress_bar).getVisibility());
    }

    @Test
    public void phoneMatchShowsWhatTheServerHasWhenAddOrRemoveFails() throws Exception {
        account("bob");
        AddressBook.rows.add(new String[] {"emails", "Bob", "bob@example.com"});
        signUpOnRegister("dave");
        Activity addressBook = start(new Intent(app, AddressBookImport.class), AddressBookImport.class);
        ListView list = (ListView) addressBook.findViewById(android.R.id.list);
        Host.idleUntil(() -> list.getChildCount() == 1);
        // With 503 the add fails with the can't-connect toast and the row falls back to Add,
        // showing what the server has.
        server.failStatus = 503;
        tap(row(list, "bob"));
        awaitToast(addressBook.getString(R.string.cant_connect));
        Host.idleUntil(() -> find(row(list, "bob"), addressBook.getString(R.string.add)) != null);

        server.failStatus = 0;
        tap(row(list, "bob"));
        awaitToast("Added bob.");
        // With 501 the remove fails with the unknown-errors toast and the row goes back to Remove,
        // since bob is still a contact on the server.
        server.failStatus = 501;
        tap(row(list, "bob"));
        awaitToast(addressBook.getString(R.string.unknown_errors));
        Host.idleUntil(() -> find(row(list, "bob"), addressBook.getString(R.string.remove)) != null);
        server.failStatus = 0;
        assertEquals("[bob]", names(HootApiClient::allContacts));
    }

    @Test
    public void contactsPageShowsOwnProfileAndContactsAndHootsOne() throws Exception {
        HootController page = contactsPage();
        // The profile comes by its own request, which may answer after the contacts.
        Host.idleUntil(() -> "Dave D".equals(text(page.findViewById(R.id.username))));
        assertEquals("dave", text(page.findViewById(R.id.display_name)));
        ImageView image = (ImageView) page.findViewById(R.id.profile_image);
        // Picasso hands decoded images over in 200 ms batches.
        Host.idleUntil(() -> {
            // Advances the main looper clock 200 ms on each check so Picasso's next batch is
            // delivered before the drawable is tested.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.placeholder_contact;
        });

        // The name's parent is the contact's cell; its first child is the part tapped to hoot to
        // that contact.
        ViewGroup bob = (ViewGroup) find(page.findViewById(android.R.id.list), "bob").getParent();
        tap(bob.getChildAt(0));
        // Lets posted work that runs after a short delay happen before the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // bob never set a display name, so the contact passed on has displayName=null.
        assertHootTo("[Contact [username=bob, displayName=null]]", next(page));
    }

    @Test
    public void contactMenuNudgesRemovesAndBlocks() throws Exception {
        HootController page = contactsPage();
        ListView grid = (ListView) page.findViewById(android.R.id.list);
        menu(grid, "bob", R.id.menu_nudge);
        Dialog nudge = ShadowDialog.getLatestDialog();
        assertEquals("Ask bob for a video:", text(nudge.findViewById(R.id.nudge_prompt)));
        tap(nudge.findViewById(R.id.button_positive));
        // With an empty input the nudge is not sent; the toast asks for text instead.
        awaitToast(page.getString(R.string.prompt_write_toast));
        ((EditText) nudge.findViewById(R.id.input)).setText("Say hi");
        tap(nudge.findViewById(R.id.button_positive));
        awaitToast(page.getString(R.string.nudged));
        // Advancing 3 seconds and then running started services lets the nudge reach the server's
        // outbox.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.deliverStartedServices();
        assertTrue(server.store.outbox.get(0), server.store.outbox.get(0).matches(
                "push nudge to bob: nudge_id=\\S+ from_username=dave nudge_text=Say hi"));

        menu(grid, "bob", R.id.menu_remove);
        awaitToast("Removed bob.");
        assertNull(find(grid, "bob"));
        assertEquals("[carol]", names(HootApiClient::allContacts));
        // Blocking takes carol off the contacts list and puts her on the blocked list, as the next
        // two lines check.
        menu(grid, "Carol C", R.id.menu_block);
        awaitToast("Blocked Carol C.");
        assertNull(find(grid, "Carol C"));
        assertEquals("[]", names(HootApiClient::allContacts));
        assertEquals("[carol]", names(HootApiClient::blockedContacts));
    }

    @Test
    public void contactMenuReplyAfterLeavingThePageIsDropped() throws Exception {
        HootController page = contactsPage();
        // pick leaves the reply unhandled, and the screen is destroyed before it arrives; the test
        // checks only that the request still reaches the server.
        pick((ListView) page.findViewById(android.R.id.list), "bob", R.id.menu_remove);
        shown.pause().stop().destroy();
        Host.idleUntil(() -> server.requests.contains("POST contacts/remove"));
        assertEquals("[carol]", names(HootApiClient::allContacts));

        // A fresh HootController is opened on the contacts page to do the same with block; carol
        // is still listed because only bob was removed.
        HootController again = start(new Intent(app, HootController.class)
                .putExtra(HootController.INTENDED_FRAGMENT_TAG, "CONTACTS"), HootController.class);
        ListView grid = (ListView) again.findViewById(android.R.id.list);
        Host.idleUntil(() -> find(grid, "Carol C") != null);
        pick(grid, "Carol C", R.id.menu_block);
        shown.pause().stop().destroy();
        Host.idleUntil(() -> server.requests.contains("POST contacts/block"));
        assertEquals("[carol]", names(HootApiClient::blockedContacts));
    }

    @Test
    public void whoAddedYouRecreatedBeforeItsFetchReturnsFetchesAgain() throws Exception {
        // bob and carol both add dave, so both appear on the who-added-you tab, tab 0.
        daveBobAndCarol("dave");
        start(new Intent(app, ContactsController.class), ContactsController.class);
        // Recreating right after start throws away the first fetch's screen; the new screen must
        // fetch again and show both rows.
        shown.recreate();
        ListView list = list((ContactsController) shown.get(), 0);
        Host.idleUntil(() -> list.getChildCount() == 2);
    }

    @Test
    public void whoAddedYouAddsRemovesAndBlocksThenLogoCloses() throws Exception {
        daveBobAndCarol("dave");
        ContactsController screen = start(new Intent(app, ContactsController.class), ContactsController.class);
        ListView list = list(screen, 0);
        Host.idleUntil(() -> list.getChildCount() == 2);
        // On this tab a tap toggles: the first tap adds bob, the second removes him.
        tap(row(list, "bob"));
        awaitToast("Added bob.");
        assertEquals("[bob]", names(HootApiClient::allContacts));
        tap(row(list, "bob"));
        awaitToast("Removed bob.");
        assertEquals("[]", names(HootApiClient::allContacts));

        // A long click offers to block, after a confirmation dialog.
        assertTrue(row(list, "Carol C").performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.confirm_block), shadowOf(dialog).getMessage());
        tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        awaitToast("Blocked Carol C.");
        assertNull(row(list, "Carol C"));
        // bob added dave and stays on the list of those who added him; carol, now blocked, is
        // dropped from it.
        assertEquals("[bob]", names(HootApiClient::allContactors));
        assertEquals("[carol]", names(HootApiClient::blockedContacts));

        tap((View) screen.findViewById(android.R.id.home).getParent().getParent());  // the logo's clickable frame
        assertTrue(screen.isFinishing());
    }

    @Test
    public void findFromPhoneTabAddsAndRemovesMatches() throws Exception {
        account("bob");
        account("carol");
        AddressBook.rows.add(new String[] {"emails", "Bob", "bob@example.com"});
        signUpOnRegister("dave");
        ContactsController screen = start(new Intent(app, ContactsController.class), ContactsController.class);
        // Tab 1 shows only a button at first; the phone lookup starts when that button is tapped.
        tapTab(screen, R.string.find_from_phone);
        tap(page(screen, 1).findViewById(R.id.find_from_phone_button));
        ListView list = list(screen, 1);
        Host.idleUntil(() -> list.getChildCount() == 1);
        tap(row(list, "bob"));
        awaitToast("Added bob.");
        assertEquals("[bob]", names(HootApiClient::allContacts));
        tap(row(list, "bob"));
        awaitToast("Removed bob.");
        assertEquals("[]", names(HootApiClient::allContacts));
    }

    @Test
    public void findByUsernameShowsProfileThatAddsHootsAndUnblocks() throws Exception {
        View search = searchTab();
        // The name is typed with spaces around it, and the profile for carol is still expected.
        lookUp(search, " carol ", "Carol C");
        assertEquals("carol", text(search.findViewById(R.id.profile_username)));
        assertEquals("0", text(search.findViewById(R.id.num_hoots_sent)));
        assertEquals("0", text(search.findViewById(R.id.num_hoots_received)));
        tap(search.findViewById(R.id.profile_add));
        awaitToast("Added Carol C.");
        // CONTACT is the status dave now has for carol, read from the server.
        assertEquals("CONTACT", status("carol"));
        tap(search.findViewById(R.id.profile_hoot));
        // The started intent is read from the activity that owns the search page.
        assertHootTo("[Contact [username=carol, displayName=Carol C]]", next((Activity) search.getContext()));
        tap(search.findViewById(R.id.back));

        lookUp(search, "bob", "bob");
        // searchTab blocked bob, so his profile offers Unblock, and after unblocking it offers Add
        // again.
        tap(search.findViewById(R.id.profile_unblock));
        awaitToast("bob is unblocked.");
        assertEquals("NO_STATUS", status("bob"));
        assertTrue(search.findViewById(R.id.profile_add).isShown());
    }

    @Test
    public void findByUsernameAndProfileTellAFailingServer() throws Exception {
        View search = searchTab();
        String failed = search.getContext().getString(R.string.unknown_errors);
        lookUp(search, "carol", "Carol C");
        server.failStatus = 501;
        // The profile fetches itself again when the screen resumes.
        shown.pause().resume();
        awaitToast(failed);
        tap(search.findViewById(R.id.back));
        // Clears the earlier toast with the same text, so the next wait is satisfied only by a new
        // failure.
        ShadowToast.reset();
        // No name is given, so lookUp does not wait for a profile; the failure shows only as a
        // toast.
        lookUp(search, "carol", null);
        awaitToast(failed);
    }

    @Test
    public void findByUsernameTellsUnknownNameAndOffersSettingsForOwn() throws Exception {
        View search = searchTab();
        lookUp(search, "nobody", null);
        awaitToast(search.getContext().getString(R.string.notfound_username));
        // Looking up the logged-in user's own name offers settings instead of Add.
        lookUp(search, "dave", "dave");
        assertTrue(search.findViewById(R.id.profile_settings).isShown());
        assertFalse(search.findViewById(R.id.profile_add).isShown());
    }

    /** Dave (who blocked bob) on the find-by-username tab, with bob and carol ("Carol C") on the server. */
    private View searchTab() throws Exception {
        daveBobAndCarol();
        // Accounts.modifyContactsHandler reports into outcome, and awaitOk requires "ok" there
        // before the screen opens.
        HootApiClient.blockContacts(app, Arrays.asList("bob"), Accounts.modifyContactsHandler(outcome));
        awaitOk();
        ContactsController screen = start(new Intent(app, ContactsController.class), ContactsController.class);
        tapTab(screen, R.string.find_by_username);
        // Tab 2 is find-by-username; tab 0 is who-added-you and tab 1 is find-from-phone.
        return page(screen, 2);
    }

    /** Types a username and finds it; waits for the profile showing the name, if one is given. */
    private static void lookUp(View search, String username, String shown) throws Exception {
        ((EditText) search.findViewById(R.id.username_to_lookup)).setText(username);
        tap(search.findViewById(R.id.find_contact_by_username));
        if (shown != null) {
            // The display-name view may not exist until the profile is shown, hence the null
            // check; this shown is the parameter, which hides the field.
            Host.idleUntil(() -> search.findViewById(R.id.profile_displayname) != null
                    && shown.equals(text(search.findViewById(R.id.profile_displayname))));
        }
    }

    /** Taps the action bar tab with this label. */
    private static void tapTab(Activity screen, int label) {
        // Climbs four parents from the home view to reach the action bar that holds the tabs; this
        // depends on the layout of the bar.
        View bar = (View) screen.findViewById(android.R.id.home).getParent().getParent().getParent().getParent();
        // The tab label's parent is the clickable tab view.
        tap((View) find(bar, screen.getString(label)).getParent());
    }

    private static View page(ContactsController screen, int tab) {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:" + pager id + ":" +
        // position, so the fragment can be looked up by tab index.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView();
    }

    /** The list of a ContactsController tab. */
    private static ListView list(ContactsController screen, int tab) {
        return (ListView) page(screen, tab).findViewById(android.R.id.list);
    }

    /** Dave, with contacts bob and carol ("Carol C"), on HootController's contacts page. */
    private HootController contactsPage() throws Exception {
        daveBobAndCarol();
        edit("dave", "Dave D", "555 0199");
        // Accounts.addContacts acts as dave, who logged in last in daveBobAndCarol.
        Accounts.addContacts("bob", "carol");
        HootController page = start(new Intent(app, HootController.class)
                .putExtra(HootController.INTENDED_FRAGMENT_TAG, "CONTACTS"), HootController.class);
        // The contacts page is used only once carol's row, labelled "Carol C", is shown.
        Host.idleUntil(() -> find(page.findViewById(android.R.id.list), "Carol C") != null);
        return page;
    }

    /** Picks an item of the popup menu of a contact in the grid. */
    private static void menu(ListView grid, String name, int item) {
        pick(grid, name, item);
        // Runs the main-thread work posted by the item, including handling the server's reply.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item as menu does, leaving the reply to its request unhandled. */
    private static void pick(ListView grid, String name, int item) {
        // Child 3 of a contact's cell is the button that opens its popup menu.
        tap(((ViewGroup) find(grid, name).getParent()).getChildAt(3));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's click listener directly with the chosen item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** The intent opens MRController to hoot to these contacts. */
    private static void assertHootTo(String contacts, Intent intent) {
        assertEquals(MRController.class.getName(), intent.getComponent().getClassName());
        // String.valueOf gives the list's own text, such as "[Contact [username=bob,
        // displayName=null]]".
        assertEquals(contacts, String.valueOf(
                intent.getSerializableExtra("com.eldevan.genesis.app.activity.main.TARGET_CONTACTS_LIST_TAG")));
    }

    private void assertCameraPageOpens(Intent intent) {
        HootController controller = start(intent, HootController.class);
        // The intent must open HootController on pager page 2, the camera page.
        assertEquals(2, ((android.support.v4.view.ViewPager) controller.findViewById(R.id.pager)).getCurrentItem());
    }

    // The app's own calls, as the other people on the server and the user make them.

    /** Dave signs up on Register; bob and carol ("Carol C") sign up and add the given users; dave logs in. */
    private void daveBobAndCarol(String... adds) throws Exception {
        // Dave signs up first, then each account call logs its user in, so dave logs in again at
        // the end to make the later calls as dave.
        signUpOnRegister("dave");
        account("bob", adds);
        account("carol", adds);
        edit("carol", "Carol C", "555 0100");
        assertEquals("ok", Accounts.login("dave", "pw"));
    }

    /** Signs the user up on the Register screen; returns the screen it leads to. */
    private Intent signUpOnRegister(String name) throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // Runs the services Register started during setup before the form is filled.
        Host.deliverStartedServices();
        ((EditText) register.findViewById(R.id.username)).setText(name);
        ((EditText) register.findViewById(R.id.email)).setText(name + "@example.com");
        ((EditText) register.findViewById(R.id.password)).setText("pw");
        tap(register.findViewById(R.id.signup_button));
        // peekNextStartedActivity leaves the intent in the queue, so next can still take it.
        Host.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        return next(register);
    }

    /** Another person signs up (and is logged in from then on), adding the given users. */
    private void account(String name, String... adds) throws Exception {
        // The device is registered before each new account is created.
        Accounts.registerDevice();
        assertEquals("ok", Accounts.createAccount(name, "pw"));
        if (adds.length > 0) {
            Accounts.addContacts(adds);
        }
    }

    private void edit(String name, String displayName, String phone) throws Exception {
        // The handler puts "ok" or the text of the errors or exception into outcome; awaitOk fails
        // with that text unless it is "ok".
        HootApiClient.editAccountInfo(app, name + "@example.com", Optional.of(displayName), Optional.of(phone),
                new EditAccountInfoHandler() {
                    @Override
                    public void handleSuccess() {
                        outcome.set("ok");
                    }

                    @Override
                    public void handleErrors(EnumSet<EditAccountInfoError> errors) {
                        outcome.set(errors.toString());
                    }

                    @Override
                    public void handleUnknownException(Throwable t) {
                        outcome.set(t.toString());
                    }
                });
        awaitOk();
    }

    /** Usernames of one of the server's lists, read with the app's call. */
    private String names(BiConsumer<Context, ContactsHandler> call) throws Exception {
        // Each list call reports through the handler; the result is the usernames in the server's
        // order, such as "[bob]", or "[]" for an empty list.
        call.accept(app, new ContactsHandler() {
            @Override
            public void handleSuccess(List<Contact> contacts) {
                List<String> names = new ArrayList<String>();
                for (Contact contact : contacts) {
                    names.add(contact.getUsername());
                }
                outcome.set(names.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        });
        return await();
    }

    /** The contact status of a user as the server reports it to the logged-in user. */
    private String status(String name) throws Exception {
        HootApiClient.getUserProfile(app, name, new UserProfileHandler() {
            @Override
            public void handleSuccess(UserProfile profile) {
                // String.valueOf also covers a null status, which gives "null".
                outcome.set(String.valueOf(profile.getContactStatus()));
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        });
        return await();
    }

    private String await() throws Exception {
        // Waits for any reply at all; the value is then taken and the slot emptied for the next
        // call.
        Host.idleUntil(() -> outcome.get() != null);
        return outcome.getAndSet(null);
    }

    private void awaitOk() throws Exception {
        assertEquals("ok", await());
    }

    // The user's side: screens, taps, what is shown.

    private <T extends Activity> T start(Intent intent, Class<T> screen) {
        // Fails at once if the intent leads to another screen, then records the controller so
        // tests can pause, recreate or destroy it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        shown = controller;
        return controller.get();
    }

    private static Intent next(Activity activity) {
        // Takes the oldest started intent off the activity's queue, so calling it twice returns
        // different intents or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tap(View view) {
        // clickOn returns false when the view is not shown or not clickable, which fails the test.
        assertTrue(ShadowView.clickOn(view));
        // Runs the main-thread work the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The view under root showing the text. */
    private static View find(View root, String text) {
        // Only shown TextViews with exactly this text match; for example, a hidden "Add" button is
        // not found.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        // Depth-first, in child order: the first match is returned, and null if none.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of the list showing the text, or null. */
    private static View row(ListView list, String text) {
        View view = find(list, text);
        // Climbs from the matching view to the list's direct child, the row; null if the text is
        // not in the list.
        while (view != null && view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void awaitToast(String text) throws Exception {
        // Only the latest toast counts, so an earlier toast with the same text can satisfy the
        // wait; see the reset in findByUsernameAndProfileTellAFailingServer.
        Host.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The host's address book: the contacts provider answering the app's e-mail and phone queries
     * from rows {"emails" or "phones", display name, address or number}.
     */
    public static class AddressBook extends ContentProvider {
        /**
         * Static, so the test adds rows and the provider built by Robolectric reads them; cleared
         * in setUp.
         */
        static final List<String[]> rows = new ArrayList<String[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                // The platform's e-mail and phone data URIs end in "emails" and "phones", so a row
                // answers only queries of its own kind.
                if (row[0].equals(uri.getLastPathSegment())) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = projection[i].equals(Phone.DISPLAY_NAME) ? row[1]
                                : projection[i].equals(Phone.NUMBER) ? row[2] : "key-" + row[2];
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        /**
         * Only queries are answered; inserts, updates and deletes change nothing and report
         * nothing changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
