/*
 * Drives BanActivity under Robolectric. It starts with an empty list, writes a ban list to the
 * default preferences, and takes the screen through a full stop and restart so it reads them
 * again. It then removes entries one at a time through each row's menu, checking both the stored
 * string and the list after each step. Clicks post their work to the main looper, which must be
 * idled before anything is checked.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.enums.Pref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BanActivityTest {

	/** Clicks the row and then the Unban entry of the menu that it opens. */
	static void unban(final ListView list, final int position) {
		shadowOf(list).performItemClick(position);
		final PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// A click on the row opens a popup whose content view keeps its entries in its first
		// child; the assertion pins exactly two entries, and the second one is Unban.
		final ViewGroup items = (ViewGroup) ((ViewGroup) menu.getContentView()).getChildAt(0);
		assertEquals(2, items.getChildCount());
		items.getChildAt(1).performClick();
		// Idling runs the work the click posted, so the caller sees the updated list and
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bannedSourcesAreListedAndUnbanned() {
		final ActivityController<BanActivity> c = Robolectric.buildActivity(BanActivity.class).setup();
		final BanActivity a = c.get();
		final ListView list = a.findViewById(R.id.search_list);
		final TextView empty = a.findViewById(R.id.emptyView);
		// The search bar is hidden on this screen, and with nothing banned the list is empty and
		// the empty view shows the ban_empty text.
		assertEquals(View.GONE, a.findViewById(R.id.bottom_search).getVisibility());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(a.getString(R.string.ban_empty), empty.getText().toString());

		// Sources banned elsewhere show when the screen comes back.
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(Pref.BAN_LIST.getValue(), "news.example.comxJOPPAxsport.example.net").commit();
		// The stored value holds two hosts joined by the list's separator; pause, stop, restart,
		// start and resume make the screen read it again, so two rows appear with the first host
		// on top.
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("news.example.com",
				((TextView) list.getChildAt(0).findViewById(R.id.id_news_header_sub)).getText().toString());

		// Unbanning row 0 leaves only the second host, both in the stored string and as the first
		// entry of the static BanActivity.foundFeeds.
		unban(list, 0);
		assertEquals("sport.example.net", PreferenceManager.getDefaultSharedPreferences(a)
				.getString(Pref.BAN_LIST.getValue(), null));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("sport.example.net", BanActivity.foundFeeds.get(0).getFeedHeader());

		// Removing the last host empties the list and brings the empty view back.
		unban(list, 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, empty.getVisibility());
	}
}
