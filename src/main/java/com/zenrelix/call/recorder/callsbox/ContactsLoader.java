/*
 * Background task that reads every phone entry from the contacts provider, clears the contact
 * selection store and writes a fixed set of three selection values for each entry, then records
 * the highest numeric contact id and a loaded flag in app settings. doInBackground runs
 * loadContacts, which picks a legacy or modern projection by SdkVersion.legacyContacts, hands the
 * cursor to syncContacts and closes it. onPostExecute then sends a local broadcast on the main
 * thread. The broadcast goes out even when the query or the sync failed, because errors are only
 * logged and reported.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.util.Log;

public class ContactsLoader extends AsyncTask<String, String, String> {
    Context context;
    private final String tag = "CallRecorder";
    /**
     * Held as a field so the finally block in loadContacts can close it; it is assigned only on
     * the worker thread.
     */
    Cursor cursor;

    public ContactsLoader(Context context) {
        this.context = context;
    }

    /**
     * Loop through all contacts in db
     */
    private void syncContacts(Cursor cursor) {
        // Highest numeric contact id seen; it stays 0 when the cursor is empty or no id parses.
        int lastId = 0;
        try {
            ContactSelectionStore store = ContactSelectionStore.getInstance(context);
            // Cleared before the loop, so contacts missing from this query lose any stored
            // selections.
            store.clearSelections();
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // In the modern projection, column 4 is contact_id; in the legacy one, column 3 is
                // the person id.
                String contactId = cursor.getString(SdkVersion.legacyContacts ? 3 : 4);
                try {
                    // A null or non-numeric id throws here and is caught per row, so that row
                    // still gets its selections and the loop carries on.
                    int id = Integer.parseInt(contactId);
                    if (id > lastId) {
                        lastId = id;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Every row stores 1, 1 and 0 for second arguments 0, 1 and 2, even when its id
                // did not parse; a contact with several numbers writes the same values again for
                // each row.
                store.saveSelection(contactId, 0, 1);
                store.saveSelection(contactId, 1, 1);
                store.saveSelection(contactId, 2, 0);
            }
            cursor.moveToFirst();
            // Reached only when the whole loop completes; an exception anywhere in it skips both
            // settings writes.
            AppSettings.getInstance().setLastContactId(lastId);
            AppSettings.getInstance().setContactsLoaded(true);
        } catch (Exception e) {
            Log.e(tag, "", e);
            CrashReporter.recordException(e);
        }
    }

    /**
     * Notifies listeners that loading the contacts has finished
     */
    private void broadcastContactsLoaded() {
        Log.i(tag, "SENDING BROADCAST CONTACTS_LOADED_INTENT");
        Intent intent = new Intent(AppConstants.contactsLoadedIntent);
        // The extras are fixed at sync_status 1 and index 0 whatever the outcome of the load.
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void loadContacts() {
        try {

            if (SdkVersion.legacyContacts) {
                cursor = context.getContentResolver().query(Contacts.Phones.CONTENT_URI,
                        new String[]{BaseColumns._ID, Contacts.PeopleColumns.NAME,
                                Contacts.PhonesColumns.NUMBER, Contacts.Phones.PERSON_ID},
                        null,
                        null,
                        Contacts.Phones.DEFAULT_SORT_ORDER);
            } else {
                cursor = context.getContentResolver().query(Uri.parse("content://com.android.contacts/data/phones"),
                        new String[]{"_id",
                                "display_name",
                                "data1", "lookup", "contact_id"},
                        null,
                        null,
                        "display_name ASC");
            }

            if (cursor != null) {
                syncContacts(cursor);
            }
        } catch (Exception e) {
            CrashReporter.recordException(e);
        } finally {
            // Closes the cursor after syncContacts, and also when the query or the sync threw.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // Runs on the worker thread and returns null, so onPostExecute always receives null.
        loadContacts();
        return null;
    }

    @Override
    protected void onPostExecute(String param) {
        super.onPostExecute(param);
        broadcastContactsLoaded();
    }
}
