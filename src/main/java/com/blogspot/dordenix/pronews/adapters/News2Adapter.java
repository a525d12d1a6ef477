/*
 * Shows offline feeds as a grid inside a list, where each list position is one row of nCols cells,
 * so row counts and item lookups divide and multiply by the column count. getView reuses a row
 * view when its cell count still matches, and updateView binds every cell through initFeedView,
 * which sets text, marks and click handlers. setPicture takes a cached picture at once when there
 * is one; otherwise it asks LVCache to build one from image bytes on disk and applies the result
 * on the UI thread only if the cell still shows the same row and column. A placeholder bitmap is
 * shared by all instances and kept only while its size matches picSize.
 */
package com.blogspot.dordenix.pronews.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.MainScreen;
import com.blogspot.dordenix.pronews.NewsReadActivity;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.ContextMenuBuilder;
import com.blogspot.dordenix.pronews.commons.Images;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;
import com.blogspot.dordenix.pronews.io.cache.LVCache;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class News2Adapter extends ArrayAdapter<OfflineFeed> {
  public News2Adapter (Activity cnt, int textViewResourceId, List<OfflineFeed> objects, final NewsSource ns) {
    // The base class gets no objects; counts and lookups here read items instead, and only clear
    // and add also act on the base class list.
    super(cnt, textViewResourceId);
    curNs = ns;
    context = cnt;

    uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, context.getApplicationContext()));

    // Only the two classic themes round picture corners.
    roundCorners = (uiTheme==UIStyle.CLASSIC_WHITE) || (uiTheme==UIStyle.CLASSIC_BLACK);

    DisplayMetrics dm = context.getResources().getDisplayMetrics();

    nCols = Images.calculateLibColumns(cnt.getResources());

    // Five dp of list margin; at density 2 this is 10 px.
    int listMargins = Math.round(5 * cnt.getResources().getDisplayMetrics().density);

    picSize = Math.round(
      Images.calcLibColWidthPx(dm.widthPixels, listMargins, Math.round(4.5f * dm.density), context.getResources()));

    // The shared placeholder was scaled for the old picSize, so a size change drops it and the
    // next missing picture rebuilds it.
    if ((noPicBitmapSize != picSize)) {
      noPicBitmapSize = picSize;
      noPicBitmap = null;
    }

    items = objects;

    if (uiTheme == UIStyle.CLASSIC_WHITE) {
      plusOneColor = 0xFF003399;
      timeAgoColor = cnt.getResources().getColor(R.color.headerTextShadowColor);
    } else if (uiTheme==UIStyle.CLASSIC_BLACK) {
      plusOneColor = 0xFFDDDDDD;
      timeAgoColor = 0xFFAAAAAA;
    } else if (uiTheme==UIStyle.ANDROID_ICS) {
      plusOneColor = 0xFFAAAAAA;
      timeAgoColor = 0xFFAAAAAA;
    } else {
      plusOneColor = cnt.getResources().getColor(R.color.main_text_color_day);
      timeAgoColor = cnt.getResources().getColor(R.color.headerTextShadowColor);
    }

    bwPics = Prefs.readBoolean(Pref.BW_PICS, context.getApplicationContext());
  }

  @Override
  public int getCount() {
    // Rounds up so a partly filled last row still counts. For example, 7 items in 3 columns give
    // 7/3 = 2, and the remainder 1 adds a third row. An empty list gives 0. nCols must be above
    // zero.
    int count =  items.size()/nCols;
    if (items.size() % nCols > 0) {
      count++; 
    }
    return count;
  }

  @Override
  public OfflineFeed getItem(int position) {
    OfflineFeed item = null;
    // Returns the first feed of the row. For example, row 2 with 3 columns gives index 6. A row
    // past the end gives null.
    if (items.size()>nCols*position) {
      item = items.get(nCols*position);
    }
    return item;
  }

  @Override
  public long getItemId(int position) {
    // The id is the row position, not a feed id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    RowViewHolder rowViewHolder = null;

    // Cells are added only once, when the row is inflated, so a recycled view is reused only if
    // its holder has exactly nCols cells. A view with no tag, or one built for another column
    // count, is inflated anew.
    if ((convertView==null)||(convertView.getTag()==null)||
      ((RowViewHolder)convertView.getTag()).feeds.size() != nCols) {

      LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      convertView = inflater.inflate(R.layout.authors_item, parent, false);

      rowViewHolder = new RowViewHolder();
      rowViewHolder.feedsRow = (LinearLayout) convertView.findViewById(R.id.authors_row);
      rowViewHolder.feeds = new ArrayList<>();      

      initFeedsRow(inflater, rowViewHolder);
      convertView.setTag(rowViewHolder);

    } else {
      rowViewHolder = (RowViewHolder) convertView.getTag();
    }

    updateView(rowViewHolder, position);

    return convertView;
  }  

  /**
   * Builds nCols cells in the row. Each cell gets the theme's background and a cached set of child
   * views, and is added with an equal weight.
   */
  private void initFeedsRow(LayoutInflater inflater, RowViewHolder holder) {
    for (int i = 0 ; i < nCols; i++) {
      holder.feeds.add(i, new FeedsViewHolder());

      FeedsViewHolder view =  holder.feeds.get(i);

      view.feedLayout = inflater.inflate(R.layout.author_view, holder.feedsRow, false);

      int bgResId;

      if (uiTheme == UIStyle.CLASSIC_BLACK) {
        bgResId = R.drawable.news_item_bg_black;
      } else if (uiTheme == UIStyle.ANDROID_ICS){
        bgResId = R.drawable.news_item_bg_ics;
      } else if (uiTheme == UIStyle.NEWSPAPER) {
        bgResId = R.drawable.newspaper_item_bg;
      } else {
        bgResId = R.drawable.news_item_bg;
      }

      view.feedLayout.findViewById(R.id.root_layout).setBackgroundResource(bgResId);

      view.picture =  (ImageView) view.feedLayout.findViewById(R.id.item_cover);
      view.newsTitle = (TextView) view.feedLayout.findViewById(R.id.item_string_1);
      view.rateStarPic = (ImageView) view.feedLayout.findViewById(R.id.rate_star);
      view.readedPic = (ImageView) view.feedLayout.findViewById(R.id.readed_check);
      view.newsTimeAgo = (TextView) view.feedLayout.findViewById(R.id.id_news_time_ago);
      view.plusOneTxt = (TextView) view.feedLayout.findViewById(R.id.potxt);
      view.poPic = (ImageView) view.feedLayout.findViewById(R.id.pobtn);

      // Each cell takes an equal share of the row width.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        0,
        LinearLayout.LayoutParams.WRAP_CONTENT, (1f/nCols)
      );

      float density = context.getResources().getDisplayMetrics().density;
      // At density 2 the margins are 4 px top and bottom and 5 px left and right.
      int marginTopBottom = Math.round(2 * density);
      int marginLeftRight = Math.round(2.5f * density);

      params.setMargins(marginLeftRight, marginTopBottom, marginLeftRight, marginTopBottom);

      if ((uiTheme==UIStyle.ANDROID_ICS) || (uiTheme==UIStyle.CLASSIC_BLACK)) {
        view.newsTitle.setTextColor(context.getResources().getColor(R.color.main_text_color_night));
      } else {
        view.newsTitle.setTextColor(context.getResources().getColor(R.color.main_text_color_day));
      }

      holder.feedsRow.addView(view.feedLayout, params);
    }

  }

  private void updateView(RowViewHolder rowViewHolder, int position) {
    rowViewHolder.position = position;
    // Cell i shows item nCols*position+i. For example, with 7 items in 3 columns, row 2 maps cells
    // to indexes 6, 7 and 8; only index 6 exists, so cells 1 and 2 get null and are hidden.
    for (int i = 0; i < nCols ; i++) {
      OfflineFeed feed = null;
      if ((items!=null)&&(nCols*position+i<items.size())) {
        feed = items.get(nCols*position+i);
      }

      FeedsViewHolder holder = rowViewHolder.feeds.get(i);

      // Every cell is rebound, as the list or a feed's read mark or star may have changed.
      holder.row = position;
      holder.column = i;
      initFeedView(holder, feed);
    }
  }  

  /**
   * A null feed leaves the cell INVISIBLE, so it still takes its share of the row width. Listeners
   * are set again on every bind, replacing those of the feed the cell showed before.
   */
  private void initFeedView(final FeedsViewHolder holder, final OfflineFeed feed) {
    if (holder != null) {

      int visibility = View.INVISIBLE;

      if (feed != null) {
        // Display fields such as the time-ago text are prepared only the first time, then the feed
        // is marked as initialised.
        if (!feed.isUpToDate()) {
          NewsAdapter.prepareItem(feed, userEnabled, context, true);
          feed.setInited();
        }

        visibility = View.VISIBLE;

        holder.newsTitle.setText(feed.getFeedHeader());

        setPicture(holder, feed);

        // A click records this adapter in MainScreen, then opens the feed in a browser or in
        // NewsReadActivity, depending on the preference. The feed is marked read afterwards, but
        // the read check in the cell changes only when the cell is next bound.
        holder.feedLayout.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v) {
            ((MainScreen)News2Adapter.this.context).lastAdapter = News2Adapter.this;

            if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, News2Adapter.this.context.getApplicationContext())) {
              ((MainScreen)News2Adapter.this.context).openInBrowser(feed.getFeedSourceUrl(), feed);
            } else {
              Intent insideViewIntent = new Intent(News2Adapter.this.context, NewsReadActivity.class);

              insideViewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

              // A feed counts as custom when it has a source URL that does not start with the
              // Google News address. Custom feeds pass their feed text; other feeds pass the full
              // offline text, plus the feed text as a second extra.
              boolean isCustom = ((feed!=null)&&(feed.getFeedSourceUrl()!=null)
                 &&(!feed.getFeedSourceUrl().toString().startsWith("https://news.google.com")));

              insideViewIntent.putExtra("customFeed", isCustom);

              insideViewIntent.putExtra("url", feed.getFeedSourceUrl() == null ? null : feed.getFeedSourceUrl().toString());

              insideViewIntent.putExtra("offileTxt", isCustom ? feed.getFeedText() : feed.getFullOfflineTxt());

              if (!isCustom) {
                insideViewIntent.putExtra("offileTxt2", feed.getFeedText());
              }


              insideViewIntent.putExtra("title", feed.getParsedTitle());
              insideViewIntent.putExtra("catName", News2Adapter.this.curNs.getTxtCatName());

              insideViewIntent.putExtra("imgUrl", Strings.extractImgUrlFromDesc(feed.getFeedText(), false));
              
              UICommons.startActivity(News2Adapter.this.context, insideViewIntent);
            }

            feed.setReaded(true);
          }
        });

        // The context menu works on a list, so the single feed is wrapped in one at index 0.
        // Returning true consumes the long press.
        holder.feedLayout.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
          public boolean onLongClick(View v) {
            List<OfflineFeed> feedList = new ArrayList<>();
            feedList.add(feed);

            ContextMenuBuilder.showNewsListCtxMenu(feedList, 0, (MainScreen)News2Adapter.this.context, v);
                                
            return true;
          }
        });


        if (feed.isFavorite()) {
          holder.rateStarPic.setImageResource(R.drawable.ic_star);
        } else {
          holder.rateStarPic.setImageResource(R.drawable.ic_star_off);
        }

        if (feed.isReaded()) {
          holder.readedPic.setVisibility(View.VISIBLE);
        } else {
          holder.readedPic.setVisibility(View.INVISIBLE);
        }

        // The plus-one views are shown only when userEnabled is set; otherwise GONE removes them
        // from the layout.
        if (userEnabled) {
          holder.poPic.setVisibility(View.VISIBLE);

          holder.plusOneTxt.setVisibility(View.VISIBLE);
          holder.plusOneTxt.setText(feed.plusOneTxtC);
          holder.plusOneTxt.setTextColor(plusOneColor);
        } else {
          holder.plusOneTxt.setVisibility(View.GONE);
          holder.poPic.setVisibility(View.GONE);
        }

        holder.newsTimeAgo.setText(feed.newsTimeAgoC);
        holder.newsTimeAgo.setTextColor(timeAgoColor);

        holder.rateStarPic.setOnClickListener(new View.OnClickListener(){
          public void onClick(View view) {

            // Removing the star always works, but adding one needs a feed id. Without an id,
            // nothing is saved and the favourites are not refreshed.
            if (feed.isFavorite()) {
              holder.rateStarPic.setImageResource(R.drawable.ic_star_off);
              feed.setFavorite(false);
            } else if (feed.getFeedId() != null) {
              holder.rateStarPic.setImageResource(R.drawable.ic_star);
              feed.setFavorite(true);
            }

            if (feed.getFeedId() != null) {
              // The write runs on a new thread at minimum priority, and refreshFavs is called at
              // once, without waiting for the write to finish.
              new Thread(new Runnable() {
                @Override
                public void run() {
                  Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

                  App app = (App) News2Adapter.this.context.getApplication();

                  // Holding the class lock makes writers that use the same lock run one at a time
                  // on the shared database.
                  synchronized(NewsDatabase.class) {
                    NewsDatabase db = app.getNewsDatabase();

                    SQLiteDatabase rawDb = db.getDatabase();

                    // The write commits only if putOfflineFeed returns normally. The finally block
                    // always ends the transaction and closes the database, even when the write
                    // throws.
                    rawDb.beginTransaction();
                    try {
                      db.putOfflineFeed(feed);
                      rawDb.setTransactionSuccessful();
                    } finally {
                      rawDb.endTransaction();
                      db.close();
                    }                    
                   }
                }
              }).start();

              ((MainScreen)News2Adapter.this.context).refreshFavs();
            }
          }                    
        });
      }

      holder.feedLayout.setVisibility(visibility);
    }
  }

  @SuppressWarnings("deprecation")
  private void setPicture(final FeedsViewHolder viewHolder, final OfflineFeed feedItem) {

    // These copies of row and column let the load callback notice that the cell has since been
    // rebound to another feed.
    final int row = viewHolder.row;
    final int column = viewHolder.column;

    // The picture is made square at picSize on each bind.
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder.picture.getLayoutParams();
    lp.width = picSize;
    lp.height = picSize;
    viewHolder.picture.setLayoutParams(lp);

    // Cache keys end in R or S so rounded and square versions are stored apart; the loader strips
    // this last character to get the feed id. A feed with no id finds no feed and gets the
    // placeholder.
    final Bitmap fastPic = LVCache.getInstance(OfflineFeed.class, true).getFastPic(
         feedItem.getFeedId() + (roundCorners?"R":"S"), 
       context.getResources().getDisplayMetrics().widthPixels, 
       context.getResources().getDisplayMetrics().heightPixels);

    // On a cache miss, the old picture is cleared so the previous feed's image is not shown while
    // the new one loads.
    if (fastPic==null) {
      viewHolder.picture.clearAnimation();
      viewHolder.picture.setImageDrawable(null);

      LVCache.getInstance(OfflineFeed.class, true).findBmp(
        feedItem.getFeedId() + (roundCorners?"R":"S"),
        context.getResources().getDisplayMetrics().widthPixels, 
        context.getResources().getDisplayMetrics().heightPixels,
          new LVCache.ItemGetCallback() {
        @Override
        public Bitmap getItemBmp(String itemId, int winW, int winH) {

          Bitmap result=null;

          // A bitmap is built only if the cache still has no picture for the key.
          Bitmap fastPic =  LVCache.getInstance(OfflineFeed.class, true).getFastPic(itemId, winW, winH);
          if (fastPic == null) {
            // Loading waits in 100 ms steps while MainScreen.moving is true; an interrupt ends the
            // wait early.
            while(MainScreen.moving) {
              synchronized (this) {
                try {
                  this.wait(100);
                } catch (InterruptedException e) {
                  break;
                }
              }
            }

            // Drops the trailing R or S to look up the feed.
            OfflineFeed feed = MainScreen.findFeedById(itemId.substring(0,itemId.length()-1));

            byte bytes[] = extractImgBytes(feed);

            Bitmap pic = null;
            boolean round = false;
            if (bytes!=null) {
              pic = Images.safeDecode(bytes, picSize);

              round = roundCorners;

              // Images with a side under a quarter of picSize are dropped in favour of the
              // placeholder. For example, with picSize 200, an image under 50 px wide or tall is
              // dropped.
              if ((pic!=null)&&(pic.getWidth()<picSize/4||pic.getHeight()<picSize/4)){
                pic.recycle();
                pic = null;
              }
            }        

            boolean noPic=false;
            if (pic==null) {
              // Reuses the shared placeholder only if it was built for the current picSize.
              if ((noPicBitmap!=null)&&(noPicBitmapSize == picSize)) {
                return noPicBitmap;
              }

              BitmapFactory.Options opts = new BitmapFactory.Options();
              opts.inDither = true;
              opts.inInputShareable = true;
              opts.inPurgeable = true;

              pic = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image, opts);

              // The placeholder is never rounded, whatever the theme.
              round = false;
              noPic = true;
            }

            // The target size is given in dp. For example, 300 px at density 2 gives 150.
            result = Images.prepareWellSizedBitmap(
              pic,
              context.getResources(),
              picSize/context.getResources().getDisplayMetrics().density,
              true, round);

            // Greyscale also applies to the placeholder, so the stored placeholder stays grey
            // until it is rebuilt.
            if (bwPics) {
              result = Images.greyScaler2(result);
            }

            if (noPic) {
              noPicBitmap = result;
              noPicBitmapSize = picSize;
            }

            return result;
          }

          return null;
        }
      }, new LVCache.OnItemReadyListener(){
        @Override
        public void onItemReady(String itemId, final Bitmap result) {
          // Views may only be touched on the UI thread. A picture that still fits its cell fades
          // in with the appear animation.
          News2Adapter.this.context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // maybe view already recycled, so check for this case:
              if ((viewHolder.row==row)&&(viewHolder.column==column)&&(result != null)) {
                viewHolder.picture.clearAnimation();
                viewHolder.picture.setImageBitmap(result);
                viewHolder.picture.startAnimation(AnimationUtils.loadAnimation(context, R.anim.appear));
              }
            }
          });
        }
      });
    } else {
      // A cached picture is set at once, without the fade-in animation.
      viewHolder.picture.clearAnimation();
      viewHolder.picture.setImageBitmap(fastPic);
    }
  }

  /**
   * Finds the image URL in the feed text and reads that file from disk. For file: URLs, the first
   * six characters are dropped to get the path; for other URLs, OfflineLoader gives the path. The
   * result is null if the feed, text, URL, path or file is missing, or if the URL is malformed,
   * since the URL is parsed before either path is chosen.
   */
  public static byte[] extractImgBytes(OfflineFeed feed) {
    byte bytes[] = null;
    if (feed!=null) {
      String txt = feed.getFeedText();
      if (txt != null) {
        String imgUrl = Strings.extractImgUrlFromDesc(txt, false);
        if (imgUrl != null) {
          try {
            URL imgUrlO = new URL(imgUrl);

            String loPath = imgUrl.startsWith("file:") ?
                imgUrl.substring(6) : OfflineLoader.getBigImgPath(imgUrlO);

            if (loPath != null) {
              File loFile = new File(loPath);
              if (loFile.exists()) {
                bytes = OfflineLoader.loadFileAsBytes(loPath);
              }
            }
          } catch (MalformedURLException e) {
          }
        }
      }
    }
    return bytes;
  }

  @Override
  public void clear() {
    // Empties both the base class list and items, which getCount reads.
    super.clear();
    items.clear();
  }

  @Override
  public void add(OfflineFeed object) {
    // Adds to both the base class list and items; the grid shows only what is in items.
    super.add(object);
    items.add(object);
  }

  /**
   * row and column stay -1 until the cell is first bound; setPicture compares them to drop late
   * results.
   */
  static class FeedsViewHolder
  {    
    public ImageView picture = null;
    public TextView newsTitle = null;

    ImageView rateStarPic = null;
    ImageView readedPic = null;
    ImageView poPic = null;
    TextView plusOneTxt = null;
    TextView newsTimeAgo = null;

    public View feedLayout = null;

    public int row = -1;
    public int column = -1;
  }

  /**
   * Holds the row layout and its cells, in column order, for reuse by getView.
   */
  static class RowViewHolder
  {
    public LinearLayout feedsRow = null;
    public List<FeedsViewHolder> feeds = null;    
    public int position = -1;
  }

  final boolean bwPics;

  final NewsSource curNs;
  final Activity context;  

  final int plusOneColor;
  final int timeAgoColor;

  /**
   * Static, so all adapters share one placeholder; noPicBitmapSize records the picSize it was
   * built for.
   */
  static volatile Bitmap  noPicBitmap = null;
  static volatile int noPicBitmapSize = 0;

  final boolean roundCorners;

  final UIStyle uiTheme;  
  final boolean userEnabled = false;

  final List<OfflineFeed> items; 
  /**
   * Pixel width and height of each square cell picture, from the column width.
   */
  final int picSize;

  /**
   * Cells per row; getCount and getItem divide and multiply by it.
   */
  final int nCols;
}
