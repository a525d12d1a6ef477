/*
 * Answers with fixed readings from the places table rather than the live Yahoo service, so
 * repeated calls give the same conditions; only the created time, publication date and forecast
 * dates follow the clock, in UTC.
 */
package stubweb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Yahoo place finder (http://gws2.maps.yahoo.com/findlocation?q=...) and the
 * Yahoo weather feed through YQL (http://query.yahooapis.com/v1/public/yql?q=select * from
 * weather.forecast where woeid=N and u='c'), both answered from the places table data/places.txt.
 * A place is found by a name that holds its city (or is part of "city, county, country"), or as
 * the place nearest to "lat,lon". The weather is kept in metric units and converted for u='f'.
 */
final class YahooWeather {
	private static final Pattern LAT_LON = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*$");
	private static final Pattern WOEID = Pattern.compile("woeid\\s*=\\s*(\\d+)");
	private static final Pattern UNIT = Pattern.compile("\\bu\\s*=\\s*'([cfCF])'");
	private static final String XML_TYPE = "text/xml; charset=utf-8";

	// the fields of a line of places.txt
	static final int WOEID_F = 0, CITY = 1, COUNTY = 2, COUNTRY = 3, LAT = 4, LON = 5, CODE = 6, TEMP = 7, CHILL = 8,
			DIRECTION = 9, SPEED = 10, HUMIDITY = 11, VISIBILITY = 12, PRESSURE = 13, RISING = 14, SUNRISE = 15, SUNSET = 16,
			FORECASTS = 17;

	private YahooWeather() {
	}

	static StubWebServer.Reply findLocation(Map<String, String> q, Path data) throws IOException {
		final String query = q.getOrDefault("q", "").trim();
		final List<String[]> places = places(data);
		String[] found = null;
		final Matcher m = LAT_LON.matcher(query);
		if (m.matches()) {
			final double lat = Double.parseDouble(m.group(1));
			final double lon = Double.parseDouble(m.group(2));
			double best = Double.MAX_VALUE;
			for (String[] p : places) {
				final double d = distance(lat, lon, Double.parseDouble(p[LAT]), Double.parseDouble(p[LON]));
				if (d < best) {
					best = d;
					found = p;
				}
			}
		} else if (!query.isEmpty()) {
			final String name = query.toLowerCase(Locale.ROOT);
			found = placeByCity(query, places);
			for (String[] p : places) {
				if (found == null && (p[CITY] + ", " + p[COUNTY] + ", " + p[COUNTRY]).toLowerCase(Locale.ROOT).contains(name)) {
					found = p;
				}
			}
		}
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResultSet version=\"1.0\">")
				.append("<Error>0</Error><ErrorMessage>No error</ErrorMessage><Locale>us_US</Locale><Found>")
				.append(found == null ? 0 : 1).append("</Found>");
		if (found != null) {
			sb.append("<Result><quality>87</quality><latitude>").append(found[LAT]).append("</latitude><longitude>").append(found[LON])
					.append("</longitude><city>").append(StubWebServer.xml(found[CITY])).append("</city><county>")
					.append(StubWebServer.xml(found[COUNTY])).append("</county><country>").append(StubWebServer.xml(found[COUNTRY]))
					.append("</country><woeid>").append(found[WOEID_F]).append("</woeid></Result>");
		}
		sb.append("</ResultSet>\n");
		return new StubWebServer.Reply(200, XML_TYPE, sb.toString());
	}

	static StubWebServer.Reply forecast(Map<String, String> q, Path data) throws IOException {
		final String yql = q.getOrDefault("q", "");
		final Matcher w = WOEID.matcher(yql);
		final Matcher u = UNIT.matcher(yql);
		final boolean f = u.find() && u.group(1).equalsIgnoreCase("f");
		String[] p = null;
		if (w.find()) {
			for (String[] place : places(data)) {
				if (place[WOEID_F].equals(w.group(1))) {
					p = place;
				}
			}
		}
		final ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
				.append("<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" yahoo:count=\"").append(p == null ? 0 : 1)
				.append("\" yahoo:created=\"").append(SampleFeeds.formatIso(now.toInstant().toEpochMilli())).append("\" yahoo:lang=\"en-US\"><results>");
		if (p != null) {
			final String where = StubWebServer.xml(p[CITY] + ", " + p[COUNTRY]);
			final String link = "http://weather.yahoo.com/forecast/" + p[WOEID_F] + "_" + (f ? "f" : "c") + ".html";
			sb.append("\n<channel xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\" xmlns:geo=\"http://www.w3.org/2003/01/geo/wgs84_pos#\">")
					.append("\n<title>Yahoo! Weather - ").append(where).append("</title>\n<link>").append(link).append("</link>")
					.append("\n<description>Yahoo! Weather for ").append(where).append("</description>")
					.append("\n<yweather:location city=\"").append(StubWebServer.xml(p[CITY])).append("\" region=\"")
					.append(StubWebServer.xml(p[COUNTY])).append("\" country=\"").append(StubWebServer.xml(p[COUNTRY])).append("\"/>")
					.append("\n<yweather:units temperature=\"").append(f ? "F\" distance=\"mi\" pressure=\"in\" speed=\"mph\"/>" : "C\" distance=\"km\" pressure=\"mb\" speed=\"km/h\"/>")
					.append("\n<yweather:wind chill=\"").append(temp(p[CHILL], f)).append("\" direction=\"").append(p[DIRECTION])
					.append("\" speed=\"").append(f ? String.valueOf(Math.round(Double.parseDouble(p[SPEED]) / 1.609344)) : p[SPEED]).append("\"/>")
					.append("\n<yweather:atmosphere humidity=\"").append(p[HUMIDITY]).append("\" visibility=\"")
					.append(f ? String.format(Locale.US, "%.1f", Double.parseDouble(p[VISIBILITY]) / 1.609344) : p[VISIBILITY])
					.append("\" pressure=\"").append(f ? String.format(Locale.US, "%.2f", Double.parseDouble(p[PRESSURE]) * 0.02953) : p[PRESSURE])
					.append("\" rising=\"").append(p[RISING]).append("\"/>")
					.append("\n<yweather:astronomy sunrise=\"").append(p[SUNRISE]).append("\" sunset=\"").append(p[SUNSET]).append("\"/>")
					.append("\n<item><title>Conditions for ").append(where).append("</title><geo:lat>").append(p[LAT]).append("</geo:lat><geo:long>")
					.append(p[LON]).append("</geo:long>\n<link>").append(link).append("</link><pubDate>")
					.append(SampleFeeds.formatRfc822(now.toInstant().toEpochMilli())).append("</pubDate>")
					.append("\n<yweather:condition code=\"").append(p[CODE]).append("\" temp=\"").append(temp(p[TEMP], f)).append("\" date=\"")
					.append(DateTimeFormatter.RFC_1123_DATE_TIME.format(now)).append("\"/>")
					.append("\n<description><![CDATA[<img src=\"http://l.yimg.com/a/i/us/we/52/").append(p[CODE]).append(".png\"/><br />\n")
					.append("<b>Current Conditions:</b><br />\n").append(temp(p[TEMP], f)).append(f ? " F" : " C").append("<br />]]></description>");
			for (int i = 0; i < 2; i++) {
				final ZonedDateTime day = now.plusDays(i);
				sb.append("\n<yweather:forecast day=\"").append(DateTimeFormatter.ofPattern("EEE", Locale.US).format(day)).append("\" date=\"")
						.append(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US).format(day)).append("\" low=\"")
						.append(temp(p[FORECASTS + 3 * i + 1], f)).append("\" high=\"").append(temp(p[FORECASTS + 3 * i + 2], f))
						.append("\" code=\"").append(p[FORECASTS + 3 * i]).append("\"/>");
			}
			sb.append("\n<guid isPermaLink=\"false\">").append(p[WOEID_F]).append("</guid></item></channel>\n");
		}
		sb.append("</results></query>\n");
		return new StubWebServer.Reply(200, XML_TYPE, sb.toString());
	}

	private static String temp(String celsius, boolean f) {
		return f ? String.valueOf(Math.round(Double.parseDouble(celsius) * 9 / 5 + 32)) : celsius;
	}

	/** Kilometres along the great circle. */
	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		final double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(a));
	}

	/** The first place whose city the name holds (case-insensitive), or null. */
	static String[] placeByCity(String name, List<String[]> places) {
		for (String[] p : places) {
			if (name.toLowerCase(Locale.ROOT).contains(p[CITY].toLowerCase(Locale.ROOT))) {
				return p;
			}
		}
		return null;
	}

	static List<String[]> places(Path data) throws IOException {
		final List<String[]> rv = new ArrayList<>();
		for (String line : Files.readAllLines(data.resolve("places.txt"), StandardCharsets.UTF_8)) {
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				final String[] p = line.split("\\|", -1);
				for (int i = 0; i < p.length; i++) {
					p[i] = p[i].trim();
				}
				rv.add(p);
			}
		}
		return rv;
	}
}
