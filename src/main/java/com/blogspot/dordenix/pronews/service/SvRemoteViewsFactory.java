/*
 * Supplies the rows of a stack-style home-screen widget from offline news feeds kept in the local
 * database. reInitData, run from onCreate and onDataSetChanged, rereads the widget preferences:
 * text colour, opacity, theme and picture loading. It then loads sources and feeds while holding a
 * lock on the NewsDatabase class, sorts the feeds and pairs each feed with the first source that
 * shares its category id. getViewAt reads that shared state to build each row's background, click
 * extras, title and optional picture, and onDestroy empties and drops the lists and map.
 */
package com.blogspot.dordenix.pronews.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.StartupWizard;
import com.blogspot.dordenix.pronews.commons.Painter;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.WdgtStyle;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("ResourceType")
class SvRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context ctx;
    private List<OfflineFeed> feeds = null;
    /**
     * Keys are the very feed objects held in feeds, so getViewAt finds a pairing by looking up
     * feeds.get(position); feeds without a source sharing their category id have no entry.
     */
    private Map<OfflineFeed, NewsSource> sourceMap = null;
    private List<NewsSource> nss = null;
    boolean bwPics = false;
    boolean pics = true;
    boolean txtLight = false;
    WdgtStyle style = null;
    int bgId = 0;
    Bitmap cusWgtBg = null;
    int widgetOpacity = 100;
    /**
     * Row layout resource ids from UICommons; getViewAt picks entry position % 2, so at least two
     * entries are expected, and entry 0 also selects the background resource.
     */
    private int[] layoutId;

    @SuppressWarnings({"WrongConstant", "deprecation"})
    public SvRemoteViewsFactory(final Context ctx) {
        // The preference reading below is repeated in reInitData, so any change to how a
        // preference is read has to be made in both places.
        App.getRootDir(ctx);
        this.ctx = ctx;
        // Only the exact string "Light" gives light text; a null or any other stored value gives
        // dark text.
        this.txtLight = "Light".equals(Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR,
                this.ctx.getApplicationContext()));
        this.layoutId = UICommons.getStackWgtItemId(this.ctx, this.txtLight);
        final SharedPreferences defPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.ctx.getApplicationContext());
        final String strOpacity = defPrefs.getString(Pref.WIDGET_OPACITY.getValue(), "100%");
        // Drops the last character and parses the rest, so "75%" gives 75; a value that is not
        // digits plus one trailing character makes the parse throw.
        this.widgetOpacity = Integer.valueOf(strOpacity.substring(0, strOpacity.length() - 1));
        this.bgId = UICommons.getStackWgtBgResourceId(this.layoutId[0], this.widgetOpacity);
        this.style = WdgtStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME,
                this.ctx.getApplicationContext()));
        // The bitmap is built only for the custom theme; the other themes use the bgId resource in
        // getViewAt.
        if (this.style == WdgtStyle.CUSTOM) {
            final int hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, this.ctx);
            final int light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, this.ctx);
            this.cusWgtBg = Painter.adjustWidgetBackground(ctx,
                    StartupWizard.hueConvert(hue),
                    StartupWizard.lightConvert(light),
                    this.widgetOpacity,
                    this.getWdgtWidth(ctx),
                    this.getWdgtHeight(ctx));
        }
    }

    @Override
    public void onCreate() {
        this.reInitData();
    }

    @Override
    public void onDestroy() {
        // Lists and map are emptied and set to null, which getCount and getViewAt then treat as no
        // data.
        if (this.feeds != null) {
            this.feeds.clear();
            this.feeds = null;
        }
        if (this.nss != null) {
            this.nss.clear();
            this.nss = null;
        }
        if (this.sourceMap != null) {
            this.sourceMap.clear();
            this.sourceMap = null;
        }
    }

    @Override
    public int getCount() {
        // Zero rows until reInitData has loaded feeds, or after onDestroy.
        return this.feeds == null ? 0 : this.feeds.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Even and odd positions alternate between the first two layouts.
        final int viewIdx = position % 2;
        RemoteViews rv;
        // A position outside the loaded feeds still yields a row in the chosen layout, but with no
        // title, picture or click intent.
        if (this.feeds != null && this.feeds.size() > position) {
            final OfflineFeed currentFeed = this.feeds.get(position);
            NewsSource currentSource;
            // sourceMap is non-null here because reInitData assigns it before feeds, and onDestroy
            // nulls both together.
            if (this.sourceMap.get(currentFeed) == null) {
                // fallback source for feeds without a matching category
                currentSource = new NewsSource(346772L,
                        this.ctx.getString(R.string.usr_tab_name),
                        null, true, true, 0, FeedType.RSS, null);
            } else {
                currentSource = this.sourceMap.get(currentFeed);
            }
            rv = new RemoteViews(this.ctx.getPackageName(), this.layoutId[viewIdx]);
            if (this.style == WdgtStyle.CUSTOM) {
                rv.setImageViewBitmap(R.id.custom_bg_wdgt, this.cusWgtBg);
            } else {
                // Non-custom themes set the opacity-specific background resource on the row
                // through its setBackgroundResource setter.
                rv.setInt(R.id.has_news_id, "setBackgroundResource", this.bgId);
            }
            final Intent newsScr = new Intent();
            final Bundle extrazz = new Bundle();
            // In browser mode only the url is sent; otherwise the extras carry the article text,
            // title, category and image so it can be shown without a network fetch.
            if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, this.ctx.getApplicationContext())) {
                extrazz.putString("url", currentFeed.getFeedSourceUrl() == null ? null : currentFeed.getFeedSourceUrl().toString());
            } else {
                extrazz.putString("url", currentFeed.getFeedSourceUrl() == null ? null : currentFeed.getFeedSourceUrl().toString());
                final boolean isCustom;
                // A null url or one starting with the Google News prefix counts as not custom; for
                // those, offileTxt gets the full offline text and offileTxt2 the feed text.
                if (currentFeed.getFeedSourceUrl() != null &&
                        !currentFeed.getFeedSourceUrl().toString().startsWith("https://news.google.com")) {
                    isCustom = true;
                } else {
                    isCustom = false;
                }
                extrazz.putBoolean("customFeed", isCustom);
                extrazz.putString("offileTxt", (isCustom ? currentFeed.getFeedText() :
                        currentFeed.getFullOfflineTxt()));
                if (!isCustom) {
                    extrazz.putString("offileTxt2", currentFeed.getFeedText());
                }
                extrazz.putString("title", currentFeed.getParsedTitle());
                extrazz.putString("catName", currentSource.getTxtCatName());
                extrazz.putString("imgUrl", Strings.extractImgUrlFromDesc(currentFeed.getFeedText(), false));
                extrazz.putBoolean("updateWidget", true);
            }
            newsScr.putExtras(extrazz);
            // The fill-in intent is merged with the collection's pending intent template when the
            // row is tapped.
            rv.setOnClickFillInIntent(R.id.has_news_id, newsScr);
            String pTtl = currentFeed.getParsedTitle();
            // A null title becomes dots followed by spaces, and a title under 25 characters gets
            // spaces appended, so "Short" becomes its five letters plus the padding.
            if (pTtl == null) {
                pTtl = "...                                                          ";
            }
            if (pTtl.length() < 25) {
                pTtl += "                             ";
            }
            rv.setTextViewText(R.id.id_news_theme, pTtl);
            // pics comes from the LOAD_IMAGES preference read in reInitData.
            if (this.pics) {
                if (currentFeed.getFeedPicPath() != null) {
                    // An unreadable file clears the path on the in-memory feed, so later calls on
                    // this row take the no-picture branch without touching the file again.
                    final byte[] bytes = OfflineLoader.loadFileAsBytes(currentFeed.getFeedPicPath());
                    if (bytes == null) {
                        currentFeed.clearFeedPicPath();
                        rv.setViewVisibility(R.id.news_pic, View.GONE);
                    } else {
                        final BitmapFactory.Options opts = new BitmapFactory.Options();
                        // Both options are deprecated and ignored by newer Android releases.
                        opts.inPurgeable = true;
                        opts.inInputShareable = true;
                        final Bitmap cBmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
                        // decodeByteArray returns null for bytes it cannot decode; the row is then
                        // handled like a missing file.
                        if (cBmp == null) {
                            currentFeed.clearFeedPicPath();
                            rv.setViewVisibility(R.id.news_pic, View.GONE);
                        } else {
                            rv.setImageViewBitmap(R.id.news_pic, cBmp);
                            rv.setViewVisibility(R.id.news_pic, View.VISIBLE);
                        }
                    }
                } else {
                    rv.setViewVisibility(R.id.news_pic, View.GONE);
                }
            } else {
                rv.setViewVisibility(R.id.news_pic, View.GONE);
            }
        } else {
            rv = new RemoteViews(this.ctx.getPackageName(), this.layoutId[viewIdx]);
        }
        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Must be at least the number of distinct layouts getViewAt returns, here the entries
        // chosen by position % 2.
        return 10;
    }

    @Override
    public long getItemId(int position) {
        // The feed id serves as the row id, which hasStableIds relies on; -1 is returned when no
        // feeds are loaded.
        return this.feeds != null && this.feeds.size() >= 1 ? this.feeds.get(position).getFeedId() : -1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Runs when the widget's data is marked changed and rebuilds all preferences and data.
        this.reInitData();
    }

    @SuppressWarnings({"WrongConstant", "deprecation"})
    private void reInitData() {
        this.bwPics = Prefs.readBoolean(Pref.BW_PICS, this.ctx.getApplicationContext());
        this.pics = Prefs.readBoolean(Pref.LOAD_IMAGES, this.ctx.getApplicationContext());
        this.txtLight = "Light".equals(Prefs.readString(Pref.CUSTOM_WDGT_TEXT_CLR,
                this.ctx.getApplicationContext()));
        this.layoutId = UICommons.getStackWgtItemId(this.ctx, this.txtLight);
        final SharedPreferences defPrefs = PreferenceManager
                .getDefaultSharedPreferences(this.ctx.getApplicationContext());
        final String strOpacity = defPrefs.getString(Pref.WIDGET_OPACITY.getValue(), "100%");
        this.widgetOpacity = Integer.valueOf(strOpacity.substring(0, strOpacity.length() - 1));
        this.bgId = UICommons.getStackWgtBgResourceId(this.layoutId[0], this.widgetOpacity);
        this.style = WdgtStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME,
                this.ctx.getApplicationContext()));
        if (this.style == WdgtStyle.CUSTOM) {
            final int hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, this.ctx);
            final int light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, this.ctx);
            this.cusWgtBg = Painter.adjustWidgetBackground(this.ctx,
                    StartupWizard.hueConvert(hue),
                    StartupWizard.lightConvert(light),
                    this.widgetOpacity,
                    this.getWdgtWidth(this.ctx),
                    this.getWdgtHeight(this.ctx));
        }
        // The old collections are emptied before being replaced by freshly loaded ones.
        if (this.sourceMap != null) {
            this.sourceMap.clear();
        }
        if (this.feeds != null) {
            this.feeds.clear();
        }
        if (this.nss != null) {
            this.nss.clear();
        }
        this.sourceMap = new HashMap<OfflineFeed, NewsSource>();
        // Locking on the class keeps this load from overlapping with other code that synchronizes
        // on NewsDatabase.class.
        synchronized (NewsDatabase.class) {
            final NewsDatabase database = new NewsDatabase(null, this.ctx);
            this.nss = database.getAllNewsList(false);
            this.feeds = database.getOfflineFeedsList(true);
            if (this.feeds != null) {
                // compare uses srl2 against srl1, so the order is descending: counters 3 and 7 put
                // the 7 feed first.
                Collections.sort(this.feeds, new Comparator<OfflineFeed>() {
                    @Override
                    public int compare(OfflineFeed srl1, OfflineFeed srl2) {
                        return srl2.getPlusOneCounerForComparator().compareTo(srl1.getPlusOneCounerForComparator());
                    }
                });
            }
            // Each feed is matched to the first source with an equal category id, costing feeds
            // times sources comparisons; unmatched feeds get the fallback source in getViewAt.
            if (this.feeds != null && this.nss != null) {
                for (OfflineFeed feed : this.feeds) {
                    for (NewsSource ns : this.nss) {
                        if (ns.getCatId().equals(feed.getCatId())) {
                            this.sourceMap.put(feed, ns);
                            break;
                        }
                    }
                }
            }
            // The database is closed while the lock is still held, before another locked caller
            // can open it.
            database.close();
        }
    }

    /**
     * 384 dp converted to pixels, e.g. 768 at density 2.0.
     */
    private int getWdgtWidth(final Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return (int) (384 * dm.density);
    }

    /**
     * 112 dp converted to pixels, e.g. 224 at density 2.0.
     */
    private int getWdgtHeight(final Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return (int) (112 * dm.density);
    }
}
