/*
 * Shows the signed-in user's profile header above a list of contacts laid out three per row, and
 * lets the user nudge, remove or block a contact or pick a new profile picture. onViewCreated
 * restores the contacts and profile saved in the Bundle and sizes the header, drawing them at once
 * if both came back. onResume, onPause and setUserVisibleHint all go through maybeUpdate, which
 * fetches fresh data from HootApiClient while the fragment is shown and records the scroll
 * position while it is hidden. The fetch callbacks replace mContacts or mUserProfile only when the
 * new data differs, then redraw. Remove and block drop the contact from the list before the server
 * answers and put it back if the call fails.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.utils.PromptUtils;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootListFragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.http.client.HttpResponseException;

public class UserFragment extends HootListFragment {

	/**
	 * Sent as the request origin extra when the profile image is tapped to open TakeSquarePicture.
	 */
	static final String TAG = UserFragment.class.getSimpleName();

	/* This key is how we save our received state when our app is
	 * shutting down due to it being backgrounded
	 */
	private static final String CONTACTS_SAVED_INSTANCE_KEY = "com.eldevan.genesis.app.activity.main.UserFragment.CONTACTS_SAVED_INSTANCE";
	/**
	 * Bundle keys under which onSaveInstanceState stores the contact list and profile and
	 * onViewCreated reads them back.
	 */
	private static final String PROFILE_SAVED_INSTANCE_KEY = "com.eldevan.genesis.app.activity.main.UserFragment.PROFILE_SAVED_INSTANCE_KEY";

	private static final HootLogger Log = HootLogger.forClass(UserFragment.class);

	/**
	 * True only between onResume and onPause; maybeUpdate combines it with the user-visible hint
	 * to decide whether to fetch or to save the scroll position.
	 */
	private boolean isActive = false;

	/* The list of Contacts that we will use to populate our UI */
	private List<Contact> mContacts;
	/**
	 * Null until restored from the Bundle or fetched; populateProfileFields dereferences it
	 * without a check, so it must be set before that is called.
	 */
	private UserProfile mUserProfile;

	/**
	 * Scroll position recorded by maybeUpdate while the fragment is hidden and reapplied when it
	 * is shown again; both start at 0.
	 */
	private int listItemIndex;
	private int listItemTop;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.user_page_grid, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Either value may still be null here if it was null when the state was saved, since
		// onSaveInstanceState skips null fields.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			List<Contact> savedContacts = (List<Contact>)
				savedInstanceState.getSerializable(CONTACTS_SAVED_INSTANCE_KEY);
			UserProfile savedProfile = (UserProfile)
				savedInstanceState.getSerializable(PROFILE_SAVED_INSTANCE_KEY);

			mContacts = savedContacts;
			mUserProfile = savedProfile;
		}

		final ListView listView = (ListView) view.findViewById(android.R.id.list);

		// The header scrolls with the contact rows because it is added to the ListView as a header
		// view.
		View header = View.inflate(getActivity(), R.layout.user_page_header, null);
		listView.addHeaderView(header);
		header = view.findViewById(R.id.profile_box);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) header.getLayoutParams();
		// The profile box is the screen width minus 33 dp; on a 1080 px screen where 33 dp
		// converts to 99 px, it is 981 px wide.
		layoutParams.width =  Utils.getScreenWidth(getActivity())
				- Utils.convertDpToPixel(33, getActivity());
		header.setLayoutParams(layoutParams);

		// Draws only when both values were restored; otherwise the view stays empty until the
		// fetches in maybeUpdate return.
		if (mContacts != null && mUserProfile != null) {
			populateProfileFields(view);
			setContactsInListView(listView);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mContacts != null) {
			// Copied into an ArrayList so that the value put into the Bundle is a serializable
			// ArrayList whatever list type mContacts holds.
			outState.putSerializable(CONTACTS_SAVED_INSTANCE_KEY,
					Lists.newArrayList(mContacts));
		}

		if (mUserProfile != null) {
			outState.putSerializable(PROFILE_SAVED_INSTANCE_KEY, mUserProfile);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// getView is null when no view has been created, so the header width is recomputed only
		// when there is one to resize.
		View parent = this.getView();
		if (parent != null) {
			final View header = parent.findViewById(R.id.profile_box);
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) header.getLayoutParams();
			layoutParams.width =  Utils.getScreenWidth(getActivity())
					- Utils.convertDpToPixel(33, getActivity());
			header.setLayoutParams(layoutParams);
		}
	}
	/**
	 * Uses the ListView only when viewExists reports a view, because this runs from
	 * setUserVisibleHint, which can be called before the view is created.
	 */
	private void maybeUpdate() {
		ListView listView = null;
		if(viewExists())
			listView = getListView();
		final boolean fragmentIsVisible = isActive && getUserVisibleHint();
        if (fragmentIsVisible) {
        	// Fetches when online, or even offline when either value is missing; offline with both
        	// cached it only restores the scroll position.
        	if (Utils.isConnectedToInternet(getActivity()) || mContacts == null || mUserProfile == null) {
        		refreshContacts();
        		viewOwnAccountInfo();
        	}
        	if (listView != null)
        		listView.setSelectionFromTop(listItemIndex, listItemTop - listView.getPaddingTop());
        } else if (listView != null) {
        	listItemIndex = listView.getFirstVisiblePosition();
        	View v = listView.getChildAt(0);
        	// With no child views the offset falls back to 0, which puts the saved item at the top
        	// of the list.
        	listItemTop = (v == null) ? 0 : v.getTop();
        }
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
        maybeUpdate();
	}

	@Override
	public void onResume() {
		super.onResume();
		// isActive is set before maybeUpdate so the call sees the new state; in onPause this makes
		// it take the branch that saves the scroll position.
		isActive = true;
		maybeUpdate();
	}

	@Override
	public void onPause() {
		super.onPause();
		isActive = false;
		maybeUpdate();
	}

	/**
	 * Guava's partition and transform return live views of mContacts split into chunks of three,
	 * e.g. 7 contacts give rows of 3, 3 and 1. Each caller that changes mContacts calls this
	 * method again to give the ListView a new adapter.
	 */
	private void setContactsInListView(ListView listView) {
		listView.setAdapter(new ContactAdapter(getActivity(),
				R.layout.user_grid_row,
				R.id.top_name1,
				Lists.transform(
						Lists.partition(mContacts, 3),
						new Function<List<Contact>, ContactTripleWrapper>() {
							@Override
							@Nullable
							public ContactTripleWrapper apply(
									@Nullable List<Contact> contacts) {
								return new ContactTripleWrapper(contacts);
							}
						}))
		);
	}

	/**
	 * Fetches all contacts; the handlers drop the result when the view is gone so that no toast or
	 * list update targets a destroyed view.
	 */
	public void refreshContacts() {
		HootApiClient.allContacts(this.getActivity(),
				new ContactsHandler() {

					@Override
					public void handleUnknownException(Throwable ex) {
						if (viewExists()) {
							Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleSuccess(
							List<Contact> contacts) {
						if (viewExists()) {

							final List<Contact> newContacts =
								Lists.newArrayList(contacts);

							// Sorting the copy makes the equality check below independent of the
							// order the server returns; Contact must be Comparable for this.
							Collections.sort(newContacts);

							// A null mContacts never equals the new list, so the first successful
							// fetch always installs it.
							if (!newContacts.equals(mContacts)) {
								mContacts = newContacts;
								setContactsInListView(getListView());
							} else {
								Log.d("Contacts pulled are identical to those we already have!");
							}
						}
					}

				});
	}

    protected void drawItemInView(View v, Contact item) {

    }

	/**
	 * Fetches the user's profile and redraws the header only when it differs from the one already
	 * held.
	 */
	public void viewOwnAccountInfo() {

    	HootApiClient.getUserProfile(getActivity(),
    			new UserProfileHandler() {

					@Override
					public void handleUnknownException(Throwable ex) {
						if (viewExists()) {
							Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleSuccess(UserProfile userProfile) {
						if (viewExists()) {
							if (!userProfile.equals(mUserProfile)) {
								mUserProfile = userProfile;
								populateProfileFields(getView());
							} else {
								Log.d("Profile is identical to what we already have!");
							}
						}
					}

    				@Override
					public void handleNotFound(HttpResponseException httpResponseException) {
            			Toast.makeText(getActivity(),
            					getResources().getString(R.string.profile_failure),
            					Toast.LENGTH_SHORT).show();
    					startActivity((new Intent(getActivity(), HootController.class)
    					.putExtra(HootController.INTENDED_FRAGMENT_TAG,
    							"CONVERSATIONS")
    							.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
    					getActivity().finish();
					}
        });
    }

	/**
	 * The large field shows getDisplayNameOrUsername; the smaller field shows the username only
	 * when a display name is set and is cleared otherwise, matching how each contact cell is
	 * labelled.
	 */
	public void populateProfileFields(View v) {
		Utils.setTextFieldValue(v, R.id.username,
				mUserProfile.getDisplayNameOrUsername());
		if (mUserProfile.getDisplayName() != null) {
			Utils.setTextFieldValue(v, R.id.display_name, mUserProfile.getUsername());
		} else
			Utils.setTextFieldValue(v, R.id.display_name, "");

		loadProfileImage();
	}

	/**
	 * The image request waits for a pre-draw pass so imageView.getWidth is measured and the server
	 * can be asked for an image of that width; skipMemoryCache makes a reload after a picture
	 * change fetch again instead of reusing the cached bitmap.
	 */
	private void loadProfileImage() {
		final View v = getView();
		if (v != null) {
			final ImageView imageView = (ImageView) v.findViewById(R.id.profile_image);
			final Activity activity = getActivity();
			if (mUserProfile != null ) {
				Utils.setupOneTimePreDrawListener(imageView, new Runnable() {
					@Override
					public void run() {
						HootPicasso
							.with(activity)
							.load(HootApiClient.getUserImageUrl(mUserProfile.getUsername(),
									imageView.getWidth()))
							.skipMemoryCache()
							.into(imageView);
					}
				});
			}

			// The tap listener is attached even when no profile is loaded yet, so a new picture
			// can be chosen before the first fetch returns.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v)  {

					Intent intent = new Intent(activity, TakeSquarePicture.class);
					intent.putExtra(ActionableConversationsStream.REQUEST_ORIGIN_TAG, TAG);
					// The same code's case in onActivityResult reloads the image on
					// RESULT_OK.
					startActivityForResult(intent, ViewSettings.PROFILE_PICTURE_CHANGE_CODE);
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ViewSettings.PROFILE_PICTURE_CHANGE_CODE:
				// Any result other than RESULT_OK leaves the current image in place.
				if (resultCode == Activity.RESULT_OK) {
					loadProfileImage();
				}
				break;
			default:
				break;
		}
	}

    /**
     * Removes the contact from the list at once, then asks the server; List.remove drops only the
     * first equal element.
     */
    private void removeContact(final Contact nonfriend) {
    	mContacts.remove(nonfriend);
    	setContactsInListView(getListView());
    	HootApiClient.removeContacts(getActivity(), ImmutableList.of(nonfriend.getUsername()),
    			new ModifyContactsHandler() {

					// Re-adds the contact at the end of the list, not in sorted order, so its
					// position changes until the next refresh sorts the list again.
					private void restoreContact() {
						mContacts.add(nonfriend);
						if (viewExists()) {
							setContactsInListView(getListView());
						}
					}

					@Override
					public void handleUnknownException(Throwable ex) {
						// Unknown exceptions go through handleErrors so they get the same toast
						// and restore.
						handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
					}

					@Override
					public void handleConnectionFailure(Context applicationContext) {
						super.handleConnectionFailure(applicationContext);
						restoreContact();
					}

					@Override
					public void handleSuccess() {
						if (viewExists()) {
						Toast.makeText(getActivity(),
								String.format(getResources().getString(R.string.decontact_success),
										nonfriend.getDisplayNameOrUsername()),
								Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleErrors(
							EnumSet<ModifyContactsError> errors) {
						if (viewExists()) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.unknown_errors),
								Toast.LENGTH_SHORT).show();
						}
						Log.d("We have some errors " + errors);
						restoreContact();
					}
    			});
    }

    /**
     * Works the same way as removeContact but calls the block endpoint and shows the blocked
     * message on success.
     */
    private void blockContact(final Contact miscreant) {
    	mContacts.remove(miscreant);
    	setContactsInListView(getListView());
    	HootApiClient.blockContacts(getActivity(), ImmutableList.of(miscreant.getUsername()),
    			new ModifyContactsHandler() {

					private void restoreContact() {
						mContacts.add(miscreant);
						if (viewExists()) {
							setContactsInListView(getListView());
						}
					}

					@Override
					public void handleUnknownException(Throwable ex) {
						handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
					}

					@Override
					public void handleConnectionFailure(Context applicationContext) {
						super.handleConnectionFailure(applicationContext);
						restoreContact();
					}

					@Override
					public void handleSuccess() {
						if (viewExists()) {
						Toast.makeText(getActivity(),
								String.format(getResources().getString(R.string.blocked_success),
										miscreant.getDisplayNameOrUsername()),
								Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void handleErrors(
							EnumSet<ModifyContactsError> errors) {
						if (viewExists()) {
						Toast.makeText(getActivity(),
								getResources().getString(R.string.unknown_errors),
								Toast.LENGTH_SHORT).show();
						}
						Log.d("We have some errors " + errors);
						restoreContact();
					}
    			});
    }

    private void makeAction() {
    	startActivity(new Intent(getActivity(), MRController.class));
	}

    /**
     * Menu-item entry point that opens MRController with no target contact.
     */
    public void makeAction(com.actionbarsherlock.view.MenuItem menu) {
         makeAction();
	}

    /**
     * Passes a one-element contact list as the target extra of MRController.
     */
    public void makeAction(Contact contact) {
    	startActivity(new Intent(getActivity(), MRController.class)
    			.putExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG,
    					ImmutableList.of(contact)));
    }

    /**
     * Finishes the host activity.
     */
    public void logoClicked(View view) {
    	getActivity().finish();
    }

	/**
	 * Binds each row of up to three contacts to the three cell slots in the ViewHolder.
	 */
	private class ContactAdapter extends SelectableRowLooksLikeGridAdapter<ContactTripleWrapper> {

		public ContactAdapter(Context context, int resource, int textViewResourceId,
				List<ContactTripleWrapper> items) {
			super(context, resource, textViewResourceId, items);
		}

		@Override
		protected void drawItemInView(ViewHolder vh, final ContactTripleWrapper tripleWrapper) {
			final int padding = Utils.convertDpToPixel(18, getContext());
			// Each cell is a square sized for three columns less 18 dp of padding, and the same
			// size is requested for each contact image.
			final int size = Utils.getSquareLength(getActivity(), 3) - padding;
			final List<Contact> contacts = tripleWrapper.getContacts();

			List<TextView> topNameTextViews = Arrays.asList(vh.topName1, vh.topName2, vh.topName3);
			List<TextView> bottomNameTextViews = Arrays.asList(vh.bottomName1, vh.bottomName2, vh.bottomName3);
			List<ImageView> imageViews = Arrays.asList(vh.userimage1, vh.userimage2, vh.userimage3);
			List<RelativeLayout> elements = Arrays.asList (vh.element1, vh.element2, vh.element3);
			List<View> panels = Arrays.asList (vh.panel1, vh.panel2, vh.panel3);

			int i;

			// A row holds 1 to 3 contacts, since only the last partition chunk can be shorter.
			for (i = 0; i < contacts.size(); i++) {
				final Contact contact = contacts.get(i);
				topNameTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
				bottomNameTextViews.get(i).setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				topNameTextViews.get(i).setText(contact.getDisplayNameOrUsername());
				if (contact.getDisplayName() != null) {
					bottomNameTextViews.get(i).setText(contact.getUsername());
				} else
					bottomNameTextViews.get(i).setText("");

				elements.get(i).setVisibility(View.VISIBLE);
				final int below = Utils.convertDpToPixel(14, getContext());
				// Each cell is the square size wide and 14 dp taller than it is wide.
				elements.get(i).setLayoutParams( new LinearLayout.LayoutParams(
						size, size + below));

				final ImageView imageView = imageViews.get(i);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				final int border = Utils.convertDpToPixel(2, getContext());
				// The image is 2 dp narrower than the cell and 2 dp plus the padding shorter.
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(
						size-border, size-padding-border));
				HootPicasso
					.with(getActivity())
					.load(HootApiClient.getUserImageUrl(contact.getUsername(), size))
					.placeholder(null)
					.into(imageView);

				imageViews.get(i).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v)  {
						// Dims the tapped image for 50 ms as press feedback before opening
						// MRController for that contact.
						v.setAlpha(0.25f);
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								v.setAlpha(1.0f);
								UserFragment.this.makeAction(contact);
							}

						}, 50);

					}
				});

				// A new popup is built for each bind, anchored to the cell's panel, so its actions
				// always use the contact currently bound there.
				final PopupMenu popupMenu = new PopupMenu(getActivity(), panels.get(i));
				popupMenu.inflate(R.menu.popup_contacts);

				panels.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v)  {
						popupMenu.show();
					}
				});

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(android.view.MenuItem item) {
						switch(item.getItemId()) {
						case R.id.menu_nudge:
							PromptUtils.queryPrompt(getActivity(), contact);
							break;
						case R.id.menu_remove:
							removeContact(contact);
							break;
						case R.id.menu_block:
							blockContact(contact);
							break;
						}
						// Returns true for every item, including ids matched by no case.
						return true;
					}
				});
			}

			// Hides the unused slots of a short row; INVISIBLE keeps their space so the shown
			// cells stay in their columns, e.g. a last row of one contact hides slots 1 and 2.
			for (i = contacts.size(); i < 3; i++) {
				elements.get(i).setVisibility(View.INVISIBLE);
			}
		}
	}

    /**
     * Holds an immutable copy of one row's contacts; ImmutableList.copyOf throws on null elements.
     */
    private static class ContactTripleWrapper extends SelectableRowItem {
    	private final List<Contact> contacts;

		public ContactTripleWrapper(List<Contact> contacts) {
			this.contacts = ImmutableList.copyOf(contacts);
		}

		public List<Contact> getContacts() {
			return contacts;
		}

		@Override
		public String toString() {
			return "ContactTripleWrapper [contacts=" + contacts + "]";
		}
    }
}
