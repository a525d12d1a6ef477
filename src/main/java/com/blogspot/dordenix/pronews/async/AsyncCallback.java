/*
 * Work and completion hooks that BackgroundTaskExecutor calls in order on its worker thread.
 */
package com.blogspot.dordenix.pronews.async;

public interface AsyncCallback {

	public void executeBackgroundTask();

	public void onBackgroundTaskComlete();

}
