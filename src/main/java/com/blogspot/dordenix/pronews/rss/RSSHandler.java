/*
 * Builds an RSSFeed from SAX events by looking up each element's qualified name in a map of
 * setters. Attribute setters run at the start tag. Content setters open a buffer at the start tag;
 * characters fills it, and endElement hands the text to the setter. The item field shows whether
 * parsing is inside an item: while it is null, values go to the feed, and at each closing item the
 * built item is added to the feed and cleared.
 */
package com.blogspot.dordenix.pronews.rss;

import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

final class RSSHandler extends DefaultHandler {
   final RSSFeed feed = new RSSFeed();
   RSSItem item = null;
   private final RSSConfig config;
   private static final String RSS_ITEM = "item";
   /**
    * Keyed by the qualified name including its prefix, such as content:encoded, so lookups depend
    * on the prefix the document uses.
    */
   private final Map<String, Setter> setters;

   private StringBuilder buffer = null;
   /**
    * Replaced on every start tag, so it always refers to the most recently opened element.
    */
   private Setter setter = null;

   RSSHandler(final RSSConfig config) {
      this.config = config;

      this.setters = new HashMap<String, Setter>(8);

      final ContentSetter SET_TITLE = new ContentSetter() {
         @Override
         public void set(String value) {
            if (RSSHandler.this.item == null) {
               RSSHandler.this.feed.setTitle(value);
            } else {
               RSSHandler.this.item.setTitle(value);
            }
         }
      };
      this.setters.put("title", SET_TITLE);

      final ContentSetter SET_DESCRIPTION = new ContentSetter() {
         @Override
         public void set(String value) {
            if (RSSHandler.this.item == null) {
               RSSHandler.this.feed.setDescription(value);
            } else {
               RSSHandler.this.item.setDescription(value);
            }
         }
      };
      this.setters.put("description", SET_DESCRIPTION);

      final ContentSetter SET_CONTENT = new ContentSetter() {
         @Override
         public void set(String value) {
            if (RSSHandler.this.item != null) {
               RSSHandler.this.item.setContent(value);
            }
         }
      };
      // Full content and the full-text element are kept only for items; the same elements at feed
      // level are dropped.
      this.setters.put("content:encoded", SET_CONTENT);

      final ContentSetter SET_YACONTENT = new ContentSetter() {
         @Override
         public void set(String value) {
            if (RSSHandler.this.item != null) {
               RSSHandler.this.item.setYaContent(value);
            }
         }
      };
      this.setters.put("yandex:full-text", SET_YACONTENT);

      // A plain link is stored only when none is set yet, so the first link wins. The origLink
      // setter overwrites unconditionally, so an origLink prevails whether it appears before or
      // after the link.
      final ContentSetter SET_LINK = new ContentSetter() {
         @Override
         public void set(String value) {
            final Uri uri = Uri.parse(value);
            if (RSSHandler.this.item == null) {
               if (RSSHandler.this.feed.getLink() == null) {
                  RSSHandler.this.feed.setLink(uri);
               }
            } else {
               if (RSSHandler.this.item.getLink() == null) {
                  RSSHandler.this.item.setLink(uri);
               }
            }
         }
      };
      this.setters.put("link", SET_LINK);

      final ContentSetter SET_ORIG_LINK = new ContentSetter() {
         @Override
         public void set(String value) {
            final Uri uri = Uri.parse(value);
            if (RSSHandler.this.item == null) {
               RSSHandler.this.feed.setLink(uri);
            } else {
               RSSHandler.this.item.setLink(uri);
            }
         }
      };
      this.setters.put("feedburner:origLink", SET_ORIG_LINK);

      final ContentSetter ADD_CATEGORY = new ContentSetter() {
         @Override
         public void set(String value) {
            if (RSSHandler.this.item == null) {
               RSSHandler.this.feed.addCategory(value);
            } else {
               RSSHandler.this.item.addCategory(value);
            }
         }
      };
      this.setters.put("category", ADD_CATEGORY);

      final ContentSetter SET_PUBDATE = new ContentSetter() {
         @Override
         public void set(String value) {
            // Parsing is left to Dates.parseRfc822, and whatever it returns is stored, on the feed
            // when outside an item.
            Date date = Dates.parseRfc822(value);
            if (RSSHandler.this.item == null) {
               RSSHandler.this.feed.setPubDate(date);
            } else {
               RSSHandler.this.item.setPubDate(date);
            }
         }
      };
      this.setters.put("pubDate", SET_PUBDATE);

      final AttributeSetter ADD_MEDIA_THUMBNAIL = new AttributeSetter() {
         private static final int DEFAULT_DIMENSION = -1;
         private static final String MEDIA_THUMBNAIL_URL = "url";
         private static final String MEDIA_THUMBNAIL_WIDTH = "width";
         private static final String MEDIA_THUMBNAIL_HEIGHT = "height";

         @Override
         public void set(Attributes attributes) {
            // Thumbnails outside an item are ignored. Height and width default to -1 when absent
            // or not numeric, an entry without a url adds nothing, and height is passed before
            // width.
            final RSSItem item = RSSHandler.this.item;
            if (item != null) {
               int height = MediaAttributes.intValue(attributes, MEDIA_THUMBNAIL_HEIGHT,
                                                     DEFAULT_DIMENSION);
               int width = MediaAttributes.intValue(attributes, MEDIA_THUMBNAIL_WIDTH,
                                                    DEFAULT_DIMENSION);
               String url = MediaAttributes.stringValue(attributes, MEDIA_THUMBNAIL_URL);
               if (url != null) {
                  item.addThumbnail(new MediaThumbnail(Uri.parse(url), height, width));
               }
            }
         }
      };
      this.setters.put("media:thumbnail", ADD_MEDIA_THUMBNAIL);

      final AttributeSetter ADD_PIC = new AttributeSetter() {
         @Override
         public void set(Attributes attributes) {
            final RSSItem item = RSSHandler.this.item;
            if (item != null) {
               String url = MediaAttributes.stringValue(attributes, "url");
               String mediaType = MediaAttributes.stringValue(attributes, "type");
               // Only the first enclosure whose type contains "image" and whose trimmed url has at
               // least ten characters becomes the item's picture; later ones are ignored.
               if (url != null &&
                   mediaType != null &&
                   url.trim().length() >= 10 &&
                   item.getFirstPicUrl() == null &&
                   mediaType.contains("image")) {
                  item.setFirstPicUrl(url);
               }
            }
         }
      };
      this.setters.put("enclosure", ADD_PIC);
   }

