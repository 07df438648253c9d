/*
 * Static helpers that each run one or two ContentResolver queries and close their cursors on every
 * path. getContactInformationById reads the phone and mail data rows for a contact id and packs
 * them into a JSON string. The two obtain methods share CONTACT_PROJECTION and readFirstContact to
 * turn the first matching contact into a TemporaryEvent, and getPhotoUriById reads a single
 * column. A missing permission shows up as a SecurityException, which most methods log and turn
 * into an empty result.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads single contacts from the phone book (ContactsContract): the contact picked in the system
 * picker, the one behind a suggestion's lookup key, its photo and its phone numbers and mail
 * addresses. Needs READ_CONTACTS.
 */
public class ContactImportHelper {

    /** The phone-number type keys that Helper.getPhoneNumberTypeFromCode turns into labels. */
    private static final String TYPE_HOME = "home";
    private static final String TYPE_WORK = "work";
    private static final String TYPE_MOBILE = "mobile";
    private static final String TYPE_OTHER = "other";

    /**
     * These are the four columns that readFirstContact reads by name, so any query that uses this
     * projection must keep all of them.
     */
    private static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_URI,
            ContactsContract.Contacts.LOOKUP_KEY
    };

    /**
     * The phone numbers and mail addresses of a contact as the JSON the detail screen and
     * MailHelper read:
     * {"&lt;json_phone_numbers&gt;": [{"number": "...", "type": "home|work|mobile|other"}],
     * "&lt;json_mail_addresses&gt;": [{"address": "..."}]}.
     * Both keys are always written once there is anything to write. Returns "" when the contact has
     * neither a number nor an address (or cannot be read).
     */
    public static String getContactInformationById(String contactId, Context context) {
        // With no id there is no query, and the result is the same empty string as for a contact
        // with nothing to show.
        if (contactId == null || contactId.equals("")) {
            return "";
        }
        JSONArray phoneNumbers = new JSONArray();
        JSONArray mailAddresses = new JSONArray();
        ContentResolver cr = context.getContentResolver();

        Cursor phones = null;
        Cursor mails = null;
        try {
            // The id is bound as a selection argument, not spliced into the SQL; rows come in the
            // provider's default order.
            phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (phones != null) {
                // Column indexes are looked up once, outside the row loop.
                int numberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                while (phones.moveToNext()) {
                    String number = phones.getString(numberColumn);
                    // Blank numbers are skipped, so a contact whose only numbers are blank counts
                    // as having none.
                    if (number == null || number.trim().equals("")) {
                        continue;
                    }
                    JSONObject phone = new JSONObject();
                    phone.put("number", number);
                    // A missing TYPE column or a null type becomes -1, which getPhoneNumberTypeKey
                    // maps to other.
                    phone.put("type", getPhoneNumberTypeKey(typeColumn < 0 || phones.isNull(typeColumn) ? -1 : phones.getInt(typeColumn)));
                    phoneNumbers.put(phone);
                }
            }

            // Queried even when the phone query gave no cursor, so mail addresses are still read.
            mails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
            if (mails != null) {
                int addressColumn = mails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                while (mails.moveToNext()) {
                    String address = mails.getString(addressColumn);
                    if (address == null || address.trim().equals("")) {
                        continue;
                    }
                    JSONObject mail = new JSONObject();
                    mail.put("address", address);
                    mailAddresses.put(mail);
                }
            }

            // Returning from inside the try still runs the finally, so both cursors are closed.
            if (phoneNumbers.length() == 0 && mailAddresses.length() == 0) {
                return "";
            }
            JSONObject contactInformation = new JSONObject();
            contactInformation.put(context.getString(R.string.json_phone_numbers), phoneNumbers);
            contactInformation.put(context.getString(R.string.json_mail_addresses), mailAddresses);
            return contactInformation.toString();
        } catch (JSONException | SecurityException e) {
            LH.log("could not read contact information: " + e.getMessage());
            return "";
        } finally {
            // Each cursor is closed on its own, since either query may have returned null or not
            // run at all.
            if (phones != null) {
                phones.close();
            }
            if (mails != null) {
                mails.close();
            }
        }
    }

    /**
     * The contact behind a contact URI as the system picker (ACTION_PICK on Contacts.CONTENT_URI)
     * returns it. Throws when the URI is null; returns null when nothing is found.
     */
    public static TemporaryEvent obtainContactFromLocalUri(Context context, Uri contactUri) {
        // Unlike the lookup-key variant, a null URI is a caller error and throws rather than
        // returning null.
        if (contactUri == null) {
            throw new IllegalArgumentException("no contact uri");
        }
        // The picked URI names the contact itself, so no selection is needed.
        Cursor cursor = context.getContentResolver().query(contactUri, CONTACT_PROJECTION, null, null, null);
        // A SecurityException from this query is not caught here and reaches the caller, unlike in
        // the other lookups.
        return readFirstContact(cursor);
    }

    /**
     * The contact with the given lookup key (as stored in the suggestion list), or null.
     */
    public static TemporaryEvent obtainContactFromLocalLookupKey(Context context, String lookupKey) {
        // A null or empty key returns null without querying.
        if (lookupKey == null || lookupKey.equals("")) {
            return null;
        }
        try {
            // The key is matched exactly as stored; if the contact was deleted, no row matches and
            // null comes back.
            Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECTION,
                    ContactsContract.Contacts.LOOKUP_KEY + " = ?", new String[]{lookupKey}, null);
            return readFirstContact(cursor);
        } catch (SecurityException e) {
            LH.log("could not read contact: " + e.getMessage());
            return null;
        }
    }

    /**
     * The photo URI of the contact with the given id, or null when it has none.
     */
    public static Uri getPhotoUriById(Context context, String contactId) {
        if (contactId == null || contactId.equals("")) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.PHOTO_URI},
                    ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
            // moveToFirst is false when no contact has this id, which gives null just as for a
            // contact without a photo.
            if (cursor != null && cursor.moveToFirst()) {
                String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                return photoUri == null ? null : Uri.parse(photoUri);
            }
            return null;
        } catch (SecurityException e) {
            LH.log("could not read contact photo: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the contact from the first row of a CONTACT_PROJECTION cursor and closes it. The name
     * is escaped the same way as in PhoneBook.
     */
    private static TemporaryEvent readFirstContact(Cursor cursor) {
        // A query can return null instead of a cursor, and that counts as not found.
        if (cursor == null) {
            return null;
        }
        // The finally runs on the early returns too, so callers must not touch the cursor
        // afterwards.
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name = Helper.escapeString(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            // Only a missing id rejects the row; the name, photo and lookup key may all be absent.
            if (id == null) {
                return null;
            }
            // A missing name becomes an empty string and a missing photo a null Uri; the lookup
            // key is passed on as read, possibly null.
            return new TemporaryEvent(name == null ? "" : name, id, photoUri == null ? null : Uri.parse(photoUri), lookupKey);
        } finally {
            cursor.close();
        }
    }

    /**
     * ContactsContract phone types mapped to the keys of Helper.getPhoneNumberTypeFromCode. A work
     * mobile counts as mobile, so it is offered for SMS and messengers.
     */
    private static String getPhoneNumberTypeKey(int type) {
        // For example TYPE_WORK_MOBILE gives mobile, while -1 (no type) or a fax or pager number
        // gives other.
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return TYPE_HOME;
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return TYPE_WORK;
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return TYPE_MOBILE;
            default:
                return TYPE_OTHER;
        }
    }
}
