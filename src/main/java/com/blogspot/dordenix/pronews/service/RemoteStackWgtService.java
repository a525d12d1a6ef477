/*
 * Gives the stack widget an SvRemoteViewsFactory built on the application context, ignoring the
 * intent's data; below Honeycomb it returns null.
 */
package com.blogspot.dordenix.pronews.service;

import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViewsService;

public final class RemoteStackWgtService extends RemoteViewsService {

    @Override
    public RemoteViewsService.RemoteViewsFactory onGetViewFactory(final Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }
        return new SvRemoteViewsFactory(getApplicationContext());
    }
}
