package stubweb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for what the news sites publish: reads the sample feeds of the data folder (RSS 2.0
 * and Atom files, *.xml, *.rss and *.atom under data/HOST/) for the computed Google News and
 * feed finder answers. The sample dates are moved forward by whole hours, so that the newest
 * sample item is less than an hour old and the app does not drop the items as out of date; their
 * order and the gaps between them stay.
 */
final class SampleFeeds {
	private static final String ATOM = "http://www.w3.org/2005/Atom";
	private static final long HOUR = 3600000L;
	private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final Pattern DATE = Pattern.compile("<(pubDate|lastBuildDate|updated|published)>([^<]+)</\\1>");

	static final class Feed {
		String url;
		String title;
		String description;
		final List<Item> items = new ArrayList<>();
	}

	static final class Item {
		Feed feed;
		String title;
		String link;
		String description;
		long date;
		final List<String> categories = new ArrayList<>();

		/** The description as plain text, without markup. */
		String text() {
			return description == null ? "" : description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}

		String picture() {
			final Matcher m = Pattern.compile("<img[^>]*\\ssrc=[\"']([^\"']+)").matcher(description == null ? "" : description);
			return m.find() ? m.group(1) : null;
		}
	}

	final List<Feed> feeds = new ArrayList<>();
	final long shift;

	private SampleFeeds(long shift) {
		this.shift = shift;
	}

	static boolean isFeedFile(String name) {
		return name.endsWith(".xml") || name.endsWith(".rss") || name.endsWith(".atom");
	}

	/** Reads the sample feeds afresh, so that a change of the data needs no restart. */
	static SampleFeeds load(Path data) throws IOException {
		final List<Path> files;
		try (Stream<Path> walk = Files.walk(data)) {
			files = walk.filter(p -> p.getNameCount() > data.getNameCount() + 1 && Files.isRegularFile(p)
					&& isFeedFile(p.getFileName().toString())).sorted().collect(Collectors.toList());
		}
		final List<Feed> read = new ArrayList<>();
		long newest = Long.MIN_VALUE;
		for (Path file : files) {
			final Feed feed = read(file, data.relativize(file));
			if (feed != null) {
				read.add(feed);
				for (Item item : feed.items) {
					newest = Math.max(newest, item.date);
				}
			}
		}
		final long now = System.currentTimeMillis();
		final SampleFeeds rv = new SampleFeeds(newest == Long.MIN_VALUE ? 0 : Math.floorDiv(now - newest, HOUR) * HOUR);
		rv.feeds.addAll(read);
		for (Feed feed : read) {
			for (Item item : feed.items) {
				item.date += rv.shift;
			}
		}
		return rv;
	}

	/** All sample items, newest first. */
	List<Item> items() {
		final List<Item> rv = new ArrayList<>();
		for (Feed feed : feeds) {
			rv.addAll(feed.items);
		}
		rv.sort(Comparator.comparingLong((Item i) -> i.date).reversed());
		return rv;
	}

	/** The text of a sample feed with its dates moved like those of the items. */
	String shiftDates(String text) {
		final Matcher m = DATE.matcher(text);
		final StringBuffer sb = new StringBuffer();
		while (m.find()) {
			final String value = m.group(2).trim();
			final boolean iso = value.indexOf('T') == 10;
			final String moved = iso ? formatIso(parseDate(value) + shift) : formatRfc822(parseDate(value) + shift);
			m.appendReplacement(sb, Matcher.quoteReplacement("<" + m.group(1) + ">" + moved + "</" + m.group(1) + ">"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	static String formatRfc822(long time) {
		return RFC822.format(Instant.ofEpochMilli(time).atOffset(ZoneOffset.UTC));
	}

	static String formatIso(long time) {
		return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(time));
	}

	private static long parseDate(String value) {
		if (value.indexOf('T') == 10) {
			return OffsetDateTime.parse(value).toInstant().toEpochMilli();
		}
		return OffsetDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	private static Feed read(Path file, Path rel) {
		final Element root;
		try {
			final DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
		} catch (Exception e) {
			System.err.println("stand-in web server: not a feed, " + file + ": " + e);
			return null;
		}
		final Feed feed = new Feed();
		feed.url = "http://" + rel.toString().replace('\\', '/');
		if ("rss".equals(root.getLocalName())) {
			final Element channel = child(root, "channel");
			if (channel == null) {
				return null;
			}
			feed.title = text(channel, "title");
			feed.description = text(channel, "description");
			for (Element e : children(channel, "link")) {
				if (ATOM.equals(e.getNamespaceURI()) && "self".equals(e.getAttribute("rel"))) {
					feed.url = e.getAttribute("href");
				}
			}
			for (Element e : children(channel, "item")) {
				// an item with no date is served as it is, but Google News, whose items all have one, leaves it out
				if (text(e, "pubDate") == null) {
					continue;
				}
				final Item item = new Item();
				item.title = text(e, "title");
				item.link = text(e, "link");
				item.description = text(e, "description");
				item.date = parseDate(text(e, "pubDate"));
				for (Element c : children(e, "category")) {
					item.categories.add(c.getTextContent().trim());
				}
				add(feed, item);
			}
		} else if ("feed".equals(root.getLocalName()) && ATOM.equals(root.getNamespaceURI())) {
			feed.title = text(root, "title");
			feed.description = text(root, "subtitle");
			for (Element e : children(root, "link")) {
				if ("self".equals(e.getAttribute("rel"))) {
					feed.url = e.getAttribute("href");
				}
			}
			for (Element e : children(root, "entry")) {
				final Item item = new Item();
				item.title = text(e, "title");
				for (Element l : children(e, "link")) {
					if (l.getAttribute("rel").isEmpty() || "alternate".equals(l.getAttribute("rel"))) {
						item.link = l.getAttribute("href");
					}
				}
				item.description = child(e, "summary") != null ? text(e, "summary") : text(e, "content");
				item.date = parseDate(child(e, "updated") != null ? text(e, "updated") : text(e, "published"));
				for (Element c : children(e, "category")) {
					item.categories.add(c.getAttribute("term"));
				}
				add(feed, item);
			}
		} else {
			return null;
		}
		return feed;
	}

	private static void add(Feed feed, Item item) {
		item.feed = feed;
		feed.items.add(item);
	}

	private static List<Element> children(Element parent, String localName) {
		final List<Element> rv = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && localName.equals(n.getLocalName())) {
				rv.add((Element) n);
			}
		}
		return rv;
	}

	private static Element child(Element parent, String localName) {
		final List<Element> rv = children(parent, localName);
		return rv.isEmpty() ? null : rv.get(0);
	}

	private static String text(Element parent, String localName) {
		final Element e = child(parent, localName);
		return e == null ? null : e.getTextContent().trim();
	}
}
