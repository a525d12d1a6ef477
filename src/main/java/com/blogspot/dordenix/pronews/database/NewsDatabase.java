/*
 * Opens the writable SQLite database once, in the constructor, and runs every query and write
 * through that one handle. On first creation it runs the schema statements from a string resource
 * and seeds nine topic sources. News sources can be written inside the caller's transaction or
 * their own, and changes to them are reported to the DatabaseChanges listener. Offline feeds and
 * weather places are upserted by row id. Rows are read back by column position into NewsSource,
 * OfflineFeed and WeatherItem through small null-aware converters, so the select strings in the
 * resources must keep their column order.
 */
package com.blogspot.dordenix.pronews.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.FeedType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's SQLite store of news sources, offline feeds and weather places. Callers open it, use
 * it and close it while holding the NewsDatabase class lock.
 */
public final class NewsDatabase extends SQLiteOpenHelper {
    /**
     * Each char is the topic parameter for the name at the same index in TOPIC_NAMES; onCreate
     * indexes both with one counter, so the two must stay the same length.
     */
    private static final String TOPICS = "hwnbtesmp";
    private static final String[] TOPIC_NAMES = {"Top Stories", "World", "Nation", "Business",
            "Technology", "Entertainment", "Sports", "Health", "Politics"};

    /**
     * May be null; every notification checks for that first.
     */
    private final DatabaseChanges listener;
    private final Context ctx;
    private final SQLiteDatabase db;

