/*
 * Collects the items that package code appends during parsing and hands callers a read-only view
 * of them.
 */
package com.blogspot.dordenix.pronews.rss;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A parsed feed: its own title, link and description, and its items in document order.
 */
public final class RSSFeed extends RSSBase {

    private final List<RSSItem> items = new ArrayList<RSSItem>();

    /* package */RSSFeed() {
        super((byte) 0);
    }

    /* package */void addItem(RSSItem item) {
        items.add(item);
    }

    /**
     * Never null; empty when the feed holds no items.
     */
    public List<RSSItem> getItems() {
        // The view is live: items added later show through it, but callers cannot change the list.
        return Collections.unmodifiableList(items);
    }
}
