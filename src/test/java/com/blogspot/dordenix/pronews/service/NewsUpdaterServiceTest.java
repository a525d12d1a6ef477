/*
 * Runs NewsUpdaterService end to end against StubWebServer in four cases: started by its alarm,
 * forced from a ScrollableNewsWidget refresh, stopped midway, and ended before loading. setUp
 * makes the device look online over Wi-Fi with mounted storage, turns on auto-update and image
 * loading, and records every progress broadcast. Each test seeds the database and starts the
 * service through run or a ServiceController. It waits for the background task with waitForEnd,
 * then checks stored feeds, notifications, widget broadcasts and the next alarm. The application's
 * preferences and database are the state the test and the service share.
 */
package com.blogspot.dordenix.pronews.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.pronews.NewsWidget;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.ScrollableNewsWidget;
import com.blogspot.dordenix.pronews.StackNewsWidget;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubweb.StubWebServer;

/**
 * Update runs against the stand-in web services: started by the alarm, forced from the scrollable
 * widget, stopped, and the runs that end early.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsUpdaterServiceTest {
	/**
	 * Article URLs from the served feeds; storedFeeds keys stored items by these URLs.
	 */
	private static final String OCEAN = "http://news.example.com/2024/03/ocean-treaty.html";
	private static final String TRAM = "http://news.example.com/2024/03/tram-line.html";
	private static final String FILM = "http://blog.example.com/2024/film-festival.html";

	private Application app;
	private ShadowAlarmManager alarms;
	/**
	 * Holds the PROGRESS_INTENT values in the order they arrive; -1 would mean a broadcast without
	 * the extra.
	 */
	private final List<Integer> progress = new ArrayList<Integer>();

	@Before
	public void setUp() {
		StubWebServer.ensureStarted();
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// on Wi-Fi, with storage for the cached pictures and pages
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A connected, available Wi-Fi network with subtype 0.
		final NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		prefs().edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), true).putInt(Pref.UPD_HOURS.getValue(), 0xFFFFFF)
				.putString(Pref.NEWS_LANG.getValue(), "us").putBoolean(Pref.LOAD_IMAGES.getValue(), true).commit();
		// The receiver is registered on the application, so broadcasts from the service reach it
		// once the main looper is idled.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(intent.getIntExtra(NewsUpdaterService.PROGRESS_INTENT, -1));
			}
		}, new IntentFilter(NewsUpdaterService.PROGRESS_INTENT));
	}

	@Test
	public void alarmStartsARunThatStoresTheEnabledSourcesAndTheWeather() throws Exception {
		final NewsDatabase db = new NewsDatabase(null, app);
		for (NewsSource ns : db.getAllNewsList(true)) {
			// of the Google News topics only Top Stories stays on
			ns.setEnabled(ns.getCatId() == 1L);
			// Stores each source again with its new enabled flag.
			db.putNewsSource(ns, false, true);
		}
		// The seeds are an RSS feed, an Atom feed, a disabled feed that must store nothing, and an
		// undated feed whose item must still get a time.
		final NewsSource rss = source(db, "Example Daily", "http://news.example.com/rss.xml", FeedType.RSS, true);
		final NewsSource atom = source(db, "Culture Blog", "http://blog.example.com/atom.xml", FeedType.ATOM, true);
		final NewsSource off = source(db, "Tech", "http://tech.example.org/feed.rss", FeedType.RSS, false);
		source(db, "Notices", "http://news.example.com/undated.rss", FeedType.RSS, true);
		// An item already stored for TRAM, read and favorite; the run loads the same article again
		// and must keep both marks.
		db.putOfflineFeed(new OfflineFeed(rss.getCatId(), "Tram", null, null, new URL(TRAM), "<p>old</p>",
				new Date(), new Date(), null, true, true, 0L, true));
		// A place with only its name set; the run must fill in its current weather.
		final WeatherItem lviv = new WeatherItem();
		lviv.setPlaceFullName("Lviv");
		db.putWeather(lviv);
		db.close();
		// Stored items must not contain the banned host. The offline cache setting makes the run
		// save pictures and pages.
		prefs().edit().putString(Pref.BAN_LIST.getValue(), "sport.example.net")
				.putBoolean(Pref.SAVE_OFFLINE_CACHE.getValue(), true).commit();

		// The alarm is due within 3 s. The one-hour interval (3600000 ms) sets where the next
		// alarm lands after the run.
		Scheduler.scheduleNewsLoad(app, false, true, 3600000L);
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 3000L);
		// Sending the PendingIntent and idling starts the service. The recorded start intent is
		// then run under the test's control.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NewsUpdaterService.class.getName(), started.getComponent().getClassName());
		final NewsUpdaterService svc = run(started);

		final Map<String, OfflineFeed> stored = storedFeeds();
		assertEquals(rss.getCatId(), stored.get(OCEAN).getCatId());
		assertEquals(atom.getCatId(), stored.get(FILM).getCatId());
		assertTrue(stored.get(TRAM).isReaded() && stored.get(TRAM).isFavorite());
		// an item with no date gets the time it was loaded, whose age the screens and widgets show
		assertNotNull(stored.get("http://news.example.com/2024/03/library-hours.html").getOriginalFeedTime());
		boolean fromGoogle = false;
		for (OfflineFeed f : stored.values()) {
			if (f.getCatId() == 1L) {
				// a Google News item names its publisher, which the main screen shows as its source
				fromGoogle = true;
				assertEquals("Example Tech", f.getParsedSource());
			}
			// Every stored item must avoid the banned host and the disabled source.
			assertFalse(f.getFeedSourceUrl().toString().contains("sport.example.net"));
			assertNotEquals(off.getCatId(), f.getCatId());
		}
		assertTrue(fromGoogle);
		// The run saved the article's picture as a file and its page in the offline cache.
		assertTrue(new File(stored.get(OCEAN).getFeedPicPath()).isFile());
		assertNotNull(OfflineLoader.getCachedPagePath(new URL(OCEAN)));

		final NewsDatabase db2 = new NewsDatabase(null, app);
		final WeatherItem synced = db2.getWeatherList().get(0);
		db2.close();
		// "-3°C" is the temperature the weather service returns for the stored place.
		assertEquals("-3°C", synced.getNowTemp());
		assertEquals("Lviv", synced.getPlaceFullName());

		assertTrue(progress.contains(100));
		// 100 is reached, and the last broadcast is 101, sent after 100 when the run ends.
		assertEquals(Integer.valueOf(101), progress.get(progress.size() - 1));
		assertEquals(NewsUpdaterService.NOTIFY_ID, shadowOf(svc).getLastForegroundNotificationId());
		assertTrue(completionShown());
		final List<String> told = new ArrayList<String>();
		// Only broadcasts aimed at a component are kept, to check that each widget class was told
		// to refresh.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (i.getComponent() != null) {
				told.add(i.getComponent().getClassName());
			}
		}
		assertTrue(told.contains(NewsWidget.class.getName()));
		assertTrue(told.contains(ScrollableNewsWidget.class.getName()));
		assertTrue(told.contains(StackNewsWidget.class.getName()));
		final long next = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// The next run is due 55 to 60 minutes from now: one hour after scheduling, minus the time
		// the run took.
		assertTrue(next > 55 * 60000L && next <= 60 * 60000L);
	}

	@Test
	public void scrollableWidgetRefreshUpdatesItsCategoryOnly() throws Exception {
		final NewsDatabase db = new NewsDatabase(null, app);
		final NewsSource rss = source(db, "Example Daily", "http://news.example.com/rss.xml", FeedType.RSS, true);
		final NewsSource atom = source(db, "Culture Blog", "http://blog.example.com/atom.xml", FeedType.ATOM, true);
		db.putOfflineFeed(new OfflineFeed(atom.getCatId(), "Kept", null, null, new URL(FILM), "<p>kept</p>",
				new Date(), new Date(), null, false, false, 0L, false));
		db.close();
		// updated a minute ago, so only a forced run loads
		prefs().edit().putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis() - 60000L).commit();

		final AppWidgetManager awm = AppWidgetManager.getInstance(app);
		// Creates a ScrollableNewsWidget instance whose id keys its preference below.
		final int id = shadowOf(awm).createWidget(ScrollableNewsWidget.class, R.layout.scrollable_wgt_alt);
		// The key "widget_ex_cat_id" plus the widget id ties the widget to the RSS category.
		prefs().edit().putLong("widget_ex_cat_id" + id, rss.getCatId()).commit();
		// The update broadcast builds the widget's views, including the refresh button clicked
		// next.
		app.sendBroadcast(new Intent(app, ScrollableNewsWidget.class).setAction(ScrollableNewsWidget.UPDATE_SCROLLABLE_NEWS_WIDGET));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(awm).getViewFor(id).findViewById(R.id.refresh_cur_fed).performClick();
		final Intent started = shadowOf(app).getNextStartedService();
		// The refresh names only the widget's category in catIdToForceUpdate.
		assertEquals(rss.getCatId().longValue(), started.getLongExtra("catIdToForceUpdate", 0L));
		run(started);

		final Map<String, OfflineFeed> stored = storedFeeds();
		// The three items of the RSS feed plus the kept Atom item make four.
		assertEquals(4, stored.size());
		assertEquals(rss.getCatId(), stored.get(TRAM).getCatId());
		// The Atom item keeps its header "Kept", so its feed was not loaded again.
		assertEquals("Kept", stored.get(FILM).getFeedHeader());
		assertTrue(completionShown());
	}

	@Test
	public void stoppedRunStoresNothingAndRetriesLater() throws Exception {
		// Forced, so no earlier update time can keep the run from loading.
		final Intent start = new Intent(app, NewsUpdaterService.class).putExtra("force_news_update", true);
		final ServiceController<NewsUpdaterService> c = Robolectric.buildService(NewsUpdaterService.class, start)
				.create().startCommand(0, 1);
		// what the update-running dialog of StartupActivity does, and the system then
		prefs().edit().putBoolean("stop_loading_now", true).commit();
		// The stop request and destroy come after the stop flag is set; the background task can
		// still be running when they arrive.
		app.stopService(new Intent(app, NewsUpdaterService.class));
		c.destroy();
		waitForEnd(c.get());

		assertTrue(storedFeeds().isEmpty());
		assertFalse(completionShown());
		final long next = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// 18 minutes is 1,080,000 ms, and 1,150,000 ms is 19 minutes 10 seconds; the retry must
		// fall between them.
		assertTrue(next > 18 * 60000L && next <= 1150000L);
	}

	@Test
	public void runsThatEndEarlyRescheduleThemselves() throws Exception {
		// started by the alarm ten minutes after the last update: nothing is loaded, next try in an hour
		prefs().edit().putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis() - 600000L).commit();
		// Not forced, and the last update is recent, so the run only reschedules.
		run(new Intent(app, NewsUpdaterService.class));
		long next = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		// Between 59 and 60 minutes from now.
		assertTrue(next > 59 * 60000L && next <= 60 * 60000L);
		// No progress broadcast at all shows the run ended before loading.
		assertTrue(progress.isEmpty());

		// forced without a network: the error is kept for the settings screen, next try in 19 minutes
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		run(new Intent(app, NewsUpdaterService.class).putExtra("force_news_update", true));
		// lastErrResId reads back the stored error for the settings screen.
		assertEquals(R.string.last_auto_err_nonet, NewsUpdaterService.lastErrResId(app));
		next = alarms.getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(next > 18 * 60000L && next <= 1150000L);
		assertTrue(storedFeeds().isEmpty());
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private static NewsSource source(NewsDatabase db, String name, String url, FeedType type, boolean enabled) throws Exception {
		// The source starts with a null id; later asserts compare getCatId on the same object, so
		// putNewsSource must fill it in.
		final NewsSource ns = new NewsSource(null, name, new URL(url), enabled, false, 20, type, null);
		db.putNewsSource(ns, false, true);
		return ns;
	}

	/**
	 * Items are keyed by their source URL; a later row with the same URL replaces an earlier one.
	 */
	private Map<String, OfflineFeed> storedFeeds() {
		final NewsDatabase db = new NewsDatabase(null, app);
		final Map<String, OfflineFeed> rv = new HashMap<String, OfflineFeed>();
		for (OfflineFeed f : db.getOfflineFeedsList(true)) {
			rv.put(f.getFeedSourceUrl().toString(), f);
		}
		db.close();
		return rv;
	}

	private boolean completionShown() {
		final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			// The completion notification is found by its title text.
			if (app.getString(R.string.complete_load_noty_txt).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
				return true;
			}
		}
		return false;
	}

	public static NewsUpdaterService run(Intent start) throws InterruptedException {
		// create and then startCommand with flags 0 and start id 1, as the system would start it.
		final NewsUpdaterService svc = Robolectric.buildService(NewsUpdaterService.class, start)
				.create().startCommand(0, 1).get();
		waitForEnd(svc);
		return svc;
	}

	/**
	 * The run works on a background task and stops the service when it ends. A stopped run may
	 * stop the service before it ends, so the end is the task's, not the stop.
	 */
	private static void waitForEnd(NewsUpdaterService svc) throws InterruptedException {
		// The countDown is queued on SERIAL_EXECUTOR, so it runs only after every task queued
		// before it has finished.
		final CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(ended::countDown);
		// Waits up to 1200 times 100 ms, about two minutes, idling the main looper between waits
		// so that posted results and the service stop are processed.
		for (int i = 0; i < 1200 && !ended.await(100, TimeUnit.MILLISECONDS); i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more idle runs whatever the task posted as it finished.
		shadowOf(Looper.getMainLooper()).idle();
		// The service must have stopped itself, not only been stopped from outside.
		assertTrue(shadowOf(svc).isStoppedBySelf());
	}
}
