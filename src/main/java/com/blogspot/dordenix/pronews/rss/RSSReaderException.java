/*
 * Builds its message with the status appended: 404 with "Not found" gives "Not found (status
 * 404)". No separate status field is kept.
 */
package com.blogspot.dordenix.pronews.rss;

/**
 * Checked failure of RSSReader.load, such as a feed that could not be downloaded. The status is
 * kept in the message.
 */
public final class RSSReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public RSSReaderException(int status, String message) {
        super(message + " (status " + status + ")");
    }
}
