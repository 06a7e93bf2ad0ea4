/*
 * doInBackground runs deleteV2 on a worker thread and keeps any exception in a field.
 * onPostExecute then reads that field and the result on the main thread to choose the callback.
 * Only params[0] is used.
 */
package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

/**
 * Deletes one path on Dropbox in the background and reports the outcome to the callback on the main thread.
 */
class DropboxDeleteTask extends AsyncTask<String, Void, DeleteResult> {

	private final DbxClientV2 client;
	private final DeleteCallback callback;
	private final Context context;
	
	private Exception error;

	DropboxDeleteTask(Context context, DbxClientV2 client, DeleteCallback callback) {
		this.context = context;
		this.client = client;
		this.callback = callback;
	}
	
	@Override
	protected DeleteResult doInBackground(String... params) {
		// Precondition: execute must be given at least one path, or this index throws.
		String path = params[0];
		DeleteResult result;
		
		try {
			result = client.files().deleteV2(path);
		} catch (Exception e) {
			this.error = e;
			e.printStackTrace();
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(DeleteResult result) {
		super.onPostExecute(result);

		// With a null callback the delete still runs, but no one learns the outcome.
		if(callback == null) {
			return;
		}

		// A thrown exception is passed on as is. A null result without an exception reports
		// onError(null), so callbacks must accept null.
		if (this.error != null) {
			callback.onError(this.error);
		} else if(result == null) {
			callback.onError(null);
		} else {
			callback.onSuccess();
		}
	}

	public interface DeleteCallback {
		
		void onSuccess();
		void onError(Exception error);
	}
}
