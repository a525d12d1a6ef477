/*
 * Keeps each scrollable home-screen widget's RemoteViews list in step with a per-widget category
 * id, on Honeycomb and later only. onReceive catches the UPDATE_SCROLLABLE_NEWS_WIDGET broadcast,
 * keeps it in lastIntent and calls onUpdate for all of this provider's widgets. onUpdate takes
 * each widget's category from that broadcast's extras, else from the default SharedPreferences,
 * and saves it back. It then binds the list to RemoteScrollWgtService and wires the header
 * buttons, which either rebroadcast the update action or start NewsUpdaterService. Each pass ends
 * by scheduling an hourly background news load.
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
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.blogspot.dordenix.pronews.commons.Painter;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Scheduler;
import com.blogspot.dordenix.pronews.commons.UICommons;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.WdgtStyle;
import com.blogspot.dordenix.pronews.service.NewsUpdaterService;
import com.blogspot.dordenix.pronews.service.RemoteScrollWgtService;

/**
 * Scrollable Android Home Screen widget
 */
public final class ScrollableNewsWidget extends AppWidgetProvider {
    /**
     * Android intent action to update scrollable News Widget
     */
    public static final String UPDATE_SCROLLABLE_NEWS_WIDGET =
            "com.blogspot.dordenix.pronews.UPDATE_SCROLLABLE_NEWS_WIDGET";

    /**
     * Broadcast that led to the current onUpdate call. Only the custom action sets it, so in an
     * update reached another way it can be null and only the stored categories are used.
     */
    private Intent lastIntent = null;

    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        super.onReceive(ctx, intent);

        // initialize application
        App.getRootDir(ctx);

