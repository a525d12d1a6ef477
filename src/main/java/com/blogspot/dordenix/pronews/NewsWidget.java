/*
 * Fills each home-screen news widget with a story from the local news database, plus an optional
 * weather line, and sets what each tap does. `onReceive` catches this app's own broadcasts,
 * records whether the back key was pressed and which feed URL was on screen, then calls `onUpdate`
 * for every widget of this provider. `onUpdate` works in two passes. First, while holding a lock
 * on `NewsDatabase`, it picks a feed, its category and a weather item for each widget, and updates
 * the per-widget history in the static `backStack`. Then it reads the display preferences, builds
 * a `RemoteViews` per widget, pushes it, and schedules the next update.
 */
package com.blogspot.dordenix.pronews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.blogspot.dordenix.pronews.commons.Images;
import com.blogspot.dordenix.pronews.commons.Painter;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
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

/**
 * The fields `goBack` and `curFeedUrl` are set only in `onReceive` and read in `onUpdate`. When
 * `onUpdate` runs for a framework update action, they keep their defaults of false and null, so
 * every widget gets a new random feed.
 */
public final class NewsWidget extends AppWidgetProvider {

    /**
     * Both actions share this prefix, so the `startsWith` test in `onReceive` accepts either one,
     * and the equality test then tells the back action apart.
     */
    final public static String   UPDATE_NEWS_WIDGET       = "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET";
    final public static String   UPDATE_NEWS_WIDGET_BK    = "com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET_BK";
    /**
     * Maps each widget id to the feed source URLs it has shown, oldest first and newest last. The
     * forward path caps each list at 10 entries. The map is static and held only in memory, so the
     * history outlives a single provider instance but not the process.
     */
    final static Map<Integer, LinkedList<String>> backStack    = new HashMap<Integer, LinkedList<String>>();

    boolean                    goBack           = false;
    String                     curFeedUrl       = null;

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        super.onReceive(ctx, intent);

        String action = intent.getAction();

