/*
 * Loads a feed. If the location ends in "num=25", load swaps that for the requested item count. It
 * then downloads the text through HttpWrapper, parses it with an RSSParser built from a default
 * RSSConfig, and falls back to the location for a missing feed link.
 */
package com.blogspot.dordenix.pronews.rss;

import android.net.Uri;

import com.blogspot.dordenix.pronews.commons.HttpWrapper;

import java.io.Reader;
import java.io.StringReader;

public class RSSReader {
    private final RSSParserSPI parser;

    public RSSReader() {
        parser = new RSSParser(new RSSConfig());
    }

    public RSSFeed load(String location, final boolean isOnWiFi, final Integer numNewsToLoad) throws RSSReaderException {
        if (numNewsToLoad != null) {
            // The last six characters, "num=25", are replaced. Off Wi-Fi, counts above 15 drop by
            // 5: 30 gives num=25, while 15 stays num=15.
            if (location.endsWith("num=25")) {
                if (isOnWiFi) {
                    location = location.substring(0, location.length() - 6) + "num=" + numNewsToLoad;
                } else {
                    location = location.substring(0, location.length() - 6) + "num="
                            + (numNewsToLoad > 15 ? numNewsToLoad - 5 : numNewsToLoad);
                }
            }
        }
        final String strEntity = HttpWrapper.getInstance().downloadText(HttpWrapper.fromString(location), true);
        if (strEntity == null) {
            // A null download is reported as an RSSReaderException with code 0.
            throw new RSSReaderException(0, "No data to parse");
        }
        final Reader strReader = new StringReader(strEntity);
        final RSSFeed feed = parser.parse(strReader);
        if (feed.getLink() == null) {
            feed.setLink(Uri.parse(location));
        }
        return feed;
    }
}
