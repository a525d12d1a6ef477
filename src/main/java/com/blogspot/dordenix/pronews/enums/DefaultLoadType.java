/*
 * Pairs each load type with a fixed integer and maps an integer back to its constant, falling back
 * to RSS_TEXT.
 */
package com.blogspot.dordenix.pronews.enums;

import java.io.Serializable;

public enum DefaultLoadType implements Serializable {
    RSS_TEXT(1), FULL_VERSION(2), TEXT_VERSION(3); // values of types is important!

    private final int val;

    DefaultLoadType(int idx) {
        this.val = idx;
    }

    public String getName() {
        return name();
    }

    public int getVal() {
        return val;
    }

    /**
     * Scans values() in order, so an unmatched number such as 0 or 4 yields RSS_TEXT.
     */
    public static DefaultLoadType fromValue(int value) {
        for (DefaultLoadType tp : DefaultLoadType.values()) {
            if (tp.val == value) {
                return tp;
            }
        }
        return RSS_TEXT;
    }
}
