/*
 * Queries the phone-number rows of the contacts provider, sorted by name, for use as a Callable.
 * call returns null when the activity is missing or finishing, or when the query throws.
 */
package com.zenrelix.call.recorder.callsbox;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.concurrent.Callable;

public class ContactsCursorLoader implements Callable<Cursor> {

    private final Activity activity;

    public ContactsCursorLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Cursor call() {
        if ((activity != null) && !activity.isFinishing()) {
            Cursor cursor = null;
            try {
                // Below SDK 5 it uses the legacy Phones table, with columns id, name, number and
                // person. Otherwise it queries the phones data URI, returning display name, number
                // (data1), lookup key and contact id.
                if (SdkVersion.legacyContacts) {
                    cursor = activity.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                            new String[]{"_id", "name", "number", "person"},
                            null,
                            null, "name ASC");
                } else {
                    cursor = activity.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"),
                            new String[]{"_id",
                                    "display_name",
                                    "data1",
                                    "lookup",
                                    "contact_id"
                            },
                            null,
                            null, "display_name ASC");
                }
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.recordException(e);
            }
            // The caller receives the cursor and is responsible for closing it.
            return cursor;
        }
        return null;
    }

}
