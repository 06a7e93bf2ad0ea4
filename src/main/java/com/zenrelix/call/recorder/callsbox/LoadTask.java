package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteResult;

/**
 * Fetches one path in the background and reports the outcome to the callback on the main thread.
 */
class LoadTask extends AsyncTask<String, Void, DeleteResult> {

	private final DbxClientV2 source;
	private final LoadCallback callback;
	private final Context context;
	
	private Exception error;

	LoadTask(Context context, DbxClientV2 source, LoadCallback callback) {
		this.context = context;
		this.source = source;
		this.callback = callback;
	}
	
	@Override
	protected DeleteResult doInBackground(String... params) {
		String path = params[0];
		DeleteResult result;
		
		try {
			result = source.files().deleteV2(path);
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

	public interface LoadCallback {
		
		void onSuccess();
		void onError(Exception error);
	}
}
