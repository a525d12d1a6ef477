/*
 * Checks LVCache's two layers: an in-memory bitmap cache and an SDCache disk layer, keyed by
 * buildKey from item id and size. findBmp answers asynchronously through its listener, so the
 * helper waits on a blocking queue. destroyAll after each test drops the instances that
 * getInstance handed out, so no cached picture leaks into the next test.
 */
package com.blogspot.dordenix.pronews.io.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LVCacheTest {

    private static Bitmap solid(int color) {
        final Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /**
     * Asks for item 7 at 40x30 with a source that returns fromSource, and waits up to 20 s for the
     * listener. It returns null on timeout.
     */
    private static Bitmap find(LVCache cache, final Bitmap fromSource) throws InterruptedException {
        final BlockingQueue<Bitmap> ready = new LinkedBlockingQueue<Bitmap>();
        cache.findBmp("7", 40, 30, new LVCache.ItemGetCallback() {
            @Override
            public Bitmap getItemBmp(String itemId, int picWidth, int picHeight) {
                return fromSource;
            }
        }, new LVCache.OnItemReadyListener() {
            @Override
            public void onItemReady(String itemId, Bitmap bmp) {
                ready.add(bmp);
            }
        });
        return ready.poll(20, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        LVCache.destroyAll();
    }

    @Test
    public void pictureComesBackFromDiskAfterMemoryIsEmptied() throws Exception {
        final LVCache cache = LVCache.getInstance(LVCacheTest.class, true);
        final Bitmap green = solid(Color.GREEN);
        // The first lookup misses both layers, so the source's own bitmap object is handed back.
        assertSame(green, find(cache, green));
        // Emptying the memory layer through its field leaves only the disk copy, and getFastPic,
        // which reads memory only, now misses.
        cache.memory.evictAll();
        assertNull(cache.getFastPic("7", 40, 30));
        // Were the disk layer to miss, the source would be asked and answer red.
        final Bitmap back = find(cache, solid(Color.RED));
        assertEquals(40, back.getWidth());
        // Green at the centre shows the disk copy was used, and the decoded bitmap was put back in
        // memory, so getFastPic returns that same object.
        assertEquals(Color.GREEN, back.getPixel(20, 15));
        assertSame(back, cache.getFastPic("7", 40, 30));
    }

    @Test
    public void twoRequestsForOnePictureAreBothAnswered() throws Exception {
        final LVCache cache = LVCache.getInstance(LVCacheTest.class, false);
        // Both source calls block on the latch until the loop has sent both requests. The second
        // request therefore arrives while the first load is still running, and both listeners must
        // still fire.
        final CountDownLatch bothAsked = new CountDownLatch(1);
        final BlockingQueue<Bitmap> ready = new LinkedBlockingQueue<Bitmap>();
        for (int i = 0; i < 2; i++) {
            cache.findBmp("7", 40, 30, (id, w, h) -> {
                try { bothAsked.await(); } catch (InterruptedException e) { }
                return solid(Color.GREEN);
            }, (id, bmp) -> ready.add(bmp));
        }
        bothAsked.countDown();
        assertNotNull(ready.poll(20, TimeUnit.SECONDS));
        assertNotNull(ready.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void clearDiskCacheDropsEverySizeOfTheItem() {
        final LVCache cache = LVCache.getInstance(LVCacheTest.class, true);
        final SDCache disk = SDCache.getInstance();
        // The same item at two sizes gives two keys. The PAR_SEP check shows that a key with the
        // separator added is not found, so lookups match whole keys.
        final String small = cache.buildKey("7", 40, 30);
        final String large = cache.buildKey("7", 80, 60);
        cache.putBmpOnSD(solid(Color.BLUE), small, "7");
        cache.putBmpOnSD(solid(Color.BLUE), large, "7");
        assertTrue(disk.hasBitmap(small) && disk.hasBitmap(large));
        assertFalse(disk.hasBitmap(small + LVCache.PAR_SEP));
        // Clearing by item id removes every size of item 7 and the text entry stored under "7LV".
        cache.clearDiskCache("7");
        assertFalse(disk.hasBitmap(small));
        assertFalse(disk.hasBitmap(large));
        assertNull(disk.getText("7LV"));
    }
}
