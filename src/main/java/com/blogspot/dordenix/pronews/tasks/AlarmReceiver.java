/*
 * Answers every broadcast it receives, whatever its action or extras, by starting
 * NewsUpdaterService. No work runs in onReceive itself, so the receiver returns at once.
 */
package com.blogspot.dordenix.pronews.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blogspot.dordenix.pronews.service.NewsUpdaterService;

/**
 * Receives the news load alarm of Scheduler.scheduleNewsLoad and starts NewsUpdaterService, which
 * decides by itself whether a run is due.
 */
public final class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, NewsUpdaterService.class));
	}
}