        final String action = intent.getAction();
        // The action is compared ignoring case, and onUpdate runs only when at least one widget of
        // this provider exists.
        if (action != null && action.equalsIgnoreCase(UPDATE_SCROLLABLE_NEWS_WIDGET)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final AppWidgetManager widgetManager = AppWidgetManager.getInstance(ctx);
            final int[] ids = widgetManager.getAppWidgetIds(new ComponentName(ctx,
                    ScrollableNewsWidget.class));
            if (ids != null && ids.length > 0) {
                lastIntent = intent;
                onUpdate(ctx, widgetManager, ids);
            }
        }
    }

    @Override
    public void onUpdate(final Context ctx, final AppWidgetManager widgetManager,
            final int[] ids) {
        super.onUpdate(ctx, widgetManager, ids);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }

        if (ids != null && ids.length != 0) {
            // Extras are looked up per widget under "widget_ex_cat_id" plus the widget id; widget
            // 7, for example, uses "widget_ex_cat_id7".
            final Bundle lastBundle = lastIntent == null ? null : lastIntent.getExtras();

            for (int curWidgetId : ids) {
                Long widgetCatId = null;

                if (lastBundle != null) {
                    widgetCatId = lastBundle.containsKey("widget_ex_cat_id"
                            + curWidgetId) ? lastBundle.getLong("widget_ex_cat_id"
                            + curWidgetId) : null;
                }

                // -1234 is the default meaning nothing is stored and is turned back into null; a
                // stored -1 from the settings button stays -1 and counts as negative below.
                if (widgetCatId == null) {
                    widgetCatId =
                            PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                                    .getLong("widget_ex_cat_id" + curWidgetId,
                                            -1234L);
                    widgetCatId = widgetCatId == -1234L ? null : widgetCatId;
                }

                // save state
                if (widgetCatId != null) {
                    // Saving the category means the next update without extras restores the same
                    // category for this widget; commit writes synchronously.
                    PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                            .edit().putLong("widget_ex_cat_id" + curWidgetId,
                                    widgetCatId).commit();
                }

                final Intent intent = new Intent(ctx, RemoteScrollWgtService.class);

                // Add the app widget ID to the intent extras.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, curWidgetId);
                // Setting the data to the intent's own URI, which includes the widget id extra,
                // makes each widget's service intent differ under Intent.filterEquals, which
                // ignores extras.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // Adding category id
                intent.putExtra("widget_ex_cat_id" + curWidgetId, widgetCatId == null
                        ? -1L : widgetCatId.longValue());

                // Instantiate the RemoteViews object for the App Widget layout.
                final WdgtStyle style = WdgtStyle.fromValue(Prefs.readString(Pref.WIDGET_THEME,
                        ctx.getApplicationContext()));
                final String strOpacity =
                        PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext())
                                .getString(Pref.WIDGET_OPACITY.getValue(), "100%");
                // The stored opacity is a percent string; dropping its last character turns "80%"
                // into 80 and the default "100%" into 100.
                final int widgetOpacity =
                        Integer.valueOf(strOpacity.substring(0, strOpacity.length() - 1));
                final RemoteViews rv = new RemoteViews(ctx.getPackageName(), UICommons
                        .getScrollWgtId(ctx.getApplicationContext(), widgetOpacity, style));

                // The settings button broadcasts the update action with this widget's category set
                // to -1; the next pass saves that and renders the negative-category case.
                final Intent widgetUpdateIntent = new Intent(ctx, ScrollableNewsWidget.class);
                widgetUpdateIntent.setAction(UPDATE_SCROLLABLE_NEWS_WIDGET);
                widgetUpdateIntent.putExtra("widget_ex_cat_id" + curWidgetId, -1L);

                // Bind the list to the remote views service
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    rv.setRemoteAdapter(curWidgetId, R.id.news_list, intent);
                } else {
                    rv.setRemoteAdapter(R.id.news_list, intent);
                }
                // Using the widget id as the request code keeps each widget's PendingIntent
                // separate, and FLAG_UPDATE_CURRENT replaces the extras of an existing one.
                final PendingIntent newsScreenIntent =
                        PendingIntent.getBroadcast(ctx, curWidgetId, widgetUpdateIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                rv.setOnClickPendingIntent(R.id.show_settings, newsScreenIntent);
                rv.setOnClickPendingIntent(R.id.scr_wgt_title,
                        getAppStartupPendingIntent(ctx, curWidgetId));

                // With no category or a negative one, the settings button shows a close icon, the
                // refresh button is hidden and list clicks rebroadcast the update action.
                if (widgetCatId == null || widgetCatId < 0L) {
                    rv.setInt(R.id.show_settings, "setBackgroundResource",
                            android.R.drawable.ic_menu_close_clear_cancel);
                    rv.setViewVisibility(R.id.refresh_cur_fed, View.GONE);

                    // Set the pending intent template here
                    rv.setPendingIntentTemplate(R.id.news_list,
                            getThemesCollectionIntent(ctx));
                } else {
                    rv.setInt(R.id.show_settings, "setBackgroundResource",
                            android.R.drawable.ic_menu_more);
                    rv.setViewVisibility(R.id.refresh_cur_fed, View.VISIBLE);
                    // The three listed ids are sent to the service as 0; any other category is
                    // sent as is.
                    final Long catId = (widgetCatId == 346770L) ? null
                            : (widgetCatId == 346772L) ? null
                                    : widgetCatId == 346773L ? null : widgetCatId;
                    final Intent intentService = new Intent(ctx, NewsUpdaterService.class);
                    intentService.putExtra("force_news_update", true);
                    intentService.putExtra("catIdToForceUpdate", catId == null ? 0L
                            : catId.longValue());

                    final PendingIntent newsRefreshIntent =
                            PendingIntent.getService(ctx, curWidgetId, intentService,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.refresh_cur_fed, newsRefreshIntent);

                    // Set the pending intent template here
                    rv.setPendingIntentTemplate(R.id.news_list, getNewsCollectionIntent(ctx));
                }

                // For the CUSTOM style the background is a bitmap drawn from the stored hue and
                // lightness and sized 384 by 560 dp in pixels; at density 2.0 that is 768 by 1120.
                if (style == WdgtStyle.CUSTOM) {
                    final int hue = Prefs.readInt(Pref.CUSTOM_WDGT_HUE, ctx);
                    final int light = Prefs.readInt(Pref.CUSTOM_WDGT_LIGHT, ctx);
                    rv.setImageViewBitmap(R.id.custom_bg_wdgt, Painter.adjustWidgetBackground(ctx,
                            StartupWizard.hueConvert(hue), StartupWizard.lightConvert(light),
                            widgetOpacity, getWdgtWidth(ctx), getWdgtHeight(ctx)));
                }

                // Tell the AppWidgetManager to perform an update on the
                // current app widget.
                widgetManager.notifyAppWidgetViewDataChanged(curWidgetId, R.id.news_list);
                widgetManager.updateAppWidget(curWidgetId, rv);
            }

            // Update News in back round
            Scheduler.scheduleNewsLoad(ctx, false, false, AlarmManager.INTERVAL_HOUR);
        }
    }

    /**
     * Opens StartupActivity with "updateWidget" set to true, with one PendingIntent for each
     * widget id.
     */
    private PendingIntent getAppStartupPendingIntent(final Context ctx, final int curWidgetId) {
        final Intent mainScr = new Intent(ctx, StartupActivity.class);
        mainScr.putExtra("updateWidget", true);
        return PendingIntent.getActivity(ctx, curWidgetId, mainScr,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private int getWdgtWidth(final Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        // The cast truncates: at density 1.5 the width is 576 px and, below, the height is 840 px.
        return (int) (384 * dm.density);
    }

    private int getWdgtHeight(final Context ctx) {
        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        return (int) (560 * dm.density);
    }

    /**
     * List-item template for a widget with a category. It targets BrowserProxyActivity when
     * OPEN_IN_BROWSER is set, otherwise NewsReadActivity with FLAG_ACTIVITY_CLEAR_TOP, so an
     * existing instance is reused and the activities above it are closed.
     */
    PendingIntent getNewsCollectionIntent(final Context ctx) {
        final Intent newsScr;

        if (Prefs.readBoolean(Pref.OPEN_IN_BROWSER, ctx.getApplicationContext())) {
            newsScr = getBrowserIntent(ctx);
        } else {
            newsScr = new Intent(ctx, NewsReadActivity.class);
            newsScr.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return PendingIntent.getActivity(ctx, 0, newsScr, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * List-item template for the negative-category case: a broadcast of the update action to this
     * provider, combined with any fill-in intent set on the clicked item. Request code 0 makes
     * every widget share it.
     */
    PendingIntent getThemesCollectionIntent(final Context ctx) {
        final Intent widgetUpdateIntent = new Intent(ctx, ScrollableNewsWidget.class);
        widgetUpdateIntent.setAction(UPDATE_SCROLLABLE_NEWS_WIDGET);
        return PendingIntent.getBroadcast(ctx, 0, widgetUpdateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    Intent getBrowserIntent(final Context ctx) {
        return new Intent(ctx, BrowserProxyActivity.class);
    }

}
