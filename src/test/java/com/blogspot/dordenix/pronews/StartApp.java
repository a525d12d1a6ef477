/*
 * Launches the app in Robolectric as a launcher would, follows every activity it starts until none
 * is left, then renders the last one and prints its texts. launch, start and follow share the
 * application's queue of started activities. start idles the main looper after creating each
 * activity, so any activity that activity starts is queued before follow reads the queue. show
 * measures and lays out the decor view at display size, gathers the visible texts and draws the
 * screen into a bitmap saved as a PNG.
 */
package com.blogspot.dordenix.pronews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubweb.StubWebServer;

/**
 * The README's start command, not a test: mvn test -Dtest=StartApp starts the app in Robolectric
 * as a launcher does, follows each activity that one starts to the screen that shows, prints that
 * screen's name and texts, and writes a PNG of it into the build folder. First run: the wizard.
 * With -Dfinished=true it first goes through the wizard with its own Next and Finish buttons,
 * then starts again: MainScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Clicked in array order; each id must be in the shown activity's layout, or findViewById
     * returns null and the click throws.
     */
    private static final int[] NEXT_BUTTONS = {R.id.setup_button_next_01, R.id.setup_button_next_02,
            R.id.setup_button_next_03, R.id.setup_button_next_04};

    @Test
    public void start() throws Exception {
        StubWebServer.ensureStarted();
        Activity shown = launch();
        // Boolean.getBoolean reads the system property and is true only when it is set to "true",
        // case ignored.
        if (Boolean.getBoolean("finished")) {
            for (int next : NEXT_BUTTONS) {
                shown.findViewById(next).performClick();
                // Each click's posted work is run before the next button is pressed.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The result is discarded. This drains the activities the wizard started, so the next
            // launch's follow does not pick them up.
            follow(shown);
            shown = launch();
        }
        show(shown);
    }

    /** Starts the activity that the package manager gives for a MAIN/LAUNCHER intent. */
    private Activity launch() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the launcher activity from the manifest; with none, ri is null and the next
        // line throws.
        final ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return follow(start(intent));
    }

    private static Activity start(Intent intent) throws Exception {
        // asSubclass throws ClassCastException when the component is not an Activity.
        final Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        final Activity activity = Robolectric.buildActivity(c, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts each activity that the shown one starts, until one starts none. */
    private static Activity follow(Activity activity) throws Exception {
        Intent next;
        // Each call removes one intent from the queue, and the loop ends when the queue is empty.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            activity = start(next);
        }
        return activity;
    }

    private static void show(Activity activity) throws Exception {
        final View decor = activity.getWindow().getDecorView();
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Exact specs at the display's size give the decor view a full-screen layout before it is
        // drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        final List<String> texts = new ArrayList<String>();
        texts(decor, texts);
        final Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels,
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The file is named after the activity's simple class name, so each run overwrites the
        // previous image for that screen.
        final File png = new File(buildDir(), activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        for (String text : texts) {
            System.out.println("  " + text);
        }
        System.out.println("PNG: " + png);
    }

    private static void texts(View v, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees add
        // no text.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines are replaced so each text prints on one indented line.
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The build folder: where the resources.ap_ that Robolectric reads lies. */
    private static File buildDir() throws Exception {
        final Properties p = new Properties();
        // If the properties file is not on the test classpath, the stream is null and load throws.
        try (InputStream in = StartApp.class.getClassLoader()
                .getResourceAsStream("com/android/tools/test_config.properties")) {
            p.load(in);
        }
        // The parent directory of the resource apk path Robolectric reads.
        return new File(p.getProperty("android_resource_apk")).getParentFile();
    }
}
