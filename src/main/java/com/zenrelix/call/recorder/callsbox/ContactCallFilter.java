/*
 * Decides whether a call with a given phone number may be recorded. The number is resolved to a
 * contact _ID through the platform phone-lookup provider. The integer parsed from
 * ContactSelectionStore's recording type then picks the rule. Mode 0 records everything. Mode 1
 * skips contacts flagged by hasUnselected with 0. Mode 2 records only known contacts not flagged
 * by hasUnselected with 1. Mode 3 records unknown numbers and contacts that isSelected reports
 * with 2. Until AppSettings says the contacts table exists, every call is allowed.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactCallFilter {

    public static final String[] CONTACT_PROJECTION = new String[] {
            ContactsContract.Data._ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.CONTACT_ID
    };

    Context context;

    ContactCallFilter(Context context) {
        this.context = context;
    }

    /**
     * Gets the _ID column from the first matching row, or "0" when nothing matches. The callers
     * treat "0" as an unknown number. Any exception also yields "0", including the one a null
     * cursor would cause on moveToFirst.
     */
    private String lookupContactId(String number) {
        String contactId = "0";
        try{
            String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};

            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(contactUri, projection, null,
                    null, null);
            if(cursor.moveToFirst()) {
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            }
            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.recordException(ex);
        }
        return contactId;
    }

    /**
     * A mode outside 0 to 3 falls through to the final return of true. A recording type that is
     * not an integer makes parseInt throw NumberFormatException out of this method.
     */
    public boolean isCallAllowed(final String phone) {
        // do we have the table?
        if(!AppSettings.getInstance().isContactsCreated()) {
            return true;
        }

        boolean allowed = true;
        ContactSelectionStore store = ContactSelectionStore.getInstance(context);
        String recType = store.getRecordingType();
        int mode = Integer.parseInt(recType);
        switch(mode) {
            // disabled
            case 0:
                allowed = true;
                return allowed;
            case 1:
                // Mode 1 lets a missing or empty number through, since there is nothing to look
                // up.
                if(phone == null || phone.length() == 0) {
                    return true;
                }
                String contactId = lookupContactId(phone);
                if(contactId.equalsIgnoreCase("0")) {
                    // new contacts is fair game
                    return true;
                }
                // cannot be "deselected", otherwise it is fair game
                if(store.hasUnselected(contactId, 0)) {
                    return false;
                }
                return true;
            case 2:
                // Mode 2 is the only mode that refuses a missing or empty number; modes 1 and 3
                // accept it.
                if(phone == null || phone.length() == 0) {
                    return false;
                }
                contactId = lookupContactId(phone);
                if(contactId.equalsIgnoreCase("0")) {
                    // unknown contact is not allowed
                    return false;
                }
                if (store.hasUnselected(contactId, 1)) {
                    return false;
                }
                return true;
            case 3:
                if( phone == null || phone.length() == 0) {
                    return true;
                }
                contactId = lookupContactId(phone);
                if(contactId == null) {
                    return true;
                }
                if(contactId.equalsIgnoreCase("0")) {
                    // new contacts is fair game
                    return true;
                }
                // In mode 3 a known contact passes only when the store reports it selected; any
                // other known contact is refused.
                if( store.isSelected(contactId, 2)) {
                    return true;
                }
                return false;

        }
        return allowed;
    }

}
