/*
 * Exercises NewsReadActivity under Robolectric with one stored source, Science. Each test writes
 * feeds to the NewsDatabase and opens the reader with the extras a main-screen click sends. It
 * then checks what the WebView was given, which intents were started and which flags reached the
 * store. Loading, read marks and some lookups finish on other threads, so waitFor idles the main
 * looper and polls until a deadline. DEFAULT_LOAD_TYPE picks how the article is shown, and tests
 * that fetch pages or comments start StubWebServer first.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.DefaultLoadType;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.task.OfflineLoader;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import stubweb.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class NewsReadActivityTest {

	/**
	 * The link used by most tests; it is also the page-cache key in the text-version tests and the
	 * first site in the comments test.
	 */
	static final String MARS = "http://aftershock.news/node/1234567";
	/** A feed text of 512 characters or more stays RSS text; a shorter one loads the page's text version. */
	static final String LONG_RSS = "<p>Марсоход обнаружил в кратере слоистые породы, которые могли образоваться на дне древнего озера. "
			+ "Учёные считают, что вода стояла там миллионы лет, и надеются найти в образцах следы органических веществ. "
			+ "Аппарат пробурил несколько скважин и исследовал образцы своими приборами, нашёл глины и соли. "
			+ "Образцы запечатают в контейнеры и когда-нибудь доставят на Землю для анализа в лабораториях. "
			+ "Только там можно будет выяснить, есть ли в породах следы органики и древней жизни. "
			+ "Миссия продлится ещё несколько лет, если позволят силы аппарата.</p>";

	/**
	 * Set in setUp; every feed is filed under the category id that science gets from the store.
	 */
	App app;
	SharedPreferences prefs;
	NewsSource science;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		// No main screen has loaded feeds in this process: the side menus read the store.
		MainScreen.offlineFeeds = null;
		// The page cache lives on the external storage, mounted as on a device.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The reader's guard: the app store installed the app.
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
		// RSS text is the baseline load type; tests for the other modes overwrite it before
		// opening the reader.
		loadType(DefaultLoadType.RSS_TEXT);
		// The id argument is null, and feed() later reads the category id back through getCatId
		// after putNewsSource.
		science = new NewsSource(null, "Science", new URL("http://aftershock.news/rss.xml"), true, false, 1, FeedType.RSS, "Science");
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putNewsSource(science, false, true);
			db.close();
		}
	}

	// ------------------------------------------------------------------ helpers

	void loadType(final DefaultLoadType t) {
		// Stores the enum's int value; each test calls this before open.
		prefs.edit().putInt(Pref.DEFAULT_LOAD_TYPE.getValue(), t.getVal()).commit();
	}

	OfflineFeed feed(final String title, final String url, final String text, final int minutesAgo) throws Exception {
		// Published minutesAgo before now; the side-menu test uses 1, 5 and 9 to order the newer,
		// current and older stories.
		final OfflineFeed f = new OfflineFeed(science.getCatId(), title, null, null, new URL(url), text, new Date(),
				new Date(System.currentTimeMillis() - minutesAgo * 60000L), null, false, false, 0, false);
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putOfflineFeed(f);
			db.close();
		}
		return f;
	}

	/**
	 * The first stored feed with this link, or null; polled for read and favourite flags.
	 */
	OfflineFeed stored(final String url) {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			final List<OfflineFeed> rv = db.getOfflineFeedsListByUrl(url);
			db.close();
			return rv.isEmpty() ? null : rv.get(0);
		}
	}

	/** The intent that the main screen sends for a feed of a custom source. */
	static Intent readIntent(final OfflineFeed f) {
		final Intent i = new Intent(RuntimeEnvironment.getApplication(), NewsReadActivity.class);
		// customFeed true marks a feed of a custom source, and offileTxt carries the feed text
		// that RSS text mode shows.
		i.putExtra("customFeed", true);
		i.putExtra("url", f.getFeedSourceUrl().toString());
		i.putExtra("offileTxt", f.getFeedText());
		i.putExtra("title", f.getParsedTitle());
		i.putExtra("catName", "Science");
		i.putExtra("imgUrl", f.getFeedPicPath());
		return i;
	}

	static NewsReadActivity open(final Intent i) {
		// setup runs create, start and resume, so views exist and the first load has begun when
		// this returns.
		return Robolectric.buildActivity(NewsReadActivity.class, i).setup().get();
	}

	interface Cond {
		boolean ok();
	}

	static void waitFor(final Cond c) throws InterruptedException {
		// Waits up to 20 seconds, idling and sleeping 20 ms per round. One more idle after the
		// loop runs work posted at the last moment, and the assertion reports a timeout.
		final long end = System.currentTimeMillis() + 20000L;
		while (!c.ok() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out", c.ok());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static WebView webView(final NewsReadActivity a) {
		return (WebView) a.findViewById(R.id.read_news_web);
	}

	static ShadowWebView web(final NewsReadActivity a) {
		return shadowOf(webView(a));
	}

	static String shownHtml(final NewsReadActivity a) {
		// Gives the HTML last passed to loadDataWithBaseURL, or an empty string before any such
		// call, so contains() checks can be polled without null checks.
		final ShadowWebView.LoadDataWithBaseURL d = web(a).getLastLoadDataWithBaseURL();
		return d == null ? "" : d.data;
	}

	/** Saves a text version of the page where the reader looks for it first. */
	static String cachePage(final String url, final String html) throws Exception {
		final URL u = new URL(url);
		// A failed directory or save stops the test here rather than in a later comparison.
		assertTrue(OfflineLoader.isRecreatedMyDir(u));
		assertTrue(OfflineLoader.isSavedIndexHtml(u, html));
		return html;
	}

	static String cachedArticle() {
		final StringBuilder sb = new StringBuilder();
		// Six paragraphs, so the text-version tests can wait for Paragraph 6 to know the whole
		// page has arrived.
		for (int i = 1; i <= 6; i++) {
			sb.append("<p>Paragraph ").append(i).append(" of the saved text version: the rover drilled shallow holes and found clay.</p>");
		}
		return sb.toString();
	}

	/** The rows of the latest QuickAction popup. */
	static LinearLayout popupRows() {
		final PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(w);
		// The popup must be showing; its rows sit in the first child of the content view.
		assertTrue(w.isShowing());
		return (LinearLayout) ((ViewGroup) w.getContentView()).getChildAt(0);
	}

	static void clickRowEndingWith(final LinearLayout rows, final String end) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (((TextView) rows.getChildAt(i)).getText().toString().endsWith(end)) {
				rows.getChildAt(i).performClick();
				return;
			}
		}
		// Reached when no row's text ends with end.
		throw new AssertionError("no row " + end);
	}

	static void swipe(final View v, final float fromX, final float toX) {
		final long t = SystemClock.uptimeMillis();
		// The touch runs across the vertical middle: down, two moves through the midpoint, and up
		// 120 ms later. Idling 300 ms of looper time then lets the menu settle.
		final float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** The side menu view that shows this header. */
	static View sideMenu(final SlidingMenu sm, final String header) {
		// Scans the SlidingMenu's children for a LinearLayout whose first child is a TextView with
		// exactly this header.
		for (int i = 0; i < sm.getChildCount(); i++) {
			final View v = sm.getChildAt(i);
			if ((v instanceof LinearLayout) && (((LinearLayout) v).getChildAt(0) instanceof TextView)
					&& header.equals(((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString()))
				return v;
		}
		throw new AssertionError("no menu " + header);
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void opensRssTextAndMarksItRead() throws Exception {
		// LONG_RSS is long enough to stay as RSS text, so the shown HTML carries the title tag and
		// the Cyrillic body. Opening also marks the feed read and sets its plus-one flag.
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		waitFor(() -> stored(MARS).isReaded());
		assertTrue(stored(MARS).isUserPlusOne());
		final String html = shownHtml(a);
		assertTrue(html, html.contains("<title>Lake on Mars</title>"));
		assertTrue(html, html.contains("Марсоход обнаружил в кратере"));
		assertEquals("Lake on Mars", ((TextView) a.findViewById(R.id.id_header_text)).getText().toString());
	}

	@Test
	public void opensTextVersionFromPageCache() throws Exception {
		loadType(DefaultLoadType.TEXT_VERSION);
		// The page is cached before the reader opens, so the text version comes from the cache and
		// matches the saved HTML once both are trimmed.
		final String saved = cachePage(MARS, cachedArticle());
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		waitFor(() -> shownHtml(a).contains("Paragraph 6"));
		assertEquals(saved.trim(), shownHtml(a).trim());
		waitFor(() -> stored(MARS).isReaded());
	}

	@Test
	public void opensTextVersionByDownload() throws Exception {
		// No cached copy exists, so the reader downloads the page. Afterwards the cache path for
		// the link is set, and the shown text contains a phrase from the downloaded page.
		StubWebServer.ensureStarted();
		loadType(DefaultLoadType.TEXT_VERSION);
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		waitFor(() -> shownHtml(a).contains("глинистые минералы"));
		assertNotNull(OfflineLoader.getCachedPagePath(new URL(MARS)));
		waitFor(() -> stored(MARS).isReaded());
	}

	@Test
	public void opensFullPage() throws Exception {
		// Full-version mode hands the link itself to the WebView instead of loaded data.
		loadType(DefaultLoadType.FULL_VERSION);
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		assertEquals(MARS, web(a).getLastLoadedUrl());
		waitFor(() -> stored(MARS).isReaded());
	}

	@Test
	public void favouriteOnAndOff() throws Exception {
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		// The read mark is awaited first. After that, each star click shows in the store at once,
		// because the flag is checked without polling.
		waitFor(() -> stored(MARS).isReaded());
		final View fav = a.findViewById(R.id.mark_fav_btn);
		fav.performClick();
		assertTrue(stored(MARS).isFavorite());
		fav.performClick();
		assertFalse(stored(MARS).isFavorite());
	}

	@Test
	public void sharesTheLink() throws Exception {
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		// Sharing wraps ACTION_SEND in a chooser, with the link as text and the title as subject.
		a.findViewById(R.id.read_news_share).performClick();
		final Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(MARS, send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Lake on Mars", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void opensInTheBrowser() throws Exception {
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		a.findViewById(R.id.read_news_open_in_browser).performClick();
		final Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(MARS, view.getDataString());
	}

	@Test
	public void readsAloud() throws Exception {
		// The user's locale is made available to the text-to-speech shadow so that the engine can
		// start for it.
		ShadowTextToSpeech.addLanguageAvailability(UICommons.getUserLocale(app));
		loadType(DefaultLoadType.TEXT_VERSION);
		final String saved = cachePage(MARS, cachedArticle());
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		// The engine answers after the app's start-up threads have run, as a device's does.
		Thread.sleep(500);
		// The init callback is sent by hand with SUCCESS and the app then reports its engine
		// ready. A click on the header reads the cached page aloud as the plain text of its HTML.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		waitFor(() -> app.isSpeakingEngineOk());
		a.findViewById(R.id.id_header_text).performClick();
		final ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		waitFor(() -> tts.getLastSpokenText() != null);
		assertEquals(Html.fromHtml(saved).toString(), tts.getLastSpokenText());
	}

	@Test
	public void aLongTextReportsItsEndOnlyAfterTheLastPiece() throws Exception {
		ShadowTextToSpeech.addLanguageAvailability(UICommons.getUserLocale(app));
		// Starts the voice engine through the app and delivers SUCCESS to it with no reader
		// involved.
		app.startVoiceEngine();
		waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
		app.onInit(TextToSpeech.SUCCESS);
		waitFor(() -> app.isSpeakingEngineOk());
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		final UtteranceProgressListener own = shadowOf(tts).getUtteranceProgressListener();
		final List<String> ends = new java.util.ArrayList<String>();
		// The wrapper records every onDone id and forwards each one to the app's own listener, so
		// the app still sees its pieces finish.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String id) {
			}

			public void onDone(String id) {
				ends.add(id);
				own.onDone(id);
			}

			public void onError(String id) {
			}
		});
		// Sixty copies of a 22-character sentence make 1320 characters, which the app speaks as
		// two pieces. After idling exactly one onDone has arrived, and the app stops speaking
		// afterwards.
		app.sayByVoice("The rover found clay. ".repeat(60));
		assertEquals(2, shadowOf(tts).getSpokenTextList().size());
		idle();
		assertEquals(1, ends.size());
		waitFor(() -> !app.isSpeaking());
	}

	@Test
	public void listsThePageVideosAndPlaysOne() throws Exception {
		StubWebServer.ensureStarted();
		final String url = "http://sport.example.net/football/cup-highlights.html";
		final NewsReadActivity a = open(readIntent(feed("Cup final: the highlights", url, LONG_RSS, 5)));
		final WebView wv = webView(a);
		// The shadow WebView loads nothing, so onPageFinished is fired by hand; the video button
		// shows once the reader has found videos on the page.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		final View video = a.findViewById(R.id.play_video_btn);
		waitFor(() -> video.getVisibility() == View.VISIBLE);
		video.performClick();
		idle();
		final LinearLayout rows = popupRows();
		// The popup lists three rows for this page. Choosing Video 2 and idling 600 ms starts
		// ACTION_VIEW with a VIDEO_ID extra, which may be either of two ids, and a data string
		// made of the scheme prefix plus that id.
		assertEquals(3, rows.getChildCount());
		clickRowEndingWith(rows, "Video 2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		final Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		final String id = play.getStringExtra("VIDEO_ID");
		assertTrue(id, id.equals("Xc4pWm2Lq9A") || id.equals("Hb7Tn0Qr3Zk"));
		assertEquals("vnd.youtube:" + id, play.getDataString());
	}

	@Test
	public void showsOtherSourcesAndOpensOne() throws Exception {
		StubWebServer.ensureStarted();
		final String gn = "https://news.google.com/news/url?sa=t&fd=R&url=";
		final String tram = "http://news.example.com/2024/03/tram-line.html";
		final String walk = "http://sport.example.net/health/daily-walk.html";
		// The description links both stories through the same redirect prefix, each followed by
		// the story's real link.
		final String desc = "<table><tr><td><a href=\"" + gn + tram + "\"><b>Tram line</b></a><br /><font size=\"-1\">A new tram line...</font>"
				+ "<br /><font size=\"-1\"><a href=\"" + gn + walk + "\">Daily walk</a></font></td></tr></table>";
		final OfflineFeed f = feed("Tram line", gn + tram, desc, 5);
		final Intent i = readIntent(f);
		// customFeed false, with offileTxt2 carrying the description, makes the reader offer other
		// sources; the popup has three rows.
		i.putExtra("customFeed", false);
		i.putExtra("offileTxt", LONG_RSS);
		i.putExtra("offileTxt2", desc);
		final NewsReadActivity a = open(i);
		a.findViewById(R.id.other_srcs_btn).performClick();
		final LinearLayout rows = popupRows();
		assertEquals(3, rows.getChildCount());
		// Choosing the row for the second host loads that story, and newsUrl becomes its link
		// without the redirect prefix.
		clickRowEndingWith(rows, "sport.example.net");
		waitFor(() -> shownHtml(a).contains("walk"));
		assertEquals(walk, NewsReadActivity.newsUrl);
	}

	@Test
	public void zoomsText() throws Exception {
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final NewsReadActivity a = open(readIntent(f));
		((SeekBar) a.findViewById(R.id.txt_zoom_lvl)).setProgress(80);
		assertEquals(170, webView(a).getSettings().getTextZoom());
		assertEquals(80, prefs.getInt(Pref.ZOOM_SEEK_POS.getValue(), -1));
	}

	@Test
	public void sideMenusOpenPreviousAndNextArticle() throws Exception {
		// Feeds 1, 5 and 9 minutes old place a newer and an older story around the one that is
		// opened.
		feed("Newer story", "http://aftershock.news/node/1", LONG_RSS, 1);
		final OfflineFeed f = feed("Lake on Mars", MARS, LONG_RSS, 5);
		final OfflineFeed older = feed("Older story", "http://aftershock.news/node/3", LONG_RSS, 9);
		final ActivityController<NewsReadActivity> ac = Robolectric.buildActivity(NewsReadActivity.class, readIntent(f)).setup();
		final NewsReadActivity a = ac.get();
		final SlidingMenu sm = a.getSlidingMenu();
		final int w = sm.getWidth();
		assertTrue(w > 0);

		// A swipe from the right edge to a third of the width opens the secondary menu, which
		// offers the older story. Clicking it closes the menu and, after 600 ms, starts the reader
		// for that story.
		swipe(sm, w - 5, w / 3);
		assertTrue(sm.isSecondaryMenuShowing());
		sideMenu(sm, "Older story").performClick();
		assertFalse(sm.isSecondaryMenuShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(older.getFeedSourceUrl().toString(), next.getStringExtra("url"));
		assertEquals("Older story", next.getStringExtra("title"));
		// The reader is single-task: the intent comes back to it.
		ac.newIntent(next);
		assertEquals("Older story", ((TextView) a.findViewById(R.id.id_header_text)).getText().toString());
		waitFor(() -> stored(older.getFeedSourceUrl().toString()).isReaded());

		// The oldest story has no next one: that menu closes again.
		swipe(sm, w - 5, w / 3);
		assertFalse(sm.isSecondaryMenuShowing());
		// A swipe from the left edge to two thirds of the width opens the primary menu, which
		// offers the newer story, Lake on Mars.
		swipe(sm, 5, w * 2 / 3);
		assertTrue(sm.isMenuShowing());
		sideMenu(sm, "Lake on Mars").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(MARS, shadowOf(a).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void showsCommentsOfEachCommentSite() throws Exception {
		StubWebServer.ensureStarted();
		// NEWS_LANG is set to ru for the comment sites. Each pair holds a page link and the
		// expected start of the first comment's author.
		prefs.edit().putString(Pref.NEWS_LANG.getValue(), "ru").commit();
		final String[][] sites = {
				{MARS, "Иван"},
				{"http://www.astronews.ru/news/2024/20240312-comet.html", "Орион"},
				{"https://topwar.ru/235012-na-poligone-zavershilis-ispytanija-vezdehoda.html", "Сергей"},
				{"http://4pda.ru/2024/03/12/425001/", "Gadgeteer"},
				{"http://drive.ru/news/cars/13254", "Водитель"}};
		for (final String[] site : sites) {
			final NewsReadActivity a = open(readIntent(feed("Story", site[0], LONG_RSS, 5)));
			final WebView wv = webView(a);
			shadowOf(wv).getWebViewClient().onPageFinished(wv, site[0]);
			// After the hand-fired page load, the reader must hold offlinePageTxt before the
			// comments button is pressed.
			waitFor(() -> a.offlinePageTxt != null);
			a.findViewById(R.id.comments_btn).performClick();
			waitFor(() -> (ShadowAlertDialog.getLatestAlertDialog() != null) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
			final AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
			final ListView list = (ListView) dlg.findViewById(R.id.id_small_station_list);
			// At least two comments must load, and the first row's author must begin with the
			// expected name.
			assertTrue(site[0], list.getAdapter().getCount() >= 2);
			final View row = list.getAdapter().getView(0, null, list);
			assertTrue(site[0], ((TextView) row.findViewById(R.id.id_news_source)).getText().toString().startsWith(site[1]));
			dlg.dismiss();
			a.finish();
			// Dismissing, finishing and resetting the dialog shadow keeps the next site from
			// seeing this dialog as the latest one.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void closesItselfAfterTheGuardSaysNo() throws Exception {
		// Clearing the install source makes the guard refuse. The reader stays open through 12
		// seconds of looper time and is finishing 600 ms later.
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
		final NewsReadActivity a = open(readIntent(feed("Lake on Mars", MARS, LONG_RSS, 5)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12000));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(a.isFinishing());
	}
}
