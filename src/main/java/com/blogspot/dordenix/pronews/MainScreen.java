/*
 * Shows the stored news, grouped by source, with special tabs for favourites, weather and all
 * news. reloadFromStore reads the feeds and weather places from the store into offlineFeeds and
 * weather. It then calls initNews2, which rebuilds the tab list and its views, and showTab, which
 * fills curFeeds and sets a fresh adapter on newsList. The update service reports progress through
 * progressReceiver, and a progress value above 100 triggers another reload. This receiver is
 * registered only between onResume and onPause. The reader and the other screens come back through
 * intents, and applyExtras turns their extras into a tab choice and favourite flags.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.News2Adapter;
import com.blogspot.dordenix.pronews.adapters.NewsAdapter;
import com.blogspot.dordenix.pronews.adapters.NewsSourceAdapter;
import com.blogspot.dordenix.pronews.adapters.WeatherAdapter;
import com.blogspot.dordenix.pronews.commons.ContextMenuBuilder;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The main news screen: the enabled sources as tabs (or a side list), plus the favourites, weather
 * and all-news tabs, each showing the stored feeds of the current tab.
 */
public final class MainScreen extends Activity {

	/**
	 * Category ids for the three built-in tabs; isInTab, isWeatherTab and the refresh menu compare
	 * tab catIds against them.
	 */
	public static final long FAV_TAB_ID = 346770L;
	public static final long WEATHER_TAB_ID = 346771L;
	public static final long ALL_TAB_ID = 346773L;

	/**
	 * Menu item ids; onCreateOptionsMenu adds them in this order and onOptionsItemSelected
	 * switches on them.
	 */
	static final int MENU_REFRESH = 1;
	static final int MENU_FAVORITES = 2;
	static final int MENU_SEARCH = 3;
	static final int MENU_RSS_SEARCH = 4;
	static final int MENU_BANLIST = 5;
	static final int MENU_IMPEXP = 6;
	static final int MENU_SETTINGS = 7;
	static final int MENU_ABOUT = 8;
	static final int MENU_EXIT = 9;

	/**
	 * Request code for FileDialog; onActivityResult reloads only for this code with RESULT_OK.
	 */
	static final int REQ_IMPEXP = 346780;

	/**
	 * The feeds last loaded from the store. Replaced as a whole on each load, never changed in
	 * place, so other threads can walk it.
	 */
	public static volatile List<OfflineFeed> offlineFeeds = null;
	/**
	 * True while the news list scrolls; the grid's picture loader waits on it.
	 */
	public static volatile boolean moving = false;

	/**
	 * The grid adapter last clicked.
	 */
	public News2Adapter lastAdapter = null;

	/**
	 * Enabled sources followed by the built-in tabs. An index in this list is also the index of
	 * the tab view in tabs_all and of the row in the side list.
	 */
	final List<NewsSource> tabs = new ArrayList<NewsSource>();
	/**
	 * Refilled in place by reloadFromStore, because WeatherAdapter and getWeather callers keep
	 * this list.
	 */
	final List<WeatherItem> weather = new ArrayList<WeatherItem>();
	/**
	 * The feeds of the current tab; the adapters hold this very list, so it is refilled in place.
	 */
	final List<OfflineFeed> curFeeds = new ArrayList<OfflineFeed>();
	/**
	 * Index into tabs; showTab resets it to 0 when it would point past the end.
	 */
	int curTab = 0;

	/**
	 * 0: tabs and the picture grid, 1: tabs and the list, 2: the side list and the list.
	 */
	int viewType = 0;
	UIStyle uiTheme = UIStyle.CLASSIC_WHITE;
	boolean isDark = false;

	ListView newsList = null;
	TextView emptyView = null;
	ProgressBar progressBar = null;
	ArrayAdapter<?> curAdapter = null;
	NewsSourceAdapter sideAdapter = null;

