/*
 * Queries the phone-contacts provider for every phone entry, sorted by display name, as a Callable
 * that an executor can run. SdkVersion.legacyContacts picks between the old Contacts.Phones table
 * and the contacts data phones URI, each with its own column set. The method returns null when the
 * activity is null or finishing, or when the query throws; otherwise the caller receives the open
 * cursor.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.concurrent.Callable;

public class ContactsQueryTask implements Callable<Cursor> {

    private final Activity activity;

    public ContactsQueryTask(Activity activity) {
        this.activity = activity;
    }

    public Cursor call() {
        Cursor cursor = null;
        // No query is made for a finishing activity, and the null cursor is returned instead.
        if (activity != null && activity.isFinishing() == false) {
            try {
                String DISPLAY_NAME_ELEMENT = "display_name";
                Uri uri;

                if (SdkVersion.legacyContacts) {
                    cursor = this.activity.getContentResolver().query(
                            Contacts.Phones.CONTENT_URI,
                            new String[]{
                                    Contacts.Phones._ID,
                                    Contacts.Phones.NAME,
                                    Contacts.Phones.NUMBER,
                                    Contacts.Phones.PERSON_ID},
                            null,
                            null,
                            Contacts.Phones.NAME + " ASC");
                } else {
                    // The same URI as ContactsContract.CommonDataKinds.Phone.CONTENT_URI, written
                    // out as a string.
                    uri = Uri.parse("content://com.android.contacts/data/phones");

                    // For phone rows in the contacts data table, data1 holds the phone number.
                    String CALLER_ID_ELEMENT = "data1";
                    String DATA_ID_ELEMENT = "_id";
                    String LOOKUP_KEY_ELEMENT = "lookup";
                    String CONTACT_ID_ELEMENT = "contact_id";

                    cursor = this.activity.getContentResolver().query(uri,
                            new String[]{
                                    DATA_ID_ELEMENT,
                                    DISPLAY_NAME_ELEMENT,
                                    CALLER_ID_ELEMENT,
                                    LOOKUP_KEY_ELEMENT,
                                    CONTACT_ID_ELEMENT},
                            null,
                            null,
                            DISPLAY_NAME_ELEMENT + " ASC");

                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed query is reported and the method falls through to return null.
                CrashReporter.recordException(ex);
            }

        }
        return cursor;
    }
}
