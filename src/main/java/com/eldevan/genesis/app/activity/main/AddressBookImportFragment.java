/*
 * Shows the phone's address book entries that match accounts on the server and lets the user add
 * or remove each one as a contact. The Source argument picks the flow: ONBOARDING hides the find
 * button and starts the lookup as soon as the view is built, while CONTACTS_CONTROLLER waits for a
 * tap on that button. A lookup reads potential contacts on a background thread, sends them to
 * HootApiClient.findContacts, sorts the matches case-insensitively by display name or username and
 * fills the list. matchedContacts and selectedContacts are shared by the adapter, the server
 * callbacks and the saved instance state, and selectedContacts alone decides which button each row
 * shows. The loading indicator lives in static state on ContactsController or AddressBookImport,
 * so this fragment drives it without holding either screen.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.contact.FindContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.models.MatchedContact;
import com.eldevan.genesis.app.api.models.PotentialContact;
import com.eldevan.genesis.app.utils.AddressBookUtils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.widget.HootListFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Address book import/management screens.
 */
public class AddressBookImportFragment extends HootListFragment {
    private static final HootLogger Log = HootLogger.forClass(AddressBookImportFragment.class);

    /**
     * Where the address book import was launched from.
     */
    public enum Source {
    	/** 
    	 * First launch. The find button is hidden and the import starts
    	 * automatically.
    	 */
        ONBOARDING,
        /**
         * Launched from the contacts screen.
         */
        CONTACTS_CONTROLLER;
    }

    /**
     * Adapter entry for a matched contact.
     */
    private static class MatchedContactWrapper extends SelectableRowItem {
        /**
         * Kept as the key for selectedContacts lookups and as the value passed to addContact and
         * removeContact.
         */
        private final MatchedContact matchedContact;

        public MatchedContactWrapper(MatchedContact matchedContact) {
            this.matchedContact = matchedContact;
        }

        public MatchedContact getMatchedContact() {
            return matchedContact;
        }
        
        public String toString() {
            return "MatchedContactWrapper [matchedContact=" + matchedContact
                    + "]";
        }
    }
    
    /**
     * Display adapter for MatchedContacts.
     */
    private class MatchedContactAdapter extends SelectableRowAdapter<MatchedContactWrapper> {
        public MatchedContactAdapter(Context context, int layoutResourceId,
        		int textViewResourceId, List<MatchedContactWrapper> objects) {
            super(context, layoutResourceId, textViewResourceId, objects);
        }

        @Override
        protected ItemClickListener<MatchedContactWrapper> getItemClickListenerForItem(
                final MatchedContactWrapper matchedContactWrapper) {
            // The row's buttons flip at once, before the server answers. On a failure the handlers
            // call notifyDataSetChanged, which redraws through drawItemInView from
            // selectedContacts, so the row goes back to its earlier state.
            return new ItemClickListener<AddressBookImportFragment.MatchedContactWrapper>() {
            	@Override
				public void onClick(View view,
						SelectableRowAdapter<MatchedContactWrapper> adapter) {
                	// Toggle button state.
                	if(toggleButtonState(view)) {
                		// toggleButtonState returns true when the add button was the one showing,
                		// so an add tap becomes an add request.
                		addContact(matchedContactWrapper.getMatchedContact());
                	} else {
                		removeContact(matchedContactWrapper.getMatchedContact());
                	}
                }
            };
        }

        @Override
        protected ItemLongClickListener<MatchedContactWrapper> getItemLongClickListenerForItem(
                MatchedContactWrapper item) {
            return new ItemLongClickListener<AddressBookImportFragment.MatchedContactWrapper>() {
                @Override
                public void onLongClick(View view,
                        SelectableRowAdapter<MatchedContactWrapper> adapter) {
                	// Long clicks only log; no other action is taken.
                	Log.d("Long clicking");
                }
            };
        }

