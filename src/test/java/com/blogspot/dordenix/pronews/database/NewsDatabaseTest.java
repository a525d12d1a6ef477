package com.blogspot.dordenix.pronews.database;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsDatabaseTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static OfflineFeed feed(String url) throws Exception {
        OfflineFeed f = new OfflineFeed();
        f.setFeedId(null);
        f.setCatId(1L);
        f.setFeedSourceUrl(new URL(url));
        f.setFeedHeader("Title - Paper");
        f.setOriginalFeedTime(new Date(System.currentTimeMillis() - 60000L));
        return f;
    }

    /** NewsUpdaterService's save: carry read/favourite flags over, delete, reinsert. */
    private void saveUpdate(List<OfflineFeed> result) {
        synchronized (NewsDatabase.class) {
            NewsDatabase database = new NewsDatabase(null, app);
            List<OfflineFeed> favReadFeeds = database.getOfflineFeedsList(null);
            SQLiteDatabase rawDb = database.getDatabase();
            rawDb.beginTransaction();
            try {
                database.deleteOfflineFeeds();
                for (OfflineFeed feed : result) {
                    for (OfflineFeed ffeed : favReadFeeds) {
                        if (feed.isSameUrl(ffeed)) {
                            if (ffeed.isReaded()) {
                                feed.setReaded(true);
                                feed.setUserPlusOne(true);
                            }
                            if (ffeed.isFavorite()) {
                                feed.setFavorite(true);
                                database.deleteOfflineFeedsById(ffeed.getFeedId());
                            }
                            break;
                        }
                    }
                    database.putOfflineFeed(feed);
                }
                rawDb.setTransactionSuccessful();
            } finally {
                rawDb.endTransaction();
                database.close();
            }
        }
    }

    private List<OfflineFeed> byUrl(String url) {
        NewsDatabase db = app.getNewsDatabase();
        try {
            return db.getOfflineFeedsListByUrl(url);
        } finally {
            db.close();
        }
    }

    @Test
    public void addedSourceIsListedAfterChangeNotice() throws Exception {
        NewsSource ns = new NewsSource(null, "Local", new URL("http://example.org/rss"), true, false,
                200, FeedType.RSS, null);
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.putNewsSource(ns, true, true);
            db.close();
        }
        try {
            app.getAllSources();
            fail("the store did not tell App that the sources changed");
        } catch (OutOfDateException e) {
            app.updateNewsSources();
        }
        List<NewsSource> all = app.getAllSources();
        assertEquals(10, all.size());
        NewsSource last = all.get(9);
        assertEquals(ns.getCatId(), last.getCatId());
        assertEquals("Local", last.getTxtCatName());
        assertEquals("http://example.org/rss", last.getCatUrl().toString());
        assertFalse(last.getSystem());
    }

    @Test
    public void updateCycleKeepsFavouriteAndReadFlag() throws Exception {
        String favUrl = "http://example.org/fav";
        String keptUrl = "http://example.org/kept";
        saveUpdate(new ArrayList<OfflineFeed>(Arrays.asList(feed(favUrl), feed(keptUrl),
                feed("http://example.org/old"))));
        // the reader marks one page read and favourite, and another favourite only
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            OfflineFeed of = db.getOfflineFeedsListByUrl(favUrl).get(0);
            of.setReaded(true);
            of.setFavorite(true);
            db.putOfflineFeed(of);
            OfflineFeed kept = db.getOfflineFeedsListByUrl(keptUrl).get(0);
            kept.setFavorite(true);
            db.putOfflineFeed(kept);
            db.close();
        }

        // the next update brings the first page again, with no id, and a new page
        OfflineFeed again = feed(favUrl);
        List<OfflineFeed> result = new ArrayList<OfflineFeed>(Arrays.asList(again, feed("http://example.org/new")));
        saveUpdate(result);
        // phase two saves the same list once more; the feeds now carry their ids
        saveUpdate(result);

        List<OfflineFeed> fav = byUrl(favUrl);
        assertEquals(1, fav.size());
        assertTrue(fav.get(0).isFavorite());
        assertTrue(fav.get(0).isReaded());
        assertEquals(again.getFeedId(), fav.get(0).getFeedId());
        assertEquals(1, byUrl(keptUrl).size());
        assertTrue(byUrl("http://example.org/old").isEmpty());
        assertEquals(1, byUrl("http://example.org/new").size());
    }

    @Test
    public void weatherPlacePutAndReadBack() throws Exception {
        WeatherItem wi = new WeatherItem();
        wi.setForecastAutodetectCurrentPlace(false);
        wi.setPlaceFullName("Hannover, Germany");
        wi.setForecastWebUrl(new URL("http://weather.example.org/hannover"));
        wi.setForecastTimeStamp("Wed, 16 Feb 2011 4:00 pm", 1297868400000L);
        Location loc = new Location("test");
        loc.setLatitude(52.36875);
        loc.setLongitude(9.73147);
        wi.setPlaceGpsLocation(loc);
        wi.setNowTemp("19");
        wi.setTomorowCondition("Rain And Snow");
        wi.setFeedPic(new byte[]{1, 2, 3, (byte) 0xff});
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.putWeather(wi);
            db.close();
        }

        NewsDatabase db = app.getNewsDatabase();
        List<WeatherItem> list = db.getWeatherList();
        WeatherItem random = db.getRandomWeather();
        db.close();
        assertEquals(1, list.size());
        WeatherItem back = list.get(0);
        assertEquals(wi, back);
        assertEquals(back, random);
        assertEquals(1297868400000L, back.getForecastTimeStampLong());
        assertEquals(52.36875, back.getPlaceGpsLocation().getLatitude(), 1e-9);
        assertEquals(9.73147, back.getPlaceGpsLocation().getLongitude(), 1e-9);
        assertEquals("19", back.getNowTemp());
        assertEquals("Rain And Snow", back.getTomorowCondition());
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xff}, back.getFeedPic());
    }

    @Test
    public void newStoreHoldsTheNineGoogleNewsTopics() {
        NewsDatabase db = app.getNewsDatabase();
        List<NewsSource> all = db.getAllNewsList(true);
        assertNull(db.getRandomFeed());
        assertNull(db.getRandomWeather());
        db.close();
        db.close();
        String topics = "hwnbtesmp";
        assertEquals(9, all.size());
        for (int i = 0; i < 9; i++) {
            NewsSource ns = all.get(i);
            assertEquals(Long.valueOf(i + 1), ns.getCatId());
            assertTrue(ns.getSystem());
            assertTrue(ns.getEnabled());
            assertEquals(FeedType.RSS, ns.getFeedType());
            assertNotNull(ns.getTxtCatName());
            assertEquals("https://news.google.com/news?topic=" + topics.charAt(i)
                    + "&ned=*#*#LANG#*#*&output=rss&num=25", ns.getCatUrl().toString());
        }
    }

    @Test
    public void catIdBySourceName() {
        NewsDatabase db = app.getNewsDatabase();
        assertEquals(Long.valueOf(346770L), db.getCatIdBySourceName(app.getString(R.string.fav_tab_name)));
        assertEquals(Long.valueOf(346771L), db.getCatIdBySourceName(app.getString(R.string.weather)));
        assertEquals(Long.valueOf(346772L), db.getCatIdBySourceName(app.getString(R.string.usr_tab_name)));
        assertEquals(Long.valueOf(346773L), db.getCatIdBySourceName(app.getString(R.string.all_news)));
        NewsSource sports = db.getNewsSourceByCatId(7L);
        assertEquals(Long.valueOf(7L), db.getCatIdBySourceName(sports.getTxtCatName()));
        assertNull(db.getCatIdBySourceName("no such source"));
        assertNull(db.getCatIdBySourceName(null));
        db.close();
    }

    @Test
    public void disabledSourceIsListedButNotUpdated() {
        NewsDatabase db = app.getNewsDatabase();
        NewsSource world = db.getNewsSourceByCatId(2L);
        world.setEnabled(false);
        world.setSortIdx(20);
        db.putNewsSource(world, false, false);

        List<NewsSource> all = db.getAllNewsList(true);
        List<NewsSource> toUpdate = db.getAllNewsList(false);
        db.close();
        assertEquals(9, all.size());
        assertEquals(Long.valueOf(2L), all.get(8).getCatId());
        assertFalse(all.get(8).getEnabled());
        assertEquals(8, toUpdate.size());
        assertFalse(toUpdate.contains(world));
    }

    @Test
    public void deletedSourceLeavesAppListAfterChangeNotice() throws Exception {
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.deleteNewsSource(9L, true);
            assertNull(db.getNewsSourceByCatId(9L));
            db.close();
        }
        try {
            app.getAllSources();
            fail("the store did not tell App that a source was deleted");
        } catch (OutOfDateException e) {
            app.updateNewsSources();
        }
        assertEquals(8, app.getAllSources().size());
    }
}
