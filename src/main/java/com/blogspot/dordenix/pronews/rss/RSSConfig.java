/*
 * Supplies the initial capacities, as bytes, that the SAX handler gives each new item for its
 * category and thumbnail lists; the defaults are 3 and 2.
 */
package com.blogspot.dordenix.pronews.rss;

public final class RSSConfig {

   final byte categoryAvg;
   final byte thumbnailAvg;

   public RSSConfig(byte categoryAvg,
                    byte thumbnailAvg) {
      this.categoryAvg = categoryAvg;
      this.thumbnailAvg = thumbnailAvg;
   }

   public RSSConfig() {
      categoryAvg = 3;
      thumbnailAvg = 2;
   }
}
