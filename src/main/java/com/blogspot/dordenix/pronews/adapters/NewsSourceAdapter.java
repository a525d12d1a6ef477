/*
 * Renders NewsSource entries as rows, either in the full source-selection list or, with sideMenu,
 * as a compact side menu that highlights the selected position and shows unread/total counts taken
 * from MainScreen. A header above each row shows the source's URL, except that a run of
 * consecutive Google News entries shares a single "Google News" header. In the side menu, a source
 * with no special id and no cached icon gets a placeholder while a low-priority thread fetches a
 * round favicon through FavIcoExtracter; on success it calls notifyDataSetChanged, so getView runs
 * again and shows the bitmap.
 */
package com.blogspot.dordenix.pronews.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.MainScreen;
import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.commons.FavIcoExtracter;
import com.blogspot.dordenix.pronews.dto.NewsSource;

import java.util.List;

public final class NewsSourceAdapter extends ArrayAdapter<NewsSource> {
    private final List<NewsSource> items;
    private final Context ctx;
    /**
     * Position painted highlighted in side-menu mode; it is read only in getView, so a new value
     * shows once rows are redrawn.
     */
    public int selected = 0;

    /**
     * stdNews picks the plain icon set for the non-side list.
     */
    private final boolean stdNews;
    /**
     * dark and alt pick text colours, the highlight colour and header backgrounds.
     */
    private final boolean sideMenu, dark, alt;

    public NewsSourceAdapter(Context context, int textViewResourceId, List<NewsSource> itemz,
                             boolean stdNews, boolean sideMenu, boolean dark, boolean alt) {
        super(context, textViewResourceId, itemz);
        items = itemz;
        ctx = context;
        this.stdNews = stdNews;
        this.sideMenu = sideMenu;
        this.dark = dark;
        this.alt = alt;
    }

    public View getView(int pos, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so the XML root's layout params are not applied to the
            // row.
            v = vi.inflate(R.layout.custom_list_row, null);

            v.setWillNotDraw(true);
            v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
        }

        // Every side-menu row gets a background, highlighted or transparent, because a recycled
        // view keeps its last colour.
        if (sideMenu) {
            if (selected == pos) {
                v.setBackgroundColor(dark ? (alt ? 0xFF3A3D6F : 0x33FFFFFF) : (alt ? 0xFFDADADA : 0xFFA2FFEE));
            } else
                v.setBackgroundColor(Color.TRANSPARENT);
        }

        final NewsSource item = items.get(pos);
        // The previous item is needed to tell whether this row continues a Google News run.
        final NewsSource prevItem = pos == 0 ? null : items.get(pos - 1);
        if ( item != null ) {
            TextView ct = (TextView) v.findViewById(R.id.custom_list_row_text);
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.custom_list_row_chkbox);
            ImageView img = (ImageView) v.findViewById(R.id.custom_list_icon);

            final TextView headerLink = (TextView) v.findViewById(R.id.id_custom_list_header);

            // Side menu rows are one ellipsized line and hide the checkbox.
            if (sideMenu) {
                ct.setSingleLine();
                ct.setMaxLines(1);
                ct.setLines(1);
                ct.setEllipsize(TextUtils.TruncateAt.END);

                headerLink.setSingleLine();
                headerLink.setMaxLines(1);
                headerLink.setLines(1);
                headerLink.setEllipsize(TextUtils.TruncateAt.END);

                checkBox.setVisibility(View.GONE);
            }
            if (dark) {
                ct.setTextColor(0xffcccccc);
            }

            if (item.getCatUrl() != null) {
                // Google News is detected by URL substring. Example: three Google News sources in
                // a row show the header only on the first, since the second and third each see a
                // Google News predecessor.
                if (item.getCatUrl().toString().contains("news.google.")) {
                    // one header for a run of consecutive Google News items
                    if(prevItem != null && prevItem.getCatUrl() != null && prevItem.getCatUrl().toString().contains("news.google.")) {
                        headerLink.setVisibility(View.GONE);
                    } else {
                        headerLink.setVisibility(View.VISIBLE);
                        headerLink.setBackgroundResource(dark ? (alt ? R.drawable.wizard_bg_gradient2_ics : R.drawable.wizard_bg_gradient2_black)
                                : (alt ? R.drawable.wizard_title_gradient_np : R.drawable.wizard_title_gradient2));
                        headerLink.setText("Google News");
                    }
                } else {
                    headerLink.setVisibility(View.VISIBLE);
                    headerLink.setText(item.getCatUrl().toString());

                    headerLink.setBackgroundResource(dark ? (alt ? R.drawable.wizard_bg_gradient_ics : R.drawable.wizard_bg_gradient_black)
                            : (alt ? R.drawable.wizard_bg_gradient_black : R.drawable.wizard_bg_gradient2));
                }
            } else {
                headerLink.setVisibility(View.GONE);
            }

