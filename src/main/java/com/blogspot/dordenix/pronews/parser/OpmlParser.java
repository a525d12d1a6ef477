/*
 * Converts between the app's news sources and OPML files. Export asks the app for every source,
 * refreshing and retrying while the list is out of date, and writes one outline per enabled source
 * that has a category ID and a URL. Import reads outline elements with a pull parser inside one
 * database transaction, taken under a lock on NewsDatabase.class. For standard topic URLs it
 * switches on the matching built-in category; for any other URL it stores a new custom feed made
 * by buildFeed. Both methods return false instead of throwing when the file cannot be read or
 * written.
 */
package com.blogspot.dordenix.pronews.parser;

import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.NewsSource;
import com.blogspot.dordenix.pronews.enums.FeedType;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.exception.OutOfDateException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class OpmlParser {

   private OpmlParser() {
   }

   /**
    * Writes the OPML document to the given path and returns true on success. Any I/O failure,
    * including one while closing the writer, gives false, and the file may be left partly written.
    */
   public static boolean exportOpmlToFile(String p_file_to, App app) {

      XmlSerializer xmlSerializer = Xml.newSerializer();
      FileWriter fw = null;
      boolean rv = true;

      try {
         fw = new FileWriter(p_file_to);
         xmlSerializer.setOutput(fw);
         // Asks the serializer for indented output so the exported file is readable.
         xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

         xmlSerializer.startDocument("utf-8", true);
         xmlSerializer.startTag("", "opml");
         xmlSerializer.attribute("", "version", "1.0");

         xmlSerializer.startTag("", "head");

         xmlSerializer.startTag("", "title");
         xmlSerializer.text("News 24 for Android feeds");
         xmlSerializer.endTag("", "title");

         xmlSerializer.startTag("", "ownerName");
         xmlSerializer.text("Jane Doe");
         xmlSerializer.endTag("", "ownerName");

         xmlSerializer.startTag("", "ownerEmail");
         xmlSerializer.text("owner@mail.example");
         xmlSerializer.endTag("", "ownerEmail");

         xmlSerializer.endTag("", "head");

         xmlSerializer.startTag("", "body");

         List<NewsSource> nss = getNewsSources(app);

         String lang = Prefs.readString(Pref.NEWS_LANG, app);

         // Only sources with a category ID, a URL and an enabled flag that is explicitly true are
         // written; a null flag counts as disabled.
         for (NewsSource ns : nss) {
            if (ns.getCatId() != null &&
                ns.getCatUrl() != null &&
                ns.getEnabled() != null &&
                ns.getEnabled()) {

               xmlSerializer.startTag("", "outline");
               xmlSerializer.attribute("", "text", ns.getTxtCatName());
               xmlSerializer.attribute("", "title", ns.getTxtCatName());
               // Every feed type other than RSS is written as atom, which mirrors import treating
               // every type except atom as RSS.
               xmlSerializer.attribute("", "type",
                                       ns.getFeedType() == FeedType.RSS ? "rss" : "atom");

               // The language placeholder in stored URLs is replaced with the current NEWS_LANG
               // preference: with lang "en", a URL ending in "hl=*#*#LANG#*#*" is written ending
               // in "hl=en". The asterisks are escaped because the pattern is a regular
               // expression.
               String feedUrl = ns.getCatUrl().toString().replaceAll("\\*#\\*#LANG#\\*#\\*", lang);

               xmlSerializer.attribute("", "url", feedUrl);
               // The same URL goes into both url and xmlUrl, so an import that prefers either
               // attribute finds it.
               xmlSerializer.attribute("", "xmlUrl", feedUrl);

               xmlSerializer.endTag("", "outline");
            }
         }

         xmlSerializer.endTag("", "body");
         xmlSerializer.endTag("", "opml");

         xmlSerializer.endDocument();
      } catch (FileNotFoundException e) {
         rv = false;
      } catch (IOException e) {
         rv = false;
      } finally {
         if (fw != null) {
            try {
               fw.close();
            } catch (IOException e) {
               rv = false;
            }
         }
      }

      return rv;
   }

   /**
    * Adds the sources listed in an OPML file. Returns true only if an opml element was seen and no
    * parse or I/O error occurred; the database is closed after the transaction ends.
    */
   public static boolean importOpmlFromFile(String p_file_from,
                                            App app) {
      boolean rv = true;
      boolean valid_doc = false;

      // Holding the NewsDatabase class lock serialises this import with any other code that
      // synchronises on the same class.
      synchronized (NewsDatabase.class) {
         final NewsDatabase db = app.getNewsDatabase();
         final SQLiteDatabase rawDb = db.getDatabase();

         BufferedReader br = null;

         try {
            // The transaction starts before the file is opened. A missing file or a parse error
            // therefore reaches the finally block without setTransactionSuccessful, and every
            // insert made so far is rolled back.
            rawDb.beginTransaction();
            br = new BufferedReader(new FileReader(p_file_from));

            XmlPullParser pp = XmlPullParserFactory.newInstance().newPullParser();

            pp.setInput(br);

            int eventType = pp.getEventType();

            boolean finish = false;

            // Walks every event until END_DOCUMENT; only start tags are inspected, so nested
            // outlines are handled exactly like top-level ones.
            while (eventType != XmlPullParser.END_DOCUMENT && !finish) {
               switch (eventType) {
                  case XmlPullParser.START_DOCUMENT:
                     break;
                  case XmlPullParser.START_TAG:
                     String strName = pp.getName();
                     // Seeing the root element marks the document as valid; without it the method
                     // returns false even when outlines were read.
                     if ("opml".equals(strName)) {
                        valid_doc = true;
                     } else if ("outline".equals(strName)) {
                        String text = pp.getAttributeValue(null, "text");
                        String title = pp.getAttributeValue(null, "title");
                        String type = pp.getAttributeValue(null, "type");
                        String url = pp.getAttributeValue(null, "url");
                        String xmlUrl = pp.getAttributeValue(null, "xmlUrl");

                        boolean is_rss = true;

                        // A missing or unrecognised type falls back to RSS; only a
                        // case-insensitive "atom" selects Atom.
                        if (type != null && type.equalsIgnoreCase("atom")) {
                           is_rss = false;
                        }

                        // xmlUrl wins over url, and text wins over title, whenever the preferred
                        // attribute is non-empty. Outlines still lacking a name or a URL are
                        // skipped.
                        final String customUrl = !Strings.isEmpty(xmlUrl) ? xmlUrl : url;
                        final String theme = !Strings.isEmpty(text) ? text : title;

                        if (!Strings.isEmpty(theme) && !Strings.isEmpty(customUrl)) {
                           // A source already stored under the same URL is left untouched, so
                           // importing a file twice adds nothing new.
                           NewsSource existingCat = db.getNewsSourceByUrl(customUrl);
                           if (existingCat == null) {
                              // Both substrings must appear for a URL to count as a standard topic
                              // feed; anything else becomes a custom feed.
                              boolean stdSys = customUrl.contains("news.google.com/news?") &&
                                               customUrl.contains("topic=");

                              if (stdSys) {
                                 // Standard Google News topics map onto the built-in categories
                                 int m = customUrl.indexOf("topic=");
                                 if (m != -1) {
                                    // Checks that at least one character follows topic= before
                                    // reading it. For a 40-character URL with topic= at index 33,
                                    // 33 + 6 + 1 = 40 fits the length, and the single character at
                                    // index 39 is used.
                                    if ((m + "topic=".length() + 1) <= customUrl.length()) {
                                       m += "topic=".length();
                                       String topic = customUrl.substring(m, m + 1);

                                       NewsSource ns = null;

                                       if ("h".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(1L);
                                       } else if ("w".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(2L);
                                       } else if ("n".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(3L);
                                       } else if ("b".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(4L);
                                       } else if ("t".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(5L);
                                       } else if ("e".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(6L);
                                       } else if ("s".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(7L);
                                       } else if ("m".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(8L);
                                       } else if ("p".equals(topic)) {
                                          ns = db.getNewsSourceByCatId(9L);
                                       }

                                       // An unknown topic letter or a missing built-in row leaves
                                       // ns null, and the outline is ignored. Otherwise the
                                       // existing category is switched on and saved rather than
                                       // duplicated.
                                       if (ns != null) {
                                          ns.setEnabled(true);
                                          db.putNewsSource(ns, true, false);
                                       }
                                    }
                                 }
                              } else {
                                 // Any other URL becomes a new non-system custom source named
                                 // after the outline.
                                 NewsSource ns = buildFeed(theme, customUrl, is_rss);
                                 db.putNewsSource(ns, true, false);
                              }
                           }
                        }
                     }
                     break;
                  case XmlPullParser.END_TAG:

                     break;
               }

               eventType = pp.next();
            }

            // Reached only after the whole document was read without an exception; whether an opml
            // root was seen does not affect the commit.
            rawDb.setTransactionSuccessful();
         } catch (XmlPullParserException e) {
            valid_doc = false;
         } catch (FileNotFoundException e) {
            valid_doc = false;
         } catch (IOException e) {
            valid_doc = false;
         } finally {
            // Every caught exception clears valid_doc, so all failures collapse into a false
            // result.
            if (!valid_doc) {
               rv = false;
            }

            if (br != null) {
               try {
                  br.close();
               } catch (IOException e1) {
                  rv = false;
               }
            }

            // Ending the transaction here commits if it was marked successful and rolls back
            // otherwise.
            rawDb.endTransaction();
         }

         // Closes the database object taken from the app once the import has finished.
         db.close();
         return rv;
      }
   }

   /**
    * Fetches every source from the app, calling updateNewsSources and retrying for as long as
    * getAllSources throws OutOfDateException. A null result becomes an empty list, so callers can
    * iterate without a null check.
    */
   static List<NewsSource> getNewsSources(App appLink) {
      List<NewsSource> result = null;

      do {
         try {
            result = appLink.getAllSources();
            break;
         } catch (OutOfDateException e) {
            appLink.updateNewsSources();
         }
      } while (true);

      return result == null ? new ArrayList<NewsSource>() : result;
   }

   /**
    * Creates an enabled, non-system source with no category ID and sort index 1. If the string is
    * not a valid URL, setCatUrl is simply not called and no error reaches the caller.
    */
   static NewsSource buildFeed(String customName,
                               String feedEntity,
                               boolean isRSS) {
      final NewsSource feed = new NewsSource();

      feed.setFeedType(isRSS ? FeedType.RSS : FeedType.ATOM);
      feed.setCatId(null);
      feed.setTxtCatName(customName);
      feed.setSortIdx(1);

      try {
         URL url = new URL(feedEntity);
         feed.setCatUrl(url);
      } catch (MalformedURLException e) {
      }
      feed.setEnabled(true);
      feed.setSystem(false);

      return feed;
   }
}
