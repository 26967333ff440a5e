/*
 * Lets the user pick up to ten recipients for a recorded video, or share it by link when none are
 * picked, and then finishes with that choice. Contacts come from saved state or a cached copy at
 * creation and are refreshed by HootApiClient.allContacts. After each refresh the list adapter and
 * an autocomplete field over app and address-book contacts are rebuilt. Checked state lives in two
 * sets: contactsPrepopulated holds contacts that should be checked whenever they are displayed,
 * and updateContactsAdapter copies displayed matches into mRecipients, which drives the buttons
 * and the result. The starting intent, activity results, typed entries and row taps all feed
 * contactsPrepopulated, and unchecking a row removes the contact from both sets.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.OnboardingStatus;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.utils.AddressBookUtils;
import com.eldevan.genesis.app.utils.Hootini;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.widget.AddressBookContactAdapter;
import com.eldevan.genesis.app.widget.SherlockFragmentListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class ChooseRecipients extends SherlockFragmentListActivity implements UserlistDialogFragment.ConfirmDialogListener {

	private static final HootLogger Log = HootLogger.forClass(ChooseRecipients.class);
    static final String TAG = ChooseRecipients.class.getSimpleName();
    
    /**
     * Bundle keys for the three collections that onSaveInstanceState writes and onCreate reads
     * back.
     */
    private static final String SAVED_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.WhoAddedYouFragment.SAVED_CONTACTS_TAG";
    private static final String SAVED_EMAIL_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.WhoAddedYouFragment.SAVED_EMAIL_CONTACTS_TAG";
    private static final String SAVED_CONTACTS_PREPOPULATED_TAG= "com.eldevan.genesis.app.activity.main.WhoAddedYouFragment.SAVED_CONTACTS_PREPOPUlATED_TAG";
    /**
     * Upper bound used by resolveButtonState: with 11 or more recipients the send button stays
     * dimmed and unclickable.
     */
    private static final int MAX_NUM_RECIPIENTS = 10;
    
    /**
     * Request code that onActivityResult checks before merging the returned contacts into
     * contactsPrepopulated.
     */
    public static final int CHOOSE_RECIPIENTS_ADD_RECIPIENTS_CODE = 808;
    
    /**
     * Static, so a recreated activity reuses the loaded address book. It is keyed by the lowered
     * logged-in username, so each user gets a separate entry, and an entry is reloaded once an
     * hour has passed since it was written.
     */
    private static Cache<String, List<AddressBookUtils.EmailContact>> addressBookEmailCache = CacheBuilder.newBuilder() //
    		.expireAfterWrite(1, TimeUnit.HOURS) //
    		.build();
    
    /**
     * Display order of the list. Typed or searched contacts are kept at the front, and
     * fetchContacts replaces this reference with a new list on each success.
     */
    private List<Contact> mContacts = Lists.newArrayList();
    
    /**
     * Contacts currently checked. The checkboxes, the button state and the result intent all read
     * this set.
     */
    private final Set<Contact> mRecipients = Sets.newHashSet();
    
    /**
     * Contacts that should be checked whenever they appear in mContacts. Because unchecking
     * removes a contact from here too, a rebuild of the adapter does not check it again.
     */
    private Set<Contact> contactsPrepopulated = Sets.newHashSet();
    
    /**
     * Contacts the user added through the autocomplete field. fetchContacts moves them to the
     * front of each refreshed list.
     */
    private Set<Contact> mEmailContacts = Sets.newHashSet();

    private ContactAdapter mContactAdapter;

    private MenuItem mMenuItem;
    /**
     * Remembers whether the progress wheel should show, because fetchContacts can run before
     * onCreateOptionsMenu has created mMenuItem.
     */
    private boolean mMenuItemIsVisible = false;
    
    /**
     * Video filename from the starting intent. It is returned to the caller, or queued with the
     * short link when sharing.
     */
    private String stashedFilename;
    private String shortLink;
	
	@SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getSupportActionBar().hide();

        overridePendingTransition(R.anim.slide_out_to_left, R.anim.slide_in_from_right);
        
        Intent i = getIntent();
        stashedFilename = i.getStringExtra(MRHootFragment.SAVED_ACTION_VIDEO_FILENAME_TAG);
        // The activity cannot work without the video filename, so a missing extra fails here with
        // a NullPointerException.
        Preconditions.checkNotNull(stashedFilename);
            
        // Made once per onCreate and used by both the share text and the queued action.
        shortLink = Utils.generateShortLink();
                
        // The layout must be set before maybeShowInterstitial, because its callback looks up views
        // from this layout.
        setContentView(R.layout.choose_recipients);

        maybeShowInterstitial();
        
        if (savedInstanceState != null) {
        	mContacts = (List<Contact>)savedInstanceState.get(SAVED_CONTACTS_TAG);
        	mEmailContacts = (Set<Contact>)savedInstanceState.get(SAVED_EMAIL_CONTACTS_TAG);
        	contactsPrepopulated = (Set<Contact>)savedInstanceState.get(SAVED_CONTACTS_PREPOPULATED_TAG);
        	// The restored set already holds the intent's target contacts, as onResume took them.
        	getIntent().removeExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG);
        	showEmptyList(mContacts.isEmpty());
        }
        else {
	        // On a fresh start, show cached contacts right away if there are any. fetchContacts
	        // below replaces them once the network reply arrives.
	        Optional<List<Contact>> maybeCachedContacts = HootApiClient.allContactsCached(this);
	        if (maybeCachedContacts.isPresent()) {
	        	mContacts = getContactsForDisplay(maybeCachedContacts.get());
	        }
        }

        // The fetch runs asynchronously. The adapter and autocomplete built next use whatever
        // mContacts holds now, which may be empty, and both are rebuilt when the fetch succeeds.
        fetchContacts();
        updateContactsAdapter();
        fillArrayAdapter();
        
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (mContacts != null) {
	    	// Copies into an ArrayList and a HashSet so that concrete Serializable types are
	    	// stored, whatever kind of list or set the field currently refers to.
	    	outState.putSerializable(SAVED_CONTACTS_TAG, Lists.newArrayList(mContacts));
	    }
	    if (mEmailContacts != null) {
	    	outState.putSerializable(SAVED_EMAIL_CONTACTS_TAG, Sets.newHashSet(mEmailContacts));
	    }
	    if (contactsPrepopulated != null) {
	    	outState.putSerializable(SAVED_CONTACTS_PREPOPULATED_TAG, Sets.newHashSet(contactsPrepopulated));
	    }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
    	getSupportMenuInflater().inflate(R.menu.progress_wheel, menu);
    	mMenuItem = menu.findItem(R.id.action_progress_bar);
    	// If we were showing a progress bar before this menu was created, re-show it.
    	if (mMenuItemIsVisible) {
    		showMenuProgressBar();
    	}
    	else {
    		hideMenuProgressBar();
    	}
    	
    	return true;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// In landscape, explicitly show the Hoot Logo again
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().setIcon(R.drawable.hoot_logo_black_smaller);
        }
        
        // getIntent can return a null intent, so it is checked before the extra is read.
        Intent i = getIntent();
        if (i != null && i.hasExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG)) {
        	// This runs after onCreate, so these contacts reach mRecipients only at the next
        	// updateContactsAdapter, such as when the fetch succeeds. The extra is taken once, so a
        	// later resume does not check again a contact the user has unchecked.
        	contactsPrepopulated.addAll((List<Contact>)i.getSerializableExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG));
        	i.removeExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here. Every other item falls through to the superclass.
        boolean didItem = false;
        
        switch (item.getItemId()) {
        	case android.R.id.home:
        		finish();
        		// The reverse slide animation mirrors the one set in onCreate.
        		overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
        		didItem = true;
        		break;
        }
                 
        if (!didItem) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
    }

    /**
     * Handle the back-press in our custom title bar.
     * @param item
     */
    @SuppressWarnings("unused")
	public void onBackClick(View item) {
    	onBackPressed();
    }
    
    private void showMenuProgressBar() {
    	// The flag is set even while mMenuItem is still null, so onCreateOptionsMenu can apply the
    	// wheel once the menu exists.
    	mMenuItemIsVisible = true;
        View menuItemProgressBar = LayoutInflater.from(this).inflate(R.layout.actionbar_indeterminate_progress, null);
        if (mMenuItem != null) {
        	mMenuItem.setActionView(menuItemProgressBar);
        }
    }
    
    private void hideMenuProgressBar() {
    	mMenuItemIsVisible = false;
    	if (mMenuItem != null) {
    		mMenuItem.setActionView(null);
        }
    }
    
    private void maybeShowInterstitial() {
    	
    	// The callback may arrive after onCreate has returned. It only changes views that are
    	// already in the content view.
    	OnboardingStatusManager.getInstance().fetchOnboardingStatus(this, new OnboardingStatusManager.OnboardingStatusCallback() {
    		
    		@Override
    		public void handleResult(OnboardingStatus onboardingStatus) {
    			// The onboarding overlay with its arrows appears only for users who have not yet
    			// created an action. Tapping anywhere on the overlay hides it for the rest of this
    			// screen's life.
    			if (!onboardingStatus.hasCreatedAction()) {
    				
    				ImageView arrowTop = (ImageView) findViewById(R.id.arrow_top);
    				arrowTop.setImageResource(R.drawable.arrow_top);
    				ImageView arrowBottom = (ImageView) findViewById(R.id.arrow_bottom);
    				arrowBottom.setImageResource(R.drawable.arrow_bottom);
    				
    				TextView headline = (TextView)findViewById(R.id.headline);
    				headline.setTypeface(Typeface.createFromAsset(getAssets(), "hobostd.ttf"));
    				
    				View onboardingLayout = findViewById(R.id.onboarding_layout);
    				onboardingLayout.setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						v.setVisibility(View.GONE);
    					}
    				});
    				onboardingLayout.setVisibility(View.VISIBLE);    				
    			} 
    		}
    	});
    }

    /**
     * Runs twice per creation: from onCreate and after each successful fetch. The second run
     * usually finds the address book already in the cache and rebuilds the suggestions from the
     * newer mContacts.
     */
    private void fillArrayAdapter() {
    	
    	new AsyncTask<Void, Void, List<AddressBookUtils.EmailContact>>() {

			@Override
			protected List<AddressBookUtils.EmailContact> doInBackground(Void... params) {
				// Guava's Optional.get throws if no logged-in username is stored, and on this
				// background thread that ends the task with an exception.
				String cacheKey = NotificationsDb.getInstance(ChooseRecipients.this).getLoweredLoggedInUsername().get();
				List<AddressBookUtils.EmailContact> result = null;
				try {
					// The Callable runs only when the cache has no live entry for this user. Its
					// result is then stored for an hour.
					result = addressBookEmailCache.get(cacheKey, new Callable<List<AddressBookUtils.EmailContact>>() {
						@Override
						public List<AddressBookUtils.EmailContact> call() throws Exception {
							List<AddressBookUtils.EmailContact> emailContacts = AddressBookUtils.getEmailContacts(ChooseRecipients.this);
							if (emailContacts == null) {
								// Throwing rather than returning null keeps a null out of the
								// cache, because Guava stores only loaded values. The next call
								// therefore tries the address book again.
								throw new CannotLoadEmailsException();
							}
							return emailContacts;
						}
						
					});
				} catch (ExecutionException ex) {
					// Guava wraps the loader's checked exception in ExecutionException. An
					// unreadable address book turns into a null result, while any other cause is
					// rethrown.
					if (!(ex.getCause() instanceof CannotLoadEmailsException)) {
						throw new RuntimeException(ex);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(List<AddressBookUtils.EmailContact> emails) {
				
				// With a null result the autocomplete field keeps no new adapter or listeners, and
				// the activity's list is not affected.
				if (emails != null) {
					
					List<AddressBookContactAdapter.SearchableContact> searchableContacts = Lists.newArrayList();
					
					// Lists.transform is a lazy view, and Iterables.addAll copies it now. The
					// suggestions are therefore a snapshot of mContacts as it stands at this
					// moment.
					Iterables.addAll(searchableContacts, 
							Lists.transform(mContacts, new Function<Contact, AddressBookContactAdapter.SearchableContact>() {

								@Override
								public AddressBookContactAdapter.SearchableContact apply(@Nullable final Contact contact) {
									return new AddressBookContactAdapter.SearchableContact() {
										
										@Override
										public String getDisplayName() {
											return contact.getDisplayName();
										}

										@Override
										public String getChannel() {
											// For an app contact the channel is its username.
											// Picking this suggestion passes that username to
											// addSearchedContactToList, which finds the matching
											// row.
											return contact.getUsername();
										}

										@Override
										public String getTopDisplayLine() {
											return contact.getDisplayNameOrUsername();
										}

										@Override
										public String getDetailsDisplayLine() {
											// If there's no display name, the top line will be the username, so return null
								        	// so that a single line is shown.  Otherwise, return the username.
											return contact.getDisplayName() != null ? contact.getUsername() : null;
										}

										@Override
										public int getGroupNumber() {
											// Group 0 marks app contacts and group 1 marks
											// address-book entries, which keeps the two sources
											// apart in the shared adapter.
											return 0;
										}		
									};
								}
								
							}));
					
					Iterables.addAll(searchableContacts, 
							Lists.transform(emails, new Function<AddressBookUtils.EmailContact, AddressBookContactAdapter.SearchableContact>() {
						
								@Override
								public AddressBookContactAdapter.SearchableContact apply(@Nullable final AddressBookUtils.EmailContact emailContact) {
									
									final boolean redundantDisplayName = (emailContact.getDisplayName() != null 
											&& emailContact.getDisplayName().equals(emailContact.getChannel()));

									return new AddressBookContactAdapter.SearchableContact() {
										
										@Override
										public String getDisplayName() {
											return redundantDisplayName ? null : emailContact.getDisplayName();
										}

										@Override
										public String getChannel() {
											return emailContact.getChannel();
										}

										@Override
										public String getTopDisplayLine() {
											return redundantDisplayName ? emailContact.getChannel() : emailContact.getDisplayName();
										}

										@Override
										public String getDetailsDisplayLine() {
											return redundantDisplayName ? null : emailContact.getChannel();
										}
										
										@Override
										public int getGroupNumber() {
											return 1;
										}
									};
								}
							}));
					
					AddressBookContactAdapter autocompleteAdapter = 
							new AddressBookContactAdapter(ChooseRecipients.this.getApplicationContext(), 
									R.layout.autocomplete_row, 
									R.id.display_name,
									searchableContacts);
					
					AutoCompleteTextView acView = (AutoCompleteTextView) ChooseRecipients.this.findViewById(R.id.email_textview);
					acView.setAdapter(autocompleteAdapter);
					acView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {
							
							AddressBookContactAdapter.SearchableContact selectedContact = (AddressBookContactAdapter.SearchableContact)adapter.getItemAtPosition(position);
							// Only the channel is used, so a picked suggestion goes through the
							// same username matching as typed text.
							addSearchedContactToList(selectedContact.getChannel());
						}
					
					});
					
					acView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						
						@Override
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							
							// Only the Go action with non-blank text is consumed. Other actions
							// return false so the default editor handling still runs.
							if (actionId == EditorInfo.IME_ACTION_GO) {

								String typed = Utils.getTextFieldValue(v, R.id.email_textview);
								if (typed != null && typed.trim().length() > 0) {
									addSearchedContactToList(typed);
									return true;
								}
							}
							return false;
						}
					});
				
				}			
			}
    	}.execute();
    }
    
    private void showEmptyList(boolean show) {
    	// Shows either the contact list or the R.id.hootini_head view, never both.
    	ListView finderListView = getListView();
    	View finderEmptyListItemView = findViewById(R.id.hootini_head);
    	if (show) {
    		finderListView.setVisibility(View.GONE);
    		finderEmptyListItemView.setVisibility(View.VISIBLE);
    	}
    	else {
    		finderEmptyListItemView.setVisibility(View.GONE);
    		finderListView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void fetchContacts() {
    	
    	// The empty view is hidden while loading, so it does not flash before the reply arrives.
    	showEmptyList(false);
    	
    	showMenuProgressBar();
    	HootApiClient.allContacts(this, new ContactsHandler() {

			@Override
			public void handleUnknownException(Throwable ex) {
				hideMenuProgressBar();
				// On failure the current mContacts, and whatever is checked, stay on screen.
				Toast.makeText(ChooseRecipients.this, getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
			}

			@Override
			public void handleSuccess(List<Contact> contacts) {
				hideMenuProgressBar();
				
				List<Contact> newContacts = getContactsForDisplay(contacts);
				// Copied into a new ArrayList so the removal and insertion below can change it.
				// For example, with mEmailContacts {x} and a fetched list [a, x, b], removeAll and
				// addAll give [x, a, b], so x is not shown twice.
				mContacts = Lists.newArrayList(newContacts);
				// Email contacts are at the front of the list, displayed first
				mContacts.removeAll(mEmailContacts);
				mContacts.addAll(0, mEmailContacts);
				
				// Rebuilt rather than just notified, because the old adapter's transform view
				// still refers to the list that mContacts replaced.
				updateContactsAdapter();
				fillArrayAdapter();
				showEmptyList(mContacts.isEmpty());
			}
    		
    	});
    }
    
    private List<Contact> getContactsForDisplay(List<Contact> contacts) {
    	List<Contact> newContacts = maybeAddHootini(contacts);
		// Sorts by Contact's natural ordering. When maybeAddHootini returns its argument
		// unchanged, the sort is done in place on the caller's list.
		Collections.sort(newContacts);
    	return newContacts;
    }
    
    private List<Contact> maybeAddHootini(List<Contact> contacts) {
    	// If Hootini is prepopulated and the list doesn't already
    	// contain the contact, then add it dynamically.
    	List<Contact> result;
    	if (contactsPrepopulated != null && 
    			contactsPrepopulated.contains(Hootini.CONTACT) &&
    			!contacts.contains(Hootini.CONTACT)) {
    		// Copies before adding, so the list passed in is never changed here.
    		result = Lists.newArrayList(contacts);
    		result.add(Hootini.CONTACT);
    	}
    	else {
    		result = contacts;
    	}
		return result;
    }
    
	private void addSearchedContactToList(final String searchedContact) {
		
		((AutoCompleteTextView)findViewById(R.id.email_textview)).setText("");
		
		// Matches usernames without regard to case and collects every matching row, not just the
		// first.
		ArrayList<Contact> matchedExistingContacts = Lists.newArrayList(Iterables.filter(mContacts, new Predicate<Contact>() {

			@Override
			public boolean apply(@Nullable Contact input) {
				return (input.getUsername().equalsIgnoreCase(searchedContact));
			}
			
		}));
		
		if (!matchedExistingContacts.isEmpty()) {
			// When several rows match, the first one moves to the front and every match is removed
			// from its old place.
			Contact matchedContact = matchedExistingContacts.get(0);
			
			// Do nothing if it's already been handled.
			if (contactsPrepopulated.contains(matchedContact)) {
				// The text field has already been cleared, so a repeated entry is simply ignored.
				return;
			}
			
			// Add the item to the top of the list, which avoids showing it twice.
			mContacts.removeAll(matchedExistingContacts);
			// Recorded in mEmailContacts so the contact stays at the front after the next fetch.
			mEmailContacts.add(matchedContact);
			mContacts.add(0, matchedContact);
			// Add for the prepopulate boolean logic. (auto-adds to add list)
			contactsPrepopulated.add(matchedContact);
		}
		else
		{
			// Text that matches no username becomes a new contact whose username is the typed
			// text. Whether it counts as a duplicate depends on Contact's equals.
			Contact newEmailContact = new Contact(searchedContact, null);
			// Do nothing if it's already been handled.
			if (contactsPrepopulated.contains(newEmailContact)) {
				return;
			}
			
			mEmailContacts.add(newEmailContact);
			mContacts.add(0, newEmailContact);
			// Add for the prepopulate boolean logic (auto-adds to add list)
			contactsPrepopulated.add(newEmailContact);
		}
		
		// Rebuilding the adapter also copies the newly added entry from contactsPrepopulated into
		// mRecipients, which checks its row and updates the buttons.
		updateContactsAdapter();
		mContactAdapter.notifyDataSetChanged();
		
		// mEmailContacts is never emptied here, so this hides the empty view whenever a contact
		// has been added.
		if (!mEmailContacts.isEmpty()) {
			showEmptyList(false);
		}
	}

    private void updateContactsAdapter() {
    	
    	// Only adds to mRecipients, never removes from it. Unchecked contacts stay unchecked
    	// because removeContactFromRecipients also drops them from contactsPrepopulated.
    	if (contactsPrepopulated != null) {
    		for (Contact contact : mContacts) {
    			if (contactsPrepopulated.contains(contact)) {
    				mRecipients.add(contact);
    			}
    		}
    		resolveButtonState();
    	}
    	
    	// The transform view creates a new ContactWrapper on each read. Row state therefore comes
    	// from mRecipients and not from the wrappers.
    	mContactAdapter = new ContactAdapter(this, R.layout.user_row, R.id.display_name,
    			Lists.transform(mContacts, new Function<Contact, ContactWrapper>() {

					@Override
					public @Nullable ContactWrapper apply(@Nullable Contact input) {
						return new ContactWrapper(input);
					}
    			
    		}));
    	
    	setListAdapter(mContactAdapter);
    }
    
    private void resolveButtonState() {
    	
    	// Send is active for 1 to 10 recipients and share only for 0. For example, 3 recipients
    	// enable send and dim share, while 11 dim both.
    	boolean showSendButton = mRecipients.size() > 0 && mRecipients.size() <= MAX_NUM_RECIPIENTS;
    	boolean showShareButton = mRecipients.isEmpty();
    	
    	View sendButton = findViewById(R.id.send);
    	View shareButton = findViewById(R.id.share);
    	
    	// Dimmed buttons are set to 20% opacity over 175 ms instead of being hidden.
    	sendButton.animate().alpha(showSendButton ? 1.0F : 0.2F).setDuration(175);
    	shareButton.animate().alpha(showShareButton ? 1.0F : 0.2F).setDuration(175);
    	
    	// Both are initially unclickable unless they get overridden below.
    	sendButton.setClickable(false);
    	shareButton.setClickable(false);
    	if (showSendButton) {
    		sendButton.setClickable(true);
    	}
    	if (showShareButton) {
    		shareButton.setClickable(true);
    	}
    }
    
    private void addContactToRecipients(ContactWrapper item) {
    	// Kept in step with contactsPrepopulated, so the choice survives the adapter rebuild after
    	// the next fetch or search.
    	mRecipients.add(item.getContact());
    	contactsPrepopulated.add(item.getContact());

    	resolveButtonState();
    }
    
    private void removeContactFromRecipients(ContactWrapper item) {
    	mRecipients.remove(item.getContact());
    	contactsPrepopulated.remove(item.getContact());

    	resolveButtonState();
    }

    // Returns whether the checkbox is checked
    private boolean toggleCheckmark(View item) {
    	// The row's checkbox is flipped first, and its new state then decides whether the contact
    	// is added or removed.
    	CheckBox checkbox = (CheckBox) item.findViewById(R.id.checkbox);
    	checkbox.toggle();
    	return checkbox.isChecked();
    }
    
    public void shareAction(View v) {
    	// The dialog carries no contacts, and the share path in onDialogPositiveClick runs only
    	// when mRecipients is empty.
    	DialogFragment newFragment = UserlistDialogFragment.newInstance(this);
    	
    	Bundle b = new Bundle();
    	b.putString(UserlistDialogFragment.FRAGMENT_MESSAGE_TAG, "Send a hoot");
    	b.putBoolean(UserlistDialogFragment.SHOW_CAPTION_KEY, true);
    	b.putBoolean(UserlistDialogFragment.IS_SHARED_PUBLICLY, true);
    	newFragment.setArguments(b);
    	
    	newFragment.show(getSupportFragmentManager(), "hooting");
    }
    
    public void sendAction(View v) {
    	
    	Preconditions.checkNotNull(mRecipients);
    	// The send button is unclickable when nobody is selected, so an empty set here fails with
    	// an IllegalStateException.
    	Preconditions.checkState(!mRecipients.isEmpty());
    	
    	DialogFragment newFragment = UserlistDialogFragment.newInstance(this);
    	
    	// Use the arguments to set the text in the title bar and to display any selected contacts
    	Bundle b = new Bundle();    	
    	b.putString(UserlistDialogFragment.FRAGMENT_MESSAGE_TAG, 
    			getResources().getString(R.string.choose_recipients));
    	
    	b.putBoolean(UserlistDialogFragment.SHOW_CAPTION_KEY, true);
    	// The TreeSet sorts the recipients by Contact's natural ordering, and the result is copied
    	// into an ArrayList before it is stored in the Bundle.
    	b.putSerializable(UserlistDialogFragment.FRAGMENT_CONTACTS_FOR_IMAGES, Lists.newArrayList(new TreeSet<Contact>(mRecipients)));
    	
    	newFragment.setArguments(b);
    	
    	newFragment.show(getSupportFragmentManager(), "hooting");
    	
    }

    public void findContacts(View v) {
    	// Started without a request code, so its result does not reach onActivityResult.
    	startActivity(new Intent(this, ContactsController.class));
    	overridePendingTransition(R.anim.slide_out_to_top, R.anim.slide_in_from_bottom);
    }
    
    @SuppressWarnings("unchecked")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case CHOOSE_RECIPIENTS_ADD_RECIPIENTS_CODE:
				if (resultCode == RESULT_OK) {
					
					// The returned contacts are only marked here. They become checked at the next
					// updateContactsAdapter, such as after a fetch or a search.
					contactsPrepopulated.addAll((List<Contact>)data.getSerializableExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG));
					
				}
				break;
		}
	}
    
    private class ContactAdapter extends SelectableRowAdapter<ContactWrapper> {

		public ContactAdapter(Context context, int resource, int textviewResourceId, List<ContactWrapper> objects) {
			super(context, resource, textviewResourceId, objects);
		}

		@Override
		protected void drawItemInView(ViewHolder holder, ContactWrapper item) {
			holder.displayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			holder.username.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			holder.checkbox.setVisibility(View.VISIBLE);
			// Set from mRecipients on every draw, so recycled rows never show a stale check.
			holder.checkbox.setChecked(mRecipients.contains(item.getContact()));
			ViewHolder.drawItemInListRow(this.getContext(), holder, item.getContact().getUsername(), item.getContact().getDisplayNameOrUsername());
		}

		@Override
		protected ItemClickListener<ContactWrapper> getItemClickListenerForItem(final ContactWrapper item) {
			return new ItemClickListener<ContactWrapper>() {
				@Override
				public void onClick(View view, SelectableRowAdapter<ContactWrapper> adapter) {
					boolean isChecked = toggleCheckmark(view);
					
					if (isChecked) {
						addContactToRecipients(item);
					}
					else {
						removeContactFromRecipients(item);
					}
				}
			};
		}

		@Override
		protected ItemLongClickListener<ContactWrapper> getItemLongClickListenerForItem(final ContactWrapper item) {
			return new ItemLongClickListener<ContactWrapper>() {
				@Override
				public void onLongClick(View view, SelectableRowAdapter<ContactWrapper> adapter) {
					// A long press only writes a debug log and does not change the selection.
					Log.d("Long clicking");
				}
			};
		}
    }
    
    /**
     * Adapts a Contact to the row type the selectable adapter expects, and gives access to it
     * through getContact.
     */
    protected static class ContactWrapper extends SelectableRowItem {
    	
    	private final Contact contact;
    	
    	public ContactWrapper(Contact contact) {
    		this.contact = contact;
    	}

		public Contact getContact() {
			return contact;
		}

		@Override
		public String toString() {
			return "ContactWrapper [contact=" + contact + "]";
		}
		
    }

	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, Optional<String> caption) {
		
		dialog.dismiss();
		
		// A non-empty selection returns the filename, an immutable copy of the recipients and the
		// sanitized caption to the caller. An empty one takes the share path instead.
		if (mRecipients.size() > 0) {
			
			setResult(Activity.RESULT_OK, 
					new Intent().putExtra(MRHootFragment.SAVED_ACTION_VIDEO_FILENAME_TAG, stashedFilename)
					.putExtra(MRController.TARGET_CONTACTS_TAG, ImmutableList.copyOf(mRecipients))
					.putExtra(MRController.CAPTION_TEXT_TAG, Utils.sanitizeCaption(caption.orNull()).orNull()));
		}
		else {
			String cannedShareReminderText;
			// The link is built from the same shortLink value that is passed to
			// queueCreateActionForShortLink below, which ties the shared text to the queued
			// action.
			String shareUrl = "http://shortlinks.example/w/" + shortLink;
			
			if (caption.isPresent()) {
				cannedShareReminderText = String.format(getResources().getString(R.string.share_text_caption), caption.get(), shareUrl);
			}
			else {
				cannedShareReminderText = String.format(getResources().getString(R.string.share_text_nocaption), shareUrl);
			}
			
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, cannedShareReminderText);
			
			// The action is queued before the chooser opens, whatever app the user then picks or
			// whether they pick one at all.
			HootApiClient.queueCreateActionForShortLink(this, shortLink, stashedFilename, ActionType.VIDEO_CAPTURE, "video/mp4", caption);
			
			startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_using)));
		}
		
		// Both paths end the activity. The share path sets no result, so the caller receives
		// Activity's default RESULT_CANCELED.
		finish();
		overridePendingTransition(R.anim.slide_out_to_right, R.anim.slide_in_from_left);
		
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		// User cancelled the dialog
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(DialogFragment dialog) {
		// They hit the Cancel Button on the dialog.
		dialog.dismiss();
	}
    
	@Override
	protected int getSupportLayoutResourceId() {
		// The layout is set directly by setContentView in onCreate.
		return 0;
	}
	
	/**
	 * Marks a null address-book read so that doInBackground can return null instead of rethrowing.
	 */
	private static class CannotLoadEmailsException extends Exception {
	}
}
