/*
 * Shows a list of contacts fetched from the API client and lets the user add or remove each one by
 * tapping its row, or block one after confirming a long press. On creation the list is either
 * rebuilt from saved state or fetched. A successful fetch sorts the contacts by name, empties the
 * selection set and builds the adapter. Two static fields hold the fetched list and the selection
 * set, so every instance of the fragment shares them. The API callbacks change that state and
 * redraw rows only while the fragment's view still exists.
 */
package com.eldevan.genesis.app.activity.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;
import com.eldevan.genesis.app.widget.HootListFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class WhoAddedYouFragment extends HootListFragment {
	private static final HootLogger Log = HootLogger.forClass(WhoAddedYouFragment.class);
	/**
	 * Bundle keys for the selection set and the contact list, which onSaveInstanceState writes and
	 * onCreateView reads back.
	 */
	private static final String SAVED_SELECTED_CONTACTORS_TAG = "com.eldevan.genesis.app.activity.main.WhoAddedYouFragment.SAVED_SELECTED_CONTACTORS_TAG";
	private static final String SAVED_MATCHED_CONTACTS_TAG = "com.eldevan.genesis.app.activity.main.WhoAddedYouFragment.SAVED_MATCHED_CONTACTS_TAG";

	/**
	 * Set only when the fetched list is non-empty, so a non-empty list is what makes rows that
	 * trigger the add, remove and block callbacks exist.
	 */
	private ContactAdapter mContactorsAdapter;
	/**
	 * Contacts added successfully from this screen, which drawItemInView reads to pick each row's
	 * button; a fetch resets it to an empty set.
	 */
	private static Set<Contact> selectedContactors;
	/**
	 * The fetched contacts, sorted by display name, with blocked ones removed as they succeed.
	 */
	private static List<Contact> mContactors;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contacts_list, container, false);

		// Restored values replace the static fields even when null, so a missing key forces the
		// fetch below.
		if (savedInstanceState != null) {
			@SuppressWarnings("unchecked")
			final Set<Contact> savedSelectedContactors = (Set<Contact>) savedInstanceState.getSerializable(SAVED_SELECTED_CONTACTORS_TAG);
			@SuppressWarnings("unchecked")
			final List<Contact> savedContactors = (List<Contact>) savedInstanceState.getSerializable(SAVED_MATCHED_CONTACTS_TAG);

			selectedContactors = savedSelectedContactors;
			mContactors = savedContactors;

			// Rebuilds the list only when both values were saved. Otherwise they are fetched, as no
			// fetch had returned before the state was saved.
			if (selectedContactors != null && mContactors != null) {
				maybeSetContactsInAdapter(v);
			} else {
				fetchContactors();
			}
		} else {
			fetchContactors();
		}

		// On each layout of the text, the image shows only if its top lies below the text's new
		// bottom edge; with the image top at 400, a bottom of 380 shows it and a bottom of 420
		// hides it.
		final ImageView hootiniHeadShoulders = (ImageView) v.findViewById(R.id.hootini_head_image);
		v.findViewById(R.id.hootini_head_text)
				.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						hootiniHeadShoulders.setVisibility(hootiniHeadShoulders.getTop() > bottom
								? View.VISIBLE
								: View.GONE);
					}});

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (selectedContactors != null) {
			// Copies into a HashSet and an ArrayList, both Serializable, so the bundle holds a
			// snapshot apart from the static fields.
			outState.putSerializable(SAVED_SELECTED_CONTACTORS_TAG, Sets.newHashSet(selectedContactors));
		}
		if (mContactors != null) {
			outState.putSerializable(SAVED_MATCHED_CONTACTS_TAG, Lists.newArrayList(mContactors));
		}
	}

	/**
	 * Rows wrap contacts; a tap toggles the row's buttons and calls the API, and a long press
	 * opens the block dialog.
	 */
	private class ContactAdapter extends SelectableRowAdapter<ContactWrapper> {
		public ContactAdapter(Context context, int resource, int textViewResoureId, List<ContactWrapper> items) {
			super(context, resource, textViewResoureId, items);
		}

		@Override
		protected SelectableRowAdapter.ItemClickListener<ContactWrapper> getItemClickListenerForItem(
				final ContactWrapper contactWrapper) {

			return new ItemClickListener<ContactWrapper>() {
				@Override
				public void onClick(View v, SelectableRowAdapter<ContactWrapper> adapter) {
					// The buttons flip before the request is sent, so the row shows the new state
					// at once; on failure the handlers call notifyDataSetChanged, and the redraw
					// from the unchanged selection set puts the old buttons back.
					boolean isAdd = toggleButtonState(v);
					if (isAdd) {
						addContact(contactWrapper.getContact());
					} else {
						removeContact(contactWrapper.getContact());
					}
				}
			};
		}

		@Override
		protected SelectableRowAdapter.ItemLongClickListener<ContactWrapper> getItemLongClickListenerForItem(
				final ContactWrapper contact) {
			return new ItemLongClickListener<WhoAddedYouFragment.ContactWrapper>() {
				@Override
				public void onLongClick(View v, SelectableRowAdapter<ContactWrapper> adapter) {
					showDialogToBlock(contact);
				}
			};
		}

		@Override
		protected void drawItemInView(ViewHolder holder, ContactWrapper contactWrapper) {
			final Contact contact =  contactWrapper.getContact();
			ViewHolder.drawItemInListRow(getContext(), holder, contact.getUsername(), contact.getDisplayNameOrUsername());
			// Membership in the selection set, not the button last shown, decides the row's look,
			// so right after a fetch every row shows its add button.
			if (selectedContactors.contains(contact)) {
				holder.addButton.setVisibility(View.GONE);
				holder.removeButton.setVisibility(View.VISIBLE);
			} else {
				holder.addButton.setVisibility(View.VISIBLE);
				holder.removeButton.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Adapts a Contact to the SelectableRowItem type that SelectableRowAdapter works with.
	 */
	private static class ContactWrapper extends SelectableRowItem {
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

	/**
	 * An empty list shows the empty-state message instead of a list; otherwise each call builds a
	 * new adapter and attaches it.
	 */
	private void maybeSetContactsInAdapter(View view) {
		if (mContactors.isEmpty()) {
			showEmptyList(view);
		} else {
			mContactorsAdapter = new ContactAdapter(getActivity(),
					R.layout.user_row, R.id.display_name, Lists.transform(mContactors, new Function<Contact, ContactWrapper>() {
						@Override
						public ContactWrapper apply(Contact contact) {
							return new ContactWrapper(contact);
						}
					}));
			final ListView lv = (ListView) view.findViewById(android.R.id.list);
			lv.setAdapter(mContactorsAdapter);
		}
	}

	/**
	 * The fetch is asynchronous; a result that arrives after the view is gone is dropped, and the
	 * static fields keep their earlier values.
	 */
	private void fetchContactors() {
		HootApiClient.allContactors(getActivity(), new ContactsHandler() {
			@Override
			public void handleSuccess(List<Contact> matched) {
				if (viewExists()) {
					// The list is sorted in place before the selection is reset, so rows appear in
					// name order with their add buttons showing.
					mContactors = sortContacts(matched);
					selectedContactors = Sets.newHashSet();
					maybeSetContactsInAdapter(getView());
				}
			}

			@Override
			public void handleUnknownException(Throwable ex) {
				// Unknown failures are told to the user while the view exists.
				if (viewExists()) {
					Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	protected void drawItemInView(View view, Contact item) { }

	/**
	 * Sorts the given list in place, ignoring case, and returns that same list; for example "bob",
	 * "Alice", "carl" becomes "Alice", "bob", "carl".
	 */
	private List<Contact> sortContacts(List<Contact> unsorted) {
		if (unsorted.size() > 0) {
			Collections.sort(unsorted, new Comparator<Contact>() {
				public int compare(Contact c1, Contact c2) {
					return (c1.getDisplayNameOrUsername().compareToIgnoreCase(c2.getDisplayNameOrUsername()));
				}
			});
		}
		return unsorted;
	}

	/**
	 * Returns true when the add button was visible, meaning the tap asks to add; it then swaps
	 * which of the two buttons shows.
	 */
	private boolean toggleButtonState(View view) {
		boolean isAdd = false;
		final View addButton = view.findViewById(R.id.add_button);
		final View removeButton = view.findViewById(R.id.remove_button);

		if (addButton.getVisibility() == View.VISIBLE) {
			addButton.setVisibility(View.GONE);
			removeButton.setVisibility(View.VISIBLE);
			isAdd = true;
		} else {
			addButton.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.GONE);
		}
		return isAdd;
	}

	/**
	 * Hides the list and shows the head block with a no-results message, loading the image without
	 * a fade.
	 */
	private void showEmptyList(View view) {
		view.findViewById(android.R.id.list).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.hootini_head_text)).setText(R.string.no_added_you);
		view.findViewById(R.id.hootini_head).setVisibility(View.VISIBLE);
		HootPicasso.with(getActivity())
				.load(R.drawable.hootini_head_shoulders)
				.noFade()
				.into((ImageView) view.findViewById(R.id.hootini_head_image));
	}

	/**
	 * Sends a one-element username list; the display name is captured first for the success toast.
	 */
	private void addContact(final Contact contact) {
		final String username = contact.getUsername();
		final String displayName = contact.getDisplayNameOrUsername();
		HootApiClient.addContacts(getActivity(), ImmutableList.of(username), new ModifyContactsHandler() {
			@Override
			public void handleConnectionFailure(Context applicationContext) {
				// The base handler deals with the connection failure, then the redraw reverts the
				// buttons flipped on tap.
				super.handleConnectionFailure(applicationContext);
				if (viewExists()) {
					mContactorsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void handleUnknownException(Throwable ex) {
				// Routes unknown failures through handleErrors, so they show the same toast and
				// revert the row.
				handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
			}

			@Override
			public void handleSuccess() {
				if (viewExists()) {
					Toast.makeText(getActivity(), String.format(getResources().getString(R.string.contact_success), displayName),
							Toast.LENGTH_SHORT).show();
					// Recording the contact keeps its remove button showing on later redraws;
					// without it a scroll would show add again.
					selectedContactors.add(contact);
				}
			}

			@Override
			public void handleErrors(EnumSet<ModifyContactsError> errors) {
				if (viewExists()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
					mContactorsAdapter.notifyDataSetChanged();
				}
				// Logged even when the view is gone, unlike the toast and the redraw.
				Log.d("We have some errors " + errors);
			}
		});
	}

	/**
	 * Mirrors addContact: the same flow, with the contact taken out of the selection set on
	 * success.
	 */
	private void removeContact(final Contact nonfriend) {
		final String username = nonfriend.getUsername();
		final String displayName = nonfriend.getDisplayNameOrUsername();
		HootApiClient.removeContacts(getActivity(), ImmutableList.of(username), new ModifyContactsHandler() {
			@Override
			public void handleConnectionFailure(Context applicationContext) {
				super.handleConnectionFailure(applicationContext);
				if (viewExists()) {
					mContactorsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void handleUnknownException(Throwable ex) {
				handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
			}

			@Override
			public void handleSuccess() {
				if (viewExists()) {
					Toast.makeText(getActivity(), String.format(getResources().getString(R.string.decontact_success), displayName),
							Toast.LENGTH_SHORT).show();
					// Dropping the contact from the set makes later redraws show its add button.
					selectedContactors.remove(nonfriend);
				}
			}

			@Override
			public void handleErrors(EnumSet<ModifyContactsError> errors) {
				if (viewExists()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
					mContactorsAdapter.notifyDataSetChanged();
				}
				Log.d("We have some errors " + errors);
			}
		});
	}

	/**
	 * Blocks one contact; on success it leaves both the list and the adapter, so it no longer
	 * shows.
	 */
	private void blockContact(final ContactWrapper miscreant) {
		HootApiClient.blockContacts(getActivity(), ImmutableList.of(miscreant.getContact().getUsername()), new ModifyContactsHandler() {
			@Override
			public void handleUnknownException(Throwable ex) {
				// A long press does not flip the buttons, so errors here only toast and log, with
				// nothing to revert.
				handleErrors(EnumSet.of(ModifyContactsError.UNKNOWN));
			}

			@Override
			public void handleSuccess() {
				if (viewExists()) {
					Toast.makeText(getActivity(), String.format(getResources().getString(R.string.blocked_success),
							miscreant.getContact().getDisplayNameOrUsername()), Toast.LENGTH_SHORT).show();
					// Removes the contact from the shared list as well, so a later save and
					// restore leaves it out.
					mContactors.remove(miscreant.getContact());

					mContactorsAdapter.remove(miscreant);
					mContactorsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void handleErrors(EnumSet<ModifyContactsError> errors) {
				if (viewExists()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.unknown_errors), Toast.LENGTH_SHORT).show();
				}
				Log.d("We have some errors " + errors);
			}
		});
	}

	/**
	 * Confirms a block before sending it; cancelling or pressing the negative button leaves the
	 * contact untouched.
	 */
	private void showDialogToBlock(final ContactWrapper contact) {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.confirmDialog));
		builder.setMessage(getResources().getString(R.string.confirm_block));

		builder.setPositiveButton(getResources().getString(R.string.block), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				blockContact(contact);
			}
		});

		builder.setCancelable(true);
		builder.setNegativeButton(getResources().getString(R.string.nope), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Do nothing
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
		// Button backgrounds are set after show(), as the dialog's buttons exist only once it has
		// been shown.
		Button pb = alert.getButton(DialogInterface.BUTTON_POSITIVE);
		pb.setBackgroundResource(R.drawable.fragment_button);
		Button nb = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		nb.setBackgroundResource(R.drawable.fragment_button);
	}
}
