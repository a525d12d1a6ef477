/*
 * Searches news or previews a given RSS/Atom feed, shows the results in a list, and can save the
 * query or feed as a news source. A search, started by the button or the keyboard action, goes
 * through asyncSearch, which shows a wait window and hands this activity to
 * BackgroundTaskExecutor. That executor calls executeBackgroundTask, which fills the static
 * foundFeeds, then onBackgroundTaskComlete, which dismisses the window and rebuilds the list
 * through initUiList. When the intent carries both "url" and "title" extras, the activity is in
 * feed mode (fromRssSearch), and onWindowFocusChanged starts the load once by itself. The save
 * button turns the current text or feed into a NewsSource through buildFeed and stores it in
 * NewsDatabase.
 */
package com.blogspot.dordenix.pronews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.adapters.NewsAdapter;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.async.BackgroundTaskExecutor;
import com.blogspot.dordenix.pronews.commons.CustomWaitWindow;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;
import com.blogspot.dordenix.pronews.rss.RSSFeed;
import com.blogspot.dordenix.pronews.rss.RSSItem;
import com.blogspot.dordenix.pronews.rss.RSSReader;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;
import com.blogspot.dordenix.pronews.task.OfflineLoader;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class NewsSearchActivity extends Activity implements AsyncCallback {
	/**
	 * Time budget in milliseconds, counted from the start of executeBackgroundTask; once it has
	 * passed, remaining items get no picture but are still prepared for display.
	 */
	public static final long MAX_LOAD_TIME = 15000L;

	/**
	 * Sent as the "catName" extra to NewsReadActivity in place of a real category name.
	 */
	public static final String NEWS_SEARCH_STAMP = "<<;;+newzserch+;;>>";

	/**
	 * Static, so the query and results belong to the class rather than one instance; the
	 * background task writes them and the UI thread reads them, and volatile makes each new
	 * reference visible across threads.
	 */
	static volatile String searchText = null;
	static volatile List<OfflineFeed> foundFeeds = null;

	private ListView uiList = null;
	private EditText searchField = null;
	/**
	 * Wait window shown while a load runs; each showProgressDlg call replaces it.
	 */
	CustomWaitWindow dlg = null;

	/**
	 * Taken from the intent's "url" and "title" extras; when both are non-null the activity works
	 * on that feed instead of a text query.
	 */
	volatile String feedUrl = null;
	volatile String feedTitle = null;
	/**
	 * True between onResume and onPause; auto-loading in onWindowFocusChanged only starts while
	 * this is true.
	 */
	volatile boolean active = false;
	/**
	 * Stops the feed-mode auto-load from starting again on later focus changes; the back key
	 * resets it.
	 */
	volatile boolean startedThread = false;

	/**
	 * Set by the background task to RSS or ATOM, depending on which parser produced the results,
	 * and copied into the saved source by buildFeed.
	 */
	volatile FeedType feedType = FeedType.RSS;

	private UIStyle uiTheme = UIStyle.CLASSIC_WHITE;

	/**
	 * Time of the last accepted keyboard action, used for the 3-second debounce below.
	 */
	long lastActionTs = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.fade_in, R.anim.disappear);

		UICommons.initUILanguage(this);
		// The theme must be read and applied before setContentView, because setTheme only affects
		// views inflated after it.
		uiTheme = UIStyle
				.fromValue(Prefs.readString(Pref.UI_THEME, getApplicationContext()));

		final boolean isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;
		setTheme(isDark ? R.style.CustomTitleBarDark : R.style.CustomTitleBar);
		setContentView(isDark ? R.layout.search_screen_dark : R.layout.search_screen);

		dlg = null;
		uiList = (ListView) findViewById(R.id.search_list);
		uiList.setSelector(R.drawable.transparent);

		findViewById(R.id.id_news_search).setBackgroundColor(getBgColorForCurTheme());

		final Button saveBtn = (Button) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The field is read again here, so the saved name is the current text, which may
				// differ from the query that produced foundFeeds.
				searchText = searchField.getText().toString();
				feedTitle = searchText;

				if (Strings.isEmpty(searchText) || foundFeeds == null || foundFeeds.isEmpty()) {
					UICommons.showErrToast(NewsSearchActivity.this,
							getResources().getString(R.string.empty_save), Gravity.CENTER, 0, 0);
					return;
				}
				final List<NewsSource> newsSources = getNewsSources();

				// Rejects a name that matches an existing source, ignoring case and surrounding
				// spaces; for example " World " matches "world". Sources whose catId is -1 are not
				// compared.
				for (final NewsSource source : newsSources) {
					if (source.getTxtCatName().trim().equalsIgnoreCase(searchText.trim())
							&& source.getCatId().longValue() != -1) {
						UICommons.showInfoToast(NewsSearchActivity.this, getResources().getString(
								R.string.exists_new_theme_name), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 95);
						return;
					}
				}

				final AlertDialog dialog = new AlertDialog.Builder(NewsSearchActivity.this).create();
				dialog.setCancelable(true);
				dialog.setTitle(searchText);
				// Only the first item after sorting is checked; when isOutOfDate(3, false) is
				// true, the confirmation also shows the warning and that item's newsTimeAgoC text.
				final boolean rearlyUpdatedFeed = foundFeeds.get(0).isOutOfDate(3, false);

				if (rearlyUpdatedFeed) {
					dialog.setMessage(getString(R.string.save_confirm)
							+ getString(R.string.bad_feed_save_warn)
							+ foundFeeds.get(0).newsTimeAgoC);

				} else {
					dialog.setMessage(getString(R.string.save_confirm));
				}

				dialog.setIcon(android.R.drawable.ic_dialog_alert);
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface, final int i) {

								searchText = searchField.getText().toString();
								feedTitle = searchText;

								dialog.dismiss();
								final App app = (App) getApplication();

								NewsSource ns = null;
								// The lock is the NewsDatabase class, so other code that locks the
								// same monitor can't use the database until the source is written
								// and the database is closed.
								synchronized (NewsDatabase.class) {
									final NewsDatabase db = app.getNewsDatabase();
									ns = buildFeed(searchText);
									if (ns != null) {
										db.putNewsSource(ns, true, true);
									}
									db.close();
								}
								// A null source means buildFeed could not form a URL, so nothing
								// was stored.
								if (ns == null) {
									UICommons.showErrToast(NewsSearchActivity.this, getResources()
											.getString(R.string.noNews), Gravity.CENTER, 0, 0);
								} else {
									// Sets NEW_UPDATED_NEWS_AVAILABLE in the default shared
									// preferences; commit writes it synchronously.
									PreferenceManager
											.getDefaultSharedPreferences(getApplicationContext()).edit()
											.putBoolean("NEW_UPDATED_NEWS_AVAILABLE", true).commit();
									UICommons.showWarnToast(NewsSearchActivity.this, getResources()
											.getString(R.string.completed), Gravity.CENTER, 0, 0);
								}
							}
						});

				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialogInterface, final int i) {
								dialog.dismiss();
							}
						});

				dialog.show();
			}
		});
		searchField = (EditText) findViewById(R.id.search_text);
		final Button searchBtn = (Button) findViewById(R.id.search_btn);
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(final TextView textView, final int actionId,
					final KeyEvent keyEvent) {
				// An action counts only if 3000 ms have passed since the last one that counted;
				// with a last action at 10000, an action at 12500 is ignored and one at 13000
				// runs. True is returned in both cases, so the event is always consumed.
				if (lastActionTs <= System.currentTimeMillis() - 3000) {
					lastActionTs = System.currentTimeMillis();
					hideSoftKeyboard(searchField);
					// In feed mode the search button is hidden, so the keyboard action saves the
					// feed instead of searching.
					if (fromRssSearch()) {
						saveBtn.performClick();
					} else {
						asyncSearch(searchField.getText().toString());
					}
				}
				return true;
			}
		});
		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				hideSoftKeyboard(searchField);
				asyncSearch(searchField.getText().toString());

			}
		});

		// The list is bound to the current, possibly empty, results before the intent decides
		// whether the activity is in feed mode.
		preConfigureUiList();
		initUiList();
		takeIntentAction(getIntent());
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.fade_in, R.anim.disappear);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the shared result list in place before dropping the references, so the next
		// instance starts with no query or results.
		uiList = null;
		searchField = null;
		dlg = null;
		searchText = null;
		if (foundFeeds != null) {
			foundFeeds.clear();
		}
		foundFeeds = null;
		NewsReadActivity.myGc();
	}

	private void preConfigureUiList() {
		uiList.setWillNotDraw(true);
		uiList.setEmptyView(findViewById(R.id.emptyView));
		uiList.setVerticalScrollBarEnabled(true);
		uiList.setScrollbarFadingEnabled(true);
		uiList.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		uiList.setDivider(getResources().getDrawable(R.drawable.transparent));
		// Five density-independent pixels in real pixels; at density 2.0 this is 10, and the
		// bottom margin becomes 10 / 3 * 2 = 6 because the division is done first on integers.
		final int pageMarginPx = Math
				.round(5 * getResources().getDisplayMetrics().density);
		uiList.setDividerHeight(pageMarginPx);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) uiList.getLayoutParams();
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.leftMargin = pageMarginPx;
		params.topMargin = pageMarginPx;
		params.bottomMargin = pageMarginPx / 3 * 2;
		params.rightMargin = pageMarginPx;
		uiList.setLayoutParams(params);
		uiList.setBackgroundColor(getBgColorForCurTheme());
		// The cache hint and the drawing-cache colour match the background, so the list is drawn
		// in the theme colour while scrolling.
		uiList.setCacheColorHint(getBgColorForCurTheme());
		uiList.setDrawingCacheBackgroundColor(getBgColorForCurTheme());
	}

	/**
	 * Opaque dark grey for the two dark themes and light grey for all others, using the same test
	 * as onCreate.
	 */
	int getBgColorForCurTheme() {
		final boolean isDark = uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK;
		return isDark ? 0xFF222222 : 0xFFDADADA;
	}


	/**
	 * Runs the search through BackgroundTaskExecutor. It tries the RSS reader first; if that
	 * yields no items, it parses the same URL with ROME as a generic feed. It leaves foundFeeds as
	 * at most 20 sorted, prepared items, or null on failure.
	 */
	@Override
	public void executeBackgroundTask() {
		final List<String> banned = OfflineFeed.getBanLst(getApplicationContext());
		startedThread = true;
		final long startTime = System.currentTimeMillis();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		final boolean bwPics = Prefs.readBoolean(Pref.BW_PICS, getApplicationContext());
		final RSSReader reader = new RSSReader();
		final String lang = Prefs.readString(Pref.NEWS_LANG, getApplicationContext());

		if (isUrl(searchText) && !fromRssSearch()) {
			if (searchText.contains("://")) {
				final int schemeIdx = searchText.indexOf("://");
				if (schemeIdx != -1) {
					searchText = searchText.substring(schemeIdx + 3);
				}
			}
			searchText = "site:" + searchText.toLowerCase();
		}

		try {
			// Feed mode loads feedUrl; query mode asks the Google News RSS output for 25 results,
			// using the edition from the NEWS_LANG preference.
			final String url = fromRssSearch() ? feedUrl
					: "https://news.google.com/news?q=" + Uri.encode(searchText)
							+ "&ned="
							+ lang
							+ "&output=rss&num=25";
			final RSSFeed feed = reader.load(url, App.isOnWiFi(getApplicationContext()),
					20);
			if (feed != null && feed.getItems() != null && !feed.getItems().isEmpty()) {
				final List<RSSItem> news = feed.getItems();

				foundFeeds = new ArrayList<OfflineFeed>();
				// Ids start at 120918 and rise by one for each item that has a link, before the
				// later checks, so the first item kept may get 120919, and dropped items use up
				// ids.
				long counter = 120918;
				for (final RSSItem newspage : news) {
					if (newspage.getLink() == null) {
						continue;
					}

					final OfflineFeed offlineFeed = new OfflineFeed();

					offlineFeed.setFeedId(++counter);
					offlineFeed.setCatId(null);
					offlineFeed.setFavorite(false);
					offlineFeed.setFeedPic(null);
					offlineFeed.setPlusOneCouner(0L);
					offlineFeed.setUserPlusOne(false);
					offlineFeed.setReaded(false);
					offlineFeed.setFeedHeader(newspage.getTitle());

					// Items with a malformed link, from a banned source, or with empty text are
					// dropped.
					try {
						offlineFeed.setFeedSourceUrl(new URL(newspage.getLink().toString()));
					} catch (final MalformedURLException e) {
						continue;
					}

					if (offlineFeed.isFromBannedSource(banned)) {
						continue;
					}

					offlineFeed.setOriginalFeedTime(newspage.getPubDate());
					offlineFeed.setFeedText(newspage.getDescription());

					if (Strings.isEmpty(offlineFeed.getFeedText())) {
						continue;
					}
					Strings.parseText(offlineFeed);
					offlineFeed.setLastUpdateTime(new Date());
					foundFeeds.add(offlineFeed);
				}

				// Sorts with OfflineFeed's own ordering, then keeps the first 20.
				Collections.sort(foundFeeds);
				if (foundFeeds.size() > 20) {
					foundFeeds = foundFeeds.subList(0, 20);
				}

				final boolean squareImages = uiTheme == UIStyle.ANDROID_ICS
						|| uiTheme == UIStyle.NEWSPAPER;

				for (final OfflineFeed offline : foundFeeds) {
					// Checked for each item; if the load started at t and this item is reached at
					// t + 16000, it gets no picture.
					if (startTime + NewsSearchActivity.MAX_LOAD_TIME > System.currentTimeMillis()) {
						offline.setFeedPic(NewsUpdaterService.getParsedImage(bwPics, true,
								offline.getFeedText(), false, this, squareImages));

						// When no picture was found in the text and digImage reports success, the
						// picture is parsed again from the feed text.
						if (offline.getFeedPicPath() == null) { // Try to dig
							// image
							// if not present
							if (OfflineLoader.digImage(offline, null)) {
								offline.setFeedPic(NewsUpdaterService.getParsedImage(bwPics, true,
										offline.getFeedText(), false, this, squareImages));
							}
						}
					}
					NewsAdapter.prepareItem(offline, false, this, true);
					offline.setInited();
				}
				feedType = FeedType.RSS;
			} else {

				// Reached when the RSS reader returned no items; ROME reads the URL directly
				// through XmlReader.
				foundFeeds = new ArrayList<OfflineFeed>();

				try {
					final URL realUrl = new URL(url);
					final SyndFeedInput atomInput = new SyndFeedInput();
					final SyndFeed aFeed = atomInput.build(new XmlReader(realUrl));

					// An empty feed leaves foundFeeds null; initUiList later replaces null with an
					// empty list.
					if (aFeed == null || aFeed.getEntries() == null
							|| aFeed.getEntries().size() == 0) {
						foundFeeds = null;
						return;
					}
					final List<SyndEntryImpl> news = aFeed.getEntries();

					long counter = 120918;
					for (final SyndEntryImpl newspage : news) {
						if (newspage.getLink() == null) {
							continue;
						}

						final OfflineFeed offlineFeed = new OfflineFeed();

						offlineFeed.setFeedId(++counter);
						offlineFeed.setCatId(null);
						offlineFeed.setFavorite(false);
						offlineFeed.setFeedPic(null);
						offlineFeed.setPlusOneCouner(0L);
						offlineFeed.setUserPlusOne(false);
						offlineFeed.setReaded(false);
						offlineFeed.setFeedHeader(newspage.getTitle());

						try {
							offlineFeed.setFeedSourceUrl(new URL(newspage.getLink()));
						} catch (final MalformedURLException e) {
							continue;
						}

						if (offlineFeed.isFromBannedSource(banned)) {
							continue;
						}

						// Entries in this path take their time from the updated date, not the
						// published date.
						offlineFeed.setOriginalFeedTime(newspage.getUpdatedDate());
						offlineFeed.setFeedText(getFeedText(newspage));

						if (Strings.isEmpty(offlineFeed.getFeedText())) {
							continue;
						}
						Strings.parseText(offlineFeed);
						offlineFeed.setLastUpdateTime(new Date());
						foundFeeds.add(offlineFeed);
					}

					Collections.sort(foundFeeds);
					if (foundFeeds.size() > 20) {
						foundFeeds = foundFeeds.subList(0, 20);
					}

					final boolean squareImages = uiTheme == UIStyle.ANDROID_ICS
							|| uiTheme == UIStyle.NEWSPAPER;

					for (final OfflineFeed offline : foundFeeds) {
						if (startTime + NewsSearchActivity.MAX_LOAD_TIME > System.currentTimeMillis()) {
							offline.setFeedPic(NewsUpdaterService.getParsedImage(bwPics, true,
									offline.getFeedText(), false, this, squareImages));

							if (offline.getFeedPicPath() == null) { // Try to dig
																	// image
								// if not present

								if (OfflineLoader.digImage(offline, null)) {
									offline.setFeedPic(NewsUpdaterService.getParsedImage(bwPics,
											true, offline.getFeedText(), false, this, squareImages));
								}
							}
						}

						NewsAdapter.prepareItem(offline, false, this, true);
						offline.setInited();
					}
					feedType = FeedType.ATOM;
					return;
				} catch (final FeedException e) {
					foundFeeds = null;
					return;
				} catch (final IOException e) {
					foundFeeds = null;
					return;
				} catch (final Throwable e) {
					foundFeeds = null;
					return;
				}
			}
		} catch (final Exception e) {
			// This runs off the UI thread, so the toast is posted with runOnUiThread.
			foundFeeds = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					UICommons.showErrToast(NewsSearchActivity.this,
							getResources().getString(R.string.noNews), Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	@Override
	public void onBackgroundTaskComlete() {
		// Both steps are posted to the UI thread because this callback may run on the worker. The
		// list null check covers the case where onDestroy has already run.
		if (dlg != null && dlg.isOnScreen()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dlg.dismiss();
				}
			});
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (uiList != null) {
					initUiList();
				}
			}
		});

	}


	void asyncSearch(final String searchTxt) {
		// An empty query only shows a toast; otherwise the query is stored in the static
		// searchText, which executeBackgroundTask reads, before the executor starts.
		if (Strings.isEmpty(searchTxt)) {
			UICommons.showErrToast(this, getResources().getString(R.string.empty_query),
					Gravity.CENTER, 0, 0);
		} else {
			showProgressDlg(R.string.searching_txt);
			searchText = searchTxt;
			new BackgroundTaskExecutor().execute(this);
		}

	}

	public void showProgressDlg(final int msgResId) {
		// The window is anchored to the list. CLASSIC_BLACK, CLASSIC_WHITE and NEWSPAPER each have
		// their own layout, and any other theme uses the ICS layout.
		dlg = new CustomWaitWindow(uiList);
		dlg.setText(getResources().getString(msgResId));
		dlg.setContentView(
				uiTheme == UIStyle.CLASSIC_BLACK ? R.layout.custom_progress_bar_black
						: uiTheme == UIStyle.CLASSIC_WHITE ? R.layout.custom_progress_bar
								: uiTheme == UIStyle.NEWSPAPER ? R.layout.custom_progress_bar_np
										: R.layout.custom_progress_bar_ics,
				false);
		dlg.setBackgroundDrawable(getResources().getDrawable(R.drawable.dim_triangle));
		dlg.disableProgress();
		dlg.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (dlg != null && dlg.isOnScreen()) {
			dlg.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		// Back returns to RssSearchActivity in feed mode or to MainScreen otherwise, then
		// finishes. The feed-mode clean-up must run before feedUrl and feedTitle are cleared,
		// because clearing them turns feed mode off.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (dlg != null && dlg.isOnScreen()) {
				dlg.dismiss();
			}
			final Intent mainAct = new Intent(this, fromRssSearch() ? RssSearchActivity.class
					: MainScreen.class);
			UICommons.startActivity(this, mainAct);
			finish();
			if (uiList != null && foundFeeds != null && searchText != null && fromRssSearch()) {
				foundFeeds.clear();
				searchText = "";
			}
			startedThread = false;
			feedUrl = null;
			feedTitle = null;
		}
		// The search key opens the keyboard and is consumed; every other key, back included, still
		// goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showSoftKeyboard(searchField);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Called on creation, after each load and on configuration changes; each call builds a new
	 * adapter over the current foundFeeds and sets the click handlers again.
	 */
	void initUiList() {

		if (foundFeeds == null) {
			foundFeeds = new ArrayList<OfflineFeed>();
		}
		final NewsAdapter adapter = new NewsAdapter(this, 382310, foundFeeds);
		uiList.setAdapter(adapter);
		uiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view,
					final int position, final long id) {
				// The clicked position indexes the static list as it is at click time.
				final OfflineFeed feed = foundFeeds.get(position);

				// With OPEN_IN_BROWSER set, the article opens in an external browser; otherwise
				// NewsReadActivity opens with the item's text and picture.
				if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, getApplicationContext())) {
					openInBrowser(feed.getFeedSourceUrl());
				} else {
					final Intent insideViewIntent = new Intent(NewsSearchActivity.this,
							NewsReadActivity.class);
					insideViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					insideViewIntent.putExtra("customFeed", fromRssSearch());
					insideViewIntent.putExtra("url", feed.getFeedSourceUrl().toString());
					// Feed mode sends the feed text as "offileTxt" and query mode sends the full
					// offline text; "offileTxt2" always carries the feed text.
					insideViewIntent.putExtra("offileTxt",
							fromRssSearch() ? feed.getFeedText() : feed.getFullOfflineTxt());
					insideViewIntent.putExtra("offileTxt2", feed.getFeedText());
					insideViewIntent.putExtra("title", feed.getParsedTitle());
					insideViewIntent.putExtra("catName", NEWS_SEARCH_STAMP);
					insideViewIntent.putExtra("imgUrl", feed.getFeedPicPath());
					UICommons.startActivity(NewsSearchActivity.this, insideViewIntent);
				}
			}
		});

		uiList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, final View view,
					final int position, final long id) {

				// A long press shares the title, link, formatted date and parsed source as plain
				// text through a chooser, and consumes the event.
				final OfflineFeed feed = foundFeeds.get(position);

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				shareIntent.putExtra(Intent.EXTRA_SUBJECT, feed.getParsedTitle());
				shareIntent.putExtra(
						Intent.EXTRA_TEXT,
						feed.getParsedTitle()
								+ "\n\n"
								+ feed.getFeedSourceUrl().toString()
								+ "\n\n"
								+ Strings
										.formatDateMmDdHhMm(feed.getOriginalFeedTime())
								+ " ("
								+ feed.getParsedSource() + ") \n\n" + getString(R.string.sent_with));
				UICommons.startActivity(NewsSearchActivity.this, Intent.createChooser(shareIntent,
						getString(R.string.share_with)));
				return true;
			}

		});
	}

	public void openInBrowser(final URL url) {
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url
				.toString()));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		// An ActivityNotFoundException that reaches here is rethrown as IllegalStateException
		// carrying the URL.
		try {
			UICommons.startActivity(this, browserIntent);
		} catch (final ActivityNotFoundException e) {
			throw new IllegalStateException("Bad URL: " + url.toString(), e);
		}
	}

	void hideSoftKeyboard(final EditText editText) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	void showSoftKeyboard(final EditText editText) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
	}

	/**
	 * Feed mode names the source by feedTitle and uses feedUrl. Query mode uses the given theme
	 * and a query URL that keeps the literal token in the ned parameter instead of the current
	 * language. It returns null when the URL is malformed.
	 */
	NewsSource buildFeed(final String theme) {
		final boolean isRssFrom = fromRssSearch();
		final NewsSource newsSource = new NewsSource();
		newsSource.setFeedType(feedType);
		newsSource.setCatId(null);
		newsSource.setTxtCatName(isRssFrom ? feedTitle : theme);
		newsSource.setSortIdx(0);
		try {
			final URL url = new URL(isRssFrom ? feedUrl
					: "https://news.google.com/news?q=" + Uri.encode(theme)
							+ "&ned=*#*#LANG#*#*&output=rss&num=25");
			newsSource.setCatUrl(url);
		} catch (final MalformedURLException e) {
			return null;
		}

		newsSource.setEnabled(true);
		newsSource.setSystem(false);
		return newsSource;
	}

	/**
	 * Retries until getAllSources succeeds; each OutOfDateException calls updateNewsSources before
	 * the next attempt, with no retry limit.
	 */
	public List<NewsSource> getNewsSources() {
		List<NewsSource> result = null;

		final App appLink = (App) getApplication();
		while (true) {
			try {
				result = appLink.getAllSources();
			} catch (final OutOfDateException e) {
				appLink.updateNewsSources();
				continue;
			}
			break;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initUiList();
	}

	/**
	 * True for text with no spaces, at least one dot, no dot at the start or end, no two dots in a
	 * row and no "site:". For example, "bbc.co.uk" gives true, while "a..b", ".com", "x.com.",
	 * "hello" and "site:x.com" give false.
	 */
	boolean isUrl(final String text) {
		boolean result = false;
		if (text != null && !text.contains(" ") && text.contains(".")) {
			int dotIdx = -1;
			while (true) {
				final int tmpDotIdx = text.indexOf('.', dotIdx + 1);

				if (tmpDotIdx == -1) {
					dotIdx = -1;
					break;
				}
				// Since dotIdx starts at -1, the gap test also catches a dot at index 0; any bad
				// dot returns false at once.
				if (tmpDotIdx == 0 || tmpDotIdx == text.length() - 1 || tmpDotIdx - dotIdx == 1) {
					return result;
				}
				dotIdx = tmpDotIdx;
			}
			if (!text.contains("site:")) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		takeIntentAction(intent);
	}

	/**
	 * With extras present, both fields are overwritten, and a missing key gives null, which turns
	 * feed mode off. The search button is hidden only in feed mode.
	 */
	void takeIntentAction(final Intent intent) {
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				feedUrl = extras.getString("url");
				feedTitle = extras.getString("title");
			}
		}

		if (fromRssSearch()) {
			findViewById(R.id.search_btn).setVisibility(View.GONE);
		} else {
			findViewById(R.id.search_btn).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Starts the feed load once, when the window gains focus while resumed in feed mode; the
		// title becomes both the query and the field text.
		if (hasFocus && !startedThread && feedUrl != null && feedTitle != null && active) {
			startedThread = true;
			searchField.setText(searchText = feedTitle);
			showProgressDlg(R.string.searching_txt);
			new BackgroundTaskExecutor().execute(this);
		}
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	boolean fromRssSearch() {
		return feedUrl != null && feedTitle != null;
	}

	/**
	 * Uses the first content block when it is a SyndContentImpl, otherwise the description,
	 * otherwise an empty string; an empty result makes the caller skip the entry.
	 */
	String getFeedText(final SyndEntryImpl item) {
		if (item == null) {
			return "";
		}
		if (item.getContents() != null && item.getContents().size() > 0
				&& item.getContents().get(0) instanceof SyndContentImpl) {
			return ((SyndContentImpl) item.getContents().get(0)).getValue();
		} else if (item.getDescription() != null) {
			return item.getDescription().getValue();
		}
		return "";
	}
}