        @Override
        protected void drawItemInView(ViewHolder holder,
                MatchedContactWrapper matchedContactWrapper) {
            MatchedContact matchedContact = matchedContactWrapper.getMatchedContact();
            // Membership in selectedContacts, not the row's current buttons, decides the drawing,
            // so recycled views and redraws after failures match the server's answers.
            if (selectedContacts.contains(matchedContact)) {
                holder.addButton.setVisibility(View.GONE);
                holder.removeButton.setVisibility(View.VISIBLE);
            } else {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.removeButton.setVisibility(View.GONE);
            }
            ViewHolder.drawItemInListRow(getContext(), holder, matchedContact.getUsername(), matchedContact.getDisplayName());
        }
    }

    /**
     * Key under which newInstance stores the Source in the fragment arguments.
     */
    private static final String SOURCE_KEY = "com.eldevan.genesis.app.activity.main.ADDRESS_BOOK_IMPORT_SOURCE_KEY";
    /**
     * Saved-state keys for the selected and matched collections; each is written only when that
     * collection is non-null.
     */
    private static final String SAVED_SELECTED_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.AddressBookImportFragment.SAVED_SELECTED_CONTACTS_TAG";
    private static final String SAVED_MATCHED_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.AddressBookImportFragment.SAVED_MATCHED_CONTACTS_TAG";

    private MatchedContactAdapter mContactAdapter;
    /**
     * Sorted matches from the last successful lookup, or restored from saved state; null until one
     * of those happens. An empty list shows the empty-list text instead of a list.
     */
    private List<MatchedContact> matchedContacts;
    /**
     * Contacts added by a successful addContact since the last lookup. Each successful lookup
     * resets it to an empty set, and a successful removeContact drops one entry.
     */
    private Set<MatchedContact> selectedContacts;
    
