/*
 * Runs as an AsyncTask that loads phone rows in the background and seeds contact selections from
 * them. doInBackground queries either the legacy Contacts phones table or the ContactsContract
 * phones data, depending on SdkVersion.legacyContacts. importContacts then wipes
 * ContactSelectionStore, writes three selection entries for each row, and records the largest
 * numeric contact id and a created flag in AppSettings. onPostExecute sends the local broadcast on
 * the UI thread even when the query or the import failed, because every exception is caught before
 * that point.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Contacts;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 
 * Loads phone contacts in the background, seeds the contact filter
 * selections for every contact and broadcasts when loading is done.
 *
 */
public class ContactsLoadTask extends AsyncTask<String, String, String> {
	
	private final String tag = "CallRecorder";

	Context context;
	Cursor cursor;
	
	public ContactsLoadTask(Context context) {
		this.context = context;
	}

	private void importContacts(Cursor cursor) {
		try {
			ContactSelectionStore store = ContactSelectionStore.getInstance(context);
			store.clearSelections();
			int contactId;
			// Starts at 0, so an empty cursor or ids that never parse leave 0 as the stored last
			// contact id.
			int lastContactId = 0;
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Column 4 is contact_id in the ContactsContract projection, column 3 the person id in
				// the legacy one. The phones table has one row per number, so a contact with
				// several numbers is seeded once per row.
				String cid = cursor.getString(SdkVersion.legacyContacts ? 3 : 4);

				try {
					// An id that doesn't parse is only printed, and the row still gets its
					// selections saved below under the raw string.
					contactId = Integer.parseInt(cid);
					if (contactId > lastContactId) {
						lastContactId = contactId;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Slots 0 and 1 get 1 and slot 2 gets 0; repeated rows for one contact repeat
				// these same calls.
				store.saveSelection(cid, 0, 1);
				store.saveSelection(cid, 1, 1);
				store.saveSelection(cid, 2, 0);

			}
			cursor.moveToFirst();
			AppSettings settings = AppSettings.getInstance();
			settings.setLastContactId(lastContactId);
			settings.setContactsCreated(true);
		} catch (Exception e) {
			Log.e(tag, "", e);
			CrashReporter.recordException(e);
		}

	}
	
	private void broadcastContactsLoaded() {
		Log.i(tag, "SENDING BROADCAST CONTACTS_LOADED_INTENT");
        Intent intent = new Intent(AppConstants.contactsLoadedIntent);
        // Every send carries sync_status 1 and index 0.
        intent.putExtra("sync_status", 1);
        intent.putExtra("index", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	private void queryContacts() {
		try {
			if (SdkVersion.legacyContacts) {
				cursor = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
						new String[] { "_id", "name", "number", "person" }, 
						null, 
						null, 
						"name ASC");
			} else { // ContactsContract data API
				Uri uri = Uri.parse("content://com.android.contacts/data/phones"); 
				String[] projection = new String[]{ "_id", "display_name", 
						"data1", "lookup", "contact_id" };
				String sortOrder = "display_name ASC";
				cursor = context.getContentResolver().query(uri, projection, null, null, sortOrder);
			}
			// query may return null; then nothing is imported and no settings change, yet the
			// broadcast still goes out.
			if (cursor != null) {
				importContacts(cursor);
			}
		} catch (Exception e) {
			CrashReporter.recordException(e);
		} finally {
			// Closed whether the import finished or threw, so the cursor never outlives this call.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	protected void onPostExecute (String result) {
		super.onPostExecute (result);
		broadcastContactsLoaded();
	}

	@Override
	protected String doInBackground(String... params) {
		// The result is always null; onPostExecute only passes it to the superclass.
		queryContacts();
		return null;
	}
}