   RSSFeed feed() {
      return this.feed;
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // An unknown element sets setter to null, which also stops buffering begun by an enclosing
      // content element, because isBuffering needs both a buffer and a setter.
      this.setter = setters.get(qName);
      if (this.setter == null) {
         if (RSS_ITEM.equals(qName)) {
            // Each item's category and thumbnail lists are sized from the config averages.
            this.item = new RSSItem(this.config.categoryAvg, this.config.thumbnailAvg);
         }
      } else if (this.setter instanceof AttributeSetter) {
         ((AttributeSetter) this.setter).set(attributes);
      } else {
         // A content element starts a fresh buffer, which characters fills until the next end tag.
         this.buffer = new StringBuilder();
      }
   }

   @Override
   public void endElement(String uri, String localName, String qName) {
      // The buffer is handed over at the first end tag seen while buffering, whatever its name,
      // and is then cleared.
      if (isBuffering()) {
         ((ContentSetter) this.setter).set(this.buffer.toString());
         this.buffer = null;
      } else if (RSS_ITEM.equals(qName)) {
         feed.addItem(item);
         item = null;
      }
   }

   @Override
   public void characters(char[] ch, int start, int length) {
      if (isBuffering()) {
         this.buffer.append(ch, start, length);
      }
   }

   boolean isBuffering() {
      return this.buffer != null && this.setter != null;
   }

   private interface Setter {
   }

   private interface AttributeSetter extends Setter {
      void set(Attributes attributes);
   }

   private interface ContentSetter extends Setter {
      void set(String value);
   }
}
