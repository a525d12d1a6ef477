/*
 * Describes widget styles by display label and picks the layout resource used to build a widget
 * for a style and an opacity. The label array and the label lookup work like the ones in the app
 * theme enum, with CUSTOM as a fifth entry. The three pickers share one scheme. CUSTOM chooses
 * between two layouts by text colour and ignores opacity. The other four styles choose by opacity:
 * exactly 0, 20, 40, 60 or 80 selects a matching layout, and any other number selects a fallback
 * layout. Each picker returns ids from its own set of layouts.
 */
package com.blogspot.dordenix.pronews.enums;

import com.blogspot.dordenix.pronews.R;

public enum WdgtStyle {
    CLASSIC_WHITE("Light"),
    CLASSIC_BLACK("Dark"),
    ANDROID_ICS("Android ICS"),
    NEWSPAPER("Newspaper"),
    CUSTOM("Custom..");

    /**
     * Display label. The constructor sets it, and fromValue and strValues read it, so a setValue
     * call changes what both see for every caller.
     */
    private String value = null;

    WdgtStyle(String val) {
        this.value = val;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String val) {
        this.value = val;
    }

    public String getName() {
        return name();
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Builds the labels in values() order, so index 4 holds the CUSTOM label.
     */
    public static String[] strValues() {
        String[] rv = new String[WdgtStyle.values().length];
        int i = 0;
        for (WdgtStyle stl : WdgtStyle.values()) {
            rv[i] = stl.value;
            i++;
        }
        return rv;
    }

    /**
     * The label must match exactly and is case-sensitive. An unknown label or null gives
     * CLASSIC_WHITE, while "Custom.." gives CUSTOM.
     */
    public static WdgtStyle fromValue(String val) {
        for (WdgtStyle tp : WdgtStyle.values()) {
            if (tp.value.equals(val)) {
                return tp;
            }
        }
        return CLASSIC_WHITE;
    }

    /**
     * Returns an R.layout id from the first widget layout set. whiteTxt matters only for CUSTOM,
     * and widgetOpacity matters only for the other styles. For example, CLASSIC_BLACK with opacity
     * 40 returns R.layout.news_widget_40, and with 50 or 100 it returns R.layout.news_widget.
     */
    public int getLayoutId(int widgetOpacity, boolean whiteTxt) {
        int bgLayout;

        // CUSTOM returns before the switch, so its layout never depends on widgetOpacity. whiteTxt
        // true gives cus_wt_news_widget and false gives cus_bt_news_widget.
        if (this == WdgtStyle.CUSTOM) {
            bgLayout = whiteTxt ? R.layout.cus_wt_news_widget : R.layout.cus_bt_news_widget;
            return bgLayout;
        }

        // Cases match exact values only. A number in between, such as 30, is not rounded to a
        // neighbour but falls to the default branch.
        switch (widgetOpacity) {
            case 0:
                // Every case tests NEWSPAPER, then CLASSIC_WHITE, then CLASSIC_BLACK. The
                // remaining else is reached only by ANDROID_ICS, since CUSTOM has already
                // returned.
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_0;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_00;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_00;
                } else {
                    // ANDROID_ICS ends up here, as would any other constant that reaches the
                    // switch without its own branch.
                    bgLayout = R.layout.ics_widget_0;
                }
                break;
            case 20:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_20;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_20;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_20;
                } else {
                    bgLayout = R.layout.ics_widget_20;
                }
                break;
            case 40:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_40;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_40;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_40;
                } else {
                    bgLayout = R.layout.ics_widget_40;
                }
                break;
            case 60:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_60;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_60;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_60;
                } else {
                    bgLayout = R.layout.ics_widget_60;
                }
                break;
            case 80:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_80;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_80;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_80;
                } else {
                    bgLayout = R.layout.ics_widget_80;
                }
                break;
            // Covers 100 and every value not listed above, including negative numbers and numbers
            // above 100.
            default:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_100;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget;
                } else {
                    // Unlike the other styles here, the ICS fallback name carries 100 explicitly.
                    bgLayout = R.layout.ics_widget_100;
                }
                break;
        }

        return bgLayout;
    }

    /**
     * Applies the same selection rules as getLayoutId but returns ids from the second layout set,
     * whose names all end in 2. For example, NEWSPAPER with opacity 60 gives
     * R.layout.newspaper_widget_602, and with 0 it gives R.layout.newspaper_widget_02.
     */
    public int getLayoutId2(int widgetOpacity, boolean whiteTxt) {
        int bgLayout;

        // CUSTOM again picks by whiteTxt alone, between cus_wt_news_widget2 and
        // cus_bt_news_widget2, before opacity is looked at.
        if (this == WdgtStyle.CUSTOM) {
            bgLayout = whiteTxt ? R.layout.cus_wt_news_widget2 : R.layout.cus_bt_news_widget2;
            return bgLayout;
        }

        // Uses the same five exact opacity cases as the first picker. Changing the accepted steps
        // means editing all three switches in the same way.
        switch (widgetOpacity) {
            case 0:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_02;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_002;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_002;
                } else {
                    bgLayout = R.layout.ics_widget_02;
                }
                break;
            case 20:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_202;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_202;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_202;
                } else {
                    bgLayout = R.layout.ics_widget_202;
                }
                break;
            case 40:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_402;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_402;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_402;
                } else {
                    bgLayout = R.layout.ics_widget_402;
                }
                break;
            case 60:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_602;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_602;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_602;
                } else {
                    bgLayout = R.layout.ics_widget_602;
                }
                break;
            case 80:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_802;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget_802;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget_802;
                } else {
                    bgLayout = R.layout.ics_widget_802;
                }
                break;
            // Any opacity other than the five listed values reaches this branch. CLASSIC_WHITE
            // here gives alt_news_widget2.
            default:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.newspaper_widget_1002;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.alt_news_widget2;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.news_widget2;
                } else {
                    bgLayout = R.layout.ics_widget_1002;
                }
                break;
        }

        return bgLayout;
    }

    /**
     * Applies the same rules again for the scrollable layout set. For example, CLASSIC_WHITE at
     * opacity 80 gives R.layout.scrollable_wgt_alt_80, and ANDROID_ICS at 100 gives
     * R.layout.scrollable_wgt_ics.
     */
    public int getScrLayoutId(int widgetOpacity, boolean whiteTxt) {
        int bgLayout;

        // For CUSTOM, whiteTxt true gives scrollable_cus_wgt and false gives
        // scrollable_cus_wgt_bt. Opacity is never consulted.
        if (this == WdgtStyle.CUSTOM) {
            bgLayout = whiteTxt ? R.layout.scrollable_cus_wgt : R.layout.scrollable_cus_wgt_bt;
            return bgLayout;
        }

        // Layout names in this set add _np for NEWSPAPER, _alt for CLASSIC_WHITE and _ics for
        // ANDROID_ICS, and add nothing for CLASSIC_BLACK.
        switch (widgetOpacity) {
            case 0:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np_00;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt_00;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt_00;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics_00;
                }
                break;
            case 20:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np_20;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt_20;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt_20;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics_20;
                }
                break;
            case 40:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np_40;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt_40;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt_40;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics_40;
                }
                break;
            case 60:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np_60;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt_60;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt_60;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics_60;
                }
                break;
            case 80:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np_80;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt_80;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt_80;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics_80;
                }
                break;
            // Reached by 100 and by any other value outside 0, 20, 40, 60 and 80. It returns the
            // names without an opacity suffix.
            default:
                if (this == WdgtStyle.NEWSPAPER) {
                    bgLayout = R.layout.scrollable_wgt_np;
                } else if (this == WdgtStyle.CLASSIC_WHITE) {
                    bgLayout = R.layout.scrollable_wgt_alt;
                } else if (this == WdgtStyle.CLASSIC_BLACK) {
                    bgLayout = R.layout.scrollable_wgt;
                } else {
                    bgLayout = R.layout.scrollable_wgt_ics;
                }
                break;
        }

        return bgLayout;
    }
}
