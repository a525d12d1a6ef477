/*
 * Stand-in for SlidingActivity of the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which
 * no registry serves. Written from the app's calls only: an Activity whose content view sits in a
 * SlidingMenu, with the menu on the left set from a layout.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivity extends Activity {

	private SlidingMenu slidingMenu = null;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
			super.setContentView(slidingMenu);
		}
		return slidingMenu;
	}

	@Override
	public void setContentView(final int layoutResID) {
		final SlidingMenu menu = getSlidingMenu();
		menu.setContent(getLayoutInflater().inflate(layoutResID, menu, false));
	}

	public void setBehindContentView(final int layoutResID) {
		final SlidingMenu menu = getSlidingMenu();
		menu.setMenu(getLayoutInflater().inflate(layoutResID, menu, false));
	}
}
