/*
 * Tests the RSS layer: RSSReader downloading a feed from StubWebServer, RSSParser reading inline
 * XML, and the Dates helper. A failed download ends in RSSReaderException. Broken XML inside the
 * parser ends in RSSRuntimeException with the SAX error as its cause.
 */
package com.blogspot.dordenix.pronews.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.SAXException;

import stubweb.StubWebServer;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {

    @Test
    public void loadsTheSampleFeedFromTheStandIn() throws Exception {
        // The reader's URLs point at example.com hosts that StubWebServer serves, so the server
        // must be running first.
        StubWebServer.ensureStarted();
        final RSSFeed feed = new RSSReader().load("http://news.example.com/rss.xml", true, null);
        assertEquals("Example Daily News", feed.getTitle());
        assertEquals(Uri.parse("http://news.example.com/"), feed.getLink());
        final List<RSSItem> items = feed.getItems();
        assertEquals(3, items.size());
        final RSSItem first = items.get(0);
        assertEquals("Leaders agree on a treaty to protect the oceans", first.getTitle());
        assertEquals(Uri.parse("http://news.example.com/2024/03/ocean-treaty.html"), first.getLink());
        assertTrue(first.getDescription().contains("leaders of forty countries signed a treaty"));
        assertEquals(Arrays.asList("World", "Top Stories"), first.getCategories());
        // The stand-in moves the dates into the last few hours and keeps their 50-minute gap.
        final long newest = first.getPubDate().getTime();
        // The newest item must be within six hours of now (6 * 3600000 ms).
        assertTrue(Math.abs(System.currentTimeMillis() - newest) < 6 * 3600000L);
        // 50 * 60000 = 3,000,000 ms between the first and second items.
        assertEquals(50 * 60000L, newest - items.get(1).getPubDate().getTime());
    }

    @Test
    public void failedDownloadThrowsReaderException() {
        StubWebServer.ensureStarted();
        try {
            // A URL the server does not serve gives no data, and load throws instead of returning
            // an empty feed.
            new RSSReader().load("http://news.example.com/no-such-feed.xml", true, null);
            fail();
        } catch (RSSReaderException expected) {
            // no data to parse
        }
    }

    @Test
    public void parserReadsPrefixedNamesAndWrapsErrors() {
        // content:encoded replaces the shorter description, and a pubDate that is not a date gives
        // null instead of failing the item.
        final RSSFeed feed = new RSSParser(new RSSConfig()).parse(new StringReader(
                "<rss xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><item>"
                + "<description>Short</description>"
                + "<content:encoded><![CDATA[<p>The whole longer article</p>]]></content:encoded>"
                + "<pubDate>not a date</pubDate></item></channel></rss>"));
        assertEquals("<p>The whole longer article</p>", feed.getItems().get(0).getDescription());
        assertNull(feed.getItems().get(0).getPubDate());
        try {
            // The document is cut off with no closing tags.
            new RSSParser(new RSSConfig()).parse(new StringReader("<rss><channel><item><title>cut"));
            fail();
        } catch (RSSRuntimeException expected) {
            // The wrapper keeps the SAXException as its cause.
            assertTrue(expected.getCause() instanceof SAXException);
        }
    }

    @Test
    public void thumbnailSizeThatIsNoNumberKeepsTheFeed() {
        final RSSFeed feed = new RSSParser(new RSSConfig()).parse(new StringReader(
                "<rss xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><item><title>A</title>"
                + "<media:thumbnail url=\"http://news.example.com/img/tram.png\" width=\"64px\" height=\"\"/>"
                + "</item></channel></rss>"));
        // "64px" is not a plain integer, so width becomes -1 while the item and its thumbnail stay
        // in the feed.
        assertEquals(-1, feed.getItems().get(0).getThumbnails().get(0).width);
    }

    @Test
    public void datesReadRfc822FormsOrGiveNull() {
        // Full form with day name, four-digit year and GMT.
        assertEquals(1710234000000L, Dates.parseRfc822("Tue, 12 Mar 2024 09:00:00 GMT").getTime());
        // Two-digit year, no seconds, a numeric zone and blanks around it; 09:00 at +0300 is 06:00
        // GMT, 10,800,000 ms before the value above.
        assertEquals(1710223200000L, Dates.parseRfc822(" 12 Mar 24 09:00 +0300 ").getTime());
        // An ISO 8601 string is not accepted, and null input gives null.
        assertNull(Dates.parseRfc822("2024-03-12T09:00:00Z"));
        assertNull(Dates.parseRfc822(null));
    }
}
