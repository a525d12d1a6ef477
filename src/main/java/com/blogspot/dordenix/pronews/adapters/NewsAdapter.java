/*
 * Binds OfflineFeed items to list rows, choosing a row layout from the saved UI theme and
 * image-invert preference and reusing each row's child views through a ViewHolder kept as the view
 * tag. For a feed not yet prepared, getView starts a low-priority thread that runs prepareItem to
 * compute the relative-time text, cached title, source and date strings and to warm the picture
 * cache, marks the feed inited, then posts initItem back to the UI thread. initItem copies those
 * cached strings into the row and loads the picture through App.lvCache. Because rows are
 * recycled, both paths compare the feed id with the holder's feedId before touching views, so a
 * row reused for another item is left alone.
 */
package com.blogspot.dordenix.pronews.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.MainScreen;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.io.cache.LVCache;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.util.Calendar;
import java.util.List;

public final class NewsAdapter extends ArrayAdapter<OfflineFeed> {
    /**
     * The same list handed to the ArrayAdapter superclass; getView reads rows from it by position.
     */
    private final List<OfflineFeed> items;
    /**
     * Kept as an Activity so background work can post back through runOnUiThread and reach the App
     * and MainScreen.
     */
    final Activity ctx;
    private final LayoutInflater inflater;
    /**
     * Set once here; it decides whether prepareItem builds the plus-one text and whether initItem
     * shows the plus-one views.
     */
    final boolean userEnabled;

    /**
     * Row layout chosen once in the constructor and used for every inflated row, so a theme change
     * only takes effect in a new adapter.
     */
    private final int uiLayoutId;
    final boolean bwPics;
    /**
     * When false, prepareItem skips the picture warm-up and initItem collapses the picture view;
     * side mode also skips pictures.
     */
    final boolean pics;

    /**
     * Row modes derived from the layout id passed to the constructor; isRssSearch and isSide strip
     * the row down in initItem.
     */
    final boolean isRssSearch, isUsrTab;
    final boolean isSide;
    private final boolean invertImages;

    /**
     * Gates the star click handler and, when false, makes initItem remove all user-part views from
     * the row.
     */
    private boolean isMainScreen = true;

    public NewsAdapter(Activity activity, int layoutId, List<OfflineFeed> itemz) {
        super(activity, layoutId, itemz);

        // layoutId only selects a mode here; getView never inflates it, it inflates uiLayoutId
        // picked from the theme below.
        this.isRssSearch = (layoutId == 482311);
        this.isSide = (layoutId == 777888);
        this.isUsrTab = ((layoutId - 1000) == 346772);

        items = itemz;
        ctx = activity;

        userEnabled = false;
        // Side mode also sets this flag, so the hiding in side rows comes from initItem's own
        // isSide branch rather than the !isMainScreen one.
        isMainScreen = ctx instanceof MainScreen || isSide;

        final String curUiName = Prefs.readString(Pref.UI_THEME, activity.getApplicationContext());
        UIStyle uiTheme = UIStyle.fromValue(curUiName);

        inflater = (LayoutInflater) this.ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        invertImages = Prefs.readBoolean(Pref.INVERT_IMAGES, activity.getApplicationContext());
        // Each theme has two row layouts, the "2" variants being used when images are inverted;
        // any theme other than the three listed falls back to news_item or news_item2. Example:
        // NEWSPAPER with inversion on gives newspaper_item2.
        if (invertImages) {
            uiLayoutId = uiTheme == UIStyle.CLASSIC_BLACK ? R.layout.news_item_black2 :
                    uiTheme == UIStyle.ANDROID_ICS ? R.layout.news_item_ics2 :
                            uiTheme == UIStyle.NEWSPAPER ? R.layout.newspaper_item2 : R.layout.news_item2;
        } else {
            uiLayoutId = uiTheme == UIStyle.CLASSIC_BLACK ? R.layout.news_item_black :
                    uiTheme == UIStyle.ANDROID_ICS ? R.layout.news_item_ics :
                            uiTheme == UIStyle.NEWSPAPER ? R.layout.newspaper_item : R.layout.news_item;
        }

        bwPics = Prefs.readBoolean(Pref.BW_PICS, activity.getApplicationContext());
        pics = Prefs.readBoolean(Pref.LOAD_IMAGES, activity.getApplicationContext());
    }

