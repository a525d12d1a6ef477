package com.blogspot.dordenix.pronews.ctxmenu;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

/**
 * One menu row: a label, an optional icon, an optional text size in dip and a click handler keyed
 * by itemId.
 */
public final class IconContextMenuItem {
    public final CharSequence text;
    public final Drawable image;
    public Float textSizeDip = null;
    public DialogInterface.OnClickListener listener = null;
    public final int itemId;

    public IconContextMenuItem(final Long id, final CharSequence title, final Drawable drw, final DialogInterface.OnClickListener clickHandler, final Float sizeDip) {
        text = title;
        image = drw;
        listener = clickHandler;
        // id must not be null; intValue keeps only the low 32 bits of larger values.
        itemId = id.intValue();
        textSizeDip = sizeDip;
    }

    @SuppressWarnings({"RefusedBequest", "OverlyBroadCatchBlock"})
    public void onClick() {
        // No dialog is passed, and the second argument is the itemId, not a position.
        listener.onClick(null, itemId);
    }
}
