/*
 * Checks that Painter.adjustWidgetBackground returns a bitmap at the asked width and height, turns
 * the opacity percent into alpha, and turns the hue of the widget background colour by the given
 * degrees.
 */
package com.blogspot.dordenix.pronews.commons;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {

    @Test
    public void customWidgetBackgroundIsTintedAtTheAskedSizeAndOpacity() {
        // No hue turn and no brightness change keep menu_button_custom's own colour.
        final Bitmap plain = Painter.adjustWidgetBackground(RuntimeEnvironment.getApplication(), 0f, 0f, 50, 200, 100);
        assertEquals(200, plain.getWidth());
        assertEquals(100, plain.getHeight());
        final int c = plain.getPixel(100, 50);
        // 50 percent of 255 is 127.5 and the expected alpha is 127. The colour channels get a
        // tolerance of 3 for rounding in the tint.
        assertEquals(127, Color.alpha(c));
        assertEquals(0x4A, Color.red(c), 3);
        assertEquals(0x90, Color.green(c), 3);
        assertEquals(0xD9, Color.blue(c), 3);

        // A half turn of the hue makes the blue background orange; full opacity is 255.
        final int turned = Painter.adjustWidgetBackground(RuntimeEnvironment.getApplication(), 180f, 0f, 100, 20, 10).getPixel(10, 5);
        assertEquals(255, Color.alpha(turned));
        // A 180-degree hue turn moves the blue-dominant colour to one where red is above blue;
        // opacity 100 gives alpha 255.
        assertEquals(true, Color.red(turned) > Color.blue(turned));
    }
}
