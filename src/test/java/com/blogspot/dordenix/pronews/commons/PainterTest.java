package com.blogspot.dordenix.pronews.commons;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {
    @Test
    public void widgetBackground() {
        Bitmap b = Painter.adjustWidgetBackground(RuntimeEnvironment.getApplication(), 0f, 0f, 50, 200, 100);
        assertEquals(200, b.getWidth());
        int c = b.getPixel(100, 50);
        System.out.println("pixel " + Integer.toHexString(c));
        assertEquals(127, Color.alpha(c));
    }
}
