/*
 * Fetches a weather feed as XML for one place and copies the current conditions, today's and
 * tomorrow's forecast, a link and a rounded picture into a WeatherItem. The static entry points
 * first resolve a place id through WoeIdHelper.initPlaceLocation, then build a loader for that
 * item and call populateWeather. When no current temperature comes back, they retry the lookup
 * once by name. synchronizeWeather reads the stored places from NewsDatabase, refreshes each one
 * this way and rewrites the stored list in a single transaction. Each database access holds a lock
 * on the NewsDatabase class.
 */
package com.blogspot.dordenix.pronews.task;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.util.Xml;

import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import com.blogspot.dordenix.pronews.commons.Images;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.dto.WeatherItem;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.WeatherUnit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A loader is bound to one item, unit and resource set, and populateWeather writes straight into
 * that item, so the caller reads the results from the item it passed in.
 */
public final class WeatherLoader {

	private final Resources res;
	private final WeatherItem weather;
	private final WeatherUnit unit;
	/**
	 * Built once from the item's place id in the constructor, so changing the id on the item later
	 * does not change what this loader fetches.
	 */
	private final URL feedUrl;

	private WeatherLoader(WeatherItem item, WeatherUnit units, Resources resources) {
		res = resources;
		weather = item;
		unit = units;
		// The unit value sits between encoded single quotes in the query. The place id is
		// concatenated as is, which is why both static callers construct a loader only after
		// checking that the id is non-empty.
		String yahooWeatherUrl = "http://query.yahooapis.com/v1/public/yql?q=select%20*%20from%20weather.forecast%20where%20woeid="
				+ weather.getPlaceWoeId()
				+ "%20%20and%20u=%27"
				+ units.getValue()
				+ "%27&format=xml";
		try {
			feedUrl = new URL(yahooWeatherUrl);

		} catch (MalformedURLException e) {
			// The checked exception becomes unchecked here, and neither static caller catches it,
			// so it would reach their callers.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Downloads the feed, then walks it event by event, filling each field of the item from the
	 * tag it belongs to. It throws IOException when nothing was downloaded or the input could not
	 * be set. XmlPullParserException from later parsing steps propagates to the caller.
	 */
	public void populateWeather(Context ctx) throws IOException, XmlPullParserException {
		long startTime = System.currentTimeMillis();
		XmlPullParser parser = Xml.newPullParser();

		try {

			String weTxt = HttpWrapper.getInstance().downloadText(feedUrl, true);
			// A null download result becomes IOException, so callers handle it like any other
			// network failure and return null.
			if (weTxt == null) {
				throw new IOException("Not loaded :(");
			}
			StringReader sr = new StringReader(weTxt);
			parser.setInput(sr);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		}
		int eventType = parser.getEventType();
		boolean done = false;

		// These two flags send the first forecast tag to today's fields and the second to
		// tomorrow's; any later forecast tags are ignored.
		boolean firstForecast = true;
		boolean secondForecast = false;
		// The first description tag is skipped, and only the one after it is searched for a
		// picture address.
		boolean firstDescription = true;
		while (eventType != XmlPullParser.END_DOCUMENT && !done) {

			// stop parsing after one minute
			if (60000l + startTime < System.currentTimeMillis()) {
				// The time limit counts from method entry, download time included, so a slow
				// download leaves less time for parsing; fields not yet reached keep whatever
				// values they had before this call.
				break;
			}

			String name = null;
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// This runs once at the start of each parse, even if parsing later stops. The
				// stored id is dropped, and the timestamp is recorded both as formatted text and
				// as epoch milliseconds.
				weather.setForecastId(null);
				weather.setForecastTimeStamp(Strings.formatDateYYMMDDHH24MM(new Date()), new Date().getTime());
				break;
			case XmlPullParser.START_TAG:
				name = parser.getName();
				if (name.equalsIgnoreCase(TAG_LINK)) {
					// nextText moves the parser to the matching end tag, so parser.next() at the
					// bottom of the loop continues after this element. A link that is not a valid
					// URL clears the field instead of failing the parse.
					String txt = parser.nextText();
					if (txt != null) {
						try {
							weather.setForecastWebUrl(new URL(txt.trim()));
						} catch (MalformedURLException e) {
							weather.setForecastWebUrl(null);
						}
					} else {
						weather.setForecastWebUrl(null);
					}
				} else // wind
				if (name.equalsIgnoreCase(TAG_WIND)) {
					// Each attribute value gets the unit's suffix from resources appended. A
					// missing attribute sets its field to null, so a value from an earlier pass
					// over the same item does not linger. The same pattern holds for every tag
					// below.
					if (parser.getAttributeValue(null, PARAM_CHILL) != null) {
						weather.setNowWindChillCeclius(parser.getAttributeValue(null, PARAM_CHILL) + unit.getTemp(res));
					} else {
						weather.setNowWindChillCeclius(null);
					}

					if (parser.getAttributeValue(null, PARAM_DIRECTION) != null) {
						weather.setNowWindDirection(Strings.degreeToText(parser.getAttributeValue(null, PARAM_DIRECTION),
								res));
					} else {
						weather.setNowWindDirection(null);
					}

					if (parser.getAttributeValue(null, PARAM_SPEED) != null) {
						weather.setNowWindSpeed(parser.getAttributeValue(null, PARAM_SPEED) + unit.getSpeed(res));
					} else {
						weather.setNowWindSpeed(null);
					}

				} else // atmosphere
				if (name.equalsIgnoreCase(TAG_ATMOSPHERE)) {
					if (parser.getAttributeValue(null, PARAM_HUMIDITY) != null) {
						// Humidity always gets a percent sign, whatever the unit.
						weather.setNowHumidity(parser.getAttributeValue(null, PARAM_HUMIDITY) + "%");
					} else {
						weather.setNowHumidity(null);
					}

					if (parser.getAttributeValue(null, PARAM_VISIBILITY) != null) {
						weather.setNowVisibility(parser.getAttributeValue(null, PARAM_VISIBILITY) + unit.getDist(res));
					} else {
						weather.setNowVisibility(null);
					}

					if (parser.getAttributeValue(null, PARAM_PRESSURE) != null) {
						weather.setNowPressure(parser.getAttributeValue(null, PARAM_PRESSURE) + unit.getPressure(res));
					} else {
						weather.setNowPressure(null);
					}

					if (parser.getAttributeValue(null, PARAM_RISING) != null) {
						weather.setNowPressureChanges(Strings.pressureChangesToText(parser.getAttributeValue(null,
								PARAM_RISING)));
					} else {
						weather.setNowPressureChanges(null);
					}

				} else // astronomy
				if (name.equalsIgnoreCase(TAG_ASTRONOMY)) {
					if (parser.getAttributeValue(null, PARAM_SUNRISE) != null) {
						weather.setNowSunrise(Strings.amPmTo24(parser.getAttributeValue(null, PARAM_SUNRISE)));
					} else {
						weather.setNowSunrise(null);
					}

					if (parser.getAttributeValue(null, PARAM_SUNSET) != null) {
						weather.setNowSunset(Strings.amPmTo24(parser.getAttributeValue(null, PARAM_SUNSET)));
					} else {
						weather.setNowSunset(null);
					}

				} else // condition
				if (name.equalsIgnoreCase(TAG_CONDITION)) {
					if (parser.getAttributeValue(null, PARAM_CODE) != null) {
						weather.setNowCondition(Strings.contitionCodeToText(parser.getAttributeValue(null, PARAM_CODE),
								res));
					} else {
						weather.setNowCondition(null);
					}

					if (parser.getAttributeValue(null, PARAM_TEMP) != null) {
						weather.setNowTemp(parser.getAttributeValue(null, PARAM_TEMP) + unit.getTemp(res));
					} else {
						weather.setNowTemp(null);
					}
				} else// forecast
				if (name.equalsIgnoreCase(TAG_FORECAST)) {
					// First forecast tag: flipping both flags sends the next forecast tag to
					// tomorrow's fields.
					if (firstForecast) {
						firstForecast = false;
						secondForecast = true;

						if (parser.getAttributeValue(null, PARAM_CODE) != null) {
							weather.setTodayCondition(Strings.contitionCodeToText(
									parser.getAttributeValue(null, PARAM_CODE), res));
						} else {
							weather.setTodayCondition(null);
						}

						if (parser.getAttributeValue(null, PARAM_LOW) != null) {
							weather.setTodayLow(parser.getAttributeValue(null, PARAM_LOW) + unit.getTemp(res));
						} else {
							weather.setTodayLow(null);
						}

						if (parser.getAttributeValue(null, PARAM_HIGH) != null) {
							weather.setTodayHigh(parser.getAttributeValue(null, PARAM_HIGH) + unit.getTemp(res));
						} else {
							weather.setTodayHigh(null);
						}

					} else if (!firstForecast && secondForecast) {
						// Only the second forecast tag reaches here. Clearing secondForecast makes
						// every later forecast tag fall through both branches.
						secondForecast = false;

						if (parser.getAttributeValue(null, PARAM_CODE) != null) {
							weather.setTomorowCondition(Strings.contitionCodeToText(parser.getAttributeValue(null,
									PARAM_CODE), res));
						} else {
							weather.setTomorowCondition(null);
						}

						if (parser.getAttributeValue(null, PARAM_LOW) != null) {
							weather.setTomorowLow(parser.getAttributeValue(null, PARAM_LOW) + unit.getTemp(res));
						} else {
							weather.setTomorowLow(null);
						}

						if (parser.getAttributeValue(null, PARAM_HIGH) != null) {
							weather.setTomorowHigh(parser.getAttributeValue(null, PARAM_HIGH) + unit.getTemp(res));
						} else {
							weather.setTomorowHigh(null);
						}
					}

				} else// description
				if (name.equalsIgnoreCase(TAG_DESCRIPTION)) {
					if (firstDescription) {
						firstDescription = false;
					} else {
						String txt = parser.nextText();
						if (txt != null) {
							int firstIdx = txt.indexOf('\"');
							if (firstIdx != -1) {
								int secondIdx = txt.indexOf('\"', firstIdx + 1);
								if (secondIdx != -1) {
									String strPicUrl = txt.substring(firstIdx + 1, secondIdx);

									try {
										URL imgUrl = new URL(strPicUrl);
										// The downloaded bytes are stored before decoding, so if
										// decoding or re-encoding fails, the item keeps the raw
										// download.
										weather.setFeedPic(OfflineLoader.downloadImgToCache(imgUrl, false, false, true, ctx,
												true));

										if (weather.getFeedPic() != null) {
											// These flags let the platform reclaim the decoded
											// bitmap's pixel memory on versions that honour them.
											final BitmapFactory.Options opts = new BitmapFactory.Options();
											opts.inPurgeable = true;
											opts.inInputShareable = true;

											weather.setCachedPic(BitmapFactory.decodeByteArray(weather.getFeedPic(), 0,
													weather.getFeedPic().length, opts));

											if (weather.getCachedPic() != null) {
												weather.setCachedPic(Images.getRoundedCornerBitmap2(weather.getCachedPic(),
														32f, 64));

												// convert to byte
												if (weather.getCachedPic() != null) {
													// The rounded bitmap is re-encoded as PNG so the
													// item holds bytes rather than a live Bitmap. An
													// encoding shorter than 10 bytes is discarded, and
													// the downloaded bytes stay in place.
													ByteArrayOutputStream baos = new ByteArrayOutputStream();
													weather.getCachedPic().compress(Bitmap.CompressFormat.PNG, 100, baos);
													byte[] rv = baos.toByteArray();
													baos.flush();
													baos.close();
													if (rv != null && rv.length < 10) {
														rv = null;
													}
													if (rv != null) {
														weather.setFeedPic(rv);
													}
													// The bitmap reference is cleared so only the byte
													// form stays on the item.
													weather.setCachedPic(null);
												}
											}

										}
									} catch (URISyntaxException e) {
									} catch (MalformedURLException e) {
									}
								}
							}
						} else {
							// When the description has no text, the picture is cleared.
							weather.setFeedPic(null);
						}

					}

				}
				break;
			}

			eventType = parser.next();
		}
	}

	// STATIC

	// wind
	private static final String PARAM_CHILL = "chill";
	private static final String PARAM_DIRECTION = "direction";
	private static final String PARAM_SPEED = "speed";

	// status
	private static final String PARAM_TEMP = "temp";
	private static final String PARAM_CODE = "code";

	// atmosphere
	private static final String PARAM_HUMIDITY = "humidity";
	private static final String PARAM_VISIBILITY = "visibility";
	private static final String PARAM_PRESSURE = "pressure";
	private static final String PARAM_RISING = "rising";

	// astronomy
	private static final String PARAM_SUNRISE = "sunrise";
	private static final String PARAM_SUNSET = "sunset";

	// forecast
	private static final String PARAM_LOW = "low";
	private static final String PARAM_HIGH = "high";

	// tags
	private static final String TAG_LINK = "link";
	private static final String TAG_WIND = "wind";
	private static final String TAG_ATMOSPHERE = "atmosphere";
	private static final String TAG_ASTRONOMY = "astronomy";
	private static final String TAG_CONDITION = "condition";
	private static final String TAG_FORECAST = "forecast";
	private static final String TAG_DESCRIPTION = "description";

	/**
	 * Pass 0 looks the place up by coordinates, which also fills in the place name. If no current
	 * temperature came back, pass 1 clears the id and coordinates so the lookup runs again by that
	 * name. It returns null for a null location, when no place id is found, or on a download
	 * failure.
	 */
	public static WeatherItem getWeatherByGPSCoords(Context context, WeatherUnit units, Location location) {
		if (location != null) {

			WeatherItem weather = new WeatherItem();
			// A false flag means synchronizeWeather refreshes this item instead of skipping it.
			weather.setForecastAutodetectCurrentPlace(false);
			weather.setForecastId(null);

			weather.setPlaceGpsLocation(location);
			int pass = 0;
			do {
				if (pass > 0) {
					weather.setPlaceWoeId(null);
					weather.setPlaceGpsLocation(null);
				}

				// woeid
				WoeIdHelper.initPlaceLocation(weather);
				// initPlaceLocation leaves the id null when the lookup fails, and a missing id on
				// either pass ends the call with null.
				if (weather.getPlaceWoeId() != null && weather.getPlaceWoeId().length() >= 1) {

					// forecast
					WeatherLoader loader = new WeatherLoader(weather, units, context.getResources());
					try {
						loader.populateWeather(context);
					} catch (IOException e) {
						return null;
					} catch (XmlPullParserException e) {
						// Errors raised while walking the feed become unchecked, while download
						// failures return null.
						throw new IllegalStateException(e);
					}
				} else {
					return null;
				}
			} while (++pass < 2 && weather.getNowTemp() == null);

			// The item can still lack current values when both passes came back without a
			// temperature.
			return weather;
		}

		return null;
	}

	/**
	 * Rejects names shorter than three characters after trimming. The platform geocoder is tried
	 * first. When it returns a coordinate, the place lookup runs by coordinates; otherwise it runs
	 * by the name itself.
	 */
	public static WeatherItem getWeatherByPlaceNameGoogleYahoo(Context context, WeatherUnit units, String placeName) {
		if (placeName == null || placeName.trim().length() < 3) {
			return null;
		}

		WeatherItem weather = new WeatherItem();
		weather.setForecastAutodetectCurrentPlace(false);
		weather.setForecastId(null);

		Location placeLocation = getGoogleLocationByPlaceName(placeName, context);
		if (placeLocation == null) {
			weather.setPlaceFullName(placeName);
		} else {
			weather.setPlaceGpsLocation(placeLocation);
		}

		int pass = 0;
		do {

			// The retry drops the id and coordinates, so initPlaceLocation queries by the stored
			// name when one is set.
			if (pass > 0) {
				weather.setPlaceWoeId(null);
				weather.setPlaceGpsLocation(null);
			}

			// woeid
			WoeIdHelper.initPlaceLocation(weather);
			// Unlike the coordinate version, a missing id on the first pass earns one retry here
			// instead of an immediate null.
			if (weather.getPlaceWoeId() != null && weather.getPlaceWoeId().length() >= 1) {

				// forecast
				WeatherLoader loader = new WeatherLoader(weather, units, context.getResources());
				try {
					loader.populateWeather(context);
				} catch (IOException e) {
					return null;
				} catch (XmlPullParserException e) {
					throw new IllegalStateException(e);
				}

				// increase
				pass++;
			} else {
				// Trace: pass 0 without an id moves to pass 1 and loops, because no temperature
				// was loaded; pass 1 without an id gives up with null.
				if (pass != 0) {
					return null;
				} else {
					// increase
					pass++;
				}

			}
		} while (pass < 2 && weather.getNowTemp() == null);

		return weather;
	}

	/**
	 * Asks the platform geocoder for at most one match and copies only its latitude and longitude
	 * into a new Location. No match or an I/O failure yields null, so the caller falls back to the
	 * name.
	 */
	private static Location getGoogleLocationByPlaceName(String placeName, Context context) {
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());

		Location location = null;

		try {
			List<Address> addresses = geocoder.getFromLocationName(placeName, 1);
			if (addresses != null && !addresses.isEmpty()) {

				double lat = addresses.get(0).getLatitude();
				double lon = addresses.get(0).getLongitude();

				location = new Location("reverseGeocoded");
				location.setLatitude(lat);
				location.setLongitude(lon);
			}
		} catch (IOException e) {
		}

		return location;
	}

