/*
 * Maps each feed type to a lowercase string, lists those strings in declaration order and maps a
 * string back to its constant.
 */
package com.blogspot.dordenix.pronews.enums;

public enum FeedType {
    RSS("rss"),
    ATOM("atom");

    private String value = null;

    FeedType(String val) {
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
     * Entries follow values() order, so index 0 holds the RSS string and index 1 the ATOM string.
     */
    public static String[] strValues() {
        String[] rv = new String[FeedType.values().length];
        int i = 0;
        for (FeedType stl : FeedType.values()) {
            rv[i] = stl.value;
            i++;
        }
        return rv;
    }

    /**
     * The match is exact and case-sensitive, so null or "RSS" in capitals gets the RSS fallback.
     */
    public static FeedType fromValue(String val) {
        for (FeedType tp : FeedType.values()) {
            if (tp.value.equals(val)) {
                return tp;
            }
        }
        return RSS;
    }
}
