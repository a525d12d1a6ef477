/*
 * Robolectric tests that drive the news search screen through its own widgets. Each test types a
 * query, clicks search and waits in finishBackground for the background work and the main-thread
 * posts it leaves behind. It then checks the static NewsSearchActivity.foundFeeds and searchText,
 * the list, the intents started, the last toast and the news database. The helpers are
 * package-static so RssSearchActivityTest can reuse them. Because the results live in static
 * fields, setUp clears them before every test.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NewsSearchActivityTest {

	/**
	 * The application Robolectric creates for each test, used to reach the news database through
	 * sourceByName.
	 */
	App app;

	@Before
	public void setUp() {
		// Runs before any activity is built, because every search below expects the same fixed
		// titles to come back.
		stubweb.StubWebServer.ensureStarted();
		app = (App) RuntimeEnvironment.getApplication();
		// Static fields outlive a test in the same JVM, so without this a previous test's feeds
		// could satisfy titles() or searchText checks.
		NewsSearchActivity.foundFeeds = null;
		NewsSearchActivity.searchText = null;
	}

	// ------------------------------------------------------------------ helpers

	/** Waits until the background tasks started so far have run, then runs what they posted. */
	static void finishBackground() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so this latch
		// task runs only after every task queued before it has finished. The 60-second cap makes a
		// hung task fail the test instead of blocking the run.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(60, TimeUnit.SECONDS));
		// Background results reach the activity through main-thread posts such as onPostExecute,
		// so the looper must be idled before anything is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of the last toast, whose view is one of the app's own toast layouts. */
	public static String lastToast() {
		final Toast toast = ShadowToast.getLatestToast();
		// Null when no toast was shown, so an assertEquals against an expected string fails
		// cleanly instead of throwing.
		return toast == null ? null : text(toast.getView());
	}

	/**
	 * Depth-first search in child order that returns the first TextView's text. For a layout
	 * holding an icon and then a TextView, it returns that TextView's text, and it returns null
	 * when the tree holds no TextView.
	 */
	private static String text(final View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				final String rv = text(((ViewGroup) v).getChildAt(i));
				if (rv != null) {
					return rv;
				}
			}
		}
		return null;
	}

	/**
	 * Parsed titles of foundFeeds in list order; throws NullPointerException if no search has set
	 * foundFeeds since setUp cleared it.
	 */
	static List<String> titles() {
		final List<String> rv = new ArrayList<String>();
		for (OfflineFeed f : NewsSearchActivity.foundFeeds) {
			rv.add(f.getParsedTitle());
		}
		return rv;
	}

	static NewsSearchActivity search(final String query) throws Exception {
		// setup() takes the activity through create, start and resume, so its views exist before
		// text is typed into them.
		final NewsSearchActivity a = Robolectric.buildActivity(NewsSearchActivity.class).setup().get();
		((EditText) a.findViewById(R.id.search_text)).setText(query);
		a.findViewById(R.id.search_btn).performClick();
		finishBackground();
		return a;
	}

	/**
	 * Returns the first source whose name equals the given one exactly, case included, or null.
	 * The database is opened and closed while the NewsDatabase class lock is held, and the finally
	 * block closes it even when a match returns early.
	 */
	public static NewsSource sourceByName(final App app, final String name) {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			try {
				for (NewsSource ns : db.getAllNewsList(true)) {
					if (name.equals(ns.getTxtCatName())) {
						return ns;
					}
				}
				return null;
			} finally {
				db.close();
			}
		}
	}

	/** Presses Save and, when the confirmation comes, Yes. */
	static void save(final android.app.Activity a) throws Exception {
		a.findViewById(R.id.save_btn).performClick();
		// The click only posts the confirmation, so the looper is idled before the dialog is
		// looked for.
		shadowOf(Looper.getMainLooper()).idle();
		final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// When the screen refuses the save with a toast, no dialog shows and nothing is pressed;
		// the refusal tests rely on this.
		if (dlg != null && dlg.isShowing()) {
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// ------------------------------------------------------------------ the job

	@Test
	public void searchOpensSharesAndSavesTheQuery() throws Exception {
		final NewsSearchActivity a = search("city");
		assertEquals(List.of("Harbor City wins the cup final", "City council approves a new tram line"), titles());
		final ListView list = a.findViewById(R.id.search_list);
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 is the second title, so the reader intent must carry that item's title and
		// the search stamp as its category.
		shadowOf(list).performItemClick(1);
		final Intent read = shadowOf(a).getNextStartedActivity();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(NewsSearchActivity.NEWS_SEARCH_STAMP, read.getStringExtra("catName"));
		assertEquals("City council approves a new tram line", read.getStringExtra("title"));

		// The listener is called directly. The started intent wraps the send intent under
		// EXTRA_INTENT, as a chooser intent does.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		final Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Harbor City wins the cup final\n\n"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(" (Example Sport and Health) "));

		save(a);
		final NewsSource saved = sourceByName(app, "city");
		assertNotNull(saved);
		// The stored address carries the query as q=city, and the language token is kept in it as
		// written.
		assertEquals("https://news.google.com/news?q=city&ned=*#*#LANG#*#*&output=rss&num=25", saved.getCatUrl().toString());
		assertTrue(saved.getEnabled());

		// The name is matched trimmed and without case.
		((EditText) a.findViewById(R.id.search_text)).setText(" City ");
		save(a);
		// " City " trims and lower-cases to the saved "city", so the save is refused with the
		// exists message and no row is added under the raw name.
		assertEquals(a.getString(R.string.exists_new_theme_name), lastToast());
		assertNull(sourceByName(app, " City "));
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void foundItemsGetTheirPictures() throws Exception {
		// The storage state is set to mounted before searching; the test then expects the first
		// found item to carry a picture path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		search("city");
		assertNotNull(NewsSearchActivity.foundFeeds.get(0).getFeedPicPath());
	}

	@Test
	public void emptyQueryAndSaveBeforeSearchAreRefused() throws Exception {
		final NewsSearchActivity a = search("");
		// The empty query is refused before any search. Saving afterwards is refused too, even
		// though the field now holds text, because no search has produced results.
		assertEquals(a.getString(R.string.empty_query), lastToast());
		((EditText) a.findViewById(R.id.search_text)).setText("city");
		save(a);
		assertEquals(a.getString(R.string.empty_save), lastToast());
		assertNull(sourceByName(app, "city"));
	}

	@Test
	public void addressQuerySearchesThatSite() throws Exception {
		search("http://News.Example.com");
		assertEquals("site:news.example.com", NewsSearchActivity.searchText);
		assertEquals(List.of("Leaders agree on a treaty to protect the oceans", "Central bank keeps interest rates steady",
				"City council approves a new tram line"), titles());
	}

	@Test
	public void onlyThePublisherAfterTheLastHyphenIsSplitOff() throws Exception {
		search("solar");
		// The title keeps its inner " - " and only the text after the last hyphen becomes the
		// source.
		assertEquals(List.of("Solar panels reach record efficiency - a third of the sunlight"), titles());
		assertEquals("Example Tech", NewsSearchActivity.foundFeeds.get(0).getParsedSource());
	}

	@Test
	public void bannedSourcesAreLeftOut() throws Exception {
		// commit writes the preference synchronously, so it is in place before the activity is
		// built. With the sport site banned, the Harbor City item, whose source is Example Sport
		// and Health, drops out of the city results.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(Pref.BAN_LIST.getValue(), "http://sport.example.net").commit();
		search("city");
		assertEquals(List.of("City council approves a new tram line"), titles());
	}
}