    /**
     * Child views are looked up only when a row is inflated; a recycled convertView brings its
     * holder back through the tag.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newsItemLayout = convertView;
        ViewHolder viewHolder;

        if (newsItemLayout == null) {
            // The parent is passed so the XML layout params are resolved, but attachToRoot is
            // false because the ListView attaches the row itself.
            newsItemLayout = this.inflater.inflate(uiLayoutId, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.newsTimeAgo = (TextView) newsItemLayout.findViewById(R.id.id_news_time_ago);
            viewHolder.newsTitle = (TextView) newsItemLayout.findViewById(R.id.id_news_header);
            // Kept as a plain View; initItem null-checks it before casting, so a layout without
            // id_news_header_sub still binds.
            viewHolder.newsSubTitle = newsItemLayout.findViewById(R.id.id_news_header_sub);
            viewHolder.newsSource = (TextView) newsItemLayout.findViewById(R.id.id_news_source);
            viewHolder.newsRealTime = (TextView) newsItemLayout.findViewById(R.id.id_news_real_time);

            viewHolder.newsPic = (ImageView) newsItemLayout.findViewById(R.id.news_pic);

            //user part:
            viewHolder.rateStarPic = (ImageView) newsItemLayout.findViewById(R.id.rate_star);
            viewHolder.readedPic = (ImageView) newsItemLayout.findViewById(R.id.readed_check);
            viewHolder.readedTxt = (TextView) newsItemLayout.findViewById(R.id.readed_txt);

            viewHolder.plusOneTxt = (TextView) newsItemLayout.findViewById(R.id.potxt);
            viewHolder.poPic = (ImageView) newsItemLayout.findViewById(R.id.pobtn);

            newsItemLayout.setTag(viewHolder);

            // The row draws nothing itself, only its children, so its own onDraw is skipped.
            newsItemLayout.setWillNotDraw(true);
            newsItemLayout.setDrawingCacheBackgroundColor(Color.WHITE);
        } else {
            viewHolder = (ViewHolder) newsItemLayout.getTag();
        }

        // A null entry skips binding, so a recycled row keeps showing whatever it last held.
        final OfflineFeed feed = this.items.get(position);

        if (feed != null) {
            // prepare view data :
            viewHolder.feedId = feed.getFeedId();

            // Final copy so the anonymous Runnables can capture it; the feedId written into the
            // holder just above is what they compare against.
            final ViewHolder itemHolder = viewHolder;

            // Search rows and feeds already up to date bind at once on the UI thread; all others
            // are prepared on a worker thread first.
            if (!(isRssSearch || feed.isUpToDate())) {
                // prepare in background, then bind on the UI thread if the view still shows this feed
                new Thread(new Runnable() {
                    public void run() {
                        // Lowest priority so preparation yields to UI drawing and scrolling.
                        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                        // Skips the work entirely if the row was rebound to another feed before
                        // the thread got to run.
                        if (feed.getFeedId().equals(itemHolder.feedId)) {
                            // prepareItem is static synchronized, so preparations from many rows
                            // run one at a time on the class lock; pictures are warmed only
                            // outside side mode with loading enabled.
                            prepareItem(feed, userEnabled, ctx, !isSide && pics);
                            // Marked even if the row has moved on, since the computed strings now
                            // live on the feed itself.
                            feed.setInited();

                            // Checked again because preparation can take long enough for the row
                            // to be recycled in the meantime.
                            if (feed.getFeedId().equals(itemHolder.feedId))
                                ctx.runOnUiThread(new Runnable() {
                                    public void run() {
                                        // initItem repeats the id check on the UI thread, covering
                                        // a rebind between posting and running.
                                        initItem(feed, itemHolder);
                                    }
                                });
                        }
                    }
                }).start();


            } else {
                initItem(feed, itemHolder);
            }
        }
        return newsItemLayout;
    }

    /**
     * Child views of one row, looked up once at inflation and reused for every feed the row later
     * shows.
     */
    public static class ViewHolder {
        TextView newsTimeAgo = null;
        TextView newsTitle = null;
        View newsSubTitle = null;
        TextView newsSource = null;
        TextView newsRealTime = null;
        ImageView newsPic = null;

        ImageView rateStarPic = null;
        ImageView readedPic = null;
        ImageView poPic = null;
        TextView readedTxt = null;
        TextView plusOneTxt = null;
        /**
         * Written on the UI thread when a row is rebound and read by worker threads and cache
         * callbacks; volatile makes the latest id visible to them.
         */
        volatile Long feedId = null;
    }