        if (action != null && action.startsWith(UPDATE_NEWS_WIDGET)) {
            goBack = action.equalsIgnoreCase(UPDATE_NEWS_WIDGET_BK);
            // This is the URL of the story shown when the back key was tapped, put there at the
            // back-key intent below. It is null when the broadcast carries no such extra.
            curFeedUrl = intent.getStringExtra("curFeedId");
            AppWidgetManager mWidgetManager = AppWidgetManager.getInstance(ctx);
            // Every widget of this provider is refreshed, not only the one that was tapped.
            int[] mWidgetIds = mWidgetManager.getAppWidgetIds(new ComponentName(ctx, getClass()));
            if (mWidgetIds != null && mWidgetIds.length > 0) {
                onUpdate(ctx, mWidgetManager, mWidgetIds);
            }
        }
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mWidgetManager, int[] mWidgetIds)
    {
        super.onUpdate(ctx, mWidgetManager, mWidgetIds);

        if (mWidgetIds == null || mWidgetIds.length == 0) {
            return;
        }

        int wdgtIdsLen = mWidgetIds.length;
        
        List<NewsSource> rndTheme = new ArrayList<NewsSource>(wdgtIdsLen);
        List<OfflineFeed> rndFeed = new ArrayList<OfflineFeed>(wdgtIdsLen);
        List<WeatherItem> rndWeather = new ArrayList<WeatherItem>(wdgtIdsLen);
        
        boolean disableWeatherSet = Prefs.readBoolean(Pref.DISABLE_WEATHER, ctx);
        
        // The class-level lock serialises this database work with any other code that locks on
        // `NewsDatabase.class`. If an exception is thrown, the method returns before any view is
        // built, so neither `updateAppWidget` nor the rescheduling at the end runs. The `finally`
        // block still closes the database.
        synchronized (NewsDatabase.class) {
            NewsDatabase mNewsDatabase = null;
            try {
                mNewsDatabase = new NewsDatabase(null, ctx);
                for (int i = 0; i < wdgtIdsLen; i++) {
                    OfflineFeed tmpFeed = null;
                    // Back navigation pops URLs from the end of the stack. Example: the stack is
                    // [A,B,C] and C is on screen. The first poll returns C, which equals
                    // `curFeedUrl`, so it is skipped. The second poll returns B, B is loaded, and
                    // the stack is left as [A]. Tapping back again with B on screen loads A and
                    // empties the stack. A further tap then finds an empty stack and starts over
                    // with a random feed.
                    if (goBack) {
                        LinkedList<String> backList = backStack.get(mWidgetIds[i]);
                        if (backList == null || backList.isEmpty()) {
                            tmpFeed = mNewsDatabase.getRandomFeed();
                            backList = new LinkedList<String>();
                            if (tmpFeed != null) {
                                backList.add(tmpFeed.getFeedSourceUrl().toString());
                            }
                            backStack.put(mWidgetIds[i], backList);
                        } else {
                            // `pollLast` removes the entry as it reads it, so a URL that is loaded
                            // from here is no longer on the stack.
                            String tmpUrl = backList.pollLast();
                            if (tmpUrl == null) {
                                tmpFeed = mNewsDatabase.getRandomFeed();
                                backList = new LinkedList<String>();
                                if (tmpFeed != null) {
                                    backList.add(tmpFeed.getFeedSourceUrl().toString());
                                }
                                backStack.put(mWidgetIds[i], backList);
                            } else {
                                // The top entry is usually the story on screen, so it is dropped
                                // and the one below it is used.
                                if (tmpUrl.equals(curFeedUrl)) {
                                    tmpUrl = backList.pollLast();
                                    if (tmpUrl == null) {
                                        tmpFeed = mNewsDatabase.getRandomFeed();
                                        backList = new LinkedList<String>();
                                        if (tmpFeed != null) {
                                            backList.add(tmpFeed.getFeedSourceUrl().toString());
                                        }
                                        backStack.put(mWidgetIds[i], backList);
                                    } else {
                                        // The stored URL may no longer match any feed in the
                                        // database. In that case the history is replaced by a
                                        // fresh random feed.
                                        List<OfflineFeed> tmpFeedList = mNewsDatabase.getOfflineFeedsListByUrl(tmpUrl);
                                        if (tmpFeedList == null || tmpFeedList.isEmpty()) {
                                            tmpFeed = mNewsDatabase.getRandomFeed();
                                            backList = new LinkedList<String>();
                                            if (tmpFeed != null) {
                                                backList.add(tmpFeed.getFeedSourceUrl().toString());
                                            }
                                            backStack.put(mWidgetIds[i], backList);
                                        } else {
                                            tmpFeed = tmpFeedList.get(0);
                                        }
                                    }
                                } else {
                                    List<OfflineFeed> tmpFeedList = mNewsDatabase.getOfflineFeedsListByUrl(tmpUrl);
                                    if (tmpFeedList == null || tmpFeedList.isEmpty()) {
                                        tmpFeed = mNewsDatabase.getRandomFeed();
                                        backList = new LinkedList<String>();
                                        if (tmpFeed != null) {
                                            backList.add(tmpFeed.getFeedSourceUrl().toString());
                                        }
                                        backStack.put(mWidgetIds[i], backList);
                                    } else {
                                        tmpFeed = tmpFeedList.get(0);
                                    }
                                }
                            }
                        }
                    } else {
                        // Moving forward always takes a random feed and appends its URL. Example:
                        // a list of 10 plus the new URL is 11 entries, so one `removeFirst` brings
                        // it back to 10, dropping the oldest.
                        tmpFeed = mNewsDatabase.getRandomFeed();
                        LinkedList<String> backList = backStack.get(mWidgetIds[i]);
                        if (backList == null || backList.isEmpty()) {
                            backList = new LinkedList<String>();
                        }
                        if (tmpFeed != null) {
                            backList.addLast(tmpFeed.getFeedSourceUrl().toString());
                        }
                        while(backList.size() > 10) {
                            backList.removeFirst(); //remove too many elements
                        }
                        backStack.put(mWidgetIds[i], backList);
                    }
                    
                    // Each loop pass adds exactly one entry to each of the three lists, so index i
                    // always matches `mWidgetIds[i]`. A feed whose category is not found is stored
                    // as null in both lists, which later selects the no-news view.
                    if(tmpFeed != null) {
                        NewsSource tmpTheme = mNewsDatabase.getNewsSourceByCatId(tmpFeed.getCatId());
                        if(tmpTheme != null) {
                            rndFeed.add(tmpFeed);
                            rndTheme.add(tmpTheme);
                        } else {
                            rndFeed.add(null);
                            rndTheme.add(null);
                        }
                    } else {
                        rndFeed.add(null);
                        rndTheme.add(null);
                    }
                    
                    // The weather is picked at random per widget, and it is null when weather is
                    // disabled.
                    rndWeather.add(disableWeatherSet ? null : mNewsDatabase.getRandomWeather());
                }
            } catch (Exception e) {
                // Widgets are left untouched when the feeds could not be read
                return;
            } finally {
                if (mNewsDatabase != null) {
                    mNewsDatabase.close();
                }
            }
        }

        WdgtStyle wdgtTheme = WdgtStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME, ctx.getApplicationContext()));

        boolean bwPics = Prefs.readBoolean(Pref.BW_PICS, ctx.getApplicationContext());
        boolean loadImages = Prefs.readBoolean(Pref.LOAD_IMAGES, ctx.getApplicationContext());

        String widgetOpacityS = PreferenceManager
                .getDefaultSharedPreferences(ctx.getApplicationContext())
                .getString(Pref.WIDGET_OPACITY.getValue(), "100%");

        // The opacity is stored as text ending in a percent sign, and the last character is cut
        // off. For example, "85%" becomes 85, and the default "100%" becomes 100.
        int widgetOpacity = Integer.valueOf(widgetOpacityS.substring(0, widgetOpacityS.length() - 1));

        int widgetLayout;
        if (wdgtTheme == WdgtStyle.CUSTOM) {
            // Only the custom style looks at the text-colour setting. The value "Light" picks the
            // light-text variant of the layout.
            boolean lightText = "Light".equals(Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR, ctx.getApplicationContext()));
            widgetLayout = WdgtStyle.CUSTOM.getLayoutId(widgetOpacity, lightText);
        } else {
            widgetLayout = wdgtTheme.getLayoutId(widgetOpacity, false);
        }

        for (int i = 0; i < wdgtIdsLen; i++) {
            
            // The feed and the theme are set to null together above, so either check alone would
            // give the same result.
            boolean hasNoNews = true;
            if(rndFeed.get(i) != null && rndTheme.get(i) != null) {
                hasNoNews = false;
            }
            
            boolean hasWeather = false;
            if(!disableWeatherSet && rndWeather.get(i) != null) {
                hasWeather = true;
            }
            
            int wdgtId = mWidgetIds[i];

            Intent mainScr = new Intent(ctx, StartupActivity.class);
            mainScr.putExtra("updateWidget", true);
            // Using the widget id as the request code keeps one `PendingIntent` per widget, since
            // extras are not part of `PendingIntent` identity. `FLAG_UPDATE_CURRENT` replaces the
            // stored extras on each update.
            PendingIntent pendingMainScr = PendingIntent.getActivity(ctx, wdgtId, mainScr,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews wdgtView = new RemoteViews(ctx.getPackageName(), widgetLayout);
            wdgtView.setOnClickPendingIntent(R.id.has_not_news_id, pendingMainScr);
            
            // Weather is shown only when there is news. The headline is then held to 2 lines to
            // make room, and it goes back to 3 when the weather is hidden.
            if(hasWeather && !hasNoNews) {
                wdgtView.setViewVisibility(R.id.weather_layout, View.VISIBLE);
                wdgtView.setInt(R.id.id_news_header, "setMaxLines", 2);
                wdgtView.setInt(R.id.id_news_header, "setMinLines", 2);
                wdgtView.setInt(R.id.id_news_header, "setLines", 2);
                
                // The weather line needs temperature, condition and place together. If any one of
                // them is null, the weather block is hidden.
                if(rndWeather.get(i).getNowTemp() != null && rndWeather.get(i).getNowCondition() != null 
                        && rndWeather.get(i).getPlaceFullName() != null) {
                    wdgtView.setViewVisibility(R.id.weather_text, View.VISIBLE);
                    // A "+" is added unless the temperature already starts with "-". For example,
                    // "5" becomes "+5" and "-3" stays "-3".
                    wdgtView.setTextViewText(R.id.weather_text, (rndWeather.get(i).getNowTemp().startsWith("-") ? rndWeather.get(i).getNowTemp() : "+" + rndWeather.get(i).getNowTemp()) + ", " + 
                            rndWeather.get(i).getNowCondition() + " - " + rndWeather.get(i).getPlaceFullName());

                    if (rndWeather.get(i).getFeedPic() == null) {
                        wdgtView.setViewVisibility(R.id.weather_image, View.INVISIBLE);
                    } else {
                        wdgtView.setViewVisibility(R.id.weather_image, View.VISIBLE);

                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inPurgeable = true;
                        opt.inInputShareable = true;

                        // The weather picture is decoded from bytes held on the weather item. If
                        // the decode or the rounding returns null, the image view is left visible
                        // without a new bitmap.
                        Bitmap weatherBitmap = BitmapFactory.decodeByteArray(rndWeather.get(i).getFeedPic(), 0, rndWeather.get(i).getFeedPic().length, opt);
                        if (weatherBitmap != null) {
                            weatherBitmap = Images.getRoundedCornerBitmap2(weatherBitmap, 24, 48);
                            if (weatherBitmap != null) {
                                wdgtView.setImageViewBitmap(R.id.weather_image, weatherBitmap);
                            }
                        }
                    }
                } else {
                    wdgtView.setViewVisibility(R.id.weather_layout, View.GONE);
                    wdgtView.setInt(R.id.id_news_header, "setMaxLines", 3);
                    wdgtView.setInt(R.id.id_news_header, "setMinLines", 3);
                    wdgtView.setInt(R.id.id_news_header, "setLines", 3);
                }
            } else if(hasNoNews) {
                wdgtView.setViewVisibility(R.id.weather_layout, View.GONE);
            } else {
                wdgtView.setViewVisibility(R.id.weather_layout, View.GONE);
                wdgtView.setInt(R.id.id_news_header, "setMaxLines", 3);
                wdgtView.setInt(R.id.id_news_header, "setMinLines", 3);
                wdgtView.setInt(R.id.id_news_header, "setLines", 3);
            }
            

            if (hasNoNews) {
                wdgtView.setViewVisibility(R.id.has_not_news_id, View.VISIBLE);
                wdgtView.setViewVisibility(R.id.has_news_id, View.GONE);
            } else {

                Intent newsScr = null;
                // With the browser option on, a tap opens the feed's URL directly. Otherwise it
                // opens `NewsReadActivity` with the story data in extras.
                if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, ctx.getApplicationContext())) {
                    newsScr = getBrowserIntent(rndFeed.get(i).getFeedSourceUrl());
                } else {

                    newsScr = new Intent(ctx, NewsReadActivity.class);
                    newsScr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    newsScr.putExtra("url", rndFeed.get(i).getFeedSourceUrl().toString());
                    // A feed counts as custom unless its URL starts with the Google News address.
                    // Custom feeds pass their feed text as `offileTxt`. Other feeds pass their
                    // full offline text there and add the feed text as `offileTxt2`.
                    boolean isCustom = rndFeed.get(i).getFeedSourceUrl() == null
                            || rndFeed.get(i).getFeedSourceUrl().toString().startsWith("https://news.google.com") ? false
                            : true;
                    newsScr.putExtra("customFeed", isCustom);
                    newsScr.putExtra("offileTxt", (isCustom) ? rndFeed.get(i).getFeedText() : rndFeed.get(i).getFullOfflineTxt());
                    if(!isCustom) {
                        newsScr.putExtra("offileTxt2", rndFeed.get(i).getFeedText());
                    }
                    newsScr.putExtra("title", rndFeed.get(i).getParsedTitle());
                    newsScr.putExtra("catName", rndTheme.get(i).getTxtCatName());
                    newsScr.putExtra("imgUrl", Strings.extractImgUrlFromDesc(rndFeed.get(i).getFeedText(), false));
                    newsScr.putExtra("updateWidget", true);
                }
                
                // The request code is the same widget id used for the no-news intent. The target
                // activities differ, so the two pending intents stay separate.
                PendingIntent pendingNewsscr = PendingIntent.getActivity(ctx, wdgtId, newsScr,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                wdgtView.setOnClickPendingIntent(R.id.has_news_id, pendingNewsscr);
                wdgtView.setViewVisibility(R.id.has_not_news_id, View.GONE);
                wdgtView.setViewVisibility(R.id.has_news_id, View.VISIBLE);
                wdgtView.setTextViewText(R.id.id_news_theme, rndTheme.get(i).getTxtCatName());
                
                // The age picks the unit. Under one hour it shows minutes, under one day hours,
                // otherwise days. Example: 90 minutes is 5,400,000 ms, which is at least
                // 3,600,000, so hours are used and the count is 1. Each branch picks a string
                // resource by unit and count, then formats the count into it.
                long timeAge = System.currentTimeMillis() - rndFeed.get(i).getOriginalFeedTime().getTime();
                if (timeAge < 60 * 60 * 1000L) {
                    wdgtView.setTextViewText(R.id.id_news_time_ago,
                            String.format(ctx.getResources().getString(Strings.getResIdByNum(
                                    Calendar.MINUTE, timeAge / 60 / 1000L)),
                                    Long.valueOf(timeAge / 60 / 1000L).toString()));
                } else if (timeAge < 24 * 60 * 60 * 1000L) {
                    wdgtView.setTextViewText(R.id.id_news_time_ago,
                            String.format(ctx.getResources().getString(Strings.getResIdByNum(
                                    Calendar.HOUR_OF_DAY, timeAge / 60 / 60 / 1000L)),
                                    Long.valueOf(timeAge / 60 / 60 / 1000L).toString()));
                } else {
                    wdgtView.setTextViewText(R.id.id_news_time_ago,
                            String.format(ctx.getResources().getString(Strings.getResIdByNum(
                                    Calendar.DAY_OF_YEAR, timeAge / 24 / 60 / 60 / 1000L)),
                                    Long.valueOf(timeAge / 24 / 60 / 60 / 1000L).toString()));
                }

                
                // A null title becomes an empty string so the header text is always replaced.
                String mTxt = rndFeed.get(i).getParsedTitle();
                if (mTxt == null) {
                    mTxt = "";
                }

                wdgtView.setTextViewText(R.id.id_news_header, mTxt);

                // If the picture file cannot be read or its bytes do not decode, the picture path
                // is cleared on this feed object and the placeholder picture is shown instead.
                // When images are off, the picture view is removed from the layout.
                if (loadImages) {
                    if (rndFeed.get(i).getFeedPicPath() != null) {
                        byte[] bitmBts = OfflineLoader.loadFileAsBytes(rndFeed.get(i).getFeedPicPath());

                        if (bitmBts == null) {
                            // File removed
                            rndFeed.get(i).clearFeedPicPath();
                            wdgtView.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
                            wdgtView.setViewVisibility(R.id.news_pic, View.VISIBLE);
                        } else {
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inPurgeable = true;
                            opt.inInputShareable = true;

                            Bitmap pic = BitmapFactory.decodeByteArray(bitmBts, 0, bitmBts.length, opt);

                            if (pic == null) {
                                // Bad image
                                rndFeed.get(i).clearFeedPicPath();
                                wdgtView.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
                                wdgtView.setViewVisibility(R.id.news_pic, View.VISIBLE);
                            } else {
                                wdgtView.setImageViewBitmap(R.id.news_pic, pic);
                                wdgtView.setViewVisibility(R.id.news_pic, View.VISIBLE);
                            }
                        }
                    } else {
                        // No pic
                        wdgtView.setImageViewResource(R.id.news_pic, UICommons.getDroidPicResId(bwPics, false));
                        wdgtView.setViewVisibility(R.id.news_pic, View.VISIBLE);
                    }
                } else {
                    wdgtView.setViewVisibility(R.id.news_pic, View.GONE);
                }

                // The custom background is drawn as a bitmap of 384×112 dp converted to pixels. It
                // uses the hue and lightness settings after conversion by `StartupWizard`, along
                // with the same opacity used to choose the layout.
                if (wdgtTheme == WdgtStyle.CUSTOM) {
                    int customBgHue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, ctx);
                    int customBgLight = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, ctx);

                    wdgtView.setImageViewBitmap(R.id.custom_bg_wdgt, Painter.adjustWidgetBackground(ctx,
                            StartupWizard.hueConvert(customBgHue), StartupWizard.lightConvert(customBgLight),
                            widgetOpacity, getWdgtWidth(ctx), getWdgtHeight(ctx)));
                }

                // Tapping the picture sends the forward-update action to `WidgetUpdater`, not to
                // this provider. `FLAG_CANCEL_CURRENT` replaces any earlier pending intent for
                // this widget.
                Intent intent = new Intent(ctx, WidgetUpdater.class);
                intent.setAction(UPDATE_NEWS_WIDGET);
                
                PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, wdgtId, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                wdgtView.setOnClickPendingIntent(R.id.news_pic, pendingIntent);
                
                // The back key broadcasts to this provider with the URL now on screen. `onReceive`
                // reads that URL as `curFeedUrl` so the back stack can skip over it.
                Intent bkIntent = new Intent(ctx, getClass());
                bkIntent.setAction(UPDATE_NEWS_WIDGET_BK);
                bkIntent.putExtra("curFeedId", rndFeed.get(i).getFeedSourceUrl().toString());
                
                PendingIntent bkPendingIntent = PendingIntent.getBroadcast(ctx, wdgtId, bkIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                wdgtView.setOnClickPendingIntent(R.id.back_key, bkPendingIntent);
            }

            // The views are pushed only when a manager is present, but the loop still builds views
            // for every id.
            if (mWidgetManager != null) {
                mWidgetManager.updateAppWidget(wdgtId, wdgtView);
            }
        }

        // Each completed pass schedules the next one, which keeps the widgets cycling.
        Scheduler.scheduleWidgetUpdate(ctx);
    }

    @Override
    public void onEnabled(Context ctx)
    {
        Log.d("AI_NEWS", "First widget installed.. Autoupdate started in background for every 15secs.");

        Scheduler.scheduleWidgetUpdate(ctx);
        // When the first widget is added, both the widget update and an hourly news load are
        // scheduled.
        Scheduler.scheduleNewsLoad(ctx, false, false, AlarmManager.INTERVAL_HOUR);

        super.onEnabled(ctx);
    }

    @Override
    public void onDisabled(Context ctx)
    {
        // Only logs and calls the base class. Entries in `backStack` are left as they are.
        Log.d("AI_NEWS", "Last widget removed..");

        super.onDisabled(ctx);
    }

    @Override
    public void onDeleted(Context ctx, int[] appWidgetIds)
    {
        // Only logs and calls the base class.
        Log.d("AI_NEWS", "onDeleted()");

        super.onDeleted(ctx, appWidgetIds);
    }

    private Intent getBrowserIntent(URL src)
    {
        // Builds a view intent for the feed's URL. The flag lets the opened activity be cleared
        // from the task when the task is reset.
        Intent bIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(src.toString()));
        bIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return bIntent;
    }

    private int getWdgtWidth(Context ctx)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // 384 dp is converted to pixels using the screen density. For example, a density of 2.0
        // gives 768 px.
        return (int) (384 * dm.density);
    }

    private int getWdgtHeight(Context ctx)
    {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // 112 dp is converted the same way. For example, a density of 2.0 gives 224 px.
        return (int) (112 * dm.density);
    }
}
