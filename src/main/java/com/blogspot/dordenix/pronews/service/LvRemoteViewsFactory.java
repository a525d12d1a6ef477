/*
 * Feeds rows to a home-screen collection widget in one of two modes. In settings mode it lists
 * news sources, so the user can pick a category. Otherwise it lists the cached offline feeds of
 * the widget's category. reInitData runs on onCreate and onDataSetChanged. It rereads preferences
 * and this widget's stored category, loads the sources and feeds from NewsDatabase under a
 * class-wide lock, and builds a map from each feed to its source. getCount, getViewAt and
 * getItemId then read those collections.
 */
package com.blogspot.dordenix.pronews.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LvRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context ctx;

    /**
     * Rows in news mode; null after onDestroy.
     */
    private List<OfflineFeed> feeds = null;
    /**
     * Maps each feed to the first source with the same category id; a feed with no matching source
     * has no entry here.
     */
    private Map<OfflineFeed, NewsSource> sourceMap = null;

    /**
     * Rows in settings mode: the "all news" entry first, then system sources, then the rest.
     */
    private List<NewsSource> nss = null;

    /**
     * True when the stored category id is negative.
     */
    private volatile boolean isSettings;
    boolean bwPics = false, pics = true;
    /**
     * Switches the plus-one counter views and the user-tab entry on and off; reInitData sets it to
     * false on every reload.
     */
    volatile boolean userEnabled = true;

    /**
     * Category shown by this widget: 346772 is the user tab, 346773 is all news, and negative
     * values select settings mode.
     */
    private long widgetCatId;
    private final int appWidgetId;

    /**
     * settings and catId are only initial values; onCreate rereads both from preferences.
     */
    public LvRemoteViewsFactory(final Context context, final boolean settings, final long catId, final int appWgtId) {
        super();
        ctx = context;
        isSettings = settings;
        widgetCatId = catId;
        appWidgetId = appWgtId;
    }

    @Override
    public void onCreate() {
        reInitData();
    }

    @Override
    public void onDestroy() {
        // Drops all collections, so getCount returns 0 from then on.
        if (feeds != null) {
            feeds.clear();
            feeds = null;
        }
        if (nss != null) {
            nss.clear();
            nss = null;
        }
        if (sourceMap != null) {
            sourceMap.clear();
            sourceMap = null;
        }
    }

    @Override
    public int getCount() {
        // Counts whichever list the current mode uses, and gives 0 while that list is null.
        int i = 0;
        if (isSettings) {
            if (nss != null) {
                i = nss.size();
            }
        } else {
            if (feeds != null) {
                i = feeds.size();
            }
        }
        return i;
    }

    private RemoteViews getSetViewAt(final int position) {
        final NewsSource currentSource = nss.get(position);
        final RemoteViews views = new RemoteViews(ctx.getPackageName(), UICommons.getScrollWgtItemSmallId(ctx
                .getApplicationContext()));
        Intent widgetUpdateIntent = new Intent();
        // The fill-in extra uses the same per-widget key that reinitData reads from preferences; a
        // source with no category id sends -1, which selects settings mode.
        widgetUpdateIntent.putExtra("widget_ex_cat_id" + appWidgetId,
                currentSource.getCatId() == null ? -1L : currentSource.getCatId().longValue());
        views.setOnClickFillInIntent(R.id.text1, widgetUpdateIntent);
        views.setTextViewText(R.id.text1, currentSource.getTxtCatName());
        return views;
    }

    @Override
    public RemoteViews getViewAt(final int position) {
        RemoteViews views = null;
        boolean isCustom;
        if (isSettings) {
            views = getSetViewAt(position);
        } else {
            // An empty list or an out-of-range position yields a blank item layout rather than an
            // exception.
            if (feeds == null || feeds.isEmpty() || position >= feeds.size()) {
                views = new RemoteViews(ctx.getPackageName(), UICommons.getScrollWgtItemBigId(ctx.getApplicationContext()));
            } else {
                final OfflineFeed currentFeed = feeds.get(position);
                NewsSource currentSource = null;
                // 346772 is the user tab id, 346773 the "all news" tab id
                if (widgetCatId == 346772L || sourceMap.get(currentFeed) == null) {
                    // A user-tab source made on the spot supplies the header name when the widget
                    // shows the user tab or when the feed has no mapped source.
                    currentSource = new NewsSource(346772L, ctx.getString(R.string.usr_tab_name),
                            null, true, true, 0, FeedType.RSS,
                            null);
                } else if (widgetCatId == 346773L) {
                    currentSource = new NewsSource(346773L, ctx.getString(R.string.all_news), null, true,
                            true, 0, FeedType.RSS, null);
                } else {
                    currentSource = sourceMap.get(currentFeed);
                }
                views = new RemoteViews(ctx.getPackageName(), UICommons.getScrollWgtItemBigId(ctx.getApplicationContext()));
                Intent newsScr = new Intent();
                Bundle extrazz = new Bundle();
                // When articles open in the browser, only the url is passed; otherwise extras for
                // the in-app reader follow.
                if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, ctx.getApplicationContext())) {
                    extrazz.putString("url", currentFeed.getFeedSourceUrl() == null ? null : currentFeed.getFeedSourceUrl().toString());
                } else {
                    extrazz.putString("url", currentFeed.getFeedSourceUrl() == null ? null : currentFeed.getFeedSourceUrl().toString());
                    // Any feed whose url does not start with the Google News address counts as
                    // custom. A custom feed passes its feed text as the offline text. Other feeds
                    // pass the full offline text, plus the feed text under a second key.
                    isCustom = (currentFeed.getFeedSourceUrl() != null &&
                            !currentFeed.getFeedSourceUrl().toString().startsWith("https://news.google.com")) ? true : false;
                    extrazz.putBoolean("customFeed", isCustom);
                    extrazz.putString("offileTxt", isCustom ? currentFeed.getFeedText() : currentFeed.getFullOfflineTxt());
                    if (!isCustom) {
                        extrazz.putString("offileTxt2", currentFeed.getFeedText());
                    }
                    extrazz.putString("title", currentFeed.getParsedTitle());
                    extrazz.putString("catName", currentSource.getTxtCatName());
                    extrazz.putString("imgUrl", Strings.extractImgUrlFromDesc(currentFeed.getFeedText(), false));
                    extrazz.putBoolean("updateWidget", true);
                }
                newsScr.putExtras(extrazz);
                views.setOnClickFillInIntent(R.id.has_news_id, newsScr);
                views.setTextViewText(R.id.id_news_header, currentSource.getTxtCatName());
                if (!pics) {
                    // With pictures off, the header gets 15 px of bottom padding; setViewPadding
                    // on RemoteViews needs Jelly Bean or later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        views.setViewPadding(R.id.id_news_header, 0, 0, 0, 15);
                    }
                }
                views.setTextViewText(R.id.id_news_real_time, Strings.formatDateMmDdHhMm(currentFeed.getOriginalFeedTime()));
                String pTtl = currentFeed.getParsedTitle();
                pTtl = pTtl == null ? "" : pTtl;
                views.setTextViewText(R.id.id_news_theme, pTtl);
                if (pics) {
                    if (currentFeed.getFeedPicPath() != null) {
                        final byte[] bytes = OfflineLoader.loadFileAsBytes(currentFeed.getFeedPicPath());
                        // A cached file that cannot be read clears the feed's stored picture path
                        // and hides the picture.
                        if (bytes == null) {
                            currentFeed.clearFeedPicPath();
                            views.setViewVisibility(R.id.news_pic, View.GONE);
                        } else {
                            final BitmapFactory.Options opts = new BitmapFactory.Options();
                            // Allows the decoder to purge the pixel memory and to share the input
                            // bytes instead of copying them.
                            opts.inPurgeable = true;
                            opts.inInputShareable = true;
                            final Bitmap cBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                            // Bytes that do not decode are handled like a missing file.
                            if (cBmp == null) {
                                currentFeed.clearFeedPicPath();
                                views.setViewVisibility(R.id.news_pic, View.GONE);
                            } else {
                                views.setImageViewBitmap(R.id.news_pic, cBmp);
                                views.setViewVisibility(R.id.news_pic, View.VISIBLE);
                            }
                        }
                    } else {
                        views.setViewVisibility(R.id.news_pic, View.GONE);
                    }
                } else {
                    views.setViewVisibility(R.id.news_pic, View.GONE);
                }
                if (userEnabled) {
                    views.setViewVisibility(R.id.potxt, View.VISIBLE);
                    views.setViewVisibility(R.id.pobtn, View.VISIBLE);
                    // A negative counter shows the "no wifi" text instead of a number.
                    if (currentFeed.getPlusOneCouner() < 0L) {
                        views.setTextViewText(R.id.potxt, ctx.getString(R.string.no_wifi));
                    } else {
                        views.setTextViewText(R.id.potxt, currentFeed.getPlusOneCouner().toString());
                    }
                } else {
                    views.setViewVisibility(R.id.potxt, View.GONE);
                    views.setViewVisibility(R.id.pobtn, View.GONE);
                }
                String pSrc = currentFeed.getParsedSource();
                pSrc = pSrc == null ? "" : pSrc;
                views.setTextViewText(R.id.id_news_source, pSrc);
            }
        }
        return views;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 15;
    }

    @Override
    public long getItemId(final int position) {
        // Settings rows use the category id and news rows the feed id, which keeps the stable ids
        // that hasStableIds promises.
        return isSettings ? nss.get(position).getCatId() : feeds.get(position).getFeedId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        reInitData();
    }

    /**
     * Reloads everything from preferences and the database; it runs on the factory's binder
     * thread, and the view methods read the collections it fills.
     */
    private void reInitData() {
        pics = Prefs.readBoolean(Pref.LOAD_IMAGES, ctx.getApplicationContext());
        bwPics = Prefs.readBoolean(Pref.BW_PICS, ctx.getApplicationContext());
        userEnabled = false;

        // -1234 marks a missing key and becomes -1, so an unconfigured widget opens in settings
        // mode.
        widgetCatId = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                .getLong("widget_ex_cat_id" + appWidgetId, -1234L);

        if (widgetCatId == -1234L) {
            widgetCatId = -1L;
        }
        isSettings = widgetCatId < 0;
        if (sourceMap != null) {
            sourceMap.clear();
        }
        if (feeds != null) {
            feeds.clear();
        }
        if (nss != null) {
            nss.clear();
        }
        sourceMap = new HashMap<OfflineFeed, NewsSource>();
        // The lock on NewsDatabase.class keeps this load from running at the same time as other
        // code that locks the same class; the database is closed before the lock is released.
        synchronized (NewsDatabase.class) {
            final NewsDatabase database = new NewsDatabase(null, ctx);
            nss = database.getAllNewsList(false);
            nss = getAllNewsSources(nss);
            final NewsSource usrTabz = new NewsSource(346773L, ctx.getString(R.string.all_news), null,
                    true, true, 0, FeedType.RSS, null);
            // The all-news entry goes to index 0; when userEnabled is set, the user tab is then
            // inserted before it.
            nss.add(0, usrTabz);
            if (userEnabled) {
                final NewsSource usrTab = new NewsSource(346772L, ctx.getString(R.string.usr_tab_name),
                        null, true, true, 0, FeedType.RSS,
                        null);
                nss.add(0, usrTab);
            }
            if (widgetCatId != 346772L && widgetCatId != 346773L) {
                // For a specific category, its feeds are sorted in OfflineFeed's natural order;
                // settings mode gets an empty list instead.
                feeds = !isSettings ? database.getOfflineFeedsList(widgetCatId) : new ArrayList<OfflineFeed>();
                if (feeds != null) {
                    Collections.sort(feeds);
                }
            } else {
                feeds = !isSettings ? database.getOfflineFeedsList(true) : new ArrayList<OfflineFeed>();
                if (widgetCatId == 346772L) {
                    if (userEnabled && feeds != null) {
                        // The arguments are swapped to sort by plus-one count in descending order,
                        // so the 30 most-voted feeds are kept.
                        Collections.sort(feeds, new Comparator<OfflineFeed>() {
                            @Override
                            public int compare(final OfflineFeed offlineFeed, final OfflineFeed offlineFeed1) {
                                return offlineFeed1.getPlusOneCounerForComparator().compareTo(
                                        offlineFeed.getPlusOneCounerForComparator());
                            }
                        });
                        //load only first 30
                        if (feeds.size() > 30) {
                            final List<OfflineFeed> tmp = new  ArrayList<OfflineFeed>(feeds.subList(0, 30));
                            feeds.clear();
                            feeds.addAll(tmp);
                        }
                    }
                }
                if (widgetCatId == 346773L) {
                    // All news keeps only the first 35 feeds, in the order the database returns
                    // them.
                    if (feeds != null && feeds.size() > 35) {
                        final List<OfflineFeed> tmp = new  ArrayList<OfflineFeed>(feeds.subList(0, 35));
                        feeds.clear();
                        feeds.addAll(tmp);
                    }
                }
            }
            if (feeds != null && nss != null) {
                // Links each feed to the first source that shares its category id; every feed is
                // checked against every source.
                for (final OfflineFeed feed : feeds) {
                    for (final NewsSource ns : nss) {
                        if (ns.getCatId().equals(feed.getCatId())) {
                            sourceMap.put(feed, ns);
                            break;
                        }
                    }
                }
            }
            database.close();
        }
    }

    /**
     * Puts system sources first and the rest after, each group in input order; for example [a
     * user, b system, c user] becomes [b, a, c].
     */
    List<NewsSource> getAllNewsSources(final List<NewsSource> tmp) {
        final List<NewsSource> rv = new ArrayList<NewsSource>();
        for (final NewsSource ttt : tmp) {
            if (ttt.getSystem()) {
                rv.add(ttt);
            }
        }
        for (final NewsSource ttt : tmp) {
            if (!ttt.getSystem()) {
                rv.add(ttt);
            }
        }
        return rv;
    }
}