    /**
     * Fills the feed's cached display strings so initItem can bind them without computing on the
     * UI thread. Static and synchronized on NewsAdapter.class, so only one call runs at a time
     * across all adapters.
     */
    public static synchronized void prepareItem(final OfflineFeed feed, boolean userEnabled, final Context ctx, boolean pics) {
        if (userEnabled) {
            final long poCount = feed.getPlusOneCouner();

            // The shown count adds one for the user's own vote, e.g. a counter of 4 with
            // isUserPlusOne true gives "5".
            feed.plusOneTxtC = String.valueOf(poCount + (feed.isUserPlusOne() ? 1 : 0));
        }

        // Age in milliseconds, then truncated to whole minutes, hours or days. Example: 90 minutes
        // is 5,400,000 ms, under a day, so the hour branch formats 5,400,000 / 3,600,000 = 1. A
        // feed time in the future gives a negative age and falls into the minutes branch.
        final long diffTime = System.currentTimeMillis() - feed.getOriginalFeedTime().getTime();
        if (diffTime < DateUtils.HOUR_IN_MILLIS) {
            // Strings.getResIdByNum picks a format resource from the unit and the count, and the
            // same truncated count is formatted into it.
            feed.newsTimeAgoC = String.format(ctx.getResources().getString(Strings.getResIdByNum(Calendar.MINUTE, diffTime / 60 / 1000)),
                    Long.valueOf(diffTime / 60 / 1000).toString());
        } else if (diffTime < DateUtils.DAY_IN_MILLIS) {
            feed.newsTimeAgoC = String.format(ctx.getResources().getString(Strings.getResIdByNum(Calendar.HOUR_OF_DAY, diffTime / 60 / 60 / 1000)),
                    Long.valueOf(diffTime / 60 / 60 / 1000).toString());
        } else {
            feed.newsTimeAgoC = String.format(ctx.getResources().getString(Strings.getResIdByNum(Calendar.DAY_OF_YEAR, diffTime / 24 / 60 / 60 / 1000)),
                    Long.valueOf(diffTime / 24 / 60 / 60 / 1000).toString());
        }

        // Title, source and date strings are computed only while still null, so later calls reuse
        // them.
        if (feed.getCachedTitle() == null)
            feed.setCachedTitle(feed.getParsedTitle());

        if (feed.getCachedSource() == null) {
            feed.setCachedSource(feed.getParsedSource());

            // Falls back to the host of the feed's source URL when no source name could be parsed.
            if (feed.getCachedSource() == null && feed.getFeedSourceUrl() != null) {
                feed.setCachedSource(feed.getFeedSourceUrl().getHost());
            }
        }

        if (feed.getCachedFeedTime() == null)
            feed.setCachedFeedTime(Strings.formatDateMmDdHhMm(feed.getOriginalFeedTime()));

        // Only feeds with a picture file and no in-memory bitmap warm the cache; the empty ready
        // listener means nothing is bound here, and initItem requests the same key again when
        // binding.
        if (pics && feed.getFeedPicPath() != null) {
            Bitmap b = feed.getPicInMem();
            if (b == null) {
                // warm up the picture cache
                App.lvCache.findBmp(feed.getFeedId().toString(), 0, 0,
                        new LVCache.ItemGetCallback() {
                            @Override
                            public Bitmap getItemBmp(final String itemId, final int picWidth, final int picHeight) {
                                // A missing file, or bytes that do not decode, clear the picture
                                // path, so later calls and initItem treat the feed as having no
                                // picture.
                                byte[] potentialBmpData = OfflineLoader.loadFileAsBytes(feed.getFeedPicPath());
                                if (potentialBmpData == null) {
                                    feed.clearFeedPicPath();

                                } else {
                                    BitmapFactory.Options opt = new BitmapFactory.Options();
                                    // Purgeable decoding lets the system drop the pixels under
                                    // memory pressure and re-decode them from the shared byte
                                    // array.
                                    opt.inPurgeable = true;
                                    opt.inInputShareable = true;
                                    final Bitmap cBmp = BitmapFactory.decodeByteArray(potentialBmpData, 0, potentialBmpData.length, opt);
                                    if (cBmp != null) return cBmp;
                                    else feed.clearFeedPicPath();
                                }
                                return null;
                            }
                        }, new LVCache.OnItemReadyListener() {
                            @Override
                            public void onItemReady(final String itemId, final Bitmap result) {
                            }
                        });
            }
        }
    }

