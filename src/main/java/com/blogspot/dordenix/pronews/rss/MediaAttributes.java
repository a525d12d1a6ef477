/*
 * Reads SAX attribute values for media elements, stripping CDATA markers and surrounding
 * whitespace, and falls back to a default when a number is absent or cannot be parsed.
 */
package com.blogspot.dordenix.pronews.rss;

import org.xml.sax.Attributes;

final class MediaAttributes {
   private MediaAttributes() {
   }

   static String stringValue(Attributes atts,
                             String name) {
      final String value = atts.getValue(name);
      return value == null ? null : value.replace("<![CDATA[", "")
                                         .replace("]]>", "").trim();
   }

   /**
    * For example, a value of "<![CDATA[120]]>" gives 120, while "120px" or a missing attribute
    * gives defaultValue.
    */
   static int intValue(Attributes atts,
                       String name,
                       int defaultValue) {
      final String value = stringValue(atts, name);
      try {
         return value != null ? Integer.parseInt(value) : defaultValue;
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
}
