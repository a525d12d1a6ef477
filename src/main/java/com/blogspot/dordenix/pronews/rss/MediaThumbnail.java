/*
 * Immutable thumbnail data whose fields are read directly within the rss package; the constructor
 * takes height before width.
 */
package com.blogspot.dordenix.pronews.rss;

import android.net.Uri;

/**
 * A Media RSS thumbnail of an item; -1 stands for a dimension the feed leaves out.
 */
public final class MediaThumbnail {

    final Uri url;
    final int height;
    final int width;

    /* package */MediaThumbnail(Uri url, int height, int width) {
        this.url = url;
        this.height = height;
        this.width = width;
    }
}
