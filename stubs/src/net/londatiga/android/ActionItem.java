/*
 * Stand-in for ActionItem of the QuickAction library (net.londatiga.android), which no registry
 * serves. Written from the app's calls only: one entry of a QuickAction popup.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;
	/** A disabled item is a header: it shows, but sends no click. */
	boolean disabled = false;
	/** A click on a sticky item leaves the popup open. */
	boolean sticky = false;

	public ActionItem(final int actionId, final String title, final Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public void setDisabled(final boolean disabled) {
		this.disabled = disabled;
	}

	public void setSticky(final boolean sticky) {
		this.sticky = sticky;
	}
}