	/**
	 * Refreshes each stored place that is not flagged as auto-detected, choosing the lookup by
	 * coordinates when the item has them and by name otherwise. A place whose refresh fails keeps
	 * its old row. Items with neither coordinates nor a name are not added to the list that is
	 * written back.
	 */
	public static void synchronizeWeather(Context context) {

		// let only one thread to access db
		List<WeatherItem> dbWeather;
		// The read happens under the lock, and the connection is closed before any network work,
		// so slow downloads do not hold the lock.
		synchronized (NewsDatabase.class) {
			NewsDatabase database = new NewsDatabase(null, context);
			try {
				dbWeather = database.getWeatherList();
			} finally {
				database.close();
			}
		}

		// process
		if (dbWeather != null && !dbWeather.isEmpty()) {

			final List<WeatherItem> syncWeather = new ArrayList<WeatherItem>();
			// The unit comes from the Celsius preference and is the same for every place in this
			// run.
			boolean isCelcius = Prefs.readBooleanOrTrue(Pref.WEATHER_UNITS_IS_CELCIUS, context);

			for (WeatherItem dbWi : dbWeather) {
				if (dbWi.getForecastAutodetectCurrentPlace() != null && dbWi.getForecastAutodetectCurrentPlace()) {
					// continue -> current location no syncronize
				} else {
					if (dbWi.getPlaceGpsLocation() != null) {
						WeatherItem raw = getWeatherByGPSCoords(context, isCelcius ? WeatherUnit.CELSIUS
								: WeatherUnit.FAHRENHEIT, dbWi.getPlaceGpsLocation());
						if (raw == null) {
							syncWeather.add(dbWi);
						} else {
							if (dbWi.getPlaceFullName() != null) {
								// The stored name replaces the one built during the lookup, so the
								// refreshed row keeps its existing label.
								raw.setPlaceFullName(dbWi.getPlaceFullName());
							}
							syncWeather.add(raw);
						}
					} else if (dbWi.getPlaceFullName() != null) {
						WeatherItem raw = getWeatherByPlaceNameGoogleYahoo(context, isCelcius ? WeatherUnit.CELSIUS
								: WeatherUnit.FAHRENHEIT, dbWi.getPlaceFullName());
						if (raw == null) {
							syncWeather.add(dbWi);
						} else {
							raw.setPlaceFullName(dbWi.getPlaceFullName());
							syncWeather.add(raw);
						}
					}
				}
			}

			// persist to db
			if (!syncWeather.isEmpty()) {

				// let only one thread to access db
				synchronized (NewsDatabase.class) {
					// Delete and re-insert run in one transaction. If any put throws,
					// endTransaction runs without setTransactionSuccessful and the old rows stay.
					NewsDatabase database = new NewsDatabase(null, context);
					SQLiteDatabase rawDb = database.getDatabase();
					rawDb.beginTransaction();
					try {
						database.deleteWeather();

						for (WeatherItem wi : syncWeather) {
							database.putWeather(wi);
						}

						rawDb.setTransactionSuccessful();
					} finally {
						rawDb.endTransaction();
						database.close();
					}
				}
			}
		}
	}

}
