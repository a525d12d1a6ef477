/*
 * Builds each menu row in code as a TextView that shows an item's text, its optional dip text size
 * and its image as a left drawable. IconContextMenu uses this adapter for the dialog form of the
 * menu. Rows are recycled through convertView, so every per-item setting is reapplied on each
 * call.
 */
package com.blogspot.dordenix.pronews.ctxmenu;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("ClassExtendsConcreteCollection")
public final class IconMenuAdapter extends ArrayAdapter<IconContextMenuItem> {
    /**
     * This is the same list handed to the superclass, so positions here match getItem.
     */
    private final List<IconContextMenuItem> items;
    private final Context ctx;

    public IconMenuAdapter(final Context context,
                           final int textViewResourceId,
                           final List<IconContextMenuItem> itemz) {
        super(context, textViewResourceId, itemz);
        this.items = itemz;
        this.ctx = context;
    }

    @SuppressWarnings({"ReuseOfLocalVariable", "UnnecessaryLocalVariable"})
    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        View v = convertView;
        final IconContextMenuItem item = items.get(position);

        if (v == null) {
                final TextView temp = new TextView(ctx);
                final AbsListView.LayoutParams param = new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                temp.setLayoutParams(param);
                // The padding values are raw pixels, not dip.
                temp.setPadding(5, 15, 5, 15);
                temp.setGravity(Gravity.CENTER_VERTICAL);
                final Resources.Theme th = ctx.getTheme();
                final TypedValue tv = new TypedValue();
                // The theme's large inverse text appearance is applied only when the attribute
                // resolves; otherwise the TextView keeps its defaults.
                if (th.resolveAttribute(android.R.attr.textAppearanceLargeInverse, tv, true)) {
                    temp.setTextAppearance(ctx, tv.resourceId);
                }
                temp.setCompoundDrawablePadding(5);
                v = temp;
        }

        final TextView textView = (TextView) v;
        textView.setTag(item);
        textView.setText(item.text);
        // With no size set, the row keeps the size it already has, either from its text appearance
        // or, if recycled, from a previous item.
        if (item.textSizeDip != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, item.textSizeDip);
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);

        return v;
    }
}
