/*
 * Shows a user profile: the named user's when a username argument was given, otherwise the current
 * user's. On every resume it fetches the profile asynchronously, fills the name, counts and image,
 * and shows exactly one action button chosen by contact status. The action buttons open settings,
 * start a reaction aimed at this user through MRController, unblock, or add as a contact. After an
 * add or unblock succeeds, the cached status is updated locally and the buttons are redrawn
 * without fetching again.
 */
package com.eldevan.genesis.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.ContactStatus;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootFragment;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ProfileFragment extends HootFragment {
	public SherlockActivity mActivity;
    
    private Optional<String> maybeUsername;
 
    /**
     * When the username is absent, no key is stored, so getMaybeUsername later returns absent and
     * the own profile is shown.
     */
    public static ProfileFragment newInstance(final Optional<String> maybeUsername) {
        final ProfileFragment newFragment = new ProfileFragment();
 
        final Bundle args = new Bundle();
        if (maybeUsername.isPresent()) {
        	args.putString(ActionableConversationsStream.USERNAME_PROFILE_TAG, maybeUsername.get());
        }
        
        newFragment.setArguments(args);
 
        return newFragment;
    }
	
	private Optional<String> getMaybeUsername() {	// remember to call inside onCreate or onCreateView, NOT constructor!
        final Bundle args = getArguments();
        return Optional.fromNullable(args.getString(ActionableConversationsStream.USERNAME_PROFILE_TAG));
	}
	
	static final String TAG = ProfileFragment.class.getSimpleName();
	private static final HootLogger Log = HootLogger.forClass(ProfileFragment.class);

	/** Called by Android to create the fragment's view */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.profile, container, false);
		
		// The username is read here so that onResume, which runs after view creation, can use it.
		maybeUsername = getMaybeUsername();
		
		final View.OnClickListener onBackClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops this fragment off the fragment back stack.
                getFragmentManager().popBackStack();
            }
        };
        
        view.findViewById(R.id.back).setOnClickListener(onBackClicked);
		view.findViewById(R.id.profile_hoot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeAction();
			}});
		view.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewSettings();
			}});
		view.findViewById(R.id.profile_unblock).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unblockUser();
			}});
		view.findViewById(R.id.profile_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addUser();
			}});
		
		return view;
	}
	
	private UserProfile mUserProfile;
	private ContactStatus currentContactStatus;
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The profile is fetched again on every resume, so changes made elsewhere show up on
		// return.
		if (maybeUsername.isPresent()) {
			viewAccountInfo(maybeUsername.get());
		} else {
			viewOwnAccountInfo();
		}
	}
	
	private void loadProfileImage(final View view) {
		final ImageView imageView = (ImageView) view.findViewById(R.id.profile_image);
		// The load waits for the pre-draw pass so the view width is known, and the image URL asks
		// for that width. The memory cache is skipped so a changed picture is not served stale.
		Utils.setupOneTimePreDrawListener(imageView, new Runnable() { @Override public void run() {
			HootPicasso.with(getActivity())
			.load(HootApiClient.getUserImageUrl(mUserProfile.getUsername(), imageView.getWidth()))
			.skipMemoryCache()
			.into(imageView);
		}});
	}
	
	private void populateProfileFields () {
	    // Fetch callbacks can arrive after the fragment has left its activity or lost its view; in
	    // that case nothing is drawn.
	    if (getActivity() == null) {
	        return;
	    }
	    
		final View view = getView();
	    if (view == null) {
	        return;
	    }

  		// The status is cached for setButton and for the local updates after add or unblock.
  		currentContactStatus = mUserProfile.getContactStatus();

		Utils.setTextFieldValue(view, R.id.profile_displayname, mUserProfile.getDisplayNameOrUsername());
		// The username line is shown only beside a real display name; otherwise the name field
		// already shows the username.
		if (mUserProfile.getDisplayName() != null) {
			Utils.setTextFieldValue(view, R.id.profile_username, mUserProfile.getUsername());
			getView().findViewById(R.id.profile_username).setVisibility(View.VISIBLE);
		}
			
		Utils.setTextFieldValue(view, R.id.num_hoots_sent, mUserProfile.getHootsSent());
		Utils.setTextFieldValue(view, R.id.num_hoots_received, mUserProfile.getHootsReceived());
		
		loadProfileImage(view);
		setButton();
	}
	
	private void setButtonVisibility(final int buttonResourceId, final int visibility) {
		getView().findViewById(buttonResourceId).setVisibility(visibility);
	}
	
	private void setButton() {
		// Every button is hidden first, so exactly one ends up visible for each status.
		final List<Integer> buttonResourceIds = Arrays.asList(new Integer[]{
				R.id.profile_settings,
				R.id.profile_hoot,
				R.id.profile_unblock,
				R.id.profile_add,
		});
		
		for (int buttonResourceId : buttonResourceIds) {
			setButtonVisibility(buttonResourceId, View.GONE);
		}
		
		// SELF shows settings, CONTACT shows make-action, either blocked status shows unblock, and
		// NO_STATUS shows add.
		switch (currentContactStatus) {
		case SELF:
			setButtonVisibility(R.id.profile_settings, View.VISIBLE);
			break;
		case CONTACT:
			setButtonVisibility(R.id.profile_hoot, View.VISIBLE);
			break;
		case BLOCKED:
		case BLOCKED_CONTACT:
			setButtonVisibility(R.id.profile_unblock, View.VISIBLE);
			break;
		case NO_STATUS:
			setButtonVisibility(R.id.profile_add, View.VISIBLE);
			break;
		}
	}

    private void viewOwnAccountInfo() {
    	HootApiClient.getUserProfile(getActivity(), new UserProfileHandler() {
    		@Override
    		public void handleSuccess(final UserProfile profile) {
    			mUserProfile = profile;
    			populateProfileFields();
    		}

    		@Override
    		public void handleUnknownException(final Throwable ex) {
    			// Unexpected failures are told while the view exists.
    			if (viewExists()) {
    				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
    			}
    		}

			@Override
			public void handleNotFound(final HttpResponseException ex) {
				// When the user's own profile is not found, this toasts and reopens the main
				// controller on contacts, clearing the activities above it. It then finishes this
				// activity.
				Toast.makeText(getActivity(), getResources().getString(R.string.profile_failure), Toast.LENGTH_SHORT).show();
				startActivity(new Intent(getActivity(), HootController.class)
				.putExtra(HootController.INTENDED_FRAGMENT_TAG, "CONTACTS")
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				getActivity().finish();
			}
    	});
	}
    
    private void viewAccountInfo(final String username) {
    	HootApiClient.getUserProfile(getActivity(), username, new UserProfileHandler() {
    		@Override
    		public void handleSuccess(final UserProfile profile) {
    			mUserProfile = profile;
    			populateProfileFields();
    		}

    		@Override
    		public void handleUnknownException(final Throwable ex) {
    			if (viewExists()) {
    				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
    			}
    		}

			@Override
			public void handleNotFound(final HttpResponseException ex) {
				// When another user's profile is not found, this only toasts and the screen stays
				// put.
				Toast.makeText(getActivity(), "Uh oh.  Profile not found!", Toast.LENGTH_SHORT).show();
			}
    	});
	}
    
    private void viewSettings() {
    	startActivity(new Intent(getActivity(), ViewSettings.class));
    }
    
    private void makeAction() {
    	// The target is passed as a one-element contact list under the key that MRController reads
    	// as target contacts.
    	startActivity(new Intent(getActivity(), MRController.class)
    	.putExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG, ImmutableList.of(new Contact(mUserProfile.getUsername(), mUserProfile.getDisplayName()))));
    }
    
    private void addUser() {
    	HootApiClient.addContacts(getActivity(), ImmutableList.of(mUserProfile.getUsername()), new ModifyContactsHandler() {
            @Override
            public void handleSuccess() {
                if (viewExists()) {
                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.contact_success), mUserProfile.getDisplayNameOrUsername()), Toast.LENGTH_SHORT).show();
                    // Only the add and make-action buttons are swapped, because an add can only
                    // start from the NO_STATUS layout.
                    currentContactStatus = ContactStatus.CONTACT;
                    setButtonVisibility(R.id.profile_add, View.GONE);
                    setButtonVisibility(R.id.profile_hoot, View.VISIBLE);
                }
            }

        	@Override
        	public void handleErrors(final EnumSet<ModifyContactsError> errorsFound) {
        		if (viewExists()) {
        		Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
        		}
                Log.d("We have some errors " + errorsFound);
			}

            @Override
            public void handleUnknownException(final Throwable ex) {
                // An unexpected failure is reported through the same error path, as the UNKNOWN
                // error.
                handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
            }
        });
    }
    
    private void unblockUser() {
    	HootApiClient.unblockContacts(getActivity(), ImmutableList.of(mUserProfile.getUsername()), new ModifyContactsHandler() {
            @Override
            public void handleSuccess() {
                if (viewExists()) {
                    Toast.makeText(getActivity(), mUserProfile.getUsername() + getResources().getString(R.string.unblocked_success), Toast.LENGTH_SHORT).show();
                    // Unblocking BLOCKED_CONTACT restores CONTACT; unblocking BLOCKED gives
                    // NO_STATUS, so setButton then shows the add button.
                    currentContactStatus = currentContactStatus == ContactStatus.BLOCKED_CONTACT ? ContactStatus.CONTACT : ContactStatus.NO_STATUS;
                    setButton();
                }
            }

        	@Override
        	public void handleErrors(final EnumSet<ModifyContactsError> errorsFound) {
        		if (viewExists()) {
        		Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
        		}
                Log.d("We have some errors " + errorsFound);
			}
            
            @Override
            public void handleUnknownException(final Throwable ex) {
                // As with add, an unexpected failure is treated as an UNKNOWN error.
                handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
            }
        });
    }
}
