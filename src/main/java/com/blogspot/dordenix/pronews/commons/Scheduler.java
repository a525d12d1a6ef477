/*
 * Schedules two one-shot AlarmManager broadcasts, a widget refresh to WidgetUpdater and a news
 * load to AlarmReceiver; each one replaces its previous alarm through a fixed request code and
 * FLAG_CANCEL_CURRENT. Static timestamps shared across calls rate-limit rescheduling: widget calls
 * within 5 seconds, and non-forced news calls within 5 minutes, of the last accepted call are
 * dropped. The news delay is derived from the stored last-update time and the next hour that App
 * accepts for updating. The other methods send explicit broadcasts to the widget providers and an
 * implicit progress broadcast.
 */
package com.blogspot.dordenix.pronews.commons;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.NewsWidget;
import com.blogspot.dordenix.pronews.NewsWidget2;
import com.blogspot.dordenix.pronews.ScrollableNewsWidget;
import com.blogspot.dordenix.pronews.StackNewsWidget;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.tasks.AlarmReceiver;
import com.blogspot.dordenix.pronews.tasks.WidgetUpdater;

import java.util.Calendar;

public final class Scheduler {

	/**
	 * Wall-clock time of the last accepted call; it is read and written only inside static
	 * synchronized methods, so the class lock guards it.
	 */
	private static long newsTime = 0;
	private static long widgetTime = 0;

	private Scheduler() {
	}

	public static synchronized void scheduleWidgetUpdate (Context ctx) {
		long curTimeMs = System.currentTimeMillis();
		// Calls within 5 seconds of the last accepted one return without touching the alarm.
		if (widgetTime + 5 * 1000 > curTimeMs) {
			return;
		}
		widgetTime = curTimeMs;
		long timeoutt = Prefs.readLong (Pref.WIDGET_AUTOSCROLL_TIMEOUT, ctx.getApplicationContext());
		// A stored timeout below 15 s, including a missing key read as 0, is raised to 15 s.
		if (timeoutt < 15 * 1000) {
			timeoutt = 15 * 1000;
		}
		Context context = ctx.getApplicationContext();
		long scheduleTime = curTimeMs + timeoutt;
		Intent intent = new Intent(context, WidgetUpdater.class);
		int flags = PendingIntent .FLAG_CANCEL_CURRENT;
		PendingIntent pIntent = PendingIntent .getBroadcast (context, 346707, intent, flags);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// If the alarm has been set, cancel it.
		alarmManager.cancel(pIntent);
		// RTC does not wake the device; the alarm is delivered once the device is awake.
		alarmManager.set (AlarmManager.RTC, scheduleTime, pIntent);
		Log.d("AI_NEWS", "Widget alarm seted after MS: " + (scheduleTime - curTimeMs));
	}

	public static synchronized void scheduleNewsLoad (
			Context context, boolean startUpdateRightNow,
			boolean forceSchedule, long delayMs) {
		long curTimeMs = System.currentTimeMillis();
		if (!forceSchedule) {
			// forceSchedule bypasses this window, but newsTime is still refreshed below.
			if (newsTime + 5 * 60 * 1000 > curTimeMs) {
				return;
			}
		}
		// The timestamp is updated before the autoupdate check, so a call that returns early
		// because autoupdate is off still starts a new 5-minute window.
		newsTime = curTimeMs;
		context = context.getApplicationContext();
		boolean isAutoupdateEnabled = Prefs.readBoolean (Pref.AUTOUPDATE_NEWS, context);
		Log.d("AI_NEWS", "init autoupdate: isEnabled = " + isAutoupdateEnabled);
		if (!isAutoupdateEnabled && !startUpdateRightNow) {
			return;
		}
		long scheduleTime = curTimeMs;
		long autoupdate_interval;
		long lastNewsUpdateTime = Prefs.readLong (Pref.NEWS_LAST_UPDATE_TIME, context);
		autoupdate_interval = calculateTimeMsTillNextScheduledUpdate (
				context, lastNewsUpdateTime, curTimeMs);
		long timeSinceLastUpdate = curTimeMs - lastNewsUpdateTime;
		// Example: with a 1-hour interval and the last update 3599000 ms ago, 3599000 + 3000 >
		// 3600000, so the alarm fires in 3 s; if the last update was 30 minutes ago, it fires in
		// the remaining 30 minutes.
		if (timeSinceLastUpdate + 3 * 1000 > autoupdate_interval || startUpdateRightNow) {
			if (startUpdateRightNow) {
				scheduleTime += delayMs;
			} else {
				scheduleTime += 3 * 1000;
			}
		} else {
			scheduleTime += autoupdate_interval - timeSinceLastUpdate;
		}
		Intent intent = new Intent(context, AlarmReceiver.class);
		int flags = PendingIntent .FLAG_CANCEL_CURRENT;
		PendingIntent pIntent = PendingIntent .getBroadcast (context, 346700, intent, flags);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// If the alarm has been set, cancel it.
		alarmManager.cancel(pIntent);
		// RTC_WAKEUP, unlike the widget alarm, wakes the device to deliver the broadcast.
		alarmManager.set (AlarmManager.RTC_WAKEUP, scheduleTime, pIntent);
		Log.d("AI_NEWS", "Alarm seted after MS: " + (scheduleTime - curTimeMs));
	}

