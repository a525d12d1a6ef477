/*
 * Holds one weather forecast for one place as a mutable, serializable value object that callers
 * fill through setters and read through getters. Most readings are kept as the raw strings they
 * arrive as, and no units or number parsing are applied here. The coordinates live in two nullable
 * Doubles and are passed in and out only as an Android Location that is built on demand. Equality
 * and hashing depend only on the forecast identity and place name fields, not on the weather
 * readings. The picture is kept as bytes, next to a transient decoded Bitmap that callers are
 * expected to manage themselves.
 */
package com.blogspot.dordenix.pronews.dto;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.Serializable;
import java.net.URL;

/**
 * java bean used to store one weather forecast feed
 */
public final class WeatherItem implements Cloneable, Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes items serialized under the
     * old value fail to deserialize.
     */
    private static final long serialVersionUID = 6120502551694375242L;

    /**
     * simple copyright message
     */
    public static final String YAHOO_WEATHER_COPYRIGHT = "Yahoo! Weather";
    /**
     * forecast internal id
     */
    private Long forecastId = null;
    /**
     * forecast website url
     */
    private URL forecastWebUrl = null;
    /**
     * human readable timestamp string like:<br>
     * "<i>Wed, 16 Feb 2011 4:00 pm IDT</i>"
     */
    private String forecastTimeStamp = null;
    /**
     * numeric timestamp, 0 when not set
     */
    private Long forecastTimeStampLong = null;
    /**
     * are this place come from autodetect locations
     */
    private Boolean forecastAutodetectCurrentPlace = null;
    /**
     * WoeId of given place
     * WoeId=<b>91495794</b>
     */
    private String placeWoeId = null;
    /**
     * display name of watched area like:<br>
     * <i>
     * Hannover<br>
     * Niedersachsen  Federal Republic of Germany<br>
     * </i>
     */
    private String placeFullName = null;
    /**
     * place country name
     * yweather:location country="<b>Germany</b>"
     */
    private String placeCountry = null;
    /**
     * place region name
     * yweather:location region="<b>Niedersachsen</b>"
     */
    private String placeRegion = null;
    /**
     * place city name
     * yweather:location city="<b>Hannover</b>"
     */
    private String placeCity = null;
    /**
     * place double point latitude
     * &lt;geo:lat&gt; = "<b>52.36875</b>"
     */
    private Double placeLatitude = null;
    /**
     * place double point longitude
     * &lt;geo:long&gt; = "<b>9.73147</b>"
     */
    private Double placeLongitude = null;
    /**
     * place current wind chill
     * yweather:wind chill = "<b>10</b>"
     */
    private String nowWindChillCeclius = null;
    /**
     * place current wind direction, degree
     * yweather:wind direction = "<b>210</b>"
     */
    private String nowWindDirection = null;
    /**
     * place current wind speed
     * yweather:wind speed = "<b>23</b>"
     */
    private String nowWindSpeed = null;
    /**
     * place current humidity percents
     * yweather:atmosphere humidity = "<b>91</b>"
     */
    private String nowHumidity = null;
    /**
     * place current visibility
     * yweather:atmosphere visibility = "<b>10.0</b>"
     */
    private String nowVisibility = null;
    /**
     * place current atm pressure
     * yweather:atmosphere pressure = "<b>1000.3</b>"
     */
    private String nowPressure = null;
    /**
     * Change of pressure
     * yweather:atmosphere rising = "<b>Steady</b>"
     */
    private String nowPressureChanges = null;
    /**
     * Sunrise time string like:<br>
     * yweather:astronomy sunrise = "<b>6:03 am</b>"
     */
    private String nowSunrise = null;
    /**
     * Sunset time string like:<br>
     * yweather:astronomy sunset = "<b>5:50 pm</b>"
     */
    private String nowSunset = null;
    /**
     * Text under NOW condition icon
     * yweather:condition text = "<b>Clouds and sun</b>"
     */
    private String nowCondition = null;
    /**
     * current temperature
     * yweather:condition temp = "<b>19</b>"
     */
    private String nowTemp = null;
    /**
     * Low temperature threshold for today
     * yweather:forecast low = "<b>12</b>"
     */
    private String todayLow = null;
    /**
     * High temperature threshold for today
     * yweather:forecast high = "<b>19</b>"
     */
    private String todayHigh = null;
    /**
     * Text under TODAY condition icon
     * yweather:forecast text = "<b>Isolated Showers</b>"
     */
    private String todayCondition = null;
    /**
     * Low temperature threshold for tomorow
     * yweather:forecast low = "<b>11</b>"
     */
    private String tomorowLow = null;
    /**
     * High temperature threshold for tomorow
     * yweather:forecast high = "<b>18</b>"
     */
    private String tomorowHigh = null;
    /**
     * Text under TOMOROW condition icon
     * yweather:forecast text = "<b>Rain And Snow</b>"
     */
    private String tomorowCondition = null;
    /**
     * forecast picture stored as a byte[]
     */
    private byte[] feedPic = null;
    /**
     * cached feedPic to prevent unpack it again and again from byte[]
     */
    private transient Bitmap cachedPic = null;

    /**
     * Returns whatever Bitmap was last stored here. The field is transient, so after
     * deserialization it is null until a caller decodes feedPic again and stores the result.
     */
    public Bitmap getCachedPic() {
        return cachedPic;
    }

    /**
     * Nothing here checks that the bitmap matches feedPic, and setFeedPic does not clear this
     * cache, so a caller that replaces the picture must also refresh or reset the cache.
     */
    public void setCachedPic(Bitmap cachedPic) {
        this.cachedPic = cachedPic;
    }

    public Long getForecastId() {
        return forecastId;
    }

    public void setForecastId(Long forecastId) {
        this.forecastId = forecastId;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes to its bytes show up in this
     * item and in every clone that shares it.
     */
    public byte[] getFeedPic() {
        return feedPic;
    }

    public void setFeedPic(byte[] feedPic) {
        this.feedPic = feedPic;
    }

    public URL getForecastWebUrl() {
        return forecastWebUrl;
    }

    public void setForecastWebUrl(URL forecastWebUrl) {
        this.forecastWebUrl = forecastWebUrl;
    }

    public String getForecastTimeStamp() {
        return forecastTimeStamp;
    }

    /**
     * Stores the display text and the numeric timestamp together; this is the only setter for the
     * numeric value. Either argument may be null, and a null number later reads back as 0.
     */
    public void setForecastTimeStamp(String forecastTimeStamp, final Long ftLong) {
        this.forecastTimeStamp = forecastTimeStamp;
        this.forecastTimeStampLong = ftLong;
    }

    /**
     * Unboxes the stored Long and maps null to 0, so callers always get a primitive. For example,
     * after setForecastTimeStamp("...", null) this returns 0L, not an exception.
     */
    public long getForecastTimeStampLong() {
        return forecastTimeStampLong == null ? 0L : forecastTimeStampLong;
    }

    public Boolean getForecastAutodetectCurrentPlace() {
        return forecastAutodetectCurrentPlace;
    }

    public void setForecastAutodetectCurrentPlace(Boolean forecastAutodetectCurrentPlace) {
        this.forecastAutodetectCurrentPlace = forecastAutodetectCurrentPlace;
    }

    public String getPlaceWoeId() {
        return placeWoeId;
    }

    public void setPlaceWoeId(String placeWoeId) {
        this.placeWoeId = placeWoeId;
    }

    public String getPlaceFullName() {
        return placeFullName;
    }

    public void setPlaceFullName(String placeFullName) {
        this.placeFullName = placeFullName;
    }

    public String getPlaceCountry() {
        return placeCountry;
    }

    public void setPlaceCountry(String placeCountry) {
        this.placeCountry = placeCountry;
    }

    public String getPlaceRegion() {
        return placeRegion;
    }

    public void setPlaceRegion(String placeRegion) {
        this.placeRegion = placeRegion;
    }

    public String getPlaceCity() {
        return placeCity;
    }

    public void setPlaceCity(String placeCity) {
        this.placeCity = placeCity;
    }

    /**
     * Builds a new Location on every call with the provider string "reverseGeocoded" and only
     * latitude and longitude set. Returns null unless both coordinates are present, and edits to
     * the returned object do not reach this item.
     */
    public Location getPlaceGpsLocation() {
        Location rv = null;
        if ((placeLatitude != null) && (placeLongitude != null)) {
            rv = new Location("reverseGeocoded");
            rv.setLatitude(placeLatitude);
            rv.setLongitude(placeLongitude);
        }
        return rv;
    }

    /**
     * A null argument clears both coordinates. Otherwise only the latitude and longitude are
     * copied out of the Location, and its provider, time, accuracy and other data are dropped.
     */
    public void setPlaceGpsLocation(Location placeGpsLocation) {
        if (placeGpsLocation == null) {
            this.placeLatitude = null;
            this.placeLongitude = null;
        } else {
            this.placeLatitude = placeGpsLocation.getLatitude();
            this.placeLongitude = placeGpsLocation.getLongitude();
        }
    }

    public String getNowWindChillCeclius() {
        return nowWindChillCeclius;
    }

    public void setNowWindChillCeclius(String nowWindChillCeclius) {
        this.nowWindChillCeclius = nowWindChillCeclius;
    }

    public String getNowWindDirection() {
        return nowWindDirection;
    }

    public void setNowWindDirection(String nowWindDirection) {
        this.nowWindDirection = nowWindDirection;
    }

    public String getNowWindSpeed() {
        return nowWindSpeed;
    }

    public void setNowWindSpeed(String nowWindSpeed) {
        this.nowWindSpeed = nowWindSpeed;
    }

    public String getNowHumidity() {
        return nowHumidity;
    }

    public void setNowHumidity(String nowHumidity) {
        this.nowHumidity = nowHumidity;
    }

    public String getNowVisibility() {
        return nowVisibility;
    }

    public void setNowVisibility(String nowVisibility) {
        this.nowVisibility = nowVisibility;
    }

    public String getNowPressure() {
        return nowPressure;
    }

    public void setNowPressure(String nowPressure) {
        this.nowPressure = nowPressure;
    }

    public String getNowPressureChanges() {
        return nowPressureChanges;
    }

    public void setNowPressureChanges(String nowPressureChanges) {
        this.nowPressureChanges = nowPressureChanges;
    }

    public String getNowSunrise() {
        return nowSunrise;
    }

    public void setNowSunrise(String nowSunrise) {
        this.nowSunrise = nowSunrise;
    }

    public String getNowSunset() {
        return nowSunset;
    }

    public void setNowSunset(String nowSunset) {
        this.nowSunset = nowSunset;
    }

    public String getNowCondition() {
        return nowCondition;
    }

    public void setNowCondition(String nowCondition) {
        this.nowCondition = nowCondition;
    }

    public String getNowTemp() {
        return nowTemp;
    }

    public void setNowTemp(String nowTemp) {
        this.nowTemp = nowTemp;
    }

    public String getTodayLow() {
        return todayLow;
    }

    public void setTodayLow(String todayLow) {
        this.todayLow = todayLow;
    }

    public String getTodayHigh() {
        return todayHigh;
    }

    public void setTodayHigh(String todayHigh) {
        this.todayHigh = todayHigh;
    }

    public String getTodayCondition() {
        return todayCondition;
    }

    public void setTodayCondition(String todayCondition) {
        this.todayCondition = todayCondition;
    }

    public String getTomorowLow() {
        return tomorowLow;
    }

    public void setTomorowLow(String tomorowLow) {
        this.tomorowLow = tomorowLow;
    }

    public String getTomorowHigh() {
        return tomorowHigh;
    }

    public void setTomorowHigh(String tomorowHigh) {
        this.tomorowHigh = tomorowHigh;
    }

    public String getTomorowCondition() {
        return tomorowCondition;
    }

    public void setTomorowCondition(String tomorowCondition) {
        this.tomorowCondition = tomorowCondition;
    }

    /**
     * Treats two items as equal when nine fields match: the autodetect flag, the id, the timestamp
     * text, the web URL, the city, the country, the full name, the region and the WoeId. Each pair
     * is null-safe, so null equals null. Weather readings, coordinates, the numeric timestamp and
     * the pictures are ignored, so two snapshots of the same place and time with different
     * temperatures compare equal.
     */
    @Override
    public boolean equals(Object o) {
        // Starts as true so the identity branch below needs no body and falls through to return
        // true.
        boolean rv = true;
        if (this == o) {
        } else if ((o == null) || (getClass() != o.getClass())) {
            // Compares exact runtime classes. Because the class is final, this amounts to
            // requiring another WeatherItem.
            rv = false;
        } else {
            WeatherItem that = (WeatherItem) o;

            // One short-circuit chain: the first mismatching field ends the comparison. The URL is
            // compared through its string form rather than through URL.equals.
            rv =
                    (forecastAutodetectCurrentPlace != null ?
                            forecastAutodetectCurrentPlace
                                    .equals(that.forecastAutodetectCurrentPlace)
                            : that.forecastAutodetectCurrentPlace == null)
                            &&
                            (forecastId != null ? forecastId
                                    .equals(that.forecastId) : that.forecastId == null)
                            &&
                            (forecastTimeStamp != null ? forecastTimeStamp
                                    .equals(that.forecastTimeStamp) : that.forecastTimeStamp == null)
                            &&
                            (forecastWebUrl != null ? forecastWebUrl
                                    .toString()
                                    .equals(that.forecastWebUrl == null ? "joppa" : that.forecastWebUrl.toString()
                                    ) :
                                    that.forecastWebUrl == null)
                            &&
                            (placeCity != null ? placeCity
                                    .equals(that.placeCity) : that.placeCity == null)
                            &&
                            (placeCountry != null ? placeCountry
                                    .equals(that.placeCountry) : that.placeCountry == null)
                            &&
                            (placeFullName != null ? placeFullName
                                    .equals(that.placeFullName) : that.placeFullName == null)
                            &&
                            (placeRegion != null ? placeRegion
                                    .equals(that.placeRegion) : that.placeRegion == null)
                            &&
                            (placeWoeId != null ? placeWoeId
                                    .equals(that.placeWoeId) : that.placeWoeId == null);
        }

        // A single return point for all three branches.
        return rv;
    }

    /**
     * Combines the same nine fields that equals uses with the usual multiply-by-31 scheme, and
     * each null counts as 0. If only placeCity is set, to "a", then every earlier step stays 0 and
     * the result is 31*0+97 = 97. If every field is null, the result is 0.
     */
    @Override
    public int hashCode() {
        // Starts from the id so it weighs most after the repeated multiplications; int overflow
        // just wraps around, which is harmless for a hash.
        int result = forecastId != null ? forecastId.hashCode() : 0;
        // Uses URL.hashCode here, while equals compares the URL's string form.
        result = 31 * result + (forecastWebUrl != null ? forecastWebUrl.hashCode() : 0);
        result = 31 * result + (forecastTimeStamp != null ?
                forecastTimeStamp.hashCode() : 0);
        result = 31 * result + (forecastAutodetectCurrentPlace != null ?
                forecastAutodetectCurrentPlace.hashCode() : 0);
        result = 31 * result + (placeWoeId != null ? placeWoeId.hashCode() : 0);
        result = 31 * result + (placeFullName != null ? placeFullName.hashCode() : 0);
        result = 31 * result + (placeCountry != null ? placeCountry.hashCode() : 0);
        result = 31 * result + (placeRegion != null ? placeRegion.hashCode() : 0);
        result = 31 * result + (placeCity != null ? placeCity.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Meant for logging and debugging. It lists the id, place and weather fields and the
        // coordinates, but leaves out the numeric timestamp, the picture bytes and the cached
        // bitmap.
        return "WeatherItem" +
                "{forecastId=" + forecastId +
                ", forecastWebUrl=" + forecastWebUrl +
                ", forecastTimeStamp='" + forecastTimeStamp + '\'' +
                ", forecastAutodetectCurrentPlace=" + forecastAutodetectCurrentPlace +
                ", placeWoeId='" + placeWoeId + '\'' +
                ", placeFullName='" + placeFullName + '\'' +
                ", placeCountry='" + placeCountry + '\'' +
                ", placeRegion='" + placeRegion + '\'' +
                ", placeCity='" + placeCity + '\'' +
                ", placeLatitude=" + placeLatitude +
                ", placeLongitude=" + placeLongitude +
                ", nowWindChillCeclius='" + nowWindChillCeclius + '\'' +
                ", nowWindDirection='" + nowWindDirection + '\'' +
                ", nowWindSpeed='" + nowWindSpeed + '\'' +
                ", nowHumidity='" + nowHumidity + '\'' +
                ", nowVisibility='" + nowVisibility + '\'' +
                ", nowPressure='" + nowPressure + '\'' +
                ", nowPressureChanges='" + nowPressureChanges + '\'' +
                ", nowSunrise='" + nowSunrise + '\'' +
                ", nowSunset='" + nowSunset + '\'' +
                ", nowCondition='" + nowCondition + '\'' +
                ", nowTemp='" + nowTemp + '\'' +
                ", todayLow='" + todayLow + '\'' +
                ", todayHigh='" + todayHigh + '\'' +
                ", todayCondition='" + todayCondition + '\'' +
                ", tomorowLow='" + tomorowLow + '\'' +
                ", tomorowHigh='" + tomorowHigh + '\'' +
                ", tomorowCondition='" + tomorowCondition + '\'' +
                '}';
    }

    /**
     * Protected and on a final class, so only code in this package can call it. It returns an item
     * whose fields all hold the same references as the original's, so the picture array and the
     * cached bitmap are shared rather than copied.
     */
    @Override
    protected WeatherItem clone() throws CloneNotSupportedException {
        // Object.clone already copies every field shallowly, including the transient cachedPic and
        // the feedPic array, which no later step touches. The class implements Cloneable, so this
        // call does not throw.
        WeatherItem rv = (WeatherItem) super.clone();
        // The setter calls from here on write back the same values the shallow copy already holds;
        // none of them makes a new copy.
        rv.setForecastId(this.forecastId);
        rv.setForecastWebUrl(this.forecastWebUrl);
        // Passes the raw Long, so a null numeric timestamp stays null in the clone instead of
        // turning into 0.
        rv.setForecastTimeStamp(this.forecastTimeStamp, this.forecastTimeStampLong);
        rv.setForecastAutodetectCurrentPlace(this.forecastAutodetectCurrentPlace);
        rv.setPlaceWoeId(this.placeWoeId);
        rv.setPlaceFullName(this.placeFullName);
        rv.setPlaceCountry(this.placeCountry);
        rv.setPlaceRegion(this.placeRegion);
        rv.setPlaceCity(this.placeCity);
        // Round-trips the coordinates through a temporary Location. Both values end up copied, or
        // both end up null when either one is missing.
        rv.setPlaceGpsLocation(this.getPlaceGpsLocation());
        rv.setNowWindChillCeclius(this.nowWindChillCeclius);
        rv.setNowWindDirection(this.nowWindDirection);
        rv.setNowWindSpeed(this.nowWindSpeed);
        rv.setNowHumidity(this.nowHumidity);
        rv.setNowVisibility(this.nowVisibility);
        rv.setNowPressure(this.nowPressure);
        rv.setNowPressureChanges(this.nowPressureChanges);
        rv.setNowSunrise(this.nowSunrise);
        rv.setNowSunset(this.nowSunset);
        rv.setNowCondition(this.nowCondition);
        rv.setNowTemp(this.nowTemp);
        rv.setTodayLow(this.todayLow);
        rv.setTodayHigh(this.todayHigh);
        rv.setTodayCondition(this.todayCondition);
        rv.setTomorowLow(this.tomorowLow);
        rv.setTomorowHigh(this.tomorowHigh);
        rv.setTomorowCondition(this.tomorowCondition);
        // The clone is a separate object, so later setter calls on either item do not affect the
        // other. Changes made inside the shared picture array do affect both.
        return rv;
    }
}
