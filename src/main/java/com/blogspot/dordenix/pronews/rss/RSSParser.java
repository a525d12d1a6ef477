/*
 * Builds a fresh SAX parser on every call and streams the reader through an RSSHandler made with
 * the stored config. It returns the feed that the handler has assembled. The instance holds only
 * the config, so it can parse any number of feeds.
 */
package com.blogspot.dordenix.pronews.rss;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * SAX parser of RSS 2.0 feeds. It is not namespace-aware, so RSSHandler sees prefixed names such
 * as content:encoded and media:thumbnail as they are written.
 */
public final class RSSParser implements RSSParserSPI {

    private final RSSConfig config;

    public RSSParser(RSSConfig config) {
        this.config = config;
    }

    /**
     * Any read or parse error comes out as an RSSRuntimeException.
     */
    @Override
    public RSSFeed parse(Reader reader) {
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Turned off so element names reach RSSHandler with their prefixes, as the class
            // comment says.
            factory.setNamespaceAware(false);
            final SAXParser parser = factory.newSAXParser();
            final RSSHandler handler = new RSSHandler(config);
            // The reader is not closed here; it stays owned by the caller.
            parser.parse(new InputSource(reader), handler);
            return handler.feed();
        } catch (ParserConfigurationException e) {
            throw new RSSRuntimeException(e);
        } catch (SAXException e) {
            throw new RSSRuntimeException(e);
        } catch (IOException e) {
            // All three checked failures are wrapped the same way, so callers catch one unchecked
            // type.
            throw new RSSRuntimeException(e);
        }
    }
}