	/**
	 * Registered without a handler, so onReceive runs on the main thread and can touch the views.
	 * Values 0 to 100 move the bar.
	 */
	final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final int p = intent.getIntExtra(NewsUpdaterService.PROGRESS_INTENT, 0);
			// 101 marks a saved feed list: the screen reloads from the store.
			if (p > 100) {
				progressBar.setVisibility(View.GONE);
				reloadFromStore();
			} else {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(p);
			}
		}
	};

	/**
	 * Per-tab counts built by getUnreadTotalForNewsSource.
	 */
	public static class UnreadTotal {
		public int unread = 0;
		public int total = 0;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The views are looked up before reloadFromStore, because initNews2 and showTab write to
		// newsList, emptyView and the tab containers.
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
		UICommons.initUILanguage(this);
		// From now on StartupActivity and the wizard open this screen directly.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean(Pref.SECOND_START.getValue(), true).commit();

		uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));
		isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;
		viewType = Prefs.readInt(Pref.VIEW_TYPE, getApplicationContext());

		setContentView(R.layout.news_screen);
		// Dark themes get a dark grey background, all others a light grey.
		findViewById(R.id.row_root).setBackgroundColor(isDark ? 0xFF222222 : 0xFFDADADA);
		progressBar = (ProgressBar) findViewById(R.id.pb_line_vis);
		emptyView = (TextView) findViewById(R.id.emptyView);
		newsList = (ListView) findViewById(R.id.news_list);
		newsList.setEmptyView(emptyView);

		newsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
				// Any state other than idle, whether dragging or flinging, counts as moving.
				moving = scrollState != SCROLL_STATE_IDLE;
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
					final int visibleItemCount, final int totalItemCount) {
			}
		});
		// Grid rows handle their own cells; these serve the list and the weather tab.
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				// Weather rows are not feeds. The size check ignores positions outside the current
				// feed list.
				if (!isWeatherTab() && position < curFeeds.size()) {
					openFeed(curFeeds.get(position));
				}
			}
		});
		newsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				if (isWeatherTab()) {
					ContextMenuBuilder.showWeatherCtxMenu(MainScreen.this, weather.get(position), view);
				} else {
					ContextMenuBuilder.showNewsListCtxMenu(curFeeds, position, MainScreen.this, view);
				}
				return true;
			}
		});
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (isWeatherTab()) {
					ContextMenuBuilder.showNoWeatherCtxMenu(MainScreen.this, v);
				}
			}
		});

		// The store is loaded first so that tabs exist when applyExtras looks up catName.
		reloadFromStore();
		applyExtras(getIntent());
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return these extras rather than
		// the first ones.
		setIntent(intent);
		applyExtras(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause. Progress sent while the screen is paused is
		// lost, and the NEW_UPDATED_NEWS_AVAILABLE check below catches up on it.
		registerReceiver(progressReceiver, new IntentFilter(NewsUpdaterService.PROGRESS_INTENT));
		// A set flag means the store holds newer feeds, so the full reload runs. Otherwise the
		// adapter only redraws.
		if (Prefs.readBoolean(NewsUpdaterService.NEW_UPDATED_NEWS_AVAILABLE, getApplicationContext())) {
			reloadFromStore();
		} else if (curAdapter != null) {
			// read marks set while the reader was open
			curAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(progressReceiver);
		// Cleared so that a scroll cut off by the pause does not leave the picture loader waiting.
		moving = false;
		super.onPause();
	}

	/**
	 * The reader's Back extras: catName selects that tab, theFavId and theFavState set that feed's
	 * favourite flag.
	 */
	void applyExtras(final Intent intent) {
		// Extras may be missing entirely; in that case nothing changes and no tab is redrawn.
		final Bundle b = intent == null ? null : intent.getExtras();
		if (b == null) {
			return;
		}
		// theFavId may be of any type. Its string form is matched against each feed id's string
		// form, and theFavState must be a Boolean for the flag to be applied.
		final Object favId = b.get("theFavId");
		final Object favState = b.get("theFavState");
		if (favId != null && favState instanceof Boolean) {
			final OfflineFeed of = findFeedById(favId.toString());
			if (of != null) {
				of.setFavorite((Boolean) favState);
			}
		}
		// Stays on the current tab when catName is absent or names no tab. For example, a catName
		// matching the third tab gives idx 2. showTab runs either way, so the list is rebuilt.
		int idx = curTab;
		final String catName = b.getString("catName");
		for (int i = 0; catName != null && i < tabs.size(); i++) {
			if (catName.equals(tabs.get(i).getTxtCatName())) {
				idx = i;
				break;
			}
		}
		showTab(idx);
	}

	/**
	 * Loads the feeds and the weather places from the store and rebuilds the screen.
	 */
	void reloadFromStore() {
		// The reads and the close happen while the NewsDatabase class lock is held.
		final App app = (App) getApplication();
		List<OfflineFeed> feeds;
		synchronized (NewsDatabase.class) {
			final NewsDatabase db = app.getNewsDatabase();
			feeds = db.getOfflineFeedsList(true);
			weather.clear();
			final List<WeatherItem> places = db.getWeatherList();
			if (places != null) {
				weather.addAll(places);
			}
			db.close();
		}
		// A failed read becomes an empty list, so after a load readers never see null.
		offlineFeeds = feeds == null ? new ArrayList<OfflineFeed>() : feeds;
		// Clearing the flag stops onResume from reloading the same data again.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean(NewsUpdaterService.NEW_UPDATED_NEWS_AVAILABLE, false).commit();
		initNews2();
	}

	/**
	 * Rebuilds the tabs and the current tab from the sources, feeds and places in memory.
	 */
	public void initNews2() {
		// The current tab is remembered as an object, so the selection can follow it after the
		// list is rebuilt and indexes shift.
		final NewsSource prev = curTab < tabs.size() ? tabs.get(curTab) : null;
		final App app = (App) getApplication();
		List<NewsSource> all = null;
		// Each OutOfDateException triggers updateNewsSources and then a retry. The loop keeps
		// going for as long as getAllSources throws.
		while (true) {
			try {
				all = app.getAllSources();
				break;
			} catch (OutOfDateException e) {
				app.updateNewsSources();
			}
		}
		final List<NewsSource> std = new ArrayList<NewsSource>();
		final List<NewsSource> custom = new ArrayList<NewsSource>();
		// Only sources whose enabled flag is TRUE are used; a null flag counts as false. A system
		// flag of TRUE puts a source among the standard ones.
		for (int i = 0; all != null && i < all.size(); i++) {
			final NewsSource ns = all.get(i);
			if (Boolean.TRUE.equals(ns.getEnabled())) {
				(Boolean.TRUE.equals(ns.getSystem()) ? std : custom).add(ns);
			}
		}
		tabs.clear();
		// MY_NEWS_FIRST puts the custom sources before the standard ones.
		if (Prefs.readBoolean(Pref.MY_NEWS_FIRST, getApplicationContext())) {
			tabs.addAll(custom);
			tabs.addAll(std);
		} else {
			tabs.addAll(std);
			tabs.addAll(custom);
		}
		// The built-in tabs always come last: favourites, then weather unless DISABLE_WEATHER is
		// set, then all news. Turning weather off therefore moves the all-news tab one index down.
		tabs.add(specialTab(FAV_TAB_ID, R.string.fav_tab_name));
		if (!Prefs.readBoolean(Pref.DISABLE_WEATHER, getApplicationContext())) {
			tabs.add(specialTab(WEATHER_TAB_ID, R.string.weather));
		}
		tabs.add(specialTab(ALL_TAB_ID, R.string.all_news));

		final View tabsScroll = findViewById(R.id.h_scroll);
		final ListView side = (ListView) findViewById(R.id.sideNavMenu);
		// View type 2 uses the side list. Every other type rebuilds the horizontal row of TextView
		// tabs from scratch.
		if (viewType == 2) {
			tabsScroll.setVisibility(View.GONE);
			side.setVisibility(View.VISIBLE);
			sideAdapter = new NewsSourceAdapter(this, R.layout.custom_list_row, tabs, false, true, isDark,
					uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.NEWSPAPER);
			side.setAdapter(sideAdapter);
			side.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position,
						final long id) {
					showTab(position);
				}
			});
		} else {
			side.setVisibility(View.GONE);
			tabsScroll.setVisibility(View.VISIBLE);
			final LinearLayout tabsAll = (LinearLayout) findViewById(R.id.tabs_all);
			tabsAll.removeAllViews();
			// Tab background per theme; CLASSIC_WHITE and any other style fall back to btn_tab.
			final int tabBg = uiTheme == UIStyle.CLASSIC_BLACK ? R.drawable.btn_tab_black
					: uiTheme == UIStyle.ANDROID_ICS ? R.drawable.btn_tab_ics
							: uiTheme == UIStyle.NEWSPAPER ? R.drawable.btn_tab_np : R.drawable.btn_tab;
			// 8 dp in pixels. At density 2 this gives 16 px of vertical padding and 32 px of
			// horizontal padding.
			final int pad = Math.round(8 * getResources().getDisplayMetrics().density);
			for (int i = 0; i < tabs.size(); i++) {
				final TextView tab = new TextView(this);
				tab.setText(tabs.get(i).getTxtCatName());
				tab.setBackgroundResource(tabBg);
				tab.setTextColor(isDark ? 0xFFDDDDDD : 0xFF222222);
				tab.setPadding(2 * pad, pad, 2 * pad, pad);
				// Each listener captures its own copy of the index, so a click on a tab opens that
				// tab.
				final int idx = i;
				tab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						showTab(idx);
					}
				});
				tabsAll.addView(tab);
			}
		}
		// When no tab was selected, or indexOf finds no match, the first tab is shown.
		final int idx = prev == null ? -1 : tabs.indexOf(prev);
		showTab(idx < 0 ? 0 : idx);
	}

	/**
	 * Builds an in-memory NewsSource for a built-in tab, enabled and marked as system.
	 */
	NewsSource specialTab(final long catId, final int nameId) {
		final NewsSource ns = new NewsSource();
		ns.setCatId(catId);
		ns.setTxtCatName(getString(nameId));
		ns.setEnabled(true);
		ns.setSystem(true);
		return ns;
	}

	boolean isWeatherTab() {
		// The size check keeps this false while tabs is empty.
		return curTab < tabs.size() && WEATHER_TAB_ID == tabs.get(curTab).getCatId().longValue();
	}

	/**
	 * The all-news tab takes every feed and the favourites tab takes starred feeds. Any other tab
	 * takes the feeds whose catId equals the source's catId.
	 */
	static boolean isInTab(final OfflineFeed of, final NewsSource ns) {
		final long catId = ns.getCatId().longValue();
		return catId == ALL_TAB_ID || (catId == FAV_TAB_ID ? of.isFavorite() : ns.getCatId().equals(of.getCatId()));
	}

	void fillCurFeeds() {
		// Refilled in place because the current adapter holds this same list object.
		curFeeds.clear();
		// Read once into a local, so a reload that swaps offlineFeeds during the walk does not
		// affect this pass.
		final List<OfflineFeed> feeds = offlineFeeds;
		if (feeds != null && curTab < tabs.size() && !isWeatherTab()) {
			for (OfflineFeed of : feeds) {
				if (isInTab(of, tabs.get(curTab))) {
					curFeeds.add(of);
				}
			}
			// Ordered by OfflineFeed's natural ordering. The weather tab leaves the list empty.
			Collections.sort(curFeeds);
		}
	}

	/**
	 * Shows the tab at idx: the places on the weather tab, the tab's feeds otherwise.
	 */
	void showTab(final int idx) {
		// Callers pass a non-negative index. An index at or past the end falls back to 0.
		if (tabs.isEmpty()) {
			return;
		}
		curTab = idx < tabs.size() ? idx : 0;
		final NewsSource ns = tabs.get(curTab);
		// Only one of the two navigation styles is active, and the selection is marked in that
		// one.
		if (sideAdapter != null && viewType == 2) {
			sideAdapter.selected = curTab;
			sideAdapter.notifyDataSetChanged();
		} else {
			final LinearLayout tabsAll = (LinearLayout) findViewById(R.id.tabs_all);
			for (int i = 0; i < tabsAll.getChildCount(); i++) {
				tabsAll.getChildAt(i).setSelected(i == curTab);
			}
			final HorizontalScrollView tabsScroll = (HorizontalScrollView) findViewById(R.id.h_scroll);
			// Posted so that the scroll runs after the tab views have been laid out and getLeft
			// has a value. The check in run covers tabs removed in the meantime.
			tabsScroll.post(new Runnable() {
				@Override
				public void run() {
					if (curTab < tabsAll.getChildCount()) {
						tabsScroll.smoothScrollTo(tabsAll.getChildAt(curTab).getLeft(), 0);
					}
				}
			});
		}
		fillCurFeeds();
		if (isWeatherTab()) {
			emptyView.setText(R.string.wp_add_foreca);
			curAdapter = new WeatherAdapter(this, 0, weather, uiTheme);
		} else {
			emptyView.setText(R.string.noNews);
			// A fresh adapter is made on every call. The grid is used for view type 0 and the
			// plain list for the others.
			curAdapter = viewType == 0 ? new News2Adapter(this, 0, curFeeds, ns)
					: new NewsAdapter(this, ns.getCatId().intValue() + 1000, curFeeds);
		}
		newsList.setAdapter(curAdapter);
	}

	/**
	 * Opens a feed of the list as the grid does: in the browser when open_in_browser is set,
	 * else in the reader.
	 */
	void openFeed(final OfflineFeed feed) {
		// The in-memory read mark is set on both paths. The browser path additionally marks the
		// feed read in the store, but only if a browser opened.
		if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, getApplicationContext())) {
			openInBrowser(feed.getFeedSourceUrl(), feed);
		} else {
			final Intent insideViewIntent = new Intent(this, NewsReadActivity.class);
			insideViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Any address not starting with the Google News prefix, and any feed with an address,
			// counts as custom. A custom feed sends its feed text. Other feeds send the full
			// offline text, with the feed text added as offileTxt2.
			final boolean isCustom = feed.getFeedSourceUrl() != null
					&& !feed.getFeedSourceUrl().toString().startsWith("https://news.google.com");
			insideViewIntent.putExtra("customFeed", isCustom);
			insideViewIntent.putExtra("url", feed.getFeedSourceUrl() == null ? null : feed.getFeedSourceUrl().toString());
			insideViewIntent.putExtra("offileTxt", isCustom ? feed.getFeedText() : feed.getFullOfflineTxt());
			if (!isCustom) {
				insideViewIntent.putExtra("offileTxt2", feed.getFeedText());
			}
			insideViewIntent.putExtra("title", feed.getParsedTitle());
			// The reader returns this catName in its Back extras, and applyExtras uses it to
			// reopen the same tab.
			insideViewIntent.putExtra("catName", tabs.get(curTab).getTxtCatName());
			insideViewIntent.putExtra("imgUrl", Strings.extractImgUrlFromDesc(feed.getFeedText(), false));
			UICommons.startActivity(this, insideViewIntent);
		}
		feed.setReaded(true);
	}

	/**
	 * Opens the news page in the browser and marks it read in the store.
	 */
	public void openInBrowser(final URL url, final OfflineFeed feed) {
		// url must not be null.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		try {
			UICommons.startActivity(this, browserIntent);
		} catch (ActivityNotFoundException e) {
			// With no app to handle the link, the feed stays unread.
			return;
		}
		if (feed != null) {
			feed.setReaded(true);
		}
		// Records the read state in the store by address, off the calling thread.
		OfflineFeed.asyncMarkAsRead((App) getApplication(), url.toString());
	}

	/**
	 * Called after a star toggle, before the store is written: the favourites tab and the side
	 * counts follow the flags in memory.
	 */
	public void refreshFavs() {
		// Only the favourites tab depends on the star flags, so only that tab is refilled. The
		// side list redraws for its counts.
		if (curTab < tabs.size() && FAV_TAB_ID == tabs.get(curTab).getCatId().longValue()) {
			fillCurFeeds();
			curAdapter.notifyDataSetChanged();
		}
		if (sideAdapter != null) {
			sideAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first feed whose id has the same string form, or null when id is null, nothing
	 * is loaded or nothing matches.
	 */
	public static OfflineFeed findFeedById(final String id) {
		final List<OfflineFeed> feeds = offlineFeeds;
		if (feeds != null && id != null) {
			for (OfflineFeed of : feeds) {
				if (of.getFeedId() != null && id.equals(of.getFeedId().toString())) {
					return of;
				}
			}
		}
		return null;
	}

	/**
	 * Never null; the weather tab counts nothing.
	 */
	public UnreadTotal getUnreadTotalForNewsSource(final NewsSource ns) {
		// For example, a tab with 3 feeds of which 1 is read gives total 3 and unread 2.
		final UnreadTotal ut = new UnreadTotal();
		final List<OfflineFeed> feeds = offlineFeeds;
		if (feeds != null && ns != null && ns.getCatId() != null
				&& WEATHER_TAB_ID != ns.getCatId().longValue()) {
			for (OfflineFeed of : feeds) {
				if (isInTab(of, ns)) {
					ut.total++;
					if (!of.isReaded()) {
						ut.unread++;
					}
				}
			}
		}
		return ut;
	}

	/**
	 * The live list of places; the weather menus edit it in place.
	 */
	public List<WeatherItem> getWeather() {
		return weather;
	}

	public void updateWeatherForce() {
		startUpdate(WEATHER_TAB_ID);
	}

	/**
	 * Starts a forced update; catId 0 updates every source.
	 */
	void startUpdate(final long catId) {
		// The bar is shown at 0 straight away; progressReceiver then moves it and hides it above
		// 100.
		final Intent intent = new Intent(getApplicationContext(), NewsUpdaterService.class);
		intent.putExtra("force_news_update", true);
		intent.putExtra("catIdToForceUpdate", catId);
		startService(intent);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
	}

	public void shareNews(final List<OfflineFeed> feeds, final int index) {
		// The chooser text holds the title, the address, the formatted date with the source in
		// parentheses, and the app's signature, separated by blank lines.
		final OfflineFeed feed = feeds.get(index);
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, feed.getParsedTitle());
		shareIntent.putExtra(Intent.EXTRA_TEXT, feed.getParsedTitle() + "\n\n"
				+ feed.getFeedSourceUrl().toString() + "\n\n"
				+ Strings.formatDateMmDdHhMm(feed.getOriginalFeedTime())
				+ " (" + feed.getParsedSource() + ") \n\n" + getString(R.string.sent_with));
		UICommons.startActivity(this, Intent.createChooser(shareIntent, getString(R.string.share_with)));
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The third argument of each add sets the order the items appear in, 0 through 8.
		menu.add(0, MENU_REFRESH, 0, R.string.mmenu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_FAVORITES, 1, R.string.mmenu_favorites).setIcon(android.R.drawable.btn_star);
		menu.add(0, MENU_SEARCH, 2, R.string.search_menu).setIcon(android.R.drawable.ic_menu_search);
		menu.add(0, MENU_RSS_SEARCH, 3, R.string.rss_search_title).setIcon(android.R.drawable.ic_menu_add);
		menu.add(0, MENU_BANLIST, 4, R.string.mmenu_banlist).setIcon(android.R.drawable.ic_menu_report_image);
		menu.add(0, MENU_IMPEXP, 5, R.string.impexp_ttl).setIcon(android.R.drawable.ic_menu_save);
		menu.add(0, MENU_SETTINGS, 6, R.string.mmenu_settings).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 7, R.string.mmenu_about).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, MENU_EXIT, 8, R.string.mmenu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			// For example, on a source tab with PULL_FOR_ONE_TAB set, only that source's catId is
			// sent. With the preference off, or on the favourites or all-news tab, 0 is sent. The
			// weather tab keeps its own id.
			final long catId = tabs.isEmpty() ? 0L : tabs.get(curTab).getCatId().longValue();
			// Only the current tab when pull_for_one_tab is set; favourites and all news take all.
			startUpdate(Prefs.readBoolean(Pref.PULL_FOR_ONE_TAB, getApplicationContext())
					&& catId != FAV_TAB_ID && catId != ALL_TAB_ID ? catId : 0L);
			return true;
		case MENU_FAVORITES:
			// Shows the favourites tab; that tab is always present after initNews2.
			for (int i = 0; i < tabs.size(); i++) {
				if (FAV_TAB_ID == tabs.get(i).getCatId().longValue()) {
					showTab(i);
				}
			}
			return true;
		case MENU_SEARCH:
			// These screens come back by starting this screen anew.
			openAndFinish(NewsSearchActivity.class);
			return true;
		case MENU_RSS_SEARCH:
			openAndFinish(RssSearchActivity.class);
			return true;
		case MENU_BANLIST:
			openAndFinish(BanActivity.class);
			return true;
		case MENU_IMPEXP:
			// FileDialog handles import and export; its result comes back in onActivityResult.
			startActivityForResult(new Intent(this, FileDialog.class), REQ_IMPEXP);
			return true;
		case MENU_SETTINGS:
			openAndFinish(StartupWizard.class);
			return true;
		case MENU_ABOUT:
			final View about = getLayoutInflater().inflate(R.layout.about, null);
			((TextView) about.findViewById(R.id.app_ver)).setText(App.getAppVersion(this));
			new AlertDialog.Builder(this).setTitle(R.string.mmenu_about).setView(about)
					.setPositiveButton(android.R.string.ok, null).show();
			return true;
		case MENU_EXIT:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts the other screen and closes this one, so Back does not return to a stale list.
	 */
	void openAndFinish(final Class<? extends Activity> screen) {
		UICommons.startActivity(this, new Intent(this, screen));
		finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An import may have changed the sources.
		if (requestCode == REQ_IMPEXP && resultCode == RESULT_OK) {
			((App) getApplication()).updateNewsSources();
			reloadFromStore();
		}
	}
}