	/**
	 * Starts at 0 hours if the last update is more than 25 minutes old and at 1 hour otherwise,
	 * then steps forward an hour at a time from the current clock until
	 * App.isGoodHourForNewsUpdate accepts the hour. Reaching 25 gives one full day. Example: last
	 * update 10 minutes ago and the next accepted hour 3 hours ahead gives 10800000 ms.
	 */
	static long calculateTimeMsTillNextScheduledUpdate (
			Context context, long lastNewsUpdateTime, long curTimeMs) {
		int intervalHours = (curTimeMs - lastNewsUpdateTime > 25 * 60 * 1000) ? 0 : 1;
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.HOUR_OF_DAY, intervalHours);
		while (!App.isGoodHourForNewsUpdate(context, calendar)) {
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			++intervalHours;
			if (intervalHours >= 25) {
				return 24 * 60 * 60 * 1000; // try again in 1 day
			}
		}
		return intervalHours * 60L * 60 * 1000;
	}

	/**
	 * One explicit broadcast per classic widget provider, each carrying its own action string.
	 */
	public static void sendWidgetUpdateBroadcast (Context ctx) {
		Context context = ctx.getApplicationContext();
		Intent intent;
		
		intent = new Intent(context, NewsWidget.class);
		intent.setAction ("com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET");
		context.sendBroadcast(intent);

		intent = new Intent(context, NewsWidget2.class);
		intent.setAction ("com.blogspot.dordenix.pronews.UPDATE_NEWS_WIDGET2");
		context.sendBroadcast(intent);
	}

	/**
	 * Sent with no target component; the progress value travels in an extra keyed by the same
	 * string as the action.
	 */
	public static void sendNewsLoadingProgressBroadcast (Context ctx, int progress) {
		Context context = ctx.getApplicationContext();
		Intent intent = new Intent();
		intent.setAction ("com.blogspot.dordenix" +
				".pronews.NewsUpdaterService.UPDATE_PROGRESS");
		intent.putExtra ("com.blogspot.dordenix" +
				".pronews.NewsUpdaterService.UPDATE_PROGRESS", progress);
		context.sendBroadcast(intent);
	}

	/**
	 * Same pattern as sendWidgetUpdateBroadcast, aimed at the scrollable and stack widget
	 * providers.
	 */
	public static void sendScrollableWidgetUpdateBroadcast (Context ctx) {
		Context context = ctx.getApplicationContext();
		Intent intent;

		intent = new Intent(context, ScrollableNewsWidget.class);
		intent.setAction ("com.blogspot.dordenix.pronews.UPDATE_SCROLLABLE_NEWS_WIDGET");
		context.sendBroadcast(intent);

		intent = new Intent(context, StackNewsWidget.class);
		intent.setAction ("com.blogspot.dordenix.pronews.UPDATE_STACK_NEWS_WIDGET");
		context.sendBroadcast(intent);
	}

}
