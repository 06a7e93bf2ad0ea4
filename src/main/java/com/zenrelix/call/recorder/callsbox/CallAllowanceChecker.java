/*
 * Decides whether a call may be recorded, given the caller string passed in. When the contact
 * filter is off every call is allowed. Otherwise the recording type kept in ContactSelectionStore
 * picks one of three rules. Each rule resolves the caller to a contacts-provider id through a
 * phone-number lookup and then asks the store about that id. Unknown recording types allow
 * recording.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/***
 * Handle allow/deny call recording conditions, if any.
 */

public class CallAllowanceChecker {
   public static final String[] CONTACT_PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
    };

    /**
     * Used for its content resolver in the lookup and to obtain the selection store.
     */
    Context context;
    CallAllowanceChecker (Context context) {
        this.context = context;
    }

    /**
     * Queries the contacts provider's phone-lookup filter with the string URI-encoded, so
     * characters such as '+' or spaces survive in the path, and returns the _ID of the first
     * matching row. "0" means no match; it is also what comes back when the query or cursor
     * throws, after the exception is printed and reported.
     */
    private String lookupContactId(String phoneNumber) {
        String contactId = "0";
        try {
            String[] projection = new String[] {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // When several contacts share the number, only the first row is used.
            if (cursor.moveToFirst()) {
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.recordException(e);
        }
        return contactId;
    }

    public boolean isCallAllowed(String callerName) {
        if (!AppSettings.getInstance().isContactFilterEnabled()) {
            return true;
        }
        // The user has opted to record or not to record all or selected groups or contacts
        ContactSelectionStore contactSelectionStore = ContactSelectionStore.getInstance(context);
        // Stored as a string, and nothing here catches the NumberFormatException that a
        // non-integer value throws.
        int recordingCondition = Integer.parseInt(contactSelectionStore.getRecordingType());
        switch (recordingCondition) {
            // Rule 3: a caller with no string or no matching contact is recorded, and a known
            // contact is recorded only when isSelected with 2 returns true.
            case 3:
                if (callerName == null || callerName.length() == 0) {
                    return true;
                } else {
                    String contactId = lookupContactId(callerName);
                    if (contactId == null) {
                        return true;
                    }
                    // no matching contact
                    if (contactId.equalsIgnoreCase("0")) {
                        return true;
                    }

                    if (contactSelectionStore.isSelected(contactId, 2)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            // Rule 2 has the opposite default: a missing caller or an unknown number is not
            // recorded, and a known contact is recorded unless hasUnselected with 1 returns true.
            case 2:
                if (callerName == null || callerName.length() == 0) {
                    return false;
                } else {
                    String contactId = lookupContactId(callerName);
                    if (contactId.equalsIgnoreCase("0")) { // no matching contact
                        return false;
                    }

                    if (contactSelectionStore.hasUnselected(contactId, 1)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            // Rule 1: missing or unknown callers are recorded, and a known contact is skipped only
            // when hasUnselected with 0 returns true.
            case 1:
                if (callerName == null || callerName.length() == 0) {
                    return true;
                } else {
                    String contactId = lookupContactId(callerName);
                    if (contactId.equalsIgnoreCase("0")) { // no matching contact
                        return true;
                    }

                    if (contactSelectionStore.hasUnselected(contactId, 0)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            default:
                return true;
        }


    }

}
