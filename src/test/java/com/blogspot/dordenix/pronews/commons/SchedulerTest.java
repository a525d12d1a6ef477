/*
 * Drives Scheduler and App.isGoodHourForNewsUpdate through the default shared preferences and
 * Robolectric's shadow AlarmManager, reading back the next alarm's trigger time relative to now.
 * setUp clears Scheduler's static times of the last accepted calls and allows all 24 hours, so
 * each test starts without the repeat guard or an hour limit. Tests then change prefs step by
 * step, and later steps rely on the values that earlier ones left, so the order inside a test
 * matters.
 */
package com.blogspot.dordenix.pronews.commons;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.tasks.AlarmReceiver;
import com.blogspot.dordenix.pronews.tasks.WidgetUpdater;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * When the news load and the widget scroll alarms go off, and which hours allow an update.
 */
@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
	/**
	 * One minute in milliseconds. Alarm delays are compared to multiples of it, with 2 s tolerance
	 * for the time that passes while the test runs.
	 */
	private static final long MIN = 60000L;
	private Application app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// the times of the last accepted calls live as long as the process
		ReflectionHelpers.setStaticField(Scheduler.class, "newsTime", 0L);
		ReflectionHelpers.setStaticField(Scheduler.class, "widgetTime", 0L);
		// 0xFFFFFF sets the low 24 bits, one per hour of day, so every hour counts as allowed.
		prefs().edit().putInt(Pref.UPD_HOURS.getValue(), 0xFFFFFF).commit();
	}

	@Test
	public void newsLoadAlarmTimes() {
		// autoupdate off: no alarm unless asked to update right now
		Scheduler.scheduleNewsLoad(app, false, false, 0L);
		assertNull(alarms.peekNextScheduledAlarm());
		// The second argument forces a load even with autoupdate off, and the last argument is the
		// delay, so the alarm lands 5 minutes ahead.
		Scheduler.scheduleNewsLoad(app, true, true, 5 * MIN);
		assertEquals(5 * MIN, inMs(), 2000L);

		prefs().edit().putBoolean(Pref.AUTOUPDATE_NEWS.getValue(), true).commit();
		// never updated: due, in 3 s
		Scheduler.scheduleNewsLoad(app, false, true, 0L);
		assertEquals(3000L, inMs(), 2000L);
		// updated 10 minutes ago: the rest of the hour
		lastUpdate(10 * MIN);
		Scheduler.scheduleNewsLoad(app, false, true, 0L);
		// Ten minutes after the last update, the next load falls one hour after that update: 60 -
		// 10 = 50 minutes from now.
		assertEquals(50 * MIN, inMs(), 2000L);
		// a repeat within 5 minutes is dropped unless forced
		lastUpdate(0L);
		Scheduler.scheduleNewsLoad(app, false, false, 0L);
		// The earlier 50-minute alarm is left as it was, and exactly one alarm is registered.
		assertEquals(50 * MIN, inMs(), 2000L);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The alarm's PendingIntent targets AlarmReceiver.
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nextUpdateWaitsForAnAllowedHour() {
		final Calendar cal = Calendar.getInstance();
		final long now = System.currentTimeMillis();
		// only the hour three hours from now is allowed
		prefs().edit().putInt(Pref.UPD_HOURS.getValue(), 1 << ((cal.get(Calendar.HOUR_OF_DAY) + 3) % 24)).commit();
		// Bit n of UPD_HOURS allows hour n, and the % 24 wraps past midnight: at 22 o'clock only
		// bit 1 is set. The wait comes out as exactly 180 minutes, a whole count of hours, with no
		// tolerance.
		assertEquals(3 * 60 * MIN, Scheduler.calculateTimeMsTillNextScheduledUpdate(app, now - 5 * MIN, now));
		// no hour allowed: try again in a day
		prefs().edit().putInt(Pref.UPD_HOURS.getValue(), 0).commit();
		// With no bit set no hour qualifies, and the answer is a full day of 1440 minutes.
		assertEquals(24 * 60 * MIN, Scheduler.calculateTimeMsTillNextScheduledUpdate(app, now - 5 * MIN, now));
	}

	@Test
	public void goodHoursForAnUpdate() {
		final Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 8);
		// 1 << 7 allows only hour 7, which is accepted outright.
		prefs().edit().putInt(Pref.UPD_HOURS.getValue(), 1 << 7).commit();
		at.set(Calendar.HOUR_OF_DAY, 7);
		assertTrue(App.isGoodHourForNewsUpdate(app, at));
		// the hour after an allowed one counts only when the last update is over two hours old
		at.set(Calendar.HOUR_OF_DAY, 8);
		lastUpdate(60 * MIN);
		// Hour 8 follows the allowed hour 7. It is refused when the last update is one hour old
		// and accepted when it is three hours old, and hour 9, two after, is refused.
		assertFalse(App.isGoodHourForNewsUpdate(app, at));
		lastUpdate(3 * 60 * MIN);
		assertTrue(App.isGoodHourForNewsUpdate(app, at));
		at.set(Calendar.HOUR_OF_DAY, 9);
		assertFalse(App.isGoodHourForNewsUpdate(app, at));
		// midnight follows 23 o'clock
		prefs().edit().putInt(Pref.UPD_HOURS.getValue(), 1 << 23).commit();
		at.set(Calendar.HOUR_OF_DAY, 0);
		// The last update from three hours back still holds, so hour 0 is accepted as the hour
		// after the allowed 23.
		assertTrue(App.isGoodHourForNewsUpdate(app, at));
	}

	@Test
	public void widgetScrollAlarmIsAtLeast15sAndRepeatsAreDropped() {
		prefs().edit().putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 1000L).commit();
		// A 1 s autoscroll timeout is raised to a 15 s alarm that targets WidgetUpdater.
		Scheduler.scheduleWidgetUpdate(app);
		assertEquals(15000L, inMs(), 2000L);
		assertEquals(WidgetUpdater.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation)
				.getSavedIntent().getComponent().getClassName());
		prefs().edit().putLong(Pref.WIDGET_AUTOSCROLL_TIMEOUT.getValue(), 60000L).commit();
		// The second call comes right after the first and is dropped, so the alarm stays at 15 s
		// although the timeout is now 60 s.
		Scheduler.scheduleWidgetUpdate(app);
		assertEquals(15000L, inMs(), 2000L);
	}

	private long inMs() {
		// Milliseconds from now to the next scheduled alarm; it throws if no alarm is set.
		return alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
	}

	private void lastUpdate(long agoMs) {
		// Stores the last update time as now minus agoMs.
		prefs().edit().putLong(Pref.NEWS_LAST_UPDATE_TIME.getValue(), System.currentTimeMillis() - agoMs).commit();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}
}
