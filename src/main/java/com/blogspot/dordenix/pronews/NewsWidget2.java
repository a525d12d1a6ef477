/*
 * Fills each instance of a news app widget with one stored feed item, picked at random or taken
 * from a per-widget history of recently shown feed URLs. A broadcast reaches onReceive, which
 * records whether it is a "back" request and which feed is on screen, then runs onUpdate for every
 * widget of this provider. onUpdate first reads the database to build parallel lists of feeds and
 * categories, one slot per widget, then builds RemoteViews from those lists and user preferences.
 * Every shown item gets a picture click that asks for a new random item and a back key that
 * returns to the previous one.
 */
package com.blogspot.dordenix.pronews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.blogspot.dordenix.pronews.commons.Painter;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.WdgtStyle;
import com.blogspot.dordenix.pronews.task.OfflineLoader;
import com.blogspot.dordenix.pronews.tasks.WidgetUpdater;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class NewsWidget2 extends AppWidgetProvider {

	public static final String UPDATE_NEWS_WIDGET2 = "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET2";
	public static final String UPDATE_NEWS_WIDGET_BK2 = "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET2_BK2";
	private static final Pattern IMG_TAG = Pattern.compile("<img");
	private static final Pattern BR_TAG = Pattern.compile("<br\\s?/>");
	private static final Pattern NEWLINE = Pattern.compile("\n");

	
	/**
	 * Per-widget history of feed URLs, keyed by widget ID, oldest first and newest last. It is
	 * static so it outlives the single receiver call that changes it, but it lives only as long as
	 * the app process.
	 */
	static final Map<Integer, LinkedList<String>> backStack = new HashMap<Integer, LinkedList<String>>();
	
	/**
	 * Set in onReceive just before onUpdate runs on the same instance; it stays false when the
	 * system calls onUpdate directly, so such updates always pick a random feed.
	 */
	boolean goBack = false;
	/**
	 * URL of the feed shown when the back key was pressed, taken from the "curFeedId" extra; null
	 * for other broadcasts.
	 */
	String curFeedUrl = null;




	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The base class still handles the standard widget broadcasts, which may already call
		// onUpdate with goBack still false.
		super.onReceive(context, intent);
		final String action = intent.getAction();
		// startsWith matches both custom actions, because the back action string begins with the
		// refresh action string.
		if (action != null && action.startsWith(UPDATE_NEWS_WIDGET2)) {
			goBack = action.equalsIgnoreCase(UPDATE_NEWS_WIDGET_BK2);
			curFeedUrl = intent.getStringExtra("curFeedId");
			final AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			final int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, NewsWidget2.class));
			if (widgetIds != null && widgetIds.length > 0) {
				onUpdate(context, widgetManager, widgetIds);
			}
		}
	}


	/**
	 * Picks a feed for every widget (random one, or the previous one from the back stack)
	 * and fills the widget views with it.
	 */
	@Override
	public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		if (appWidgetIds == null || appWidgetIds.length == 0) 
			return;




		final int cnt = appWidgetIds.length;
		final List<NewsSource> rndTheme = new ArrayList<NewsSource>(cnt);
		final List<OfflineFeed> rndFeed = new ArrayList<OfflineFeed>(cnt);

		// The class lock is held for as long as the database is open, so that other code locking
		// on the same class does not interleave with it.
		synchronized (NewsDatabase.class) {
			NewsDatabase database =  null;
			try {
				database = new NewsDatabase(null, context);
				// Index ii of rndFeed and rndTheme always matches appWidgetIds[ii]; an unusable
				// slot holds null instead of being skipped, which keeps the indices aligned.
				for (int ii = 0; ii < cnt; ii++) {
					final OfflineFeed tmpFeed;
					
					// Going back pops URLs off the end of the history. Whenever nothing usable
					// remains, a random feed is shown and the history is restarted with just that
					// URL.
					if (goBack) {
						LinkedList<String> strStck = backStack.get(appWidgetIds[ii]);
						if (strStck == null || strStck.isEmpty()) {
							tmpFeed = database.getRandomFeed();
							strStck = new LinkedList<String>();
							if (tmpFeed != null) strStck.add(tmpFeed.getFeedSourceUrl().toString());
							backStack.put(appWidgetIds[ii], strStck);
						}
						else {
							String lastUrl = strStck.pollLast();
							if (lastUrl == null) {
								tmpFeed = database.getRandomFeed();
								strStck = new LinkedList<String>();
								if (tmpFeed != null) strStck.add(tmpFeed.getFeedSourceUrl().toString());
								backStack.put(appWidgetIds[ii], strStck);
							}
							else {
								// The top of the stack is normally the feed on screen, so it is
								// discarded and the entry below it is used. For example, with
								// history [A, B, C] while C is shown, C and then B are polled, B
								// is displayed, and [A] remains.
								if (lastUrl.equals(curFeedUrl)) {
									lastUrl = strStck.pollLast();
									if (lastUrl == null) {
										tmpFeed = database.getRandomFeed();
										strStck = new LinkedList<String>();
										if (tmpFeed != null) strStck.add(tmpFeed.getFeedSourceUrl().toString());
										backStack.put(appWidgetIds[ii], strStck);
									}
									else {
										final List<OfflineFeed> fdz = database.getOfflineFeedsListByUrl(lastUrl);
										if (fdz == null || fdz.isEmpty()) {
											tmpFeed = database.getRandomFeed();
											strStck = new LinkedList<String>();
											if (tmpFeed != null) strStck.add(tmpFeed.getFeedSourceUrl().toString());
											backStack.put(appWidgetIds[ii], strStck);
										}
										else {
											// The first stored item for that URL is used.
											tmpFeed = fdz.get(0);
										}
									}
								}
								else {
									final List<OfflineFeed> fdz = database.getOfflineFeedsListByUrl(lastUrl);
									if (fdz == null || fdz.isEmpty()) {
										tmpFeed = database.getRandomFeed();
										strStck = new LinkedList<String>();
										if (tmpFeed != null) strStck.add(tmpFeed.getFeedSourceUrl().toString());
										backStack.put(appWidgetIds[ii], strStck);
									}
									else {
										tmpFeed = fdz.get(0);
									}
								}
								
							}
						}
					
					}
					else {
						// Forward step: a new random feed is appended to the history, and the
						// oldest entries are dropped so that at most 10 URLs are kept.
						tmpFeed = database.getRandomFeed();
						
						LinkedList<String> strStck = backStack.get(appWidgetIds[ii]);
						if (strStck == null || strStck.isEmpty()) {
							strStck = new LinkedList<String>();
						}
						
						if (tmpFeed != null) strStck.addLast(tmpFeed.getFeedSourceUrl().toString());
						
						while (strStck.size() > 10) {
							strStck.removeFirst();
						}
						
						backStack.put(appWidgetIds[ii], strStck);
					}
					
		
					// A feed whose category cannot be found is treated like a missing feed, and
					// that widget shows the "no news" view.
					if (tmpFeed != null) {
						final NewsSource tmpTheme = database.getNewsSourceByCatId(tmpFeed.getCatId());
						if (tmpTheme != null) {
							rndFeed.add(tmpFeed);
							rndTheme.add(tmpTheme);
						}
						else {
							rndFeed.add(null);
							rndTheme.add(null);
						}
					}
					else {
						rndFeed.add(null);
						rndTheme.add(null);
					}
				}
				database.close();
			} 
			catch (Exception e) {
				if (database != null) database.close();
				return;
			}
		}


		final WdgtStyle widgetStyle = WdgtStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME,  
				context.getApplicationContext()));

		final boolean bwPics = Prefs.readBoolean(Pref.BW_PICS, context.getApplicationContext());
		final boolean pics = Prefs.readBoolean(Pref.LOAD_IMAGES, context.getApplicationContext());
		
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		final String strOpacity = mPrefs.getString(Pref.WIDGET_OPACITY.getValue(), "100%");
		// Drops the last character of the stored text, so "80%" gives 80 and the default "100%"
		// gives 100; the value must be digits followed by one suffix character.
		final int widgetOpacity = Integer.valueOf(strOpacity.substring(0, strOpacity.length()-1));
		

		final int curWdgtLayout;
		// For the custom style, the layout also depends on whether the user chose light text.
		if (widgetStyle == WdgtStyle.CUSTOM) {
			final boolean whiteText = "Light".equals(Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR,  
				context.getApplicationContext()));
			curWdgtLayout = WdgtStyle.CUSTOM.getLayoutId2(widgetOpacity, whiteText);
		}
		else {
			curWdgtLayout = widgetStyle.getLayoutId2(widgetOpacity, false);
		}

		
		for (int i = 0; i < cnt; ++i) {
			final boolean news;
			if (rndFeed.get(i) == null || rndTheme.get(i) == null) {
				news = false;
			}
			else {
				news = true;
			}
			

			final int appWidgetId = appWidgetIds[i];
		

			/**
			 * bg click (only in case has not news)
			 */
			Intent mainScr = new Intent(context, StartupActivity.class);
			mainScr.putExtra("updateWidget", true);
			// The widget ID is used as the request code so that each widget gets its own
			// PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras.
			PendingIntent mainScreenIntent =  PendingIntent.getActivity(context, appWidgetId, mainScr, PendingIntent.FLAG_UPDATE_CURRENT);
			final RemoteViews widget = new RemoteViews(context.getPackageName(), curWdgtLayout);
			widget.setOnClickPendingIntent(R.id.has_not_news_id, mainScreenIntent);
			
			/**
			 * Set lines amount of the header for current widget
			 */
			widget.setInt(R.id.id_news_header, "setMaxLines", 3);
			// The header is fixed at exactly three lines; setting max, min and lines together
			// keeps its height the same for short titles.
			widget.setInt(R.id.id_news_header, "setMinLines", 3);
			widget.setInt(R.id.id_news_header, "setLines", 3);




			/**
			 * Has not news part
			 */
			if (!news) {
				widget.setViewVisibility(R.id.has_not_news_id, View.VISIBLE);
				widget.setViewVisibility(R.id.has_news_id, View.GONE);
			}
			else {



				final Intent newsScr;
				/**
				 *  Goto this news intent section 
				 */
				if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, context.getApplicationContext())) {
					newsScr = getBrowserIntent(rndFeed.get(i).getFeedSourceUrl());
				}
				else {
					newsScr = new Intent(context, NewsReadActivity.class);
					newsScr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newsScr.putExtra("url", rndFeed.get(i).getFeedSourceUrl().toString());
					// Items whose URL does not start with the news.google.com prefix count as
					// custom feeds. They pass their feed text as the offline text, while other
					// items pass the full offline text and add the feed text as a second extra.
					final boolean fromCustomFeed = rndFeed.get(i).getFeedSourceUrl() != null && !rndFeed.get(i).getFeedSourceUrl().toString().startsWith("https://news.google.com"); 
					newsScr.putExtra("customFeed", fromCustomFeed);
					newsScr.putExtra("offileTxt", fromCustomFeed ? 
							rndFeed.get(i).getFeedText() : rndFeed.get(i).getFullOfflineTxt());
					if (!fromCustomFeed) newsScr.putExtra("offileTxt2", rndFeed.get(i).getFeedText());
					newsScr.putExtra("title", rndFeed.get(i).getParsedTitle());
					newsScr.putExtra("catName", rndTheme.get(i).getTxtCatName());
					newsScr.putExtra("imgUrl", Strings.extractImgUrlFromDesc(rndFeed.get(i).getFeedText(), false));
					newsScr.putExtra("updateWidget", true);
				}
				
				
				PendingIntent newsScreenIntent =  PendingIntent.getActivity(context, appWidgetId, newsScr, PendingIntent.FLAG_UPDATE_CURRENT);
				widget.setOnClickPendingIntent(R.id.has_news_id, newsScreenIntent);
				widget.setViewVisibility(R.id.has_not_news_id, View.GONE);
				widget.setViewVisibility(R.id.has_news_id, View.VISIBLE);


				widget.setTextViewText(R.id.id_news_theme, rndTheme.get(i).getTxtCatName());
				// The age is in milliseconds and is shown in the largest fitting unit. For
				// example, 2,700,000 ms is under one hour and shows 45 minutes, while 90,000,000
				// ms is 25 hours and shows 1 day.
				final long diffTime = System.currentTimeMillis() - rndFeed.get(i).getOriginalFeedTime().getTime(); 
				if (diffTime < 1 * 60 * 60 * 1000l) {
					widget.setTextViewText(R.id.id_news_time_ago, String.format(
							context.getResources().getString(Strings.getResIdByNum(Calendar.MINUTE, diffTime/60/1000l)),
							Long.valueOf(diffTime/60/1000l).toString()));
				}
				else if (diffTime < 24 * 60 * 60 * 1000l) {
					widget.setTextViewText(R.id.id_news_time_ago, String.format(
							context.getResources().getString(Strings.getResIdByNum(Calendar.HOUR_OF_DAY, diffTime/60/60/1000l)),
							Long.valueOf(diffTime/60/60/1000l).toString()));
				}
				else {
					widget.setTextViewText(R.id.id_news_time_ago, String.format(
							context.getResources().getString(Strings.getResIdByNum(Calendar.DAY_OF_YEAR, diffTime/24/60/60/1000l)),
							Long.valueOf(diffTime/24/60/60/1000l).toString()));
				}
				String parsedTitle = rndFeed.get(i).getParsedTitle();
				if (parsedTitle == null) parsedTitle = "";
				widget.setTextViewText(R.id.id_news_header, parsedTitle);


				String fullTxt;
				if (rndFeed.get(i).getFeedText() != null) {

					fullTxt = rndFeed.get(i).getFeedText();
					// Renaming <img to <ggg makes Html.fromHtml see an unknown tag, which it
					// drops, instead of an image.
					fullTxt = IMG_TAG.matcher(fullTxt).replaceAll("<ggg");




					/**
					 *  If contains full text
					 */
					int firstBIdx = fullTxt.indexOf("</b>");
					// When the text has two bold blocks and a "...", only the part after the
					// second </b> up to and including the last "..." is kept. For example,
					// "<b>A</b> x <b>B</b> body..." becomes " body...".
					if (firstBIdx != -1) {
						final int secondBIdx = fullTxt.indexOf("</b>", firstBIdx + 5);
						if (secondBIdx != -1) {
							final int threeDotsIdx = fullTxt.lastIndexOf("...");
							if (threeDotsIdx != -1) {
								final int len = fullTxt.length(); 
								// The bounds checks keep substring from running with an empty or
								// reversed range; otherwise the text is left as it was.
								if (secondBIdx + 4 < len && threeDotsIdx + 3 <= len && secondBIdx + 4 < threeDotsIdx + 3) { 
									fullTxt = fullTxt.substring(secondBIdx + 4, threeDotsIdx + 3);
								}
							}
						} 
					}





					/**
					 * Need to cut off and leave only the text. Need to cut off <a 
					 */
					boolean doAgain = true;
					// Each pass removes one link together with its text. An unclosed "<a " cuts
					// off everything from it to the end, and a stray "</a>" drops everything
					// before it; the loop stops once neither is found.
					while (doAgain) {
						doAgain = false;
						final int ttlIdx = fullTxt.indexOf("<a ");
						final int ttlIdx2 = fullTxt.indexOf("</a>", ttlIdx + 3);
						if (ttlIdx != -1 && ttlIdx2 != -1) {
							fullTxt = fullTxt.substring(0, ttlIdx) + fullTxt.substring(ttlIdx2 + 4);
							doAgain = true;
						}
						else if (ttlIdx != -1 && ttlIdx2 == -1) {
							fullTxt = fullTxt.substring(0, ttlIdx);
							doAgain = true;
						}
						else if (ttlIdx == -1 && ttlIdx2 != -1) {
							fullTxt = fullTxt.substring(ttlIdx2 + 4);
							doAgain = true;
						}
					}

					/**
					 * Cut off the tail from <nobr and the head up to the font/bold block
					 */
					int ttlIdx = fullTxt.indexOf("<nobr");
					if (ttlIdx != -1) {
						fullTxt = fullTxt.substring(0, ttlIdx);
					}
					ttlIdx = fullTxt.indexOf("</font></b></font><br />");
					if (ttlIdx != -1) {
						// 24 is the length of the marker string, so the text starts right after
						// it.
						fullTxt = fullTxt.substring(ttlIdx + 24);
					}




					/**
					 * Leave the text w/o html tags
					 */
					final String displayTxt = NEWLINE.matcher(Html.fromHtml(BR_TAG.matcher(fullTxt).replaceAll("")).toString()).replaceAll(" ").trim();

					// The body is cut to at most 512 characters, and ".." is always added, even to
					// short text.
					widget.setTextViewText(R.id.id_news_header_xlarge, new StringBuilder()
							.append((displayTxt.length() > 512) ? displayTxt.substring(0, 512) : displayTxt ) // widget news txt cut off
							.append("..").toString());
					/**
					 * Dont show widget separator on keyguard
					 */
					final boolean isKeyGuard = isKeyGuard(appWidgetManager, appWidgetId); 
					// The separator is hidden on the lock screen. When there is no feed text, the
					// separator is made invisible but still keeps its space.
					widget.setViewVisibility(R.id.h_seporator, isKeyGuard ? View.GONE : View.VISIBLE);

					if (isKeyGuard) {
						// On the lock screen, the body gets 4 lines on large or extra-large
						// screens and 2 lines otherwise.
						final int dMask = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
						final boolean superSize = dMask == Configuration.SCREENLAYOUT_SIZE_LARGE || dMask == Configuration.SCREENLAYOUT_SIZE_XLARGE;
						if (superSize) {
							widget.setInt(R.id.id_news_header_xlarge, "setMaxLines", 4);
							widget.setInt(R.id.id_news_header_xlarge, "setMinLines", 4);
							widget.setInt(R.id.id_news_header_xlarge, "setLines", 4);
						}
						else {
							widget.setInt(R.id.id_news_header_xlarge, "setMaxLines", 2);
							widget.setInt(R.id.id_news_header_xlarge, "setMinLines", 2);
							widget.setInt(R.id.id_news_header_xlarge, "setLines", 2);

						}
					}
				}
				else {
					widget.setViewVisibility(R.id.h_seporator, View.INVISIBLE);
				}

				if (pics) {
					if (rndFeed.get(i).getFeedPicPath() != null) { 
						final byte[] bytes = OfflineLoader.loadFileAsBytes(rndFeed.get(i).getFeedPicPath());
						// If the picture file cannot be read or decoded, the stored picture path
						// is cleared on the item and a placeholder drawable is shown.
						if (bytes == null) {
							rndFeed.get(i).clearFeedPicPath();
							widget.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
							widget.setViewVisibility(R.id.news_pic, View.VISIBLE);
						}
						else {
							final BitmapFactory.Options opts = new BitmapFactory.Options();
							opts.inPurgeable = true;
							opts.inInputShareable = true;
							Bitmap cBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
							if (cBmp == null) {
								rndFeed.get(i).clearFeedPicPath();
								widget.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
								widget.setViewVisibility(R.id.news_pic, View.VISIBLE);
							}
							else {
								widget.setImageViewBitmap(R.id.news_pic, cBmp);
								widget.setViewVisibility(R.id.news_pic, View.VISIBLE);
							}
						}
					}
					else { 
						widget.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
						widget.setViewVisibility(R.id.news_pic, View.VISIBLE);
					}
				}
				else {
					widget.setViewVisibility(R.id.news_pic, View.GONE);
				}
			

			
				/**
				 * On custom style set background pic
				 */
				if (widgetStyle == WdgtStyle.CUSTOM) {
					// The custom background bitmap is redrawn on every update from the saved hue,
					// lightness and opacity, using a size derived from the display density.
					final int hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, context);
					final int light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, context);
					
					widget.setImageViewBitmap(R.id.custom_bg_wdgt, 
							Painter.adjustWidgetBackground(
									context, 
									StartupWizard.hueConvert(hue),
									StartupWizard.lightConvert(light),
									widgetOpacity,
									getWdgtWidth(context),
									getWdgtHeight(context)));
				}

			

				/**
				 * Image click
				 */
				final Intent widgetUpdateIntent = new Intent(context, WidgetUpdater.class);
				widgetUpdateIntent.setAction(UPDATE_NEWS_WIDGET2);
				// Clicking the picture sends the refresh action to WidgetUpdater.
				// FLAG_CANCEL_CURRENT together with the per-widget request code replaces that
				// widget's earlier PendingIntent.
				PendingIntent refreshIntent =  PendingIntent.getBroadcast(context,  appWidgetId, widgetUpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				widget.setOnClickPendingIntent(R.id.news_pic, refreshIntent);
				
				
				
				final Intent widgetBackIntent = new Intent(context, NewsWidget2.class);
				widgetBackIntent.setAction(UPDATE_NEWS_WIDGET_BK2);
				// The URL of the item now shown is sent with the back request, so the next
				// onReceive can recognise it at the top of the history and skip it.
				widgetBackIntent.putExtra("curFeedId", rndFeed.get(i).getFeedSourceUrl().toString());
				PendingIntent bkKeyIntent =  PendingIntent.getBroadcast(context,  appWidgetId, widgetBackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				widget.setOnClickPendingIntent(R.id.back_key, bkKeyIntent);
			}
		
			// Both the "no news" view and the full view are pushed with the same call.
			if (appWidgetManager != null)
				appWidgetManager.updateAppWidget(appWidgetId, widget);
		}

		// The next automatic update is scheduled after each successful pass; the failure path
		// above returns before reaching this line.
		Scheduler.scheduleWidgetUpdate(context);
		
	}


	@Override
	public void onEnabled(Context context) {

		Log.d("AI_NEWS", "First widget installed.. Autoupdate started in background for every 15secs.");
		// The first widget placed starts the periodic widget updates and an hourly background news
		// load.
		Scheduler.scheduleWidgetUpdate(context);
		Scheduler.scheduleNewsLoad(context, false, false, AlarmManager.INTERVAL_HOUR);

		
		super.onEnabled(context);
	}


	@Override
	public void onDisabled(Context context) {
		Log.d("AI_NEWS", "Last widget removed..");
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d("AI_NEWS", "onDeleted()");
		super.onDeleted(context, appWidgetIds);
	}



	private Intent getBrowserIntent(final URL url) {
		// Opens the feed URL with ACTION_VIEW. The flag clears this activity from the task when
		// the task is reset, for example when the user relaunches the app from the launcher.
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET); 
		return browserIntent;
	}



	/**
	 * Keyguard widget category is available since API 17
	 */
	private boolean isKeyGuard(final AppWidgetManager appWidgetManager, int appWidgetId) {
		// Returns false below API 17, when the manager is null, or when the ID is negative;
		// otherwise it reads the host category from the widget options.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 
				&& appWidgetManager != null
				&& appWidgetId >= 0
				&& (appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1)) == 
				AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD; 
	}

	
	private int getWdgtWidth(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The width is 384 dp converted to pixels; for example, a density of 2.0 gives 768 px.
        return (int) (384 * dm.density);
	}
	private int getWdgtHeight(Context ctx) {
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The height is 224 dp converted to pixels; for example, a density of 2.0 gives 448 px.
        return (int) (224 * dm.density);
	}
}
