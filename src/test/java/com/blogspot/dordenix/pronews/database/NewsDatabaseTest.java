/*
 * Exercises NewsDatabase through App.getNewsDatabase on the store that Robolectric's new
 * application gives each test: the nine seeded system sources, adding, changing and deleting
 * sources, and the change notice App raises as OutOfDateException. It also covers an offline feed
 * update cycle that keeps favourites, and a weather item written and read back. Writes are wrapped
 * in synchronized (NewsDatabase.class), and each handle is closed after use. App keeps its source
 * list in memory, so after a flagged change getAllSources throws until updateNewsSources reloads
 * the list.
 */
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
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsDatabaseTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved feed, with a null id, in category 1, timed one minute ago. putOfflineFeed
     * gives it an id, which the later getFeedId checks rely on.
     */
    private static OfflineFeed feed(String url) throws Exception {
        OfflineFeed f = new OfflineFeed();
        f.setFeedId(null);
        f.setCatId(1L);
        f.setFeedSourceUrl(new URL(url));
        f.setFeedHeader("Title - Paper");
        f.setOriginalFeedTime(new Date(System.currentTimeMillis() - 60000L));
        return f;
    }

    /**
     * Reads the feeds stored under one source URL and closes the handle even when the query
     * throws.
     */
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
        // The source is passed with a null category id. The getCatId comparison below holds only
        // because putNewsSource writes the new id back into ns.
        NewsSource ns = new NewsSource(null, "Local", new URL("http://example.org/rss"), true, false,
                200, FeedType.RSS, null);
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            // Both flags are true here. The fail below shows that this put marks App's source list
            // as stale.
            db.putNewsSource(ns, true, true);
            db.close();
        }
        // App must throw on its first read after the change, and updateNewsSources clears the
        // stale state before the real read.
        try {
            app.getAllSources();
            fail("the store did not tell App that the sources changed");
        } catch (OutOfDateException e) {
            app.updateNewsSources();
        }
        List<NewsSource> all = app.getAllSources();
        // The nine seeded sources plus the new one, which sorts last at index 9 and is not a
        // system source.
        assertEquals(10, all.size());
        NewsSource last = all.get(9);
        assertEquals(ns.getCatId(), last.getCatId());
        assertEquals("Local", last.getTxtCatName());
        assertEquals("http://example.org/rss", last.getCatUrl().toString());
        assertFalse(last.getSystem());
    }

    /**
     * The store's part of an update cycle (NewsUpdaterServiceTest runs the whole cycle): the
     * delete keeps favourites with their flags, a feed put again after it is inserted again under
     * its id, and the old favourite row goes by id.
     */
    @Test
    public void updateCycleKeepsFavouriteAndReadFlag() throws Exception {
        String favUrl = "http://example.org/fav";
        String oldUrl = "http://example.org/old";
        OfflineFeed fav = feed(favUrl);
        fav.setReaded(true);
        fav.setFavorite(true);
        OfflineFeed old = feed(oldUrl);
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.putOfflineFeed(fav);
            db.putOfflineFeed(old);
            SQLiteDatabase rawDb = db.getDatabase();
            // The delete runs in a transaction on the raw database, and setTransactionSuccessful
            // before endTransaction commits it rather than rolling it back.
            rawDb.beginTransaction();
            try {
                db.deleteOfflineFeeds();
                rawDb.setTransactionSuccessful();
            } finally {
                rawDb.endTransaction();
            }
            db.close();
        }
        // After the delete only the favourite is left, still flagged read. The plain feed is gone.
        List<OfflineFeed> kept = byUrl(favUrl);
        assertEquals(1, kept.size());
        assertTrue(kept.get(0).isFavorite());
        assertTrue(kept.get(0).isReaded());
        assertTrue(byUrl(oldUrl).isEmpty());

        // the service's second phase puts the same, already numbered feed again
        Long oldId = old.getFeedId();
        // A fresh copy of the favourite with a null id, while old still holds the id its first put
        // gave it.
        OfflineFeed copy = feed(favUrl);
        copy.setFavorite(true);
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.putOfflineFeed(old);
            db.putOfflineFeed(copy);
            db.deleteOfflineFeedsById(fav.getFeedId());
            db.close();
        }
        // old's row was deleted, yet putting old again brings it back under its earlier id.
        assertEquals(oldId, byUrl(oldUrl).get(0).getFeedId());
        List<OfflineFeed> favNow = byUrl(favUrl);
        assertEquals(1, favNow.size());
        // The copy got a new id and the earlier favourite row was removed by its id, so exactly
        // one row with the copy's id remains for favUrl.
        assertEquals(copy.getFeedId(), favNow.get(0).getFeedId());
    }

    @Test
    public void weatherPlacePutAndReadBack() throws Exception {
        WeatherItem wi = new WeatherItem();
        wi.setForecastAutodetectCurrentPlace(false);
        wi.setPlaceFullName("Hannover, Germany");
        wi.setForecastWebUrl(new URL("http://weather.example.org/hannover"));
        // Both the text form and the epoch milliseconds are stored; getForecastTimeStampLong
        // returns the latter.
        wi.setForecastTimeStamp("Wed, 16 Feb 2011 4:00 pm", 1297868400000L);
        Location loc = new Location("test");
        loc.setLatitude(52.36875);
        loc.setLongitude(9.73147);
        wi.setPlaceGpsLocation(loc);
        wi.setNowTemp("19");
        wi.setTomorowCondition("Rain And Snow");
        // The picture bytes include 0xff, so the byte round trip must keep values above 127.
        wi.setFeedPic(new byte[]{1, 2, 3, (byte) 0xff});
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            db.putWeather(wi);
            db.close();
        }

        NewsDatabase db = app.getNewsDatabase();
        List<WeatherItem> list = db.getWeatherList();
        // With one row stored, the random pick can only be that row.
        WeatherItem random = db.getRandomWeather();
        db.close();
        assertEquals(1, list.size());
        WeatherItem back = list.get(0);
        // equals must hold over the whole item read back. The getters below also check the
        // coordinates to within 1e-9, the texts and the raw picture.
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
        // A new store has no feeds and no weather, so both random reads give null.
        assertNull(db.getRandomFeed());
        assertNull(db.getRandomWeather());
        db.close();
        // A second close on the same handle must not throw.
        db.close();
        // One letter per seeded source, in category id order 1 to 9, is the topic parameter of its
        // URL. The LANG placeholder stays as is in the stored URL.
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
        // The four special tabs resolve by their localized names to fixed category ids 346770 to
        // 346773.
        assertEquals(Long.valueOf(346770L), db.getCatIdBySourceName(app.getString(R.string.fav_tab_name)));
        assertEquals(Long.valueOf(346771L), db.getCatIdBySourceName(app.getString(R.string.weather)));
        assertEquals(Long.valueOf(346772L), db.getCatIdBySourceName(app.getString(R.string.usr_tab_name)));
        assertEquals(Long.valueOf(346773L), db.getCatIdBySourceName(app.getString(R.string.all_news)));
        NewsSource sports = db.getNewsSourceByCatId(7L);
        // A seeded source's own name maps back to its id 7. An unknown name and null both give
        // null.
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
        // Category 2 is stored disabled, with sort index 20, which is above the seeded ones, so it
        // moves to the end of the list.
        db.putNewsSource(world, false, false);

        List<NewsSource> all = db.getAllNewsList(true);
        List<NewsSource> toUpdate = db.getAllNewsList(false);
        db.close();
        assertEquals(9, all.size());
        // It stays in the full list, at position 8, but is left out of the list to update, which
        // therefore holds 8 of the 9 sources.
        assertEquals(Long.valueOf(2L), all.get(8).getCatId());
        assertFalse(all.get(8).getEnabled());
        assertEquals(8, toUpdate.size());
        assertFalse(toUpdate.contains(world));
    }

    @Test
    public void deletedSourceLeavesAppListAfterChangeNotice() throws Exception {
        synchronized (NewsDatabase.class) {
            NewsDatabase db = app.getNewsDatabase();
            // The row is gone at once, and the true flag is what makes App throw on its next read
            // below.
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
        // The reloaded list holds the 8 remaining seeded sources.
        assertEquals(8, app.getAllSources().size());
    }
}
