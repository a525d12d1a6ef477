/*
 * Drives StartupActivity under Robolectric the way the home screen launches it, and checks where
 * it sends the user. A first run seeds the update-hour mask and goes to StartupWizard, and later
 * runs go to MainScreen. The storage warning and the update-running prompt can each hold the
 * launch until a button is pressed. Each helper idles the main looper after acting, so dialogs and
 * activity starts have happened before any assertion. started() removes one entry from the
 * shadow's queue of started activities, and the default preferences carry over from launch to
 * launch within a test.
 */
package com.blogspot.dordenix.pronews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.pronews.service.NewsUpdaterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher: StartupActivity as a MAIN/LAUNCHER intent starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The MAIN action plus the LAUNCHER category match a home-screen launch, and setClass makes
     * the intent explicit so no resolution is needed.
     */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, StartupActivity.class);
    }

    private StartupActivity start(Intent intent) {
        // setup() runs create, start, resume and visible, and the idle then runs whatever the
        // activity posted, such as showing a dialog.
        final StartupActivity a = Robolectric.buildActivity(StartupActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private String started() {
        final Intent i = shadowOf(app).getNextStartedActivity();
        // Null means no activity was started since the last call, which the tests use to prove the
        // launcher stayed on its dialog.
        return i == null ? null : i.getComponent().getClassName();
    }

    private void click(int button) {
        // button is an AlertDialog.BUTTON_* constant, and the click always goes to the most
        // recently shown dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstStartSeedsHoursAndOpensWizardThenMainScreen() {
        final StartupActivity a = start(launcher());
        // One bit per hour: bit 7 plus bit 17 is 128 + 131072 = 131200, the same hours the
        // wizard's tm_7 and tm_17 boxes show as checked.
        assertEquals((1 << 7) | (1 << 17), prefs.getInt("upd_hours", 0));
        assertEquals(StartupWizard.class.getName(), started());
        assertTrue(a.isFinishing());

        // The main screen, which the finished wizard opens, marks the first run as done.
        Robolectric.buildActivity(MainScreen.class).setup();
        // Setting up MainScreen alone is enough to end the first run, so this second launch skips
        // the wizard.
        start(launcher());
        assertEquals(MainScreen.class.getName(), started());
    }

    @Test
    public void sdCardDialog() throws Exception {
        // The manifest lets the user move the app to the SD card.
        assertEquals(PackageInfo.INSTALL_LOCATION_AUTO,
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).installLocation);
        // The flag stays set on the shared ApplicationInfo for the rest of the test, so every
        // later launch sees the app as installed on external storage.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        start(launcher());
        final AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_is_on_sd_text), shadowOf(ad).getMessage());
        assertFalse(shadowOf(ad).isCancelable());
        assertNull(started());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(StartupWizard.class.getName(), started());
        // The negative button only continues, without storing the never-remind key, so the warning
        // returns on the next launch.
        assertFalse(prefs.contains("app_is_on_sd_never_remind"));

        start(launcher());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(StartupWizard.class.getName(), started());
        assertTrue(prefs.getBoolean("app_is_on_sd_never_remind", false));

        // Never reminded again.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(launcher());
        // A reference comparison: if the third launch had built a new dialog, the latest dialog
        // would be a different object.
        assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(StartupWizard.class.getName(), started());
    }

    @Test
    public void updateRunningDialog() {
        // The extra makes the launcher ask about the running update instead of routing onward.
        final Intent fromNotification = launcher().putExtra("EXTRA_SERVICE_ACTIVE", true);
        StartupActivity a = start(fromNotification);
        assertEquals(app.getString(R.string.upade_running_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertNull(started());
        // The negative button closes the launcher without stopping the service or setting the stop
        // flag.
        assertNull(shadowOf(app).getNextStoppedService());
        assertFalse(prefs.contains("stop_loading_now"));

        a = start(fromNotification);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertNull(started());
        assertTrue(prefs.getBoolean("stop_loading_now", false));
        // The positive button also stamps a last-update time that is greater than zero.
        assertTrue(prefs.getLong("news_last_update_time", 0) > 0);
        assertEquals(NewsUpdaterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Backing out of the prompt closes the launcher too.
        a = start(fromNotification);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // The cancel callback is posted, so the looper must run before isFinishing can turn true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        assertNull(started());
    }

    @Test
    public void launcherRules() {
        // Hours the user picked stay.
        prefs.edit().putInt("upd_hours", 1 << 3).commit();
        // The storage warning comes before the update prompt.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        start(launcher().putExtra("EXTRA_SERVICE_ACTIVE", true));
        assertEquals(1 << 3, prefs.getInt("upd_hours", 0));
        assertEquals(app.getString(R.string.app_is_on_sd_text),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(AlertDialog.BUTTON_NEGATIVE);
        // With both conditions present, answering the storage warning leads straight to the
        // wizard.
        assertEquals(StartupWizard.class.getName(), started());
    }
}
