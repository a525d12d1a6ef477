/*
 * Tests OPML import and export through the FileDialog activity under Robolectric. The App's news
 * database and default preferences are the state shared with the dialog. Each test seeds sources
 * with put, opens the dialog on a private opml folder, and drives it with importRow or export. It
 * then reads the database back or scans the written XML with attrs. Every database helper takes
 * the NewsDatabase class lock and closes its handle, so no test holds a connection while the
 * dialog does its own work.
 */
package com.blogspot.dordenix.pronews.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.FileDialog;
import com.blogspot.dordenix.pronews.NewsSearchActivityTest;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OpmlParserTest {

	App app;
	File dir;

	@Before
	public void setUp() throws Exception {
		// The cast gives access to getNewsDatabase, which every helper below uses.
		app = (App) RuntimeEnvironment.getApplication();
		// The dialog starts in this folder, and the tests write their OPML files into it.
		dir = new File(app.getFilesDir(), "opml");
		// mkdirs makes the folder exist before a test lists it or writes into it.
		dir.mkdirs();
		// commit writes the language at once, so "en" is in place before the export test puts it
		// in place of the language marker.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Pref.NEWS_LANG.getValue(), "en").commit();
	}

	// ------------------------------------------------------------------ helpers

	NewsSource put(final NewsSource ns) {
		// Every helper holds the NewsDatabase class monitor, so two helper calls never use the
		// database at the same time.
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putNewsSource(ns, true, true);
			db.close();
		}
		// Returns the same object, so a test can seed a source and keep it in one expression.
		return ns;
	}

	List<NewsSource> sources() {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			// The finally closes the handle after the list is read, and also when the query
			// throws.
			try {
				return db.getAllNewsList(true);
			} finally {
				db.close();
			}
		}
	}

	NewsSource byCatId(final long catId) {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			try {
				return db.getNewsSourceByCatId(catId);
			} finally {
				db.close();
			}
		}
	}

	FileDialog open() {
		// setup() takes the activity through create, start and resume, so the file list for
		// START_PATH exists before any row is clicked.
		return Robolectric.buildActivity(FileDialog.class,
				new Intent(app, FileDialog.class).putExtra(FileDialog.START_PATH, dir.getPath())).setup().get();
	}

	/** Picks the file of the given row and presses Import. */
	static void importRow(final FileDialog a, final int row) {
		final ListView list = a.getListView();
		// Rows are counted by list position; the tests pick row 1 when dir holds a single file.
		shadowOf(list).performItemClick(row);
		a.findViewById(R.id.id_select_file).performClick();
		// Idling the main looper runs the posted work, such as the import and its toast, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the new-file button and exports under the given name. */
	static void export(final FileDialog a, final String name) {
		a.findViewById(R.id.id_new_file).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The name prompt is the newest AlertDialog, and its custom view is used as the EditText
		// for the file name.
		final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(name);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> attrs(final String xml, final String attr) {
		final List<String> rv = new ArrayList<String>();
		// Takes one value of attr from each outline start tag; \b stops attr from matching as the
		// tail of a longer attribute name, and [^>]* keeps the search inside one tag.
		final Matcher m = Pattern.compile("<outline [^>]*\\b" + attr + "=\"([^\"]*)\"").matcher(xml);
		while (m.find()) {
			// Only &amp; is unescaped, which turns escaped query strings such as
			// "topic=h&amp;ned=en" back into real URLs.
			rv.add(m.group(1).replace("&amp;", "&"));
		}
		return rv;
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void exportWritesEveryEnabledSource() throws Exception {
		// The seeds are two enabled sources, one RSS and one Atom, and a disabled source that must
		// not be exported.
		put(new NewsSource(null, "Example Tech", new URL("https://tech.example.org/feed.rss"), true, false, 10, FeedType.RSS, "Example Tech"));
		put(new NewsSource(null, "Example Culture Blog", new URL("http://blog.example.com/atom.xml"), true, false, 11, FeedType.ATOM, "Example Culture Blog"));
		put(new NewsSource(null, "Off", new URL("http://news.example.com/rss.xml"), false, false, 12, FeedType.RSS, "Off"));

		final FileDialog a = open();
		export(a, "News24feeds.opml");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		final String xml = new String(Files.readAllBytes(new File(dir, "News24feeds.opml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<opml version=\"1.0\">"));

		// The expected URLs come from the whole database, not only the seeds, because built-in
		// sources such as the news.google.com topic below are exported too.
		final TreeSet<String> expected = new TreeSet<String>();
		for (NewsSource ns : sources()) {
			if (ns.getEnabled()) {
				expected.add(ns.getCatUrl().toString().replace("*#*#LANG#*#*", "en"));
			}
		}
		assertTrue(expected.contains("https://news.google.com/news?topic=h&ned=en&output=rss&num=25"));
		assertFalse(expected.contains("http://news.example.com/rss.xml"));
		assertEquals(expected, new TreeSet<String>(attrs(xml, "xmlUrl")));
		// Matching the set and then the list size shows each enabled URL is written exactly once.
		assertEquals(expected.size(), attrs(xml, "xmlUrl").size());
		assertTrue(attrs(xml, "type").contains("atom"));
	}

	@Test
	public void importAddsFeedsAndEnablesNamedTopics() throws Exception {
		// Source 7 already exists without seeding. It is switched off here so the import has to
		// turn it back on.
		final NewsSource sports = byCatId(7L);
		sports.setEnabled(false);
		put(sports);
		put(new NewsSource(null, "Example Tech", new URL("https://tech.example.org/feed.rss"), true, false, 10, FeedType.RSS, "Example Tech"));
		// Counted after seeding, so the check below sees only what the import adds.
		final int before = sources().size();
		// Four outlines: a new RSS feed named by text, an Atom feed named by title with a url
		// attribute, a topic URL with escaped ampersands, and a URL that is already stored.
		Files.write(new File(dir, "feeds.opml").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<opml version=\"1.0\"><head><title>Feeds</title></head><body>\n"
				+ "<outline text=\"Example Daily News\" type=\"rss\" xmlUrl=\"http://news.example.com/rss.xml\"/>\n"
				+ "<outline title=\"Example Culture Blog\" type=\"atom\" url=\"http://blog.example.com/atom.xml\"/>\n"
				+ "<outline text=\"Sports\" type=\"rss\" xmlUrl=\"https://news.google.com/news?topic=s&amp;ned=en&amp;output=rss\"/>\n"
				+ "<outline text=\"Tech again\" type=\"rss\" xmlUrl=\"https://tech.example.org/feed.rss\"/>\n"
				+ "</body></opml>\n").getBytes(StandardCharsets.UTF_8));

		final FileDialog a = open();
		importRow(a, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		// Two rows are added, Example Daily News and Example Culture Blog. The topic outline only
		// re-enables an existing source, and the stored URL adds nothing.
		assertEquals(before + 2, sources().size());
		final NewsSource daily = NewsSearchActivityTest.sourceByName(app, "Example Daily News");
		assertEquals("http://news.example.com/rss.xml", daily.getCatUrl().toString());
		assertEquals(FeedType.RSS, daily.getFeedType());
		assertTrue(daily.getEnabled());
		assertEquals(FeedType.ATOM, NewsSearchActivityTest.sourceByName(app, "Example Culture Blog").getFeedType());
		assertTrue(byCatId(7L).getEnabled());
		assertNull(NewsSearchActivityTest.sourceByName(app, "Tech again"));
	}

	// ------------------------------------------------------------------ error paths

	@Test
	public void badExportNameAndFileWithoutOpmlAreRefused() throws Exception {
		// Well-formed XML whose root is not opml, so importing it must fail.
		Files.write(new File(dir, "notes.xml").toPath(),
				"<rss><channel><title>Notes</title></channel></rss>"
						.getBytes(StandardCharsets.UTF_8));
		final FileDialog a = open();
		// A name with a space is refused with a toast, and no file is created.
		export(a, "my feeds.opml");
		assertEquals(a.getString(R.string.select_file_dlg_new_wrong_file_name), NewsSearchActivityTest.lastToast());
		assertFalse(new File(dir, "my feeds.opml").exists());

		// The dialog is still open after the refused export; row 1 is notes.xml.
		importRow(a, 1);
		assertEquals(a.getString(R.string.imp_err), NewsSearchActivityTest.lastToast());
		// A failed import neither finishes the activity nor sets RESULT_OK.
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}
}
