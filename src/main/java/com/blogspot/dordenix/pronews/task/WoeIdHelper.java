/*
 * Resolves a place for a WeatherItem through an HTTP place-lookup service, querying by coordinates
 * or by name. It copies the place id, coordinates, country, region and city from the response into
 * the item. The response is scanned as plain text for the first occurrence of each tag rather than
 * parsed as XML. Fields already set on the item are never overwritten, and a display name is
 * assembled only when the item had none.
 */
package com.blogspot.dordenix.pronews.task;

import android.location.Location;

import com.blogspot.dordenix.pronews.dto.WeatherItem;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class WoeIdHelper {
	private WoeIdHelper() {

	}

	/**
	 * {QUERY} is replaced with the raw query text before the whole URL is encoded.
	 */
	public static final String YAHOO_WHERE_URL = "http://gws2.maps.yahoo.com/findlocation?q={QUERY}&gflags=R";
	private static final String WOEID_TAG_START = "<woeid>";
	private static final String WOEID_TAG_END = "</woeid>";
	private static final String LAT_TAG_START = "<latitude>";
	private static final String LAT_TAG_END = "</latitude>";
	private static final String LON_TAG_START = "<longitude>";
	private static final String LON_TAG_END = "</longitude>";
	private static final String COUNTRY_TAG_START = "<country>";
	private static final String COUNTRY_TAG_END = "</country>";
	private static final String REGION_TAG_START = "<county>";
	private static final String REGION_TAG_END = "</county>";
	private static final String CITY_TAG_START = "<city>";
	private static final String CITY_TAG_END = "</city>";

	/**
	 * Does nothing when the item has neither coordinates nor a name. Coordinates take priority
	 * when both are present. A URL failure leaves the item untouched.
	 */
	public static void initPlaceLocation(WeatherItem weatherItem) {
		boolean hasGps = weatherItem.getPlaceGpsLocation() != null;
		boolean hasFullName = weatherItem.getPlaceFullName() != null;
		if (hasGps || hasFullName) {

			String query;

			if (hasGps) {
				Location gps = weatherItem.getPlaceGpsLocation();
				// Example: latitude 51.5 and longitude -0.12 give the query 51.5,-0.12.
				query = Double.valueOf(gps.getLatitude()).toString() + ","
						+ Double.valueOf(gps.getLongitude()).toString();
			} else {
				query = weatherItem.getPlaceFullName();
			}

			String strUrl = null;
			try {
				URL url = new URL(YAHOO_WHERE_URL.replace("{QUERY}", query));
				// Rebuilding the URL through URI percent-encodes characters such as the space in a
				// place name, so New York becomes New%20York; toASCIIString also escapes non-ASCII
				// letters.
				URI uri = new URI(url.getProtocol(), url.getHost(), url.getPath(), url.getQuery(), null);
				strUrl = uri.toASCIIString();
			} catch (URISyntaxException e) {
			} catch (MalformedURLException e) {
			}

			try {
				// If encoding failed, strUrl is still null and the URL constructor throws
				// MalformedURLException, which the outer catch swallows. A null download result
				// skips every extraction below.
				String resultXmlStr = OfflineLoader.downloadOfflineText(new URL(strUrl));

				if (weatherItem.getPlaceWoeId() == null && resultXmlStr != null) {
					int startTag = resultXmlStr.indexOf(WOEID_TAG_START);
					// startTag > 0 ignores a tag at the very start of the text, and the end check
					// rejects a missing or misplaced closing tag. Example: in <r><woeid> 12
					// </woeid>, startTag is 3, the content begins at 3+7=10, endTag is 14, and the
					// trimmed substring is 12.
					if (startTag > 0) {
						int endTag = resultXmlStr.indexOf(WOEID_TAG_END);
						if (endTag > 0 && endTag > WOEID_TAG_START.length() + startTag) {
							String strWoeId = resultXmlStr.substring(WOEID_TAG_START.length() + startTag, endTag)
									.trim();
							weatherItem.setPlaceWoeId(strWoeId);
						}
					}
				}

				// Coordinates are filled only for items looked up by name, and both the latitude
				// and the longitude tag must be found before either is set.
				if (weatherItem.getPlaceGpsLocation() == null && resultXmlStr != null) {
					int startTag = resultXmlStr.indexOf(LAT_TAG_START);
					if (startTag > 0) {
						int endTag = resultXmlStr.indexOf(LAT_TAG_END);
						if (endTag > 0 && endTag > LAT_TAG_START.length() + startTag) {
							String strLat = resultXmlStr.substring(LAT_TAG_START.length() + startTag, endTag).trim();

							startTag = resultXmlStr.indexOf(LON_TAG_START);
							if (startTag > 0) {
								endTag = resultXmlStr.indexOf(LON_TAG_END);
								if (endTag > 0 && endTag > LON_TAG_START.length() + startTag) {
									String strLon = resultXmlStr.substring(LON_TAG_START.length() + startTag, endTag)
											.trim();

									Location loc = new Location("reverseGeocoded");
									loc.setLatitude(Double.valueOf(strLat));
									loc.setLongitude(Double.valueOf(strLon));
									weatherItem.setPlaceGpsLocation(loc);
								}
							}
						}
					}
				}

				if (weatherItem.getPlaceCountry() == null && resultXmlStr != null) {
					int startTag = resultXmlStr.indexOf(COUNTRY_TAG_START);
					if (startTag > 0) {
						int endTag = resultXmlStr.indexOf(COUNTRY_TAG_END);
						if (endTag > 0 && endTag > COUNTRY_TAG_START.length() + startTag) {
							String strCountry = resultXmlStr
									.substring(COUNTRY_TAG_START.length() + startTag, endTag).trim();
							weatherItem.setPlaceCountry(strCountry);
						}
					}
				}
				if (weatherItem.getPlaceRegion() == null && resultXmlStr != null) {
					int startTag = resultXmlStr.indexOf(REGION_TAG_START);
					if (startTag > 0) {
						int endTag = resultXmlStr.indexOf(REGION_TAG_END);
						if (endTag > 0 && endTag > REGION_TAG_START.length() + startTag) {
							String strRegion = resultXmlStr.substring(REGION_TAG_START.length() + startTag, endTag)
									.trim();
							weatherItem.setPlaceRegion(strRegion);
						}
					}
				}
				if (weatherItem.getPlaceCity() == null && resultXmlStr != null) {
					int startTag = resultXmlStr.indexOf(CITY_TAG_START);
					if (startTag > 0) {
						int endTag = resultXmlStr.indexOf(CITY_TAG_END);
						if (endTag > 0 && endTag > CITY_TAG_START.length() + startTag) {
							String strCity = resultXmlStr
									.substring(CITY_TAG_START.length() + startTag, endTag).trim();
							weatherItem.setPlaceCity(strCity);
						}
					}
				}
				// hasFullName was taken before the lookup, so an item queried by coordinates gets
				// a name joined from whichever parts were found. With city A and country B only,
				// the result is A, B.
				if (!hasFullName) {
					StringBuilder newFullName = new StringBuilder("");
					if (weatherItem.getPlaceCity() != null) {
						newFullName.append(weatherItem.getPlaceCity());
					}
					if (weatherItem.getPlaceRegion() != null) {
						newFullName.append(", ").append(weatherItem.getPlaceRegion());
					}
					if (weatherItem.getPlaceCountry() != null) {
						newFullName.append(", ").append(weatherItem.getPlaceCountry());
					}
					if (newFullName.length() > 0) {
						weatherItem.setPlaceFullName(newFullName.toString());
					}
				}
			} catch (MalformedURLException e) {
			}
		}
	}
}