    /**
     * @return An import fragment with the given source.
     */
    public static AddressBookImportFragment newInstance(Source source) {
        // The Source goes into the arguments rather than a field, so it is still there when the
        // system recreates the fragment.
        AddressBookImportFragment newFragment = new AddressBookImportFragment();
        Bundle args = new Bundle();
        args.putSerializable(SOURCE_KEY, source);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Fragments must be created through newInstance; an argument bundle without the source throws
     * IllegalStateException here and in every method that switches on the source.
     */
    private Source getSource() {
        Bundle arguments = getArguments();
        if (!arguments.containsKey(SOURCE_KEY)) {
            throw new IllegalStateException("No value provided for SOURCE_KEY!");
        }
        return (Source) arguments.getSerializable(SOURCE_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.addressbook_list_fragment, container, false);

        switch (getSource()) {
            case ONBOARDING: {
            	view.findViewById(R.id.find_from_phone_button).setVisibility(View.GONE);
            	view.findViewById(R.id.hootini_head_text).setVisibility(View.GONE);
                // Runs on every onCreateView, so a recreated onboarding fragment starts a fresh
                // lookup even when it also restores saved results below.
                triggerFindContacts();
                break;
            }
            case CONTACTS_CONTROLLER: {
                final View findFromPhoneButton = view.findViewById(R.id.find_from_phone_button);
                findFromPhoneButton.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View v) {
						// Disable the button, then trigger the lookup.
						maybeEnableButton(findFromPhoneButton, false);
						// Before the lookup starts, the button is dimmed and made unclickable.
						// Only the failure callbacks re-enable it; a successful lookup hides it
						// instead.
						triggerFindContacts();
                    }
                });
                break;
            }
        }

        // Restores the collections that onSaveInstanceState wrote. When no lookup had finished
        // before the save, matchedContacts stays null and the list is left as inflated.
        if (savedInstanceState != null) {
            Set<MatchedContact> savedSelectedContacts =
            		(Set<MatchedContact>) savedInstanceState.getSerializable(SAVED_SELECTED_CONTACTS_TAG);
            List<MatchedContact> savedMatchedContacts =
            		(List<MatchedContact>) savedInstanceState.getSerializable(SAVED_MATCHED_CONTACTS_TAG);
            selectedContacts = savedSelectedContacts;
            matchedContacts = savedMatchedContacts;
            if (matchedContacts != null) {
                if (matchedContacts.isEmpty()) {
                    showEmptyList(view);
                } else {
                    populateList(view, (ListView) view.findViewById(android.R.id.list));
                }
            }
        }
        
        // Hide the head image when the text reaches down past its top
        final ImageView hootiniHeadShoulders = (ImageView) view.findViewById(R.id.hootini_head_image);
        // Each layout pass compares the image's top with the text's new bottom. For example, a top
        // of 300 and a bottom of 320 hides the image, and a bottom of 280 shows it.
        view.findViewById(R.id.hootini_head_text).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                hootiniHeadShoulders.setVisibility((hootiniHeadShoulders.getTop() > bottom) ? View.VISIBLE : View.GONE);
            }
        });

        return view;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Copied into a HashSet and an ArrayList, which are Serializable, so the bundle gets a
    	// snapshot instead of the live collections.
    	if (selectedContacts != null) {
    		outState.putSerializable(SAVED_SELECTED_CONTACTS_TAG, Sets.newHashSet(selectedContacts));
    	}
    	if (matchedContacts != null) {
    		outState.putSerializable(SAVED_MATCHED_CONTACTS_TAG, Lists.newArrayList(matchedContacts));
    	}
    }

    private void triggerFindContacts() {
    	// Show some UI indicator that we're loading this...
    	showMenuProgressBar();
        // The address book is read off the main thread. doInBackground returns null when the
        // fragment is no longer attached to an activity.
        new AsyncTask<Void, Void, List<PotentialContact>>() {
            @Override
            protected List<PotentialContact> doInBackground(Void... params) {
                Activity activity = getActivity();
                return activity == null ? null : AddressBookUtils.getPotentialContacts(activity);
            }
            @Override
            protected void onPostExecute(List<PotentialContact> potentialContacts) {
            	// Results are dropped once the fragment's view is gone, because every later step
            	// touches that view.
            	if (!viewExists()) {
                    // Abort!
                    return;
                }
                // Null means the activity was missing during the background read, so no request is
                // sent.
                if (potentialContacts == null) {
                    return;
                }
                Log.d("querying with " + potentialContacts.size() + " potentialContacts");
                // The request runs asynchronously. Every callback hides the indicator first, then
                // touches views only while the view still exists.
                HootApiClient.findContacts(getActivity(), potentialContacts,
                		new FindContactsHandler() {
					
					@Override
					public void handleUnknownException(Throwable ex) {
						// Told to the user, and the button is re-enabled as after a lost connection.
						hideMenuProgressBar();
						// Guarded because the toast and the button lookup both need the live view
						// and resources.
						if (viewExists()) {
							Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
							maybeEnableButton(getView().findViewById(R.id.find_from_phone_button), true);
						}
					}
					
					@Override
					public void handleConnectionFailure(Context applicationContext) {
						super.handleConnectionFailure(applicationContext);
		                // Hides the indicator after the handler's default connection-failure
		                // handling has run.
		                hideMenuProgressBar();
		                if(viewExists()) {
                    		maybeEnableButton(getView().findViewById(R.id.find_from_phone_button), true);
		                }
					}
					
					@Override
					public void handleSuccess(List<MatchedContact> apiMatchedContacts) {
		                hideMenuProgressBar();
					    if (viewExists()) {
					    	// Sorting works on a copy, so the list handed over by the API is not
					    	// reordered. For example, "alice" sorts before "Bob" because
					    	// compareToIgnoreCase ignores the capital B.
					    	List<MatchedContact> contactsCopy = Lists.newArrayList(apiMatchedContacts);
							Collections.sort(contactsCopy, new Comparator<MatchedContact>() {
								@Override
								public int compare(MatchedContact lhs,
										MatchedContact rhs) {
									return lhs.getDisplayNameOrUsername().compareToIgnoreCase(
											rhs.getDisplayNameOrUsername());
								}
					    	});
					    	// A new lookup clears earlier selections, so every row starts with its
					    	// add button showing.
					    	selectedContacts = Sets.newHashSet();
							matchedContacts = contactsCopy;
					        View view = getView();
					        if(matchedContacts.isEmpty()) {
					            showEmptyList(view);
					        } else {
					            // Uses the fragment's own list view here, while the restore path
					            // in onCreateView finds the same list by android.R.id.list.
					            populateList(view, getListView());
					        }
					    }
					}
				});
            }
        }.execute();
    }

    /**
     * Show the empty list text box.
     */
    private void showEmptyList(View view) {
    	// The head text doubles as the empty-list message, so a lookup with no results reuses it.
    	TextView emptyListText = (TextView) view.findViewById(R.id.hootini_head_text);
        switch (getSource()) {
            case ONBOARDING: {
            	emptyListText.setText(getResources().getString(R.string.empty_addressbook_onboarding));
            	emptyListText.setVisibility(View.VISIBLE);
                break;
            }
            case CONTACTS_CONTROLLER: {
            	View button = view.findViewById(R.id.find_from_phone_button);
            	// INVISIBLE keeps the button's space in the layout, unlike GONE, so the text below
            	// does not move up.
            	button.setVisibility(View.INVISIBLE);
            	emptyListText.setText(getResources().getString(R.string.empty_addressbook_contacts_controller));
                break;
            }
        }
    }

	private void maybeEnableButton(View button, boolean clickable) {
		if (button != null) {
        	// Dims to 20% opacity over 100 ms when disabled and back to full opacity when enabled.
        	// setClickable is what blocks taps; the fade only shows the state. A null button is
        	// ignored.
        	button.animate().alpha(clickable ? 1f : 0.2f).setDuration(100);
        	button.setClickable(clickable);
        }
	}
	
    /**
     * Show the potential list in the given fragment view.
     */
    private void populateList(View view, ListView listView) {
        // The head section and the find button make way for the list.
        view.findViewById(R.id.hootini_head).setVisibility(View.GONE);
        view.findViewById(R.id.find_from_phone_button).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        // Lists.transform gives a lazy view, so a new wrapper is built on each access to a
        // position and always reflects the current matchedContacts entry.
        mContactAdapter = new MatchedContactAdapter(getActivity(), R.layout.user_row, R.id.display_name,
                Lists.transform(matchedContacts,
                        new Function<MatchedContact, MatchedContactWrapper>() {
                    @Override
                    public MatchedContactWrapper apply(
                            MatchedContact matchedContact) {
                        return new MatchedContactWrapper(matchedContact);
                    }
        }));
        setListAdapter(mContactAdapter);
    }

    /**
     * Toggle state of visible button and return 'true' if the contact should be added.
     */
    private boolean toggleButtonState(View view) {
    	// The add button's visibility in the tapped row decides the direction: showing means the
    	// contact becomes added, and any other state means it becomes removed.
    	boolean addFlag = false;
    	View addButton = view.findViewById(R.id.add_button);
    	View removeButton = view.findViewById(R.id.remove_button);
    	if (addButton.getVisibility() == View.VISIBLE) {
    		addButton.setVisibility(View.GONE);
    		removeButton.setVisibility(View.VISIBLE);
    		addFlag = true;
    	} else {
    		addButton.setVisibility(View.VISIBLE);
    		removeButton.setVisibility(View.GONE);
    	}
    	return addFlag;
    }
    
    /**
     * Sends a single-username removal. Only success changes selectedContacts; every failure path
     * redraws the list, which restores the row's add or remove button from the unchanged set.
     */
    public void removeContact(final MatchedContact matchedContact) {
        String username = matchedContact.getUsername();
        final String displayName = matchedContact.getDisplayNameOrUsername();
        HootApiClient.removeContacts(getActivity(), ImmutableList.of(username),
        		new ModifyContactsHandler () {

					@Override
					public void handleConnectionFailure(
							Context applicationContext) {
					    super.handleConnectionFailure(applicationContext);
					    if (viewExists()) {
					        mContactAdapter.notifyDataSetChanged();
					    }
					}

					@Override
					public void handleUnknownException(Throwable ex) {
						// An unexpected exception is routed to handleErrors as UNKNOWN, so both
						// failure kinds show the same toast and redraw.
						handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
					}

					@Override
					public void handleSuccess() {
					    if(viewExists()) {
    	                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.decontact_success), displayName), Toast.LENGTH_SHORT).show();
    	                    selectedContacts.remove(matchedContact);
					    }
					}

					@Override
					public void handleErrors(
							EnumSet<ModifyContactsError> errors) {
					    if (viewExists()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
					        mContactAdapter.notifyDataSetChanged();
					    }
                        // Logged even when the view is gone, since logging needs no view.
                        Log.d("We have some errors " + errors);
					}
        });        		
    }
    
    /**
     * Mirror of removeContact: a single-username add whose success alone puts the contact into
     * selectedContacts, while failures redraw to undo the optimistic toggle.
     */
    public void addContact(final MatchedContact matchedContact) {
        String username = matchedContact.getUsername();
        final String displayName = matchedContact.getDisplayNameOrUsername();
        HootApiClient.addContacts(getActivity(), ImmutableList.of(username),
        		new ModifyContactsHandler () {

					@Override
					public void handleConnectionFailure(
							Context applicationContext) {
					    super.handleConnectionFailure(applicationContext);
					    if (viewExists()) {
					        mContactAdapter.notifyDataSetChanged();
					    }
					}

					@Override
					public void handleUnknownException(Throwable ex) {
						handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
					}

					@Override
					public void handleSuccess() {
					    if (viewExists()) {
    	                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.contact_success), displayName), Toast.LENGTH_SHORT).show();
    	                    selectedContacts.add(matchedContact);
					    }
					}

					@Override
					public void handleErrors(
							EnumSet<ModifyContactsError> errors) {
					    if (viewExists()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
					        mContactAdapter.notifyDataSetChanged();
					    }
                        Log.d("We have some errors " + errors);
					}
        });        		
    }    
	
    /**
     * Method used to show menu progress bar. This is because the menu may be on different
     * views based on the source screen
     */
    public void showMenuProgressBar() {
        // The onboarding screen is not changed when the lookup starts; its indicator is only
        // hidden, later, through AddressBookImport.hideProgressBar.
        switch (getSource()) {
        case ONBOARDING:
            break;
        case CONTACTS_CONTROLLER:
		    // The flag is set before the null check, so it is recorded even when no menu item is
		    // available.
		    ContactsController.mMenuItemIsVisible = true;
    		if (ContactsController.mMenuItem != null) {
    			ContactsController.mMenuItem.setActionView(LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_indeterminate_progress, null));
    		}
        	break;
        }
    }
    
    /**
     * Method used to hide menu progress bar. This is because the menu may be on different
     * views based on the source screen
     */
    public void hideMenuProgressBar() {
        switch (getSource()) {
	        case ONBOARDING:
	    		// Static call, so it works without a reference to the activity; it does nothing
	    		// when no progress bar view is held.
	    		AddressBookImport.hideProgressBar();
	            break;
	        case CONTACTS_CONTROLLER:
			    ContactsController.mMenuItemIsVisible = false;
	    		if (ContactsController.mMenuItem != null) {
	    			// Clearing the action view puts the menu item back in place of the spinner.
	    			ContactsController.mMenuItem.setActionView(null);
	    		}
	            break;
        }
    }

}