    /**
     * Binds a feed's cached strings and picture into a row on the UI thread and does nothing if
     * the holder now shows another feed. Visible views are set to shown or hidden on each bind,
     * because a recycled row keeps whatever state its last feed left.
     */
    void initItem(final OfflineFeed feed, final ViewHolder holder) {
        // to UI from cache:
        if (feed.getFeedId().equals(holder.feedId)) {
            // init from cache:

            if (!isRssSearch) {
                // Plus-one views become INVISIBLE rather than GONE, so they keep their space in
                // the row.
                if (userEnabled) {
                    holder.poPic.setVisibility(View.VISIBLE);
                    holder.plusOneTxt.setVisibility(View.VISIBLE);

                    holder.plusOneTxt.setText(feed.plusOneTxtC);
                } else {
                    holder.plusOneTxt.setVisibility(View.INVISIBLE);
                    holder.poPic.setVisibility(View.INVISIBLE);
                }

                if (feed.isFavorite()) {
                    holder.rateStarPic.setImageResource(R.drawable.ic_star);
                } else holder.rateStarPic.setImageResource(R.drawable.ic_star_off);

                if (feed.isReaded()) {
                    holder.readedPic.setVisibility(View.VISIBLE);
                    holder.readedTxt.setVisibility(View.VISIBLE);
                } else {
                    holder.readedPic.setVisibility(View.INVISIBLE);
                    holder.readedTxt.setVisibility(View.INVISIBLE);
                }

                // A new listener replaces the previous one on each bind, so a click acts on the
                // feed this row shows now.
                holder.rateStarPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Toggling works only in the main screen list; side rows and other hosts
                        // ignore the click.
                        if (!isMainScreen || isSide) return;

                        if (feed.isFavorite()) {
                            holder.rateStarPic.setImageResource(R.drawable.ic_star_off);
                            feed.setFavorite(false);
                        } else {
                            // A feed without an id cannot be starred or saved; unstarring still
                            // updates the icon and flag.
                            if (feed.getFeedId() != null) {
                                holder.rateStarPic.setImageResource(R.drawable.ic_star);
                                feed.setFavorite(true);
                            }
                        }

                        if (feed.getFeedId() != null) {
                            // persist the favorite flag off the UI thread
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                                    App app = (App) ctx.getApplication();
                                    // Database access is serialised on the NewsDatabase class
                                    // lock; the write runs in a transaction that ends even if
                                    // putOfflineFeed throws, and the database is closed
                                    // afterwards.
                                    synchronized (NewsDatabase.class) {
                                        final NewsDatabase db = app.getNewsDatabase();
                                        SQLiteDatabase dbase = db.getDatabase();
                                        dbase.beginTransaction();
                                        try {
                                            db.putOfflineFeed(feed);
                                            dbase.setTransactionSuccessful();
                                        } finally {
                                            dbase.endTransaction();
                                            db.close();
                                        }
                                    }
                                }
                            };

                            // The save runs on its own thread. The MainScreen cast that follows
                            // holds because the early return above leaves only hosts that are
                            // MainScreen.
                            Thread t = new Thread(r);
                            t.start();

                            ((MainScreen) ctx).refreshFavs();
                        }
                    }
                });

                // Relative time is bound only outside search mode; search rows hide this view
                // further down.
                holder.newsTimeAgo.setText(feed.newsTimeAgoC);


            }
            holder.newsTitle.setText(feed.getCachedTitle());

            // A feed without offline text overwrites a recycled row's old subtitle with a single
            // space.
            if (holder.newsSubTitle != null && feed.getFullOfflineTxt() != null) {
                ((TextView) holder.newsSubTitle).setText(feed.getFullOfflineTxt());
            } else if (holder.newsSubTitle != null) {
                ((TextView) holder.newsSubTitle).setText(" ");
            }

            holder.newsSource.setText(feed.getCachedSource());

            // Outside MainScreen the star, read marker and plus-one views are taken out of the
            // layout.
            if (!isMainScreen) {
                holder.poPic.setVisibility(View.GONE);
                holder.plusOneTxt.setVisibility(View.GONE);
                holder.rateStarPic.setVisibility(View.GONE);

                holder.readedPic.setVisibility(View.GONE);
                holder.readedTxt.setVisibility(View.GONE);
            }
            // Side rows also hide the star's parent and let its grandparent wrap its content,
            // leaving only title and source; this expects the star to sit two levels inside a
            // container that has layout params.
            if (isSide) {
                holder.poPic.setVisibility(View.GONE);
                holder.plusOneTxt.setVisibility(View.GONE);
                holder.rateStarPic.setVisibility(View.GONE);

                holder.readedPic.setVisibility(View.GONE);
                holder.readedTxt.setVisibility(View.GONE);

                holder.newsTimeAgo.setVisibility(View.GONE);

                final View star = (View) holder.rateStarPic.getParent();
                star.setVisibility(View.GONE);

                View parent = (View) (holder.rateStarPic.getParent().getParent());
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                parent.setLayoutParams(params);
            }

            // Search rows hide everything but title, source and subtitle; minLines of 1 lets short
            // titles and subtitles take a single line.
            if (isRssSearch) {
                holder.newsTitle.setMinLines(1);

                holder.poPic.setVisibility(View.GONE);
                holder.plusOneTxt.setVisibility(View.GONE);
                holder.rateStarPic.setVisibility(View.GONE);

                holder.readedPic.setVisibility(View.GONE);
                holder.readedTxt.setVisibility(View.GONE);

                holder.newsTimeAgo.setVisibility(View.GONE);

                holder.newsRealTime.setVisibility(View.GONE);
                holder.newsPic.setVisibility(View.GONE);

                final View star = (View) holder.rateStarPic.getParent();
                star.setVisibility(View.GONE);

                final View parent = (View) (holder.rateStarPic.getParent().getParent());
                final ViewGroup.LayoutParams params = parent.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                parent.setLayoutParams(params);

                if (holder.newsSubTitle != null) {
                    final ViewGroup.LayoutParams subParams = holder.newsSubTitle.getLayoutParams();
                    subParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                    holder.newsSubTitle.setLayoutParams(subParams);
                    ((TextView) holder.newsSubTitle).setMinLines(1);
                }
            } else {
                holder.newsRealTime.setText(feed.getCachedFeedTime());

                if (pics && !isSide) {
                    // No picture path, either never set or cleared after a failed load, collapses
                    // the picture view.
                    if (feed.getFeedPicPath() == null) {
                        holder.newsPic.setVisibility(View.GONE);
                    } else {
                        Bitmap b = feed.getPicInMem();
                        if (b == null) {
                            // INVISIBLE while loading keeps the picture's space in the row until
                            // the cache answers.
                            holder.newsPic.setVisibility(View.INVISIBLE);

                            // Keyed by feed id; on a cache miss the callback decodes the file
                            // exactly as in prepareItem.
                            App.lvCache.findBmp(feed.getFeedId().toString(), 0, 0,
                                    new LVCache.ItemGetCallback() {
                                        @Override
                                        public Bitmap getItemBmp(final String itemId, final int picWidth, final int picHeight) {
                                            byte[] potentialBmpData = OfflineLoader.loadFileAsBytes(feed.getFeedPicPath());
                                            if (potentialBmpData == null) {
                                                feed.clearFeedPicPath();

                                            } else {
                                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                                opt.inPurgeable = true;
                                                opt.inInputShareable = true;
                                                final Bitmap cBmp = BitmapFactory.decodeByteArray(potentialBmpData, 0, potentialBmpData.length, opt);
                                                if (cBmp != null) return cBmp;
                                                else feed.clearFeedPicPath();
                                            }
                                            return null;
                                        }
                                    }, new LVCache.OnItemReadyListener() {
                                        @Override
                                        public void onItemReady(final String itemId, final Bitmap result) {
                                            if (ctx != null) {

                                                ctx.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Binds only if this row still shows the requested
                                                        // feed; a null result, meaning the load failed,
                                                        // collapses the view.
                                                        if (ctx != null && itemId.equals(holder.feedId.toString())) {
                                                            if (result == null)
                                                                holder.newsPic.setVisibility(View.GONE);
                                                            else {
                                                                holder.newsPic.setImageBitmap(result);
                                                                holder.newsPic.setVisibility(View.VISIBLE);
                                                            }
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    });
                        } else {
                            // A bitmap already held in memory is bound directly without going
                            // through the cache.
                            holder.newsPic.setImageBitmap(b);
                            holder.newsPic.setVisibility(View.VISIBLE);
                        }
                    }
                } else holder.newsPic.setVisibility(View.GONE);
            }
        }
    }
}
