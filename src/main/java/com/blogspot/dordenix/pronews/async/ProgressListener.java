/*
 * Single-method listener notified with an integer progress value.
 */
package com.blogspot.dordenix.pronews.async;

public interface ProgressListener {

	public void onProgressChanged(int progress);

}