    public NewsDatabase(final DatabaseChanges listener, final Context context) {
        super(context, "news.db", null, 1);
        this.listener = listener;
        this.ctx = context;
        // Opening here runs onCreate on the very first use, so the seeded sources exist before any
        // query.
        this.db = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase sdb) {
        // execSQL runs one statement at a time, so the resource is split on ';'. Blank pieces,
        // such as the one after a trailing ';', are skipped, and no statement may hold a ';' of
        // its own.
        for (String sql : ctx.getString(R.string.database_create).split(";")) {
            if (sql.trim().length() > 0) {
                sdb.execSQL(sql);
            }
        }
        // The Google News topics that OpmlParser maps to catIds 1 to 9.
        for (int i = 0; i < TOPICS.length(); i++) {
            final ContentValues cv = new ContentValues();
            // catId and sortIdx both run 1 to 9; i = 1 gives catId 1 + 1 = 2, name "World" and
            // topic letter 'w'. The URL keeps a language placeholder token that this class never
            // fills in.
            cv.put("catId", i + 1);
            cv.put("name", TOPIC_NAMES[i]);
            cv.put("url", "https://news.google.com/news?topic=" + TOPICS.charAt(i)
                    + "&ned=*#*#LANG#*#*&output=rss&num=25");
            cv.put("feedType", FeedType.RSS.getValue());
            cv.put("enabled", 1);
            cv.put("system", 1);
            cv.put("sortIdx", i + 1);
            sdb.insert("news_sources", null, cv);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase sdb, final int oldVersion, final int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return db;
    }

    // ---------------------------------------------------------------- news sources

    public List<NewsSource> getAllNewsList(final boolean all) {
        // With all true no WHERE is added, so disabled sources are listed too.
        return querySources(all ? "" : " WHERE enabled = 1", new String[0]);
    }

    public NewsSource getNewsSourceByCatId(final Long catId) {
        final List<NewsSource> rv = querySources(" WHERE catId = ?", new String[]{String.valueOf(catId)});
        // Several matches are possible; the first in sortIdx, then catId order wins.
        return rv.isEmpty() ? null : rv.get(0);
    }

    public NewsSource getNewsSourceByUrl(final String url) {
        final List<NewsSource> rv = querySources(" WHERE url = ?", new String[]{url});
        return rv.isEmpty() ? null : rv.get(0);
    }

    /**
     * The special tabs map back to their fixed ids; null when no source has this name.
     */
    public Long getCatIdBySourceName(final String name) {
        if (name == null) {
            return null;
        }
        // Names are compared with the localised tab strings before the table is searched, so a
        // source named like a tab resolves to the tab's id. Index i maps to 346770 + i, so the
        // weather tab (i = 1) gives 346771.
        final int[] tabNames = {R.string.fav_tab_name, R.string.weather, R.string.usr_tab_name,
                R.string.all_news};
        for (int i = 0; i < tabNames.length; i++) {
            if (name.equals(ctx.getString(tabNames[i]))) {
                return 346770L + i;
            }
        }
        final List<NewsSource> rv = querySources(" WHERE name = ?", new String[]{name});
        return rv.isEmpty() ? null : rv.get(0).getCatId();
    }

    /**
     * Inserts the source when its catId is null and sets the new catId on it; updates it
     * otherwise.
     *
     * @param notify         tell the listener that the sources changed
     * @param ownTransaction false when the caller already runs a transaction
     */
    public void putNewsSource(final NewsSource ns, final boolean notify, final boolean ownTransaction) {
        final ContentValues cv = new ContentValues();
        cv.put("name", ns.getTxtCatName());
        cv.put("url", ns.getCatUrl() == null ? null : ns.getCatUrl().toString());
        // A missing feed type is stored as RSS.
        cv.put("feedType", (ns.getFeedType() == null ? FeedType.RSS : ns.getFeedType()).getValue());
        // Boolean.TRUE.equals turns a null flag into false instead of throwing on unboxing.
        cv.put("enabled", Boolean.TRUE.equals(ns.getEnabled()));
        cv.put("system", Boolean.TRUE.equals(ns.getSystem()));
        cv.put("sortIdx", ns.getSortIdx());
        if (ownTransaction) {
            db.beginTransaction();
        }
        try {
            if (ns.getCatId() == null) {
                // insertOrThrow throws on failure instead of returning -1. The transaction then
                // ends unmarked and rolls back, and the catId is set only after a successful
                // insert.
                ns.setCatId(db.insertOrThrow("news_sources", null, cv));
            } else {
                // An unknown catId updates zero rows and passes silently.
                db.update("news_sources", cv, "catId = ?", new String[]{ns.getCatId().toString()});
            }
            if (ownTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (ownTransaction) {
                // endTransaction commits only if setTransactionSuccessful was reached. With
                // ownTransaction false, the outcome is left to the caller's transaction.
                db.endTransaction();
            }
        }
        // With ownTransaction false, this fires before the caller's transaction has committed.
        if (notify && listener != null) {
            listener.onNewsThemesChanged();
        }
    }

    /**
     * @param ownTransaction false when the caller already runs a transaction
     */
    public void deleteNewsSource(final Long catId, final boolean ownTransaction) {
        if (ownTransaction) {
            db.beginTransaction();
        }
        try {
            db.delete("news_sources", "catId = ?", new String[]{String.valueOf(catId)});
            if (ownTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (ownTransaction) {
                db.endTransaction();
            }
        }
        // Unlike putNewsSource, a delete always notifies; offline feeds stored under this catId
        // are left in place.
        if (listener != null) {
            listener.onNewsThemesChanged();
        }
    }

    private List<NewsSource> querySources(final String where, final String[] args) {
        final List<NewsSource> rv = new ArrayList<NewsSource>();
        // The WHERE fragment goes before the ORDER BY, and args fill its '?' markers in order. The
        // feed type is read from column 3 but passed after sortIdx from column 6.
        final Cursor c = db.rawQuery(ctx.getString(R.string.database_select_news_sources) + where
                + " ORDER BY sortIdx, catId", args);
        try {
            while (c.moveToNext()) {
                // A URL that no longer parses comes back as null instead of failing the whole
                // listing.
                rv.add(new NewsSource(c.getLong(0), c.getString(1), toUrl(c.getString(2)),
                        c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6),
                        FeedType.fromValue(c.getString(3)), null));
            }
        } finally {
            c.close();
        }
        return rv;
    }

    // ---------------------------------------------------------------- offline feeds

    /**
     * Every stored feed, newest first when newestFirst is true.
     */
    public List<OfflineFeed> getOfflineFeedsList(final Boolean newestFirst) {
        // A null newestFirst counts as false, and with no ORDER BY the row order is whatever
        // SQLite returns.
        return queryFeeds(Boolean.TRUE.equals(newestFirst) ? " ORDER BY origTime DESC" : "",
                new String[0]);
    }

    public List<OfflineFeed> getOfflineFeedsList(final long catId) {
        return queryFeeds(" WHERE catId = ?", new String[]{String.valueOf(catId)});
    }

    public List<OfflineFeed> getOfflineFeedsListByUrl(final String url) {
        return queryFeeds(" WHERE url = ?", new String[]{url});
    }

    public OfflineFeed getRandomFeed() {
        // Picks one row in SQL; null when the table is empty.
        final List<OfflineFeed> rv = queryFeeds(" ORDER BY RANDOM() LIMIT 1", new String[0]);
        return rv.isEmpty() ? null : rv.get(0);
    }

    /**
     * Inserts or replaces the row of the feed's id, or inserts a new row when the id is null; the
     * feed then carries the row's id.
     */
    public void putOfflineFeed(final OfflineFeed feed) {
        final ContentValues cv = new ContentValues();
        cv.put("feedId", feed.getFeedId());
        cv.put("catId", feed.getCatId());
        cv.put("header", feed.getFeedHeader());
        cv.put("picPath", feed.getFeedPicPath());
        cv.put("url", feed.getFeedSourceUrl() == null ? null : feed.getFeedSourceUrl().toString());
        cv.put("feedText", feed.getFeedText());
        // Dates are stored as epoch milliseconds, a null date as NULL; toDate reverses both.
        cv.put("updTime", toMillis(feed.getLastUpdateTime()));
        cv.put("origTime", toMillis(feed.getOriginalFeedTime()));
        cv.put("offlineTxt", feed.getFullOfflineTxt());
        // Stored flags are read back by queryFeeds as getInt(..) != 0.
        cv.put("favorite", feed.isFavorite());
        cv.put("readed", feed.isReaded());
        cv.put("plusOne", feed.getPlusOneCouner());
        cv.put("userPlusOne", Boolean.TRUE.equals(feed.isUserPlusOne()));
        // insertWithOnConflict returns the row id, or -1 on error, and the feed takes that value
        // either way.
        feed.setFeedId(db.insertWithOnConflict("offline_feeds", null, cv,
                SQLiteDatabase.CONFLICT_REPLACE));
    }

    /**
     * Deletes every feed but the favourites.
     */
    public void deleteOfflineFeeds() {
        // Favourites survive every clean-up here; only deleteOfflineFeedsById removes them.
        db.delete("offline_feeds", "favorite = 0", null);
    }

    /**
     * Deletes the feeds of one category but its favourites.
     */
    public void deleteOfflineFeedsByCatId(final Long catId) {
        db.delete("offline_feeds", "favorite = 0 AND catId = ?", new String[]{String.valueOf(catId)});
    }

    public void deleteOfflineFeedsById(final Long feedId) {
        db.delete("offline_feeds", "feedId = ?", new String[]{String.valueOf(feedId)});
    }

    private List<OfflineFeed> queryFeeds(final String tail, final String[] args) {
        final List<OfflineFeed> rv = new ArrayList<OfflineFeed>();
        final Cursor c = db.rawQuery(ctx.getString(R.string.database_select_offline_feeds) + tail, args);
        try {
            while (c.moveToNext()) {
                // The id is checked with isNull so a NULL column stays null rather than turning
                // into a number; both dates go through toDate for the same reason.
                rv.add(new OfflineFeed(c.isNull(0) ? null : c.getLong(0), c.getString(1), c.getLong(2),
                        c.getString(3), toUrl(c.getString(4)), c.getString(5), toDate(c, 6),
                        toDate(c, 7), c.getString(8), c.getInt(9) != 0, c.getInt(10) != 0,
                        c.getLong(11), c.getInt(12) != 0));
            }
        } finally {
            c.close();
        }
        return rv;
    }

    // ---------------------------------------------------------------- weather

    public List<WeatherItem> getWeatherList() {
        // Weather places come back in id order.
        return queryWeather(" ORDER BY forecastId");
    }

    public WeatherItem getRandomWeather() {
        final List<WeatherItem> rv = queryWeather(" ORDER BY RANDOM() LIMIT 1");
        return rv.isEmpty() ? null : rv.get(0);
    }

    /**
     * Inserts or replaces the row of the item's id, or inserts a new row when the id is null; the
     * item then carries the row's id.
     */
    public void putWeather(final WeatherItem wi) {
        final Location loc = wi.getPlaceGpsLocation();
        final ContentValues cv = new ContentValues();
        cv.put("forecastId", wi.getForecastId());
        cv.put("webUrl", wi.getForecastWebUrl() == null ? null : wi.getForecastWebUrl().toString());
        cv.put("tsText", wi.getForecastTimeStamp());
        cv.put("tsLong", wi.getForecastTimeStampLong());
        cv.put("autodetect", wi.getForecastAutodetectCurrentPlace());
        cv.put("woeId", wi.getPlaceWoeId());
        cv.put("fullName", wi.getPlaceFullName());
        cv.put("country", wi.getPlaceCountry());
        cv.put("region", wi.getPlaceRegion());
        cv.put("city", wi.getPlaceCity());
        // A missing location stores NULL in both lat and lon, and queryWeather rebuilds a Location
        // only when both are present.
        cv.put("lat", loc == null ? null : loc.getLatitude());
        cv.put("lon", loc == null ? null : loc.getLongitude());
        cv.put("windChill", wi.getNowWindChillCeclius());
        cv.put("windDirection", wi.getNowWindDirection());
        cv.put("windSpeed", wi.getNowWindSpeed());
        cv.put("humidity", wi.getNowHumidity());
        cv.put("visibility", wi.getNowVisibility());
        cv.put("pressure", wi.getNowPressure());
        cv.put("pressureChanges", wi.getNowPressureChanges());
        cv.put("sunrise", wi.getNowSunrise());
        cv.put("sunset", wi.getNowSunset());
        cv.put("nowCondition", wi.getNowCondition());
        cv.put("nowTemp", wi.getNowTemp());
        cv.put("todayLow", wi.getTodayLow());
        cv.put("todayHigh", wi.getTodayHigh());
        cv.put("todayCondition", wi.getTodayCondition());
        cv.put("tomorowLow", wi.getTomorowLow());
        cv.put("tomorowHigh", wi.getTomorowHigh());
        cv.put("tomorowCondition", wi.getTomorowCondition());
        cv.put("pic", wi.getFeedPic());
        // Same upsert as putOfflineFeed: a known id replaces its row, and a null id gets a fresh
        // one.
        wi.setForecastId(db.insertWithOnConflict("weather", null, cv, SQLiteDatabase.CONFLICT_REPLACE));
    }

    public void deleteWeather() {
        db.delete("weather", null, null);
    }

    private List<WeatherItem> queryWeather(final String tail) {
        final List<WeatherItem> rv = new ArrayList<WeatherItem>();
        final Cursor c = db.rawQuery(ctx.getString(R.string.database_select_weather) + tail, new String[0]);
        try {
            while (c.moveToNext()) {
                final WeatherItem wi = new WeatherItem();
                wi.setForecastId(c.getLong(0));
                wi.setForecastWebUrl(toUrl(c.getString(1)));
                wi.setForecastTimeStamp(c.getString(2), c.getLong(3));
                // Kept as three states: NULL stays null, and anything else becomes true or false.
                wi.setForecastAutodetectCurrentPlace(c.isNull(4) ? null : c.getInt(4) != 0);
                wi.setPlaceWoeId(c.getString(5));
                wi.setPlaceFullName(c.getString(6));
                wi.setPlaceCountry(c.getString(7));
                wi.setPlaceRegion(c.getString(8));
                wi.setPlaceCity(c.getString(9));
                if (!c.isNull(10) && !c.isNull(11)) {
                    final Location loc = new Location("reverseGeocoded");
                    loc.setLatitude(c.getDouble(10));
                    loc.setLongitude(c.getDouble(11));
                    wi.setPlaceGpsLocation(loc);
                }
                wi.setNowWindChillCeclius(c.getString(12));
                wi.setNowWindDirection(c.getString(13));
                wi.setNowWindSpeed(c.getString(14));
                wi.setNowHumidity(c.getString(15));
                wi.setNowVisibility(c.getString(16));
                wi.setNowPressure(c.getString(17));
                wi.setNowPressureChanges(c.getString(18));
                wi.setNowSunrise(c.getString(19));
                wi.setNowSunset(c.getString(20));
                wi.setNowCondition(c.getString(21));
                wi.setNowTemp(c.getString(22));
                wi.setTodayLow(c.getString(23));
                wi.setTodayHigh(c.getString(24));
                wi.setTodayCondition(c.getString(25));
                wi.setTomorowLow(c.getString(26));
                wi.setTomorowHigh(c.getString(27));
                wi.setTomorowCondition(c.getString(28));
                wi.setFeedPic(c.getBlob(29));
                rv.add(wi);
            }
        } finally {
            c.close();
        }
        return rv;
    }

    // ---------------------------------------------------------------- helpers

    private static URL toUrl(final String s) {
        // A malformed URL becomes null instead of an exception, so one bad row never stops a
        // listing.
        try {
            return s == null ? null : new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static Long toMillis(final Date d) {
        return d == null ? null : d.getTime();
    }

    private static Date toDate(final Cursor c, final int idx) {
        return c.isNull(idx) ? null : new Date(c.getLong(idx));
    }
}
