/*
 * Drives the stack home-screen widget. onUpdate attaches RemoteStackWgtService to the widget's
 * list for every widget instance, sets a click template that opens either the in-app reader or the
 * browser proxy depending on OPEN_IN_BROWSER, and asks for the cards to be reloaded. A broadcast
 * with UPDATE_STACK_NEWS_WIDGET repeats this for all placed instances, and every update also
 * schedules a background news load.
 */
package com.blogspot.dordenix.pronews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.service.RemoteStackWgtService;

/**
 * Stack Android Home Screen widget: its cards come from RemoteStackWgtService.
 */
public final class StackNewsWidget extends AppWidgetProvider {
    /**
     * Android intent action to update the stack News Widget
     */
    public static final String UPDATE_STACK_NEWS_WIDGET =
            "com.blogspot.dordenix.pronews.UPDATE_STACK_NEWS_WIDGET";

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        // The base class handles the standard widget broadcasts, which call onUpdate themselves.
        super.onReceive(ctx, intent);

        final String action = intent.getAction();
        // The action is compared case-insensitively. All placed instances of this widget are
        // refreshed, and nothing happens when none are placed.
        if (action != null && action.equalsIgnoreCase(UPDATE_STACK_NEWS_WIDGET)) {
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
            final int[] ids = widgetManager.getAppWidgetIds(new ComponentName(ctx,
                    StackNewsWidget.class));
            if (ids != null && ids.length > 0) {
                onUpdate(ctx, widgetManager, ids);
            }
        }
    }

    @Override
    public void onUpdate(final Context ctx, final AppWidgetManager widgetManager,
            final int[] ids) {
        super.onUpdate(ctx, widgetManager, ids);

        if (ids == null || ids.length == 0) {
            return;
        }
        for (int curWidgetId : ids) {
            final Intent intent = new Intent(ctx, RemoteStackWgtService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, curWidgetId);
            // A distinct data URI per widget keeps one factory per widget.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            final RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.stack_widget);
            rv.setRemoteAdapter(R.id.news_list, intent);

            // The cards fill in the extras of this template.
            final Intent newsScr;
            // The template is read fresh on each update, so a changed OPEN_IN_BROWSER preference
            // takes effect on the next refresh.
            if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, ctx.getApplicationContext())) {
                newsScr = new Intent(ctx, BrowserProxyActivity.class);
            } else {
                newsScr = new Intent(ctx, NewsReadActivity.class);
                newsScr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent for each
            // target activity across widgets and updates.
            rv.setPendingIntentTemplate(R.id.news_list, PendingIntent.getActivity(ctx, 0, newsScr,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            // Marks the list data as stale so the service's factory reloads the cards.
            widgetManager.notifyAppWidgetViewDataChanged(curWidgetId, R.id.news_list);
            widgetManager.updateAppWidget(curWidgetId, rv);
        }

        // Update News in back round
        Scheduler.scheduleNewsLoad(ctx, false, false, AlarmManager.INTERVAL_HOUR);
    }
}
