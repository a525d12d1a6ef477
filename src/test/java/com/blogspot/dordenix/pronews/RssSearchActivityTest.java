/*
 * Robolectric tests of the feed finder and of the news search screen in feed mode. find types a
 * keyword into RssSearchActivity and drains its background work. The intent from clicking a found
 * feed is handed to openFeed, which starts NewsSearchActivity with that intent. The tests then
 * check the feed's own items and that saving stores it under its title with its address and feed
 * type. The helpers come from NewsSearchActivityTest; titles() reads
 * NewsSearchActivity.foundFeeds, so setUp clears the static results of both activities.
 */
package com.blogspot.dordenix.pronews;

import static com.blogspot.dordenix.pronews.NewsSearchActivityTest.finishBackground;
import static com.blogspot.dordenix.pronews.NewsSearchActivityTest.lastToast;
import static com.blogspot.dordenix.pronews.NewsSearchActivityTest.save;
import static com.blogspot.dordenix.pronews.NewsSearchActivityTest.sourceByName;
import static com.blogspot.dordenix.pronews.NewsSearchActivityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.FeedType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RssSearchActivityTest {

	/**
	 * The application for this test, passed to sourceByName to read saved sources back.
	 */
	App app;

	@Before
	public void setUp() {
		stubweb.StubWebServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
		// Both activities keep results in static fields, and feed mode fills NewsSearchActivity's,
		// so all of them are reset.
		RssSearchActivity.foundFeeds = null;
		NewsSearchActivity.foundFeeds = null;
		NewsSearchActivity.searchText = null;
	}

	static RssSearchActivity find(final String keyword) throws Exception {
		// setup() brings the activity to resumed before the keyword is typed and search is
		// clicked.
		final RssSearchActivity a = Robolectric.buildActivity(RssSearchActivity.class).setup().get();
		((EditText) a.findViewById(R.id.search_text)).setText(keyword);
		a.findViewById(R.id.search_btn).performClick();
		finishBackground();
		return a;
	}

	/** Starts the search screen as the feed search hands it a feed, and lets it load. */
	static NewsSearchActivity openFeed(final Intent intent) throws Exception {
		// The window is given focus before the background work is drained, and only then are the
		// loaded items read.
		final ActivityController<NewsSearchActivity> c = Robolectric.buildActivity(NewsSearchActivity.class, intent).setup();
		c.windowFocusChanged(true);
		finishBackground();
		return c.get();
	}

	@Test
	public void foundFeedOpensLoadsAndSaves() throws Exception {
		final RssSearchActivity a = find("sport");
		final List<String> found = new ArrayList<String>();
		// Each found feed is reduced to its header and source address; "sport" must match exactly
		// one feed.
		for (OfflineFeed f : RssSearchActivity.foundFeeds) {
			found.add(f.getFeedHeader() + " " + f.getFeedSourceUrl());
		}
		assertEquals(List.of("Example Sport and Health http://sport.example.net/rss.xml"), found);
		final ListView list = a.findViewById(R.id.search_list);
		assertEquals(1, list.getAdapter().getCount());

		// The only feed is clicked, and the intent it starts is passed unchanged to openFeed.
		shadowOf(list).performItemClick(0);
		final Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsSearchActivity.class.getName(), open.getComponent().getClassName());

		final NewsSearchActivity feed = openFeed(open);
		// In feed mode the search button is gone, the field shows the feed's title and the list
		// holds that feed's own items.
		assertEquals(View.GONE, feed.findViewById(R.id.search_btn).getVisibility());
		assertEquals(List.of("Harbor City wins the cup final", "Doctors say a daily walk keeps the heart young"), titles());
		assertEquals("Example Sport and Health", ((EditText) feed.findViewById(R.id.search_text)).getText().toString());

		save(feed);
		final NewsSource saved = sourceByName(app, "Example Sport and Health");
		assertNotNull(saved);
		assertEquals("http://sport.example.net/rss.xml", saved.getCatUrl().toString());
		// The address and the RSS type come from the opened feed, not from a search query.
		assertEquals(FeedType.RSS, saved.getFeedType());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void atomFeedIsSavedAsAtomFromTheKeyboard() throws Exception {
		// Builds by hand an intent holding the feed address and title under the keys url and
		// title.
		final Intent intent = new Intent(app, NewsSearchActivity.class)
				.putExtra("url", "http://blog.example.com/atom.xml").putExtra("title", "Example Culture Blog");
		final NewsSearchActivity feed = openFeed(intent);
		assertEquals(List.of("Film festival opens with a comedy", "Museum finds a hidden portrait under a painting"), titles());

		// In feed mode the keyboard's action saves the feed instead of searching.
		final EditText field = feed.findViewById(R.id.search_text);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike the save helper, this expects a dialog without checking, so the test throws if no
		// confirmation appears.
		final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final NewsSource saved = sourceByName(app, "Example Culture Blog");
		assertEquals("http://blog.example.com/atom.xml", saved.getCatUrl().toString());
		// The atom address is stored with type ATOM.
		assertEquals(FeedType.ATOM, saved.getFeedType());
	}

	@Test
	public void aSearchWithNoMatchShowsNoFeeds() throws Exception {
		// A second search in the same activity replaces the earlier results; with no match the
		// list ends up empty instead of keeping the sport feed.
		final RssSearchActivity a = find("sport");
		((EditText) a.findViewById(R.id.search_text)).setText("nothing like it");
		a.findViewById(R.id.search_btn).performClick();
		finishBackground();
		assertEquals(0, ((ListView) a.findViewById(R.id.search_list)).getAdapter().getCount());
	}

	@Test
	public void emptyKeywordIsRefusedAndLongTitlesAreCut() throws Exception {
		final RssSearchActivity a = find("");
		// cutBeautyTitle keeps a short title as it is, cuts a title at its colon and cuts a long
		// title at a word boundary without adding an ellipsis.
		assertEquals(a.getString(R.string.empty_query), lastToast());
		assertEquals("Example Daily News", a.cutBeautyTitle("Example Daily News"));
		assertEquals("Example Culture Blog", a.cutBeautyTitle("Example Culture Blog: films, museums and the arts"));
		assertEquals("Harbor City wins the cup final", a.cutBeautyTitle("Harbor City wins the cup final after extra time"));
	}
}
