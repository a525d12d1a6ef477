/*
 * Opens a web address handed in by another component in the browser, then closes itself at once.
 * When the "url" extra is missing it only closes.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opens the "url" extra in the browser and finishes, with no screen of its own.
 */
public final class BrowserProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String url = getIntent().getStringExtra("url");
		if (url != null) {
			final Intent bIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The flag keeps the browser out of this app's task when that task is reset.
			bIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			startActivity(bIntent);
		}
		finish();
	}
}
