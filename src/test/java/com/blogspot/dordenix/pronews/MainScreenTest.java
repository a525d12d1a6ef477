/*
 * Exercises MainScreen under Robolectric against the app's NewsDatabase and default preferences.
 * Helpers write sources, feeds and weather places straight to the store, launch the activity, and
 * lay its window out so that list rows exist. Tests drive tabs, popups and dialogs by their
 * visible labels and read results back from views, started intents and services, or the store. The
 * static MainScreen.offlineFeeds survives between tests in one process, so setUp clears it. Every
 * store access opens the database, works and closes it while holding the NewsDatabase class lock.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.News2Adapter;
import com.blogspot.dordenix.pronews.commons.Images;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Set in setUp before each test; tech is the enabled source every test starts with, so a Tech
	 * tab always exists.
	 */
	App app;
	SharedPreferences prefs;
	NewsSource tech;

	@Before
	public void setUp() throws Exception {
		app = (App) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// View type 1 with weather on is the baseline; tests that need the grid (0) or the side
		// list (2) overwrite VIEW_TYPE before they launch.
		prefs.edit().putInt(Pref.VIEW_TYPE.getValue(), 1).putBoolean(Pref.DISABLE_WEATHER.getValue(), false)
				.commit();
		// Cleared so the screen takes its feeds from the store instead of a list left behind by an
		// earlier test.
		MainScreen.offlineFeeds = null;
		tech = source("Tech", "http://tech.example.com/rss", true);
	}

	// ------------------------------------------------------------------ helpers

	NewsSource source(final String name, final String url, final boolean enabled) throws Exception {
		// The id argument is null, and callers later read the category id through getCatId for
		// feeds and for the refresh extra, so putNewsSource must have filled it in.
		final NewsSource ns = new NewsSource(null, name, new URL(url), enabled, false, 100, FeedType.RSS, name);
		// Every helper opens, uses and closes its own database handle inside this lock.
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putNewsSource(ns, false, true);
			db.close();
		}
		// Called after each write; the import test stores a source without this call and only sees
		// its tab after a successful result.
		app.updateNewsSources();
		return ns;
	}

	OfflineFeed feed(final NewsSource ns, final String title, final String url, final int minutesAgo)
			throws Exception {
		// The publication date is minutesAgo before now, so 5 gives 300000 ms earlier, and the
		// long multiplier keeps the product in long arithmetic. The progress test shows that the
		// smaller minutesAgo is listed first. The text is the title wrapped in a paragraph.
		final OfflineFeed f = new OfflineFeed(ns.getCatId(), title, null, null, new URL(url),
				"<p>" + title + " in full</p>", new Date(),
				new Date(System.currentTimeMillis() - minutesAgo * 60000L), null, false, false, 0, false);
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putOfflineFeed(f);
			db.close();
		}
		return f;
	}

	/**
	 * Returns the first stored feed with this link, or null, so tests can poll flags that are
	 * written in the background.
	 */
	OfflineFeed stored(final String url) {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			final List<OfflineFeed> rv = db.getOfflineFeedsListByUrl(url);
			db.close();
			return rv.isEmpty() ? null : rv.get(0);
		}
	}

	/**
	 * Every stored weather place; used to count places after one is added or deleted.
	 */
	List<WeatherItem> storedWeather() {
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			final List<WeatherItem> rv = db.getWeatherList();
			db.close();
			return rv;
		}
	}

	static MainScreen launch() {
		// setup takes the activity through create, start and resume, so tabs and lists exist when
		// this returns.
		return Robolectric.buildActivity(MainScreen.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lays the screen out and returns the news list with its rows. */
	static ListView list(final MainScreen ms) {
		// Idling first lets posted work fill the adapters. Without the measure and layout at a
		// fixed 480 by 1600, the ListView has no child rows and getChildAt returns null.
		idle();
		final View decor = ms.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		return (ListView) ms.findViewById(R.id.news_list);
	}

	/** The first cell of a grid row. */
	static View cell(final MainScreen ms, final int row) {
		// Grid rows keep their cells in authors_row; index 0 is the first column.
		return ((ViewGroup) list(ms).getChildAt(row).findViewById(R.id.authors_row)).getChildAt(0);
	}

	static List<String> tabNames(final MainScreen ms) {
		final List<String> rv = new java.util.ArrayList<String>();
		final LinearLayout tabs = (LinearLayout) ms.findViewById(R.id.tabs_all);
		// Tab texts are read in child order, so list indexes match positions in tabs_all.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			rv.add(((TextView) tabs.getChildAt(i)).getText().toString());
		}
		return rv;
	}

	static void clickTab(final MainScreen ms, final String name) {
		// The assertion message is the tab name, so a missing tab is named in the failure.
		final int i = tabNames(ms).indexOf(name);
		assertTrue(name, i >= 0);
		((LinearLayout) ms.findViewById(R.id.tabs_all)).getChildAt(i).performClick();
	}

	static String selectedTab(final MainScreen ms) {
		final LinearLayout tabs = (LinearLayout) ms.findViewById(R.id.tabs_all);
		// Returns the text of the first selected tab, or null when none is selected.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).isSelected()) {
				return ((TextView) tabs.getChildAt(i)).getText().toString();
			}
		}
		return null;
	}

	static String title(final View row) {
		return ((TextView) row.findViewById(R.id.id_news_header)).getText().toString();
	}

	static void longPress(final MainScreen ms, final int position) {
		final ListView lv = list(ms);
		// Calling the listener directly skips touch handling; the position also serves as the row
		// id.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, position);
	}

	/** Clicks the entry of the last context menu popup that bears this label. */
	static void clickPopupItem(final int labelId) {
		// Takes the latest popup from the application shadow. Its entries sit in the first child
		// of the content view and are matched against the localised text of labelId.
		final PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull(pw);
		final String label = RuntimeEnvironment.getApplication().getString(labelId);
		final ViewGroup items = (ViewGroup) ((ViewGroup) pw.getContentView()).getChildAt(0);
		for (int i = 0; i < items.getChildCount(); i++) {
			if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) {
				items.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		// Reached only when no entry matched.
		fail("no menu entry " + label);
	}

	static void confirm() {
		// Presses the positive button of the latest dialog, then idles so its result reaches the
		// store and the list.
		final AlertDialog ad = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static Intent sharedText(final MainScreen ms) {
		// The screen shares through a chooser, so the ACTION_SEND intent is unwrapped from the
		// chooser's EXTRA_INTENT.
		final Intent chooser = shadowOf(ms).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	static void waitFor(final java.util.concurrent.Callable<Boolean> cond) throws Exception {
		// Polls up to 100 times with 50 ms sleeps, about 5 seconds in all. Each round idles the
		// main looper so that work posted back from other threads runs. The final assertion fails
		// if the condition never held.
		for (int i = 0; i < 100 && !cond.call(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(cond.call());
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void storedFeedsOfASourceShowInItsTabAndOpenTheReader() throws Exception {
		// In grid view the Tech tab shows its single feed in the first cell and leaves the second
		// cell invisible, while the Garden feed stays in its own tab. Clicking the cell starts
		// NewsReadActivity with the link, the title, the source name and customFeed set.
		prefs.edit().putInt(Pref.VIEW_TYPE.getValue(), 0).commit();
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		feed(source("Garden", "http://garden.example.com/rss", true), "Roses", "http://garden.example.com/roses", 3);
		final MainScreen ms = launch();
		clickTab(ms, "Tech");

		final ListView lv = list(ms);
		final ViewGroup cells = (ViewGroup) lv.getChildAt(0).findViewById(R.id.authors_row);
		final View cell = cells.getChildAt(0);
		assertEquals("Chips get faster", ((TextView) cell.findViewById(R.id.item_string_1)).getText().toString());
		assertEquals(View.INVISIBLE, cells.getChildAt(1).getVisibility());

		cell.performClick();
		final Intent reader = shadowOf(ms).getNextStartedActivity();
		assertEquals(NewsReadActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals("http://tech.example.com/chips", reader.getStringExtra("url"));
		assertEquals("Chips get faster", reader.getStringExtra("title"));
		assertEquals("Tech", reader.getStringExtra("catName"));
		assertTrue(reader.getBooleanExtra("customFeed", false));
	}

	@Test
	public void gridCellsShowReadMarksAfterTheReaderAndOpenFeedsWithNoLink() throws Exception {
		prefs.edit().putInt(Pref.VIEW_TYPE.getValue(), 0).commit();
		// The loop runs from 0 to the column count inclusive, one feed more than fits in a row;
		// with 3 columns it stores 4 stories, so a second grid row exists.
		for (int i = 0; i <= Images.calculateLibColumns(app.getResources()); i++) {
			feed(tech, "Story " + i, "http://tech.example.com/s" + i, i + 1);
		}
		final ActivityController<MainScreen> ctl = Robolectric.buildActivity(MainScreen.class).setup();
		clickTab(ctl.get(), "Tech");
		cell(ctl.get(), 1).performClick();
		assertNotNull(shadowOf(ctl.get()).getNextStartedActivity().getStringExtra("url"));
		// Pause and resume redraws the grid, and the cell that was just opened now shows its read
		// check.
		ctl.pause().resume();
		assertEquals(View.VISIBLE, cell(ctl.get(), 1).findViewById(R.id.readed_check).getVisibility());

		// Clearing the links in the static list the screen holds means the next click starts the
		// reader with no url extra.
		for (OfflineFeed f : MainScreen.offlineFeeds) {
			f.setFeedSourceUrl(null);
		}
		cell(ctl.get(), 0).performClick();
		assertEquals(null, shadowOf(ctl.get()).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void aGridFeedWithNoIdIsShown() throws Exception {
		final MainScreen ms = launch();
		// The feed is never stored, so it has no id; the adapter is built directly over it with
		// the Tech source and still shows the title.
		final OfflineFeed f = new OfflineFeed(tech.getCatId(), "Chips", null, null, new URL("http://tech.example.com/chips"),
				"<p>Chips</p>", new Date(), new Date(), null, false, false, 0, false);
		final View row = new News2Adapter(ms, 0, new java.util.ArrayList<OfflineFeed>(List.of(f)), tech).getView(0, null, list(ms));
		assertEquals("Chips", ((TextView) row.findViewById(R.id.item_string_1)).getText().toString());
	}

	@Test
	public void aStaleForecastShowsTomorrowAsTodayAfterARedraw() throws Exception {
		final WeatherItem w = new WeatherItem();
		w.setPlaceFullName("Moscow, Russia");
		w.setTodayLow("-1");
		w.setTomorowLow("2");
		w.setTomorowHigh("9");
		w.setTomorowCondition("Rain");
		// The forecast stamp is 20 hours old (72000000 ms). After a pause and resume, the row
		// shows tomorrow's low of 2 as the minimum temperature, written as +2.
		w.setForecastTimeStamp("then", System.currentTimeMillis() - 20 * 3600000L);
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putWeather(w);
			db.close();
		}
		final ActivityController<MainScreen> ctl = Robolectric.buildActivity(MainScreen.class).setup();
		clickTab(ctl.get(), app.getString(R.string.weather));
		// This first layout draws the weather row before the redraw that is under test.
		list(ctl.get());
		ctl.pause().resume();
		assertEquals("+2", ((TextView) list(ctl.get()).getChildAt(0).findViewById(R.id.min_temp)).getText().toString());
	}

	@Test
	public void aStarToggleShowsInFavouritesAndSurvivesAReload() throws Exception {
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		MainScreen ms = launch();
		clickTab(ms, "Tech");
		// The favourites tab counts the starred feed at once, but the store flag is written later
		// and has to be polled.
		list(ms).getChildAt(0).findViewById(R.id.rate_star).performClick();

		clickTab(ms, app.getString(R.string.fav_tab_name));
		assertEquals(1, list(ms).getCount());
		waitFor(() -> stored("http://tech.example.com/chips").isFavorite());

		// A second launch must still list the starred feed under favourites.
		ms = launch();
		clickTab(ms, app.getString(R.string.fav_tab_name));
		assertEquals("Chips get faster", title(list(ms).getChildAt(0)));
	}

	@Test
	public void theWeatherTabAddsDeletesSharesAndRefreshesPlaces() throws Exception {
		final WeatherItem moscow = new WeatherItem();
		moscow.setPlaceFullName("Moscow, Russia");
		moscow.setPlaceCity("Moscow");
		moscow.setNowTemp("5");
		moscow.setTodayLow("-1");
		moscow.setTodayHigh("7");
		moscow.setForecastTimeStamp("now", System.currentTimeMillis());
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putWeather(moscow);
			db.close();
		}
		final MainScreen ms = launch();
		clickTab(ms, app.getString(R.string.weather));
		assertEquals("Moscow, Russia",
				((TextView) list(ms).getChildAt(0).findViewById(R.id.place_full_name)).getText().toString());

		// Long-pressing the Moscow row opens the place menu. Adding Paris through the dialog's
		// new_theme_txt field stores a second place, and the list grows to two.
		longPress(ms, 0);
		clickPopupItem(R.string.wp_add_foreca);
		final AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.new_theme_txt)).setText("Paris, France");
		confirm();
		assertEquals(2, storedWeather().size());
		assertEquals(2, list(ms).getCount());

		longPress(ms, 0);
		clickPopupItem(R.string.wp_send_foreca);
		// The shared forecast text names the place.
		assertTrue(sharedText(ms).getStringExtra(Intent.EXTRA_TEXT).contains("Moscow"));

		longPress(ms, 0);
		// Refresh starts NewsUpdaterService, forcing an update for the weather tab's id alone.
		clickPopupItem(R.string.refresh_weather);
		final Intent upd = shadowOf(app).getNextStartedService();
		assertEquals(NewsUpdaterService.class.getName(), upd.getComponent().getClassName());
		assertTrue(upd.getBooleanExtra("force_news_update", false));
		assertEquals(MainScreen.WEATHER_TAB_ID, upd.getLongExtra("catIdToForceUpdate", 0));

		longPress(ms, 0);
		// Deleting row 0 after confirmation removes Moscow, so Paris is the only place stored and
		// shown.
		clickPopupItem(R.string.wp_del_foreca);
		confirm();
		assertEquals(1, storedWeather().size());
		assertEquals("Paris, France", storedWeather().get(0).getPlaceFullName());
		assertEquals(1, list(ms).getCount());
	}

	@Test
	public void aLongPressBansAndSharesANewsItem() throws Exception {
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		final MainScreen ms = launch();
		clickTab(ms, "Tech");

		longPress(ms, 0);
		// Once confirmed, banning adds the feed's host to the BAN_LIST preference. The same row
		// can still be shared afterwards, with the title as subject and the link in the text.
		clickPopupItem(R.string.add_ban);
		confirm();
		assertTrue(prefs.getString(Pref.BAN_LIST.getValue(), "").contains("tech.example.com"));

		longPress(ms, 0);
		clickPopupItem(R.string.share_with);
		final Intent send = sharedText(ms);
		assertEquals("Chips get faster", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://tech.example.com/chips"));
	}

	@Test
	public void eachMenuEntryOpensItsScreen() {
		// Each of these four entries starts its screen and finishes the main screen, so a fresh
		// activity is launched for each entry.
		final Object[][] screens = {{MainScreen.MENU_SEARCH, NewsSearchActivity.class},
				{MainScreen.MENU_RSS_SEARCH, RssSearchActivity.class}, {MainScreen.MENU_BANLIST, BanActivity.class},
				{MainScreen.MENU_SETTINGS, StartupWizard.class}};
		for (Object[] s : screens) {
			final MainScreen ms = launch();
			assertTrue(shadowOf(ms).clickMenuItem((Integer) s[0]));
			assertEquals(((Class<?>) s[1]).getName(), shadowOf(ms).getNextStartedActivity().getComponent().getClassName());
			assertTrue(ms.isFinishing());
		}

		final MainScreen ms = launch();
		final ShadowActivity sa = shadowOf(ms);
		// Without PULL_FOR_ONE_TAB a refresh asks for every source with catIdToForceUpdate 0;
		// reading it with a default of -1 tells 0 apart from a missing extra.
		sa.clickMenuItem(MainScreen.MENU_REFRESH);
		final Intent upd = shadowOf(app).getNextStartedService();
		assertEquals(NewsUpdaterService.class.getName(), upd.getComponent().getClassName());
		assertTrue(upd.getBooleanExtra("force_news_update", false));
		assertEquals(0L, upd.getLongExtra("catIdToForceUpdate", -1));

		// The remaining entries keep the screen open: favourites selects its tab, import and
		// export starts FileDialog for a result, and about shows the app version. Only exit
		// finishes the screen.
		sa.clickMenuItem(MainScreen.MENU_FAVORITES);
		assertEquals(app.getString(R.string.fav_tab_name), selectedTab(ms));

		sa.clickMenuItem(MainScreen.MENU_IMPEXP);
		assertEquals(FileDialog.class.getName(), sa.getNextStartedActivityForResult().intent.getComponent().getClassName());

		sa.clickMenuItem(MainScreen.MENU_ABOUT);
		final AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(App.getAppVersion(app), ((TextView) about.findViewById(R.id.app_ver)).getText().toString());

		assertFalse(ms.isFinishing());
		sa.clickMenuItem(MainScreen.MENU_EXIT);
		assertTrue(ms.isFinishing());
	}

	@Test
	public void aProgressOf101ReloadsNewFeeds() throws Exception {
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		final MainScreen ms = launch();
		clickTab(ms, "Tech");
		assertEquals(1, list(ms).getCount());
		// A newer feed is stored after the list is built, so it can only appear once the screen
		// reloads.
		feed(tech, "Screens get wider", "http://tech.example.com/screens", 1);

		// Progress 40 shows the line bar at 40 and leaves the list unchanged.
		Scheduler.sendNewsLoadingProgressBroadcast(app, 40);
		idle();
		final android.widget.ProgressBar pb = (android.widget.ProgressBar) ms.findViewById(R.id.pb_line_vis);
		assertEquals(View.VISIBLE, pb.getVisibility());
		assertEquals(40, pb.getProgress());
		assertEquals(1, list(ms).getCount());

		// A value of 101 hides the bar and reloads the feeds while Tech stays selected; the
		// 1-minute-old feed comes before the 5-minute-old one.
		Scheduler.sendNewsLoadingProgressBroadcast(app, 101);
		idle();
		assertEquals(View.GONE, pb.getVisibility());
		assertEquals("Tech", selectedTab(ms));
		assertEquals("Screens get wider", title(list(ms).getChildAt(0)));
		assertEquals(2, list(ms).getCount());
	}

	@Test
	public void theReadersBackExtrasSelectTheTabAndSetTheFavourite() throws Exception {
		final OfflineFeed f = feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		// These extras have the same form as those the reader sends back. catName selects the tab,
		// and theFavId with theFavState sets the favourite on the feed that
		// MainScreen.findFeedById finds by its id string.
		final Intent back = new Intent(app, MainScreen.class);
		back.putExtra("catName", "Tech");
		back.putExtra("theFavId", f.getFeedId());
		back.putExtra("theFavState", Boolean.TRUE);
		final MainScreen ms = Robolectric.buildActivity(MainScreen.class, back).setup().get();
		assertEquals("Tech", selectedTab(ms));
		assertTrue(MainScreen.findFeedById(f.getFeedId().toString()).isFavorite());
		clickTab(ms, app.getString(R.string.fav_tab_name));
		assertEquals(1, list(ms).getCount());
	}

	@Test
	public void openingTheScreenWritesSecondStart() {
		// SECOND_START is unset before the launch and true once the screen has been opened.
		assertFalse(prefs.getBoolean(Pref.SECOND_START.getValue(), false));
		launch();
		assertTrue(prefs.getBoolean(Pref.SECOND_START.getValue(), false));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void tabsFollowTheEnabledFlagMyNewsFirstAndDisableWeather() throws Exception {
		// The disabled source gets no tab. By default the tab row ends with Tech, favourites,
		// weather and All news in that order; counting from the end ignores any tabs before them.
		source("Hidden", "http://hidden.example.com/rss", false);
		List<String> names = tabNames(launch());
		assertFalse(names.contains("Hidden"));
		final int size = names.size();
		assertEquals("Tech", names.get(size - 4));
		assertEquals(app.getString(R.string.fav_tab_name), names.get(size - 3));
		assertEquals(app.getString(R.string.weather), names.get(size - 2));
		assertEquals(app.getString(R.string.all_news), names.get(size - 1));

		// MY_NEWS_FIRST puts the source tab first and DISABLE_WEATHER drops the weather tab, while
		// All news stays last.
		prefs.edit().putBoolean(Pref.MY_NEWS_FIRST.getValue(), true)
				.putBoolean(Pref.DISABLE_WEATHER.getValue(), true).commit();
		names = tabNames(launch());
		assertEquals("Tech", names.get(0));
		assertFalse(names.contains(app.getString(R.string.weather)));
		assertEquals(app.getString(R.string.all_news), names.get(names.size() - 1));
	}

	@Test
	public void theSideListShowsUnreadAndTotalPerSource() throws Exception {
		// View type 2 hides the h_scroll tab row and uses the sideNavMenu list instead.
		prefs.edit().putInt(Pref.VIEW_TYPE.getValue(), 2).commit();
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		// The second feed is written again after setReaded(true), so the store holds one unread
		// and one read feed for Tech.
		final OfflineFeed read = feed(tech, "Screens get wider", "http://tech.example.com/screens", 1);
		read.setReaded(true);
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putOfflineFeed(read);
			db.close();
		}
		final MainScreen ms = launch();
		assertEquals(View.GONE, ms.findViewById(R.id.h_scroll).getVisibility());
		final ListView side = (ListView) ms.findViewById(R.id.sideNavMenu);
		list(ms);
		// Rows are matched by text prefix. The Tech row reads Tech (1 / 2), unread before total,
		// while the weather row carries no counts.
		String techRow = null;
		String weatherRow = null;
		for (int i = 0; i < side.getChildCount(); i++) {
			final String t = ((TextView) side.getChildAt(i).findViewById(R.id.custom_list_row_text)).getText().toString();
			techRow = t.startsWith("Tech") ? t : techRow;
			weatherRow = t.startsWith(app.getString(R.string.weather)) ? t : weatherRow;
		}
		assertEquals("Tech (1 / 2)", techRow);
		assertEquals(app.getString(R.string.weather), weatherRow);

		// Clicking the last side entry fills the list with both feeds.
		side.performItemClick(side.getChildAt(0), side.getCount() - 1, 0);
		assertEquals(2, list(ms).getCount());
	}

	@Test
	public void refreshTakesOnlyTheCurrentSourceWithPullForOneTab() {
		// With PULL_FOR_ONE_TAB, a refresh on the Tech tab sends Tech's category id, and a refresh
		// on All news sends 0.
		prefs.edit().putBoolean(Pref.PULL_FOR_ONE_TAB.getValue(), true).commit();
		final MainScreen ms = launch();
		clickTab(ms, "Tech");
		shadowOf(ms).clickMenuItem(MainScreen.MENU_REFRESH);
		assertEquals(tech.getCatId().longValue(),
				shadowOf(app).getNextStartedService().getLongExtra("catIdToForceUpdate", -1));
		clickTab(ms, app.getString(R.string.all_news));
		shadowOf(ms).clickMenuItem(MainScreen.MENU_REFRESH);
		assertEquals(0L, shadowOf(app).getNextStartedService().getLongExtra("catIdToForceUpdate", -1));
	}

	@Test
	public void onlyASuccessfulImportReloadsTheSources() throws Exception {
		final MainScreen ms = launch();
		final ShadowActivity sa = shadowOf(ms);
		sa.clickMenuItem(MainScreen.MENU_IMPEXP);
		// The source is written straight to the store. A cancelled result leaves the tabs as they
		// were; only RESULT_OK rebuilds them to include Imported.
		final Intent dlg = sa.getNextStartedActivityForResult().intent;
		final NewsSource imported = new NewsSource(null, "Imported", new URL("http://imp.example.com/rss"), true,
				false, 101, FeedType.RSS, "Imported");
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			db.putNewsSource(imported, false, true);
			db.close();
		}
		sa.receiveResult(dlg, android.app.Activity.RESULT_CANCELED, null);
		assertFalse(tabNames(ms).contains("Imported"));
		sa.receiveResult(dlg, android.app.Activity.RESULT_OK, null);
		assertTrue(tabNames(ms).contains("Imported"));
	}

	@Test
	public void resumingWithTheNewNewsFlagReloadsAndClearsIt() throws Exception {
		final ActivityController<MainScreen> ctl = Robolectric.buildActivity(MainScreen.class).setup();
		clickTab(ctl.get(), "Tech");
		// A feed stored while the screen runs stays hidden across a plain pause and resume.
		assertEquals(0, list(ctl.get()).getCount());
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		ctl.pause().resume();
		assertEquals(0, list(ctl.get()).getCount());

		// Setting NEW_UPDATED_NEWS_AVAILABLE makes the next resume reload the list and reset the
		// flag. It is read back with a default of true, so a removed key would also fail the
		// check.
		prefs.edit().putBoolean(NewsUpdaterService.NEW_UPDATED_NEWS_AVAILABLE, true).commit();
		ctl.pause().resume();
		assertEquals(1, list(ctl.get()).getCount());
		assertFalse(prefs.getBoolean(NewsUpdaterService.NEW_UPDATED_NEWS_AVAILABLE, true));
	}

	@Test
	public void openInBrowserOpensThePageAndMarksItReadInTheStore() throws Exception {
		// With OPEN_IN_BROWSER, a row click starts ACTION_VIEW on the feed link instead of the
		// reader, and the read mark reaches the store later, so it is polled.
		prefs.edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), true).commit();
		feed(tech, "Chips get faster", "http://tech.example.com/chips", 5);
		final MainScreen ms = launch();
		clickTab(ms, "Tech");
		final ListView lv = list(ms);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		final Intent view = shadowOf(ms).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://tech.example.com/chips", view.getDataString());
		waitFor(() -> stored("http://tech.example.com/chips").isReaded());
	}

	@Test
	public void withNoPlaceTheWeatherTabOffersToAddOneOrTurnWeatherOff() {
		// With no stored place the weather list is empty. Tapping the empty view opens a popup:
		// the add entry shows the place dialog, and the remove entry sets DISABLE_WEATHER, starts
		// StartupActivity and finishes the screen.
		final MainScreen ms = launch();
		clickTab(ms, app.getString(R.string.weather));
		assertEquals(0, list(ms).getCount());
		ms.findViewById(R.id.emptyView).performClick();
		clickPopupItem(R.string.weather_add_ctx);
		assertNotNull(((AlertDialog) ShadowAlertDialog.getLatestDialog()).findViewById(R.id.new_theme_txt));

		ms.findViewById(R.id.emptyView).performClick();
		clickPopupItem(R.string.weather_del_ctx);
		assertTrue(prefs.getBoolean(Pref.DISABLE_WEATHER.getValue(), false));
		assertEquals(StartupActivity.class.getName(), shadowOf(ms).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ms.isFinishing());
	}
}
