/*
 * Shows a list of IconContextMenuItem entries as a dialog or, when an anchor view is given, as a
 * QuickAction popup. createMenu chooses the path. With a view it shows the popup at once and
 * returns null. Without one it builds an AlertDialog and returns it unshown, so the caller must
 * call show. In both paths a click reaches the item's listener with a null dialog and the item's
 * itemId.
 */
package com.blogspot.dordenix.pronews.ctxmenu;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * Context menu with icons: a dialog or a quick action popup.
 */
public final class IconContextMenu {
    private IconContextMenu() {
        // Helper
    }

    /**
     * x, y and forceWhite matter only in the popup path; the dialog path ignores them.
     */
    public static Dialog createMenu(final Context ctx,
                                    final String menuTitle,
                                    final List<IconContextMenuItem> items,
                                    final Drawable icon,
                                    final View view,
                                    final Integer x,
                                    final Integer y,
                                    final boolean forceWhite) {
        Dialog dlg = null;
        if (view != null) {
            showPopup(ctx, menuTitle, items, icon, view, x, y, forceWhite);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
            builder.setTitle(menuTitle);
            if (icon != null) {
                builder.setIcon(icon);
            }
            // The adapter builds its own TextView rows, so the layout id only reaches the
            // ArrayAdapter superclass.
            final IconMenuAdapter menuAdapter = new IconMenuAdapter(ctx, R.layout.small_custom_list_row, items);
            // A row click runs that item's own onClick, which passes the item's itemId to its
            // listener.
            builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
                @SuppressWarnings({"RefusedBequest", "OverlyBroadCatchBlock"})
                @Override
                public void onClick(final DialogInterface dialog,
                                    final int item) {
                    // The adapter wraps the same list, so a row position is an index into items.
                    final IconContextMenuItem value = menuAdapter.getItem(item);
                    value.onClick();
                }
            });
            builder.setInverseBackgroundForced(true);
            dlg = builder.create();
            // Cancelling the dialog also dismisses it.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialogInterface) {
                    dialogInterface.dismiss();
                }
            });
        }
        return dlg;
    }

    public static void showPopup(final Context ctx,
                                 final String menuTitle,
                                 final List<IconContextMenuItem> items,
                                 final Drawable icon,
                                 final View view,
                                 final Integer x,
                                 final Integer y,
                                 final boolean forceWhite) {

        // The theme is read from stored preferences through the application context on every call.
        final UIStyle uiTheme = UIStyle.fromValue(Prefs.readString(Pref.UI_THEME, ctx.getApplicationContext()));

        final boolean isDark;
        // Only the ANDROID_ICS and CLASSIC_BLACK themes give a dark popup, and forceWhite
        // overrides even those: ANDROID_ICS with forceWhite false is dark, and with true it is
        // light.
        if (!forceWhite && (uiTheme == UIStyle.ANDROID_ICS || uiTheme == UIStyle.CLASSIC_BLACK)) {
            isDark = true;
        } else {
            isDark = false;
        }
        final QuickAction menuQuickAction = new QuickAction(ctx, 1, isDark);
        // The title takes action id 1, ahead of the items, and unlike the item rows it is disabled
        // and sticky.
        final ActionItem titleItem = new ActionItem(1, menuTitle, icon);
        titleItem.setDisabled(true);
        titleItem.setSticky(true);
        menuQuickAction.addActionItem(titleItem);

        // item action ids start at 2, right after the title item
        int i = 2;
        // listeners is filled in the same order as items, so index actionId - 2 names the same
        // entry in both lists.
        final List<DialogInterface.OnClickListener> listeners = new ArrayList<DialogInterface.OnClickListener>(items.size());
        for (final IconContextMenuItem item : items) {
            // Ids follow list order: the first item gets 2 and the third gets 4. text must be
            // non-null for toString.
            final ActionItem actionItem = new ActionItem(i, item.text.toString(), item.image);
            actionItem.setDisabled(false);
            actionItem.setSticky(false);
            menuQuickAction.addActionItem(actionItem);
            listeners.add(item.listener);
            i++;
        }

        menuQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(final QuickAction source, final int pos, final int actionId) {
                // An actionId of 4 maps to index 2, the third item, both for its listener and for
                // its itemId.
                @SuppressWarnings({"RefusedBequest", "OverlyBroadCatchBlock"})
                final DialogInterface.OnClickListener listener = listeners.get(actionId - 2);
                // The listener gets a null dialog and the item's itemId in place of a row
                // position.
                listener.onClick(null, items.get(actionId - 2).itemId);
            }
        });

        // Both coordinates are needed to place the popup at a point; otherwise it is shown
        // anchored to the view.
        if (x != null && y != null) {
            menuQuickAction.show(x, y, view);
        } else {
            menuQuickAction.show(view);
        }

    }

}
