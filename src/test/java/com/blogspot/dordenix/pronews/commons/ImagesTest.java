/*
 * Checks the Images picture helpers on real pixels under Robolectric's native graphics:
 * rounded-corner cropping, circular cropping, greying, picking a page's preferred picture URL from
 * HTML, and downsampled decoding. Each input is built with solid, so every expected pixel follows
 * from the fill colour and the transform alone.
 */
package com.blogspot.dordenix.pronews.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Rules of the picture helpers that the offline loader, the favicons and the news grid rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /**
     * Fills a new ARGB_8888 bitmap with one colour; ARGB_8888 keeps an alpha channel, so the
     * cleared corners below can read as alpha 0.
     */
    private static Bitmap solid(int w, int h, int color) {
        final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    @Test
    public void roundedCopiesClearTheCornersAndGreyKeepsShape() {
        final Bitmap red = solid(120, 90, Color.RED);
        // The last argument sets the output height: a 120x90 source comes back 120x60, cropped to
        // that height with its width kept.
        final Bitmap rounded = Images.getRoundedCornerBitmap(red, 10f, 60);
        assertEquals(120, rounded.getWidth());
        assertEquals(60, rounded.getHeight());
        // Pixel (0,0) lies outside the 10-pixel corner arc and must be fully transparent, while
        // the centre (60,30) keeps the source red unchanged.
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(60, 30));

        // This variant returns a square of the given side, 64x64. With radius 32 on 64 pixels the
        // shape is a circle, so (2,2) near the corner falls outside it.
        final Bitmap circle = Images.getRoundedCornerBitmap2(red, 32f, 64);
        assertEquals(64, circle.getWidth());
        assertEquals(64, circle.getHeight());
        assertEquals(0, Color.alpha(circle.getPixel(2, 2)));
        assertNull(Images.getRoundedCornerBitmap2(null, 32f, 64));

        // An opaque greyed pixel has equal red, green and blue. The transparent corner stays
        // transparent, so greying keeps alpha.
        final int grey = Images.greyScaler2(rounded).getPixel(60, 30);
        assertEquals(Color.red(grey), Color.green(grey));
        assertEquals(Color.green(grey), Color.blue(grey));
        assertEquals(0, Color.alpha(Images.greyScaler2(rounded).getPixel(0, 0)));
    }

    @Test
    public void findGoodImageTakesTheSocialPictureAndToleratesNoPage() {
        assertNull(Images.findGoodImage(null));
        // A page whose only picture is a plain img tag gives null. Only the og:image meta or a
        // link with rel image_src is taken.
        assertNull(Images.findGoodImage("<html><img src='/logo.png'></html>"));
        // The og:image content is found even when it comes before the property attribute, and the
        // &amp; in it comes back as &.
        assertEquals("http://x.org/a.jpg?w=1&h=2", Images.findGoodImage(
                "<head><meta name=\"description\" content=\"text\">"
                + "<meta content='http://x.org/a.jpg?w=1&amp;h=2' property='og:image'/></head>"));
        // The image_src href is returned as written, relative path included.
        assertEquals("/big.png", Images.findGoodImage("<link rel=\"image_src\" href=\"/big.png\">"));
    }

    @Test
    public void safeDecodeDownsamplesAndAnswersNullOnGarbage() {
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(400, 300, Color.BLUE).compress(Bitmap.CompressFormat.PNG, 100, png);
        final Bitmap decoded = Images.safeDecode(png.toByteArray(), 100);
        // A 400x300 PNG with a limit of 100 decodes to 200x150: both sides are halved and the 4:3
        // ratio is kept, so the result's width is not the limit itself.
        assertEquals(200, decoded.getWidth());
        assertEquals(150, decoded.getHeight());
        // Bytes that are no image and a null array both give null instead of an exception.
        assertNull(Images.safeDecode("not a picture".getBytes(), 100));
        assertNull(Images.safeDecode(null, 100));
    }
}
