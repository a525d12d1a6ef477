/*
 * Answers every broadcast it receives, alarm or tap alike, by handing the receiver's context to
 * Scheduler.sendWidgetUpdateBroadcast; the intent itself is never read.
 */
package com.blogspot.dordenix.pronews.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.blogspot.dordenix.pronews.commons.Scheduler;

/**
 * Receives the widget auto-scroll alarm of Scheduler.scheduleWidgetUpdate and the picture taps of
 * the 4x1 and 4x2 widgets: both widgets then show another news item.
 */
public final class WidgetUpdater extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Scheduler.sendWidgetUpdateBroadcast(context);
	}
}
