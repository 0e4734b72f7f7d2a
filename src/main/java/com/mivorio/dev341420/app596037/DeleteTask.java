package com.mivorio.dev341420.app596037;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file in the background and reports the result to its callback.
 */
public final class DeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;
	
	public DeleteTask(DeleteCallback _callback) {
		callback = _callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return Boolean.valueOf(new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onDeleted(result.booleanValue());
	}
}
