/*
 * Reads email addresses and phone numbers from the Android contacts provider and turns them into
 * PotentialContact values. getPotentialContacts joins the email list and then the phone list,
 * mapping each entry to a PotentialContact whose display name is cleared when it only repeats the
 * channel. Each fetch method runs an unfiltered query with a fixed projection and hands the cursor
 * to fetchContactsFromCursor. That method skips rows with a null or empty channel, builds each
 * entry through its (String, String) constructor by reflection, and closes the cursor. The public
 * entry points return null for a null Context, while a null cursor yields an empty list.
 */
package com.eldevan.genesis.app.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.api.models.PotentialContact;

import java.util.Collections;
import java.util.List;

public class AddressBookUtils {
    
    /**
     * A contact on one's phone.
     */
    public static abstract class AddressBookContact {
        private final String displayName;
        /**
         * The reachable value for this contact: an email address for EmailContact, a phone number
         * for PhoneContact.
         */
        private final String channel;
        
        public AddressBookContact(String displayName, String channel) {
            this.displayName = displayName;
            this.channel = channel;
        }
        
        public String getDisplayName() {
            return displayName;
        }

        public String getChannel() {
            return channel;
        }
        
        @Override
        public String toString() {
            return getClass().getSimpleName() + " [displayName=" + displayName
                    + ", channel=" + channel + "]";
        }
    }
    
    /**
     * An email contact on one's phone.
     */
    public static class EmailContact extends AddressBookContact {
        /**
         * This (display name, channel) constructor signature must stay public, because
         * fetchContactsFromCursor finds it by reflection.
         */
        public EmailContact(String displayName, String email) {
            super(displayName, email);
        }
    }
    
    /**
     * A phone number contact on one's phone.
     */
    public static class PhoneContact extends AddressBookContact {
        /**
         * Must keep this public (String, String) signature, because fetchContactsFromCursor looks
         * it up reflectively.
         */
        public PhoneContact(String displayName, String phoneNumber) {
            super(displayName, phoneNumber);
        }
    }
    
    /**
     * Emails come first, then phone numbers, with no de-duplication, so a person with two channels
     * yields two entries. A null Context gives null rather than an empty list.
     */
    public static List<PotentialContact> getPotentialContacts(Context context) {
        if (context == null) {
            return null;
        }

        // Iterables.transform is a lazy view; copyOf walks it once, so each mapping runs a single
        // time and the returned list is immutable.
        return ImmutableList.copyOf(Iterables.transform(
                Iterables.concat(getEmailContacts(context), getPhoneContacts(context)),
                new Function<AddressBookContact, PotentialContact>() {
                    @Override
                    public PotentialContact apply(AddressBookContact contact) {
                        // If no name for the contact, the channel becomes the display name field
                        String channel = contact.getChannel();
                        String displayName = contact.getDisplayName();
                        // Example: a row with name "555-1234" and number "555-1234" becomes
                        // PotentialContact("555-1234", null).
                        if (displayName != null && displayName.equals(channel)) {
                            displayName = null;
                        }
                        // The channel comes first and the possibly null display name second.
                        return new PotentialContact(channel, displayName);
                    }
        }));
    }
    
    /**
     * Returns null for a null Context; otherwise an unmodifiable, possibly empty list.
     */
    public static List<EmailContact> getEmailContacts(Context context) {
        if (context == null) {
            return null;
        }
        final ContentResolver cr = context.getContentResolver();
        
        return fetchEmailContacts(cr);
    }

    /**
     * Returns null for a null Context; otherwise an unmodifiable, possibly empty list.
     */
    public static List<PhoneContact> getPhoneContacts(Context context) {
        if (context == null) {
            return null;
        }
        final ContentResolver cr = context.getContentResolver();
        
        return fetchPhoneContacts(cr);
    }

    /**
     * Queries the contact list for the full phonebook.
     */
    private static Cursor getPhoneCursor(ContentResolver cr) {
        Uri phoneUri = Phone.CONTENT_URI;
        String[] projection = {
                Phone.DISPLAY_NAME,
                Phone.NUMBER,
                Phone.LOOKUP_KEY
        };

        // Null selection, selection arguments and sort order mean every phone row is returned in
        // the provider's default order.
        return cr.query(phoneUri,
                projection,
                null,
                null,
                null);
    }

    /**
     * Queries the contact list for the full email address list
     */
    private static Cursor getEmailCursor(ContentResolver cr) {
        Uri emailUri = Email.CONTENT_URI;
        String[] projection = {
                Email.DISPLAY_NAME,
                Email.DATA,
                Email.LOOKUP_KEY
        };

        // As with phones, no filter or sort is applied, so every email row is read.
        return cr.query(emailUri,
                projection,
                null,
                null,
                null);
    }
    
    /**
     * Takes ownership of the cursor and closes it before returning. The column indexes must point
     * at the channel and display-name columns of this cursor.
     */
    private static <T extends AddressBookContact> List<T> fetchContactsFromCursor(
            final Class<T> contactClass,
            final Cursor contactCursor,
            final int channelColumnIndex,
            final int displayNameColumnIndex) {
        final List<T> contacts = Lists.newArrayList();

        // The count check matters because moveToFirst on an empty cursor does not land on a row,
        // and the do-while body would then read a row that does not exist.
        if (contactCursor.getCount() > 0) {
            contactCursor.moveToFirst();
            do {
                final String contactDisplayName = contactCursor.getString(displayNameColumnIndex);
                final String channelValue = contactCursor.getString(channelColumnIndex);
                // Rows without a usable channel are dropped, but a null display name is kept.
                if (channelValue != null && !channelValue.isEmpty()) {
                    T contact;
                    try {
                        // Reflection lets one loop build either subclass. Any failure, including
                        // an exception thrown inside the constructor, is turned into the
                        // RuntimeException below.
                        contact = contactClass.getConstructor(String.class, String.class)
                                .newInstance(contactDisplayName, channelValue);
                    } catch (Exception e) {
                        throw new RuntimeException("Couldn't find (String, String) constructor for class: " + contactClass);
                    }
                    contacts.add(contact);
                }
            } while (contactCursor.moveToNext());
        }
        // Closed here rather than by the callers, so the fetch methods never touch the cursor
        // after this call.
        contactCursor.close();
        return Collections.unmodifiableList(contacts);
    }


    /**
     * Reads the email contacts from the {@code Cursor} and closes it.
     */
    private static List<EmailContact> fetchEmailContacts(ContentResolver cr) {
        Cursor emails = getEmailCursor(cr);

        // ContentResolver.query can return null, for example when the provider is unavailable, so
        // this case gives an empty list instead.
        if (emails == null) {
            return Collections.emptyList();
        }

        // The Email.DATA column holds the address itself, and it becomes the channel.
        return fetchContactsFromCursor(
                EmailContact.class,
                emails,
                emails.getColumnIndex(Email.DATA),
                emails.getColumnIndex(Email.DISPLAY_NAME));
    }

    private static List<PhoneContact> fetchPhoneContacts(ContentResolver cr) {
        Cursor phones = getPhoneCursor(cr);

        if (phones == null) {
            // A null cursor from the query means no phone contacts, so an empty list is returned.
            return Collections.emptyList();
        }

        return fetchContactsFromCursor(
                PhoneContact.class,
                phones,
                phones.getColumnIndex(Phone.NUMBER),
                phones.getColumnIndex(Phone.DISPLAY_NAME));
    }
}
