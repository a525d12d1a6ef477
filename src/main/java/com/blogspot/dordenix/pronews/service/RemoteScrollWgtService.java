/*
 * Builds an LvRemoteViewsFactory for the scrolling widget from the intent's appWidgetId and the
 * category stored under that widget's key; below Honeycomb it returns null.
 */
package com.blogspot.dordenix.pronews.service;

import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

public final class RemoteScrollWgtService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(final Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }
        final int appWgtId = intent.getExtras() == null ? -1 : intent.getExtras().getInt("appWidgetId");
        // Missing extras give an id and category of -1; a category of 0 or below starts in
        // settings mode until onCreate rereads preferences.
        final long widgetCatId = intent.getExtras() == null ? -1 : intent.getExtras().getLong(
                "widget_ex_cat_id" + appWgtId);

        return new LvRemoteViewsFactory(getApplicationContext(), widgetCatId <= 0, widgetCatId, appWgtId);
    }

}