            if (item.getEnabled()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }

            if (sideMenu) {
                // The cast needs this adapter to be used inside MainScreen whenever sideMenu is
                // true.
                MainScreen.UnreadTotal ut = ((MainScreen) ctx).getUnreadTotalForNewsSource(item);
                // With a total of zero only the name shows; otherwise the name is followed by
                // "(unread / total)" in small coloured HTML text.
                if (ut.total == 0) {
                    ct.setText(item.getTxtCatName());
                } else {
                    String uColor = dark ? "#bbbbbb" : "#338833";
                    String tcol = dark? "#888888" : "#995555";

                    ct.setText(Html.fromHtml(item.getTxtCatName()
                                    +" <small><font color='#777777'>(</font>"
                                    +"<font color='"+uColor+"'>"+ut.unread+"</font>"
                                    +" <font color='#777777'>/ </font>"
                                    +"<font color='"+tcol+"'>"+ut.total+"</font><font color='#777777'>)</font></small>"));
                }
                // Fixed tab ids get built-in icons, checked before the Google News icon and the
                // fetched favicon.
                if (item.getCatId() != null && item.getCatId().longValue() == MainScreen.FAV_TAB_ID) {
                    img.setImageDrawable(ctx.getResources().getDrawable(android.R.drawable.star_on));
                } else if (item.getCatId() != null && item.getCatId().longValue() == MainScreen.WEATHER_TAB_ID) {
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_weather));
                } else if (item.getCatId() != null && item.getCatId().longValue() == 346772L) {
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pohead));
                } else if (item.getCatId() != null && item.getCatId().longValue() == MainScreen.ALL_TAB_ID) {
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_news_source3));
                } else if (item.isGoogleNews()) {
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.goo2));
                } else if(item.cachedPic == null) {
                    img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_news_source2));

                    // The loading flag keeps a second fetch from starting for the same source
                    // while one is marked as running.
                    if (!item.loading) {
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                item.loading = true;
                                final boolean badNet = App.isBadNetwork(ctx);
                                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                                //prepare to cache
                                String iconUrl = item.getCatUrl().toString();
                                if (iconUrl.contains("aftershock")) {
                                    iconUrl = "http://aftershock.news";
                                }
                                item.cachedPic = FavIcoExtracter.extractRoundCache(iconUrl, ctx.getResources(), badNet);
                                // On a bad network loading goes back to false so a later getView
                                // retries; otherwise it stays true and no further fetch starts,
                                // even if extraction returned null.
                                item.loading = !badNet;
                                // Only a successful fetch triggers a redraw, which re-enters
                                // getView and takes the cachedPic branch.
                                if (item.cachedPic != null && ctx instanceof Activity) {
                                    ((Activity) ctx).runOnUiThread(new Runnable() {
                                        public void run() {
                                            NewsSourceAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            }
                        });
                        t.start();
                    }
                } else
                    img.setImageBitmap(item.cachedPic);

                // Forces the icon to a 32dp square, e.g. at density 1.5 that is 48 pixels each
                // way.
                int dp = Math.round(32 * getContext().getResources().getDisplayMetrics().density);
                ViewGroup.LayoutParams params = img.getLayoutParams();
                params.height = dp;
                params.width = dp;
                img.setLayoutParams(params);


            } else {
                ct.setText(item.getTxtCatName());

                // Outside the side menu, stdNews shows only the Google or plain source icon.
                if (stdNews) {
                    img.setImageDrawable(ctx.getResources().getDrawable(item.isGoogleNews() ? R.drawable.goo : R.drawable.ic_list_news_source2));
                } else {
                    // An item whose catId is -1 gets the plus icon and a transparent checkbox
                    // button; other items get the split divider as their checkbox button.
                    if (item.getCatId().longValue() == -1) {
                        img.setImageDrawable(ctx.getResources().getDrawable(R.drawable.ic_list_plus));
                        checkBox.setButtonDrawable(R.drawable.transparent);
                    } else {
                        checkBox.setButtonDrawable(R.drawable.ic_list_split_vert);
                        img.setImageDrawable(ctx.getResources().getDrawable( item.isGoogleNews() ? R.drawable.goo : R.drawable.ic_list_news_source2 ));
                    }
                }
            }
        }
        return v;
    }
}
