/*
 * Fills NewsDatabase directly with sources, items carrying picture files and weather, then lets
 * ShadowAppWidgetManager create and render each of the four widgets. The tests check the text and
 * pictures the widgets show and the activity each tap starts. The scrollable and stack widgets get
 * their rows from RemoteViewsService factories. A real host merges a row's fill-in intent into the
 * list's PendingIntent template, and fillIn and click do the same through reflection. Every
 * database helper opens and closes its own NewsDatabase, so the widgets only see data that has
 * already been written.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.service.RemoteScrollWgtService;
import com.blogspot.dordenix.pronews.service.RemoteStackWgtService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The four home screen widgets, fed from the database as the update service leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// With pictures enabled, widgets load the PNG files that feed() writes.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Pref.LOAD_IMAGES.getValue(), true).commit();
	}

	@Test
	public void newsWidgetShowsAnItemWithWeatherAndFollowsItsTaps() throws Exception {
		final NewsSource src = source("Example Daily");
		final OfflineFeed tram = feed(src, "Tram line approved", "http://news.example.com/tram.html", 5);
		final WeatherItem kyiv = new WeatherItem();
		kyiv.setNowTemp("5");
		kyiv.setNowCondition("Sunny");
		kyiv.setPlaceFullName("Kyiv, Ukraine");
		final NewsDatabase db = new NewsDatabase(null, app);
		db.putWeather(kyiv);
		db.close();

		// createWidget renders through the widget provider, which reads whatever the database
		// holds at this point.
		final int id = widgets.createWidget(NewsWidget.class, R.layout.alt_news_widget);
		View v = widgets.getViewFor(id);
		assertEquals("Example Daily", text(v, R.id.id_news_theme));
		assertEquals("Tram line approved", text(v, R.id.id_news_header));
		// Five minutes ago shows as an age containing 5.
		assertTrue(text(v, R.id.id_news_time_ago).contains("5"));
		// 40 is the width of the bitmap feed() writes, so the picture comes from that file.
		assertEquals(40, ((BitmapDrawable) ((ImageView) v.findViewById(R.id.news_pic)).getDrawable()).getBitmap().getWidth());
		// The stored temperature 5 is shown with a plus sign, then the condition and the place.
		assertEquals("+5, Sunny - Kyiv, Ukraine", text(v, R.id.weather_text));

		// a tap on the item opens the reader on it
		v.findViewById(R.id.has_news_id).performClick();
		final Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("http://news.example.com/tram.html", read.getStringExtra("url"));
		assertEquals("Example Daily", read.getStringExtra("catName"));
		assertEquals("Tram line approved", read.getStringExtra("title"));
		assertTrue(read.getBooleanExtra("customFeed", false));
		// The reader gets the stored feed text, so it can show the item offline.
		assertEquals(tram.getFeedText(), read.getStringExtra("offileTxt"));

		// the picture tap shows another item; back shows the one before
		clearFeeds();
		feed(src, "Bank keeps rates", "http://news.example.com/bank.html", 90);
		v.findViewById(R.id.news_pic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		v = widgets.getViewFor(id);
		assertEquals("Bank keeps rates", text(v, R.id.id_news_header));
		// Ninety minutes shows as an age containing 1.
		assertTrue(text(v, R.id.id_news_time_ago).contains("1"));
		// The first item is stored again so that back has it to show.
		feed(src, "Tram line approved", "http://news.example.com/tram.html", 5);
		v.findViewById(R.id.back_key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tram line approved", text(widgets.getViewFor(id), R.id.id_news_header));
	}

	@Test
	public void newsWidget2ShowsAnItemWithItsText() throws Exception {
		feed(source("Example Daily"), "Ocean treaty signed", "http://news.example.com/ocean.html", 3 * 60);
		final int id = widgets.createWidget(NewsWidget2.class, R.layout.alt_news_widget2);
		final View v = widgets.getViewFor(id);
		assertEquals("Example Daily", text(v, R.id.id_news_theme));
		assertEquals("Ocean treaty signed", text(v, R.id.id_news_header));
		assertTrue(text(v, R.id.id_news_time_ago).contains("3"));
		// The extra-large line shows the feed text without its paragraph tags and with .. added at
		// the end.
		assertEquals("Story of Ocean treaty signed..", text(v, R.id.id_news_header_xlarge));
		assertNotNull(((ImageView) v.findViewById(R.id.news_pic)).getDrawable());
	}

	@Test
	public void withNoNewsBothWidgetsShowTheNoNewsViewThatOpensTheApp() {
		// With no items stored, the no-news view is the one that gets a click, and it opens the
		// launcher.
		widgets.getViewFor(widgets.createWidget(NewsWidget.class, R.layout.alt_news_widget)).findViewById(R.id.has_not_news_id).performClick();
		assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widgets.getViewFor(widgets.createWidget(NewsWidget2.class, R.layout.alt_news_widget2)).findViewById(R.id.has_not_news_id).performClick();
		assertEquals(StartupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void scrollableWidgetListsCategoriesThenTheFeedsOfTheChosenOne() throws Exception {
		final NewsSource daily = source("Example Daily");
		feed(daily, "Tram line approved", "http://news.example.com/tram.html", 5);
		feed(source("Culture Blog"), "Film festival opens", "http://blog.example.com/film.html", 7);
		final int id = widgets.createWidget(ScrollableNewsWidget.class, R.layout.scrollable_wgt_alt);
		View v = widgets.getViewFor(id);
		// The refresh button stays hidden until a category has been chosen.
		assertEquals(View.GONE, v.findViewById(R.id.refresh_cur_fed).getVisibility());

		// The widget id lets the factory read that widget's state, such as its chosen category.
		final Intent svc = new Intent(app, RemoteScrollWgtService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		final RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(RemoteScrollWgtService.class).onGetViewFactory(svc);
		rows.onCreate();
		int pick = -1;
		for (int i = 0; i < rows.getCount(); i++) {
			// Row 0 is All news, so a match can only be at 1 or later.
			if ("Example Daily".equals(text(apply(rows.getViewAt(i)), R.id.text1))) {
				pick = i;
			}
		}
		assertEquals("All news", text(apply(rows.getViewAt(0)), R.id.text1));
		assertTrue(pick > 0);

		// choosing the category makes the widget list its feeds
		click(v, fillIn(rows.getViewAt(pick), R.id.text1));
		shadowOf(Looper.getMainLooper()).idle();
		v = widgets.getViewFor(id);
		assertEquals(View.VISIBLE, v.findViewById(R.id.refresh_cur_fed).getVisibility());
		// The factory reloads only when told to. One row is left because Example Daily has a
		// single item.
		rows.onDataSetChanged();
		assertEquals(1, rows.getCount());
		final View row = apply(rows.getViewAt(0));
		// In feed rows the title goes in the theme view and the category in the header view.
		assertEquals("Tram line approved", text(row, R.id.id_news_theme));
		assertEquals("Example Daily", text(row, R.id.id_news_header));

		click(v, fillIn(rows.getViewAt(0), R.id.has_news_id));
		final Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("http://news.example.com/tram.html", read.getStringExtra("url"));
		assertEquals("Tram line approved", read.getStringExtra("title"));
	}

	@Test
	public void stackWidgetCardsOpenTheReader() throws Exception {
		feed(source("Example Daily"), "Tram line approved", "http://news.example.com/tram.html", 5);
		final int id = widgets.createWidget(StackNewsWidget.class, R.layout.stack_widget);
		final RemoteViewsService.RemoteViewsFactory cards = Robolectric.setupService(RemoteStackWgtService.class)
				.onGetViewFactory(new Intent(app, RemoteStackWgtService.class));
		cards.onCreate();
		assertEquals(1, cards.getCount());
		final View card = apply(cards.getViewAt(0));
		// The card's text carries surrounding whitespace, so it is trimmed before comparing.
		assertEquals("Tram line approved", text(card, R.id.id_news_theme).trim());
		assertEquals(View.VISIBLE, card.findViewById(R.id.news_pic).getVisibility());

		click(widgets.getViewFor(id), fillIn(cards.getViewAt(0), R.id.has_news_id));
		final Intent read = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals("Example Daily", read.getStringExtra("catName"));
		assertEquals("Tram line approved", read.getStringExtra("title"));
	}

	@Test
	public void anItemStoredWithoutAddressStillMakesACard() throws Exception {
		// A null address is stored as a null URL.
		feed(source("Example Daily"), "Tram line approved", null, 5);
		final RemoteViewsService.RemoteViewsFactory cards = Robolectric.setupService(RemoteStackWgtService.class)
				.onGetViewFactory(new Intent(app, RemoteStackWgtService.class));
		cards.onCreate();
		assertEquals("Tram line approved", text(apply(cards.getViewAt(0)), R.id.id_news_theme).trim());
	}

	@Test
	public void withOpenInBrowserACardOpensThePageInTheBrowser() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Pref.OPEN_IN_BROWSER.getValue(), true).commit();
		feed(source("Example Daily"), "Tram line approved", "http://news.example.com/tram.html", 5);
		final int id = widgets.createWidget(StackNewsWidget.class, R.layout.stack_widget);
		final RemoteViewsService.RemoteViewsFactory cards = Robolectric.setupService(RemoteStackWgtService.class)
				.onGetViewFactory(new Intent(app, RemoteStackWgtService.class));
		cards.onCreate();
		click(widgets.getViewFor(id), fillIn(cards.getViewAt(0), R.id.has_news_id));
		final Intent proxy = shadowOf(app).getNextStartedActivity();
		assertEquals(BrowserProxyActivity.class.getName(), proxy.getComponent().getClassName());

		// create() alone is enough: the proxy forwards the page as ACTION_VIEW and finishes.
		final BrowserProxyActivity activity = Robolectric.buildActivity(BrowserProxyActivity.class, proxy).create().get();
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://news.example.com/tram.html", view.getDataString());
		assertTrue(activity.isFinishing());
	}

	private NewsSource source(String name) throws Exception {
		// The URL is made unique by the name's length: Example Daily gives 13.xml and Culture Blog
		// gives 12.xml.
		final NewsSource ns = new NewsSource(null, name, new URL("http://news.example.com/" + name.length() + ".xml"),
				true, false, 20, FeedType.RSS, null);
		final NewsDatabase db = new NewsDatabase(null, app);
		db.putNewsSource(ns, false, true);
		db.close();
		return ns;
	}

	/** Stores an item of the source, published some minutes ago, with a picture file. */
	private OfflineFeed feed(NewsSource src, String title, String url, int minutesAgo) throws Exception {
		// Named by title length, for example 18.png for Tram line approved, so two titles of the
		// same length share one file.
		final File pic = new File(app.getFilesDir(), title.length() + ".png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The age goes 20 s past the whole minutes: 5 minutes gives 5 × 60000 + 20000 = 320000 ms
		// before now.
		final Date when = new Date(System.currentTimeMillis() - minutesAgo * 60000L - 20000L);
		final OfflineFeed f = new OfflineFeed(src.getCatId(), title, null, pic.getAbsolutePath(), url == null ? null : new URL(url),
				"<p>Story of " + title + "</p>", when, when, null, false, false, 0L, false);
		final NewsDatabase db = new NewsDatabase(null, app);
		db.putOfflineFeed(f);
		db.close();
		return f;
	}

	private void clearFeeds() {
		final NewsDatabase db = new NewsDatabase(null, app);
		db.deleteOfflineFeeds();
		db.close();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private View apply(RemoteViews rv) {
		return rv.apply(app, new FrameLayout(app));
	}

	/** The fill-in intent that a collection row sets on its view, as the widget host reads it. */
	private Intent fillIn(RemoteViews row, int viewId) {
		// The flag is set on the row before it is applied, so the applied views are built with it.
		ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
		// The internal id is loaded by reflection because the fill-in intent is stored on each
		// view under that id.
		final int tag = ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(
				getClass().getClassLoader(), "com.android.internal.R$id"), "fillInIntent");
		final Object response = apply(row).findViewById(viewId).getTag(tag);
		// Reads the intent from the response object stored under that tag, through its internal
		// field.
		return ReflectionHelpers.getField(response, "mFillIntent");
	}

	/** A tap on a row: the list's click template, filled in with the row's intent. */
	private void click(View widget, Intent fillIn) throws Exception {
		// The list's tag holds the click template, and sending it with the row's intent merges the
		// two as a host would.
		final AdapterView<?> list = widget.findViewById(R.id.news_list);
		((PendingIntent) list.getTag()).send(app, 0, fillIn);
	}
}
