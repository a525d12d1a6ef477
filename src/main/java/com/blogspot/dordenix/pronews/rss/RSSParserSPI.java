package com.blogspot.dordenix.pronews.rss;

import java.io.Reader;

/**
 * Pluggable feed parser; receives the whole feed content as a Reader.
 */
public interface RSSParserSPI {
    /**
     * Parses the RSS feed
     * 
     * @param reader
     *            content of RSS feed
     * @return parsed RSS feed
     */
    RSSFeed parse(Reader reader);
}
