package stubweb;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for Google News (https://news.google.com): /news?q=...&output=rss&num=N answers an RSS
 * 2.0 feed of the sample items whose title or description holds the query (case-insensitive;
 * "site:HOST" picks the items of that site), newest first, at most N; /news?topic=X answers the
 * items of that topic, where data/topics.txt names the category that the items of topic X carry.
 * Each item's title is "Title - Publisher", the publisher being the title of the item's sample feed.
 * Each item links through /news/url?...&url=ORIGINAL, which redirects to the original page.
 */
final class GoogleNews {
	private static final String SELF = "https://news.google.com/news";

	private GoogleNews() {
	}

	static StubWebServer.Reply answer(URI uri, Path data) throws IOException {
		final String raw = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		if (uri.getPath().equals("/news/url")) {
			final int at = raw.lastIndexOf("url=http");
			if (at == -1) {
				return new StubWebServer.Reply(404, "text/plain; charset=utf-8", "No url\n");
			}
			final StubWebServer.Reply rv = new StubWebServer.Reply(302, "text/plain; charset=utf-8", "Moved\n");
			rv.location = java.net.URLDecoder.decode(raw.substring(at + 4), StandardCharsets.UTF_8);
			return rv;
		}
		final Map<String, String> q = StubWebServer.query(raw);
		final SampleFeeds samples = SampleFeeds.load(data);
		final List<SampleFeeds.Item> found = new ArrayList<>();
		String title;
		final String text = q.get("q");
		if (q.get("topic") != null || text == null) {
			final String topic = q.get("topic") == null ? "h" : q.get("topic");
			final String category = topicCategory(data, topic);
			title = (category == null ? topic : category) + " - Google News";
			for (SampleFeeds.Item item : samples.items()) {
				if (item.categories.contains(category)) {
					found.add(item);
				}
			}
		} else {
			title = text + " - Google News";
			final String needle = text.trim().toLowerCase(Locale.ROOT);
			for (SampleFeeds.Item item : samples.items()) {
				final boolean match = needle.startsWith("site:")
						? URI.create(item.link).getHost().endsWith(needle.substring(5).replaceFirst("/.*", ""))
						: (item.title + "\n" + item.text()).toLowerCase(Locale.ROOT).contains(needle);
				if (match) {
					found.add(item);
				}
			}
		}
		int num = found.size();
		if (q.get("num") != null) {
			num = Math.min(num, Integer.parseInt(q.get("num").trim()));
		}
		final StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n<title>").append(StubWebServer.xml(title))
				.append("</title>\n<link>").append(StubWebServer.xml(SELF + "?" + raw)).append("</link>\n<language>en</language>\n")
				.append("<lastBuildDate>").append(SampleFeeds.formatRfc822(System.currentTimeMillis())).append("</lastBuildDate>\n")
				.append("<description>Google News</description>\n");
		for (SampleFeeds.Item item : found.subList(0, num)) {
			sb.append("<item><title>").append(StubWebServer.xml(item.title + " - " + item.feed.title)).append("</title>")
					.append("<link>").append(StubWebServer.xml(link(item))).append("</link>")
					.append("<guid isPermaLink=\"false\">tag:news.google.com,2005:").append(StubWebServer.xml(item.link)).append("</guid>");
			for (String c : item.categories) {
				sb.append("<category>").append(StubWebServer.xml(c)).append("</category>");
			}
			sb.append("<pubDate>").append(SampleFeeds.formatRfc822(item.date)).append("</pubDate>")
					.append("<description>").append(StubWebServer.xml(description(item, samples))).append("</description></item>\n");
		}
		sb.append("</channel></rss>\n");
		return new StubWebServer.Reply(200, "application/rss+xml; charset=utf-8", sb.toString());
	}

	private static String link(SampleFeeds.Item item) {
		return SELF + "/url?sa=t&fd=R&url=" + item.link;
	}

	/**
	 * Title, source and snippet on their own lines, the picture of the item, and links to up to two
	 * other items of the same category (the "other sources" of the story).
	 */
	private static String description(SampleFeeds.Item item, SampleFeeds samples) {
		final StringBuilder sb = new StringBuilder("<table border=\"0\" cellpadding=\"2\" cellspacing=\"7\"><tr>");
		final String pic = item.picture();
		if (pic != null) {
			sb.append("<td width=\"80\" align=\"center\" valign=\"top\"><a href=\"").append(link(item)).append("\"><img src=\"")
					.append(pic).append("\" alt=\"\" border=\"1\" width=\"80\" height=\"80\" /></a></td>");
		}
		String snippet = item.text();
		if (snippet.length() > 200) {
			snippet = snippet.substring(0, 200).replaceFirst("\\s+\\S*$", "");
		}
		sb.append("<td valign=\"top\"><a href=\"").append(link(item)).append("\"><b>").append(StubWebServer.xml(item.title))
				.append("</b></a><br /><font size=\"-1\"><b><font color=\"#6f6f6f\">").append(StubWebServer.xml(item.feed.title))
				.append("</font></b></font><br /><font size=\"-1\">").append(snippet).append("...</font>");
		int related = 0;
		for (SampleFeeds.Item other : samples.items()) {
			if (related < 2 && other != item && !item.categories.isEmpty() && other.categories.contains(item.categories.get(0))) {
				sb.append("<br /><font size=\"-1\"><a href=\"").append(link(other)).append("\">").append(StubWebServer.xml(other.title))
						.append("</a> <font color=\"#6f6f6f\">").append(StubWebServer.xml(other.feed.title)).append("</font></font>");
				related++;
			}
		}
		return sb.append("</td></tr></table>").toString();
	}

	/** The category of topic X, from the lines "X Category" of data/topics.txt. */
	private static String topicCategory(Path data, String topic) throws IOException {
		for (String line : Files.readAllLines(data.resolve("topics.txt"), StandardCharsets.UTF_8)) {
			final String[] parts = line.trim().split("\\s+", 2);
			if (!line.startsWith("#") && parts.length == 2 && parts[0].equals(topic)) {
				return parts[1];
			}
		}
		return null;
	}
}
