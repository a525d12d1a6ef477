/*
 * Tests OfflineLoader's cache against StubWebServer: saving a page, storing an image as an icon
 * and a big copy, caching every image of an item, and keeping failed downloads out. It also checks
 * that HttpWrapper keeps working after an old instance is finalized, and that Prefs can back up
 * and restore preferences. GraphicsMode NATIVE gives real bitmap decoding, which the size and
 * pixel checks need.
 */
package com.blogspot.dordenix.pronews.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubweb.StubWebServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineLoaderTest {

    private Context ctx;

    @Before
    public void setUp() {
        StubWebServer.ensureStarted();
        // The loader keeps its cache only while storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pageAndImageDownloadIntoTheOfflineCache() throws Exception {
        final URL page = new URL("http://news.example.com/2024/03/tram-line.html");
        // Returns true once the page is saved under the cache path that getCachedPagePath gives
        // back.
        assertTrue(OfflineLoader.isDownloadedPageToCache(page, null, ctx, "City council approves a new tram line", null, false));
        final String html = OfflineLoader.loadFileAsString(OfflineLoader.getCachedPagePath(page));
        assertTrue(html.contains("The line will be eleven kilometres long"));

        final URL img = new URL("https://news.example.com/img/tram.png");
        final byte[] icon = OfflineLoader.downloadImgToCache(img, true, false, true, ctx, false);
        final Bitmap bmp = BitmapFactory.decodeByteArray(icon, 0, icon.length);
        // A small wide picture (64x40) gets the icon height, 85 dp, as its width.
        final float side = 85 * ctx.getResources().getDisplayMetrics().density;
        // Width is 85 dp in pixels; at density 1 the icon is 85 x 53, since 85 * 40 / 64 = 53.125
        // is cut to 53.
        assertEquals((int) side, bmp.getWidth());
        assertEquals((int) (side * 40 / 64), bmp.getHeight());
        // The top-left pixel of the icon is fully transparent.
        assertEquals(0, Color.alpha(bmp.getPixel(0, 0)));
        // The full-size copy is cached too, under its own path.
        assertNotNull(OfflineLoader.loadFileAsBytes(OfflineLoader.getBigImgPath(img)));
        // Cached now: no network needed for the next call.
        assertArrayEquals(icon, OfflineLoader.downloadImgToCache(img, true, false, false, ctx, false));
    }

    @Test
    public void everyImageOfAFullItemIsCached() throws Exception {
        final OfflineFeed item = new OfflineFeed();
        item.setFeedText("<img src=\"http://news.example.com/img/tram.png\"> A <img src=\"http://news.example.com/img/bank.png\">");
        OfflineLoader.extractFullRss(item);
        // After extraction no "http:" is left in the text, so every img src points to the cache;
        // on failure the message shows the text.
        assertFalse(item.getFeedText(), item.getFeedText().contains("http:"));
        assertNotNull(OfflineLoader.loadFileAsBytes(OfflineLoader.getBigImgPath(new URL("http://news.example.com/img/bank.png"))));
    }

    @Test
    public void oddUrlsDownloadAndFailuresCacheNothing() throws Exception {
        // A space, a pipe and Cyrillic letters in the query still download.
        assertNotNull(HttpWrapper.getInstance().downloadText(
                new URL("http://news.example.com/rss.xml?q=tram line|Москва"), true));

        final URL missing = new URL("http://news.example.com/img/none.png");
        // A missing image returns null and leaves no cached path behind.
        assertNull(OfflineLoader.downloadImgToCache(missing, true, false, true, ctx, false));
        assertNull(OfflineLoader.getCachedImagePath(missing));

        final URL tiny = new URL("http://news.example.com/tiny.html");
        // The folder is created and "ok" is saved as index.html, yet getCachedPagePath returns
        // null for that page.
        assertTrue(OfflineLoader.isRecreatedMyDir(tiny));
        assertTrue(OfflineLoader.isSavedIndexHtml(tiny, "ok"));
        assertNull(OfflineLoader.getCachedPagePath(tiny));
    }

    @Test
    public void anOldWrapperCollectedLeavesTheNewOneWorking() throws Exception {
        final HttpWrapper old = HttpWrapper.getInstance();
        // destroyAll drops the current instance, so getInstance returns a new one.
        HttpWrapper.destroyAll();
        final HttpWrapper now = HttpWrapper.getInstance();
        // as the garbage collector does
        ReflectionHelpers.callInstanceMethod(old, "finalize");
        // Finalizing the old instance leaves the new one able to download.
        assertNotNull(now.downloadText(new URL("http://news.example.com/rss.xml"), true));
    }

    @Test
    public void settingsBackupBringsBackAStringSet() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final Set<String> set = new HashSet<String>(Arrays.asList("a", "b"));
        prefs.edit().putStringSet("set", set).commit();
        // Round trip: save to file, clear every preference, then load; the string set must come
        // back equal.
        assertTrue(Prefs.saveSharedPreferencesToFile(ctx));
        prefs.edit().clear().commit();
        assertTrue(Prefs.loadSharedPreferencesFromFile(ctx));
        assertEquals(set, prefs.getStringSet("set", null));
    }
}
