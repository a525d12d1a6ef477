package com.blogspot.dordenix.pronews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzShots {
    static void png(Activity a, String name, int h) throws Exception {
        View d = a.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        d.layout(0, 0, 320, h);
        Bitmap b = Bitmap.createBitmap(320, h, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/b-start/tmpt/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void shots() throws Exception {
        stubweb.StubWebServer.ensureStarted();
        Activity a = Robolectric.buildActivity(StartupWizard.class).setup().get();
        int[] next = {R.id.setup_button_next_01, R.id.setup_button_next_02, R.id.setup_button_next_03};
        for (int i = 0; i < 3; i++) {
            a.findViewById(next[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            png(a, "s" + (i + 2), i == 2 ? 1800 : 470);
        }
    }
}
