package com.zenrelix.call.recorder.callsbox;

import android.content.Context;
import android.os.AsyncTask;

import api.ApiClient;
import model.LoadResult;

/**
 * Fetches one path in the background and reports the outcome to the callback on the main thread.
 */
class LoadTask extends AsyncTask<String, Void, LoadResult> {

	private final ApiClient source;
	private final LoadCallback callback;
	private final Context context;
	
	private Exception error;

	LoadTask(Context context, ApiClient source, LoadCallback callback) {
		this.context = context;
		this.source = source;
		this.callback = callback;
	}
	
	@Override
	protected LoadResult doInBackground(String... params) {
		String path = params[0];
		LoadResult result;
		
		try {
			result = source.getService().fetch(path);
		} catch (Exception e) {
			this.error = e;
			e.printStackTrace();
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(LoadResult result) {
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
