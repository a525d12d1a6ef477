/*
 * Parses RSS pubDate text by trying each pattern in turn and returning the first one that reads
 * the entire trimmed string.
 */
package com.blogspot.dordenix.pronews.rss;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the RFC 822 dates of RSS pubDate elements.
 */
final class Dates {

    /**
     * Tried in turn: with or without the day name and the seconds. "yy" reads four-digit years as
     * they are and puts two-digit ones in the century around now; "z" reads zone names (GMT, EST)
     * and offsets (+0300).
     */
    private static final String[] RFC822_FORMATS = new String[] {
        "EEE, d MMM yy HH:mm:ss z",
        "EEE, d MMM yy HH:mm z",
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z",
    };

    private Dates() {
    }

    /**
     * Null, not a throw, for a null or unreadable date.
     */
    static Date parseRfc822(String date) {
        if (date == null) {
            return null;
        }
        final String text = date.trim();
        for (final String format : RFC822_FORMATS) {
            // A new formatter is made on every try because SimpleDateFormat keeps mutable state.
            // Locale.US lets English day and month names parse whatever the device language is.
            final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            final ParsePosition pos = new ParsePosition(0);
            final Date rv = sdf.parse(text, pos);
            // Requiring the whole text to be consumed rejects partial matches. A date without
            // seconds fails the first pattern at the space after the minutes and is accepted by
            // the second.
            if (rv != null && pos.getIndex() == text.length()) {
                return rv;
            }
        }
        return null;
    }
}
