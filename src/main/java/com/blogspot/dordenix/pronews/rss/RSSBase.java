/*
 * Holds the fields shared by a feed and its items while the SAX handler fills them, and chooses
 * which body text to show. getDescription picks the longest of the full content, the alternative
 * full text and the plain description. It unescapes three HTML entities in place and may prepend
 * the first picture. Identity rests on the link alone, so equality and hash codes depend only on
 * it.
 */
package com.blogspot.dordenix.pronews.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

class RSSBase {

   private static final Pattern LT_ENTITY_PATTERN = Pattern.compile("&lt;");
   private static final Pattern QUOT_ENTITY_PATTERN = Pattern.compile("&quot;");
   private static final Pattern GT_ENTITY_PATTERN = Pattern.compile("&gt;");

   private String title = null;
   private Uri link = null;
   private String description = null;
   private Date pubdate = null;
   private String content = null;
   private String yaContent = null;
   private String firstPicUrl = null;
   private List<String> categories;

   /**
    * A zero capacity leaves the category list null until addCategory creates one with room for
    * three.
    */
   RSSBase(final byte categoryCapacity) {
      this.categories = categoryCapacity != 0 ? new ArrayList<String>(categoryCapacity) : null;
   }

   public String getTitle() {
      return this.title;
   }

   /**
    * Returns content only when it is strictly longer than every non-null rival, then yaContent by
    * the same rule, and otherwise description, so ties go to description. With content 50,
    * yaContent null and description 50, the description is returned. The chosen text has &lt;,
    * &quot; and &gt; turned back into characters and is stored back into its field, so later calls
    * return the same text.
    */
   public String getDescription() {
      String arg = this.content;
      if (arg != null &&
          (this.description == null || arg.length() > this.description.length()) &&
          (this.yaContent == null || arg.length() > this.yaContent.length())) {
         if (this.firstPicUrl != null) {
            // The picture is prepended only when "img " does not occur within the first 101
            // characters of the text. With "img " at index 120 the picture is still added; at
            // index 40 it is not.
            int p = arg.indexOf("img ");

            if (p < 0 || p > 100) {
               arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
               arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
               arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
               this.content = arg;

               return "<img src=\"" + this.firstPicUrl + "\"><br/>" + arg;
            }
         }

         arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
         arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
         arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
         this.content = arg;

         return arg;
      } else if (this.yaContent != null &&
                 (this.description == null || this.yaContent.length() > this.description.length()) &&
                 (this.content == null || this.yaContent.length() > this.content.length())) {
         arg = this.yaContent;

         if (this.firstPicUrl != null) {
            int p = arg.indexOf("img ");

            if (p < 0 || p > 100) {
               arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
               arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
               arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
               this.yaContent = arg;

               return "<img src=\"" + this.firstPicUrl + "\"><br/>" + arg;
            }
         }
         arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
         arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
         arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
         this.yaContent = arg;

         return arg;
      } else {
         arg = this.description;

         if (this.firstPicUrl != null) {
            // With no description, the result is just the picture tag and a line break; with
            // neither a description nor a picture it is null.
            int p = arg == null ? -1 : arg.indexOf("img ");

            if (p < 0 || p > 100) {
               if (arg != null) {
                  arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
                  arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
                  arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
                  this.description = arg;
               }

               return "<img src=\"" + this.firstPicUrl + "\"><br/>" + (arg == null ? "" : arg);
            }
         }
         if (arg != null) {
            arg = LT_ENTITY_PATTERN.matcher(arg).replaceAll("<");
            arg = QUOT_ENTITY_PATTERN.matcher(arg).replaceAll("\"");
            arg = GT_ENTITY_PATTERN.matcher(arg).replaceAll(">");
            this.description = arg;
         }

         return arg;
      }
   }

   public Uri getLink() {
      return this.link;
   }

   /**
    * Callers get a read-only view or an empty list, never null.
    */
   public List<String> getCategories() {
      if (this.categories == null) {
         return Collections.emptyList();
      }
      return Collections.unmodifiableList(this.categories);
   }

   public Date getPubDate() {
      return this.pubdate;
   }

   void setTitle(final String title) {
      this.title = title;
   }

   void setLink(final Uri link) {
      this.link = link;
   }

   void setDescription(final String description) {
      this.description = description;
   }

   void addCategory(final String category) {
      if (this.categories == null) {
         this.categories = new ArrayList<String>(3);
      }
      this.categories.add(category);
   }

   void setPubDate(final Date pubdate) {
      this.pubdate = pubdate;
   }

   @Override
   public String toString() {
      return this.title;
   }

   /**
    * Hash and equality both use only the link, so two entries with null links are equal, and the
    * two methods must change together.
    */
   @Override
   public int hashCode() {
      return this.link == null ? 0 : this.link.hashCode();
   }

   @Override
   public boolean equals(final Object o) {
      boolean result = (this == o);
      if (!result && (o instanceof RSSBase)) {
         final RSSBase rhs = (RSSBase) o;
         result = this.link == null ? rhs.link == null : this.link.equals(rhs.link);
      }
      return result;
   }

   public String getContent() {
      return this.content;
   }

   public void setContent(String content) {
      this.content = content;
   }

   public String getYaContent() {
      return this.yaContent;
   }

   public void setYaContent(String yaContent) {
      this.yaContent = yaContent;
   }

   public String getFirstPicUrl() {
      return this.firstPicUrl;
   }

   public void setFirstPicUrl(String firstPicUrl) {
      this.firstPicUrl = firstPicUrl;
   }
}
