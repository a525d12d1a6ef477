/*
 * Runs only the first callback's work and then its completion hook on AsyncTask's background
 * thread, so completion also runs off the UI thread.
 */
package com.blogspot.dordenix.pronews.async;

import android.os.AsyncTask;

public final class BackgroundTaskExecutor extends
		AsyncTask<AsyncCallback, Long, Long> {

	@Override
	protected Long doInBackground(final AsyncCallback... params) {

		params[0].executeBackgroundTask();
		params[0].onBackgroundTaskComlete();

		return 0L;
	}
}
