/*
 * Pairs each UI theme with a display label, lists the labels in declaration order and maps a label
 * back to its theme, defaulting to CLASSIC_WHITE.
 */
package com.blogspot.dordenix.pronews.enums;

public enum UIStyle {
    CLASSIC_WHITE("Light"),
    CLASSIC_BLACK("Dark"),
    ANDROID_ICS("Android ICS"),
    NEWSPAPER("Newspaper");

    private String value = null;

    UIStyle(String val) {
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
     * Index i of the result holds the label of UIStyle.values()[i].
     */
    public static String[] strValues() {
        String[] rv = new String[UIStyle.values().length];
        int i = 0;
        for (UIStyle stl : UIStyle.values()) {
            rv[i] = stl.value;
            i++;
        }
        return rv;
    }

    /**
     * The label must match exactly, so "light" or null yields CLASSIC_WHITE, the same result as
     * "Light".
     */
    public static UIStyle fromValue(String val) {
        for (UIStyle tp : UIStyle.values()) {
            if (tp.value.equals(val)) {
                return tp;
            }
        }
        return CLASSIC_WHITE;
    }
}
