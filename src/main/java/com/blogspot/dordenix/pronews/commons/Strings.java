/*
 * Static text helpers for news feeds and weather data. They format dates and pick plural resource
 * ids for relative times, and turn wind degrees, pressure-trend codes and weather condition codes
 * into localized strings or drawable ids. They also read HTTP entity bodies with gzip and charset
 * detection, and reduce feed HTML to image URLs and short plain text. No method changes any state;
 * the only shared data are the month names and the compiled patterns, both built when the class
 * loads. parseRoot calls decodeUrl, and both date formatters rely on twoNumbers.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.res.Resources;
import android.text.Html;
import android.util.Log;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

public final class Strings {
    /**
     * Month names for the default locale, captured once at class load and indexed by
     * Calendar.MONTH, 0 for the first month through 11; later locale changes are not picked up.
     */
    static final String[] months = new DateFormatSymbols().getMonths();

    /**
     * Matches an img tag opening in any letter case followed by whitespace; parseText uses it to
     * rename image tags before HTML is converted to text.
     */
    private static final Pattern IMG_PATERN = Pattern.compile("<[Ii][Mm][Gg]\\s");

    private static final Pattern NCARET_PTERN = Pattern.compile("\n");
    /**
     * These three patterns strip stray quotes and semicolons from a charset name cut out of an
     * HTML meta tag.
     */
    private static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile("'");
    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    private static final Pattern DOUBLE_QUOTE_PATTERN = Pattern.compile("\"");

    private Strings() {
    }

    /**
     * Uses the default time zone and locale. For day 5, month index 2, 9:07 it gives "05 ", then
     * the third month name from months, then ", 09:07". Returns null for a null date.
     */
    public static String formatDateMmDdHhMm(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int month = cal.get(Calendar.MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int min = cal.get(Calendar.MINUTE);

        final String dayStr = twoNumbers(day);
        final String monthStr = getMonth(month);
        final String hourStr = twoNumbers(hour);
        final String minStr = twoNumbers(min);

        return dayStr + " " + monthStr + ", " + hourStr + ":" + minStr;
    }

    /**
     * Left-pads 0 through 9 with a zero, so 7 becomes "07"; 10 and above are returned unchanged.
     */
    static String twoNumbers(int num) {
        return num > 9 ? String.valueOf(num) : "0" + String.valueOf(num);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside the array, so callers must pass a
     * Calendar.MONTH value.
     */
    static String getMonth(int month) {
        return months[month];
    }

    /**
     * Fields are ordered year-month-day hour:minute, and month is shifted by one because
     * Calendar.MONTH is zero-based. The year goes through twoNumbers, so a four-digit year is
     * printed in full. Returns null for a null date.
     */
    public static String formatDateYYMMDDHH24MM(Date date) {
        if (date == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final int year = cal.get(Calendar.YEAR);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int month = cal.get(Calendar.MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int min = cal.get(Calendar.MINUTE);

        final String yearStr = twoNumbers(year);
        final String dayStr = twoNumbers(day);
        final String monthStr = twoNumbers(month + 1);
        final String hourStr = twoNumbers(hour);
        final String minStr = twoNumbers(min);

        return yearStr + "-" + monthStr + "-" + dayStr + " " + hourStr + ":" + minStr;
    }

    /**
     * @param units time units (6 - days, 11 - hours, 12 - minutes)
     * @param num   input number
     * @return string resource id of the matching plural form
     */
    public static int getResIdByNum(int units, long num) {
        // Plural form is chosen from the last digit, unless the tens digit is 1. Examples: 21
        // gives case 2, 3 gives case 3, and 11, 12, 15 and 100 give case 1.
        final long lastNum = num % 10L;
        final Long preLastNum;
        // For num up to 10 there is no tens digit to check. This matters only for 10, whose last
        // digit 0 already leads to case 1.
        if (num > 10L) {
            preLastNum = (num % 100L) / 10L;
        } else {
            preLastNum = null;
        }

        final int caseInfo; // 1: ends with 0, 5-9 or 10-19, 2: ends with 1, 3: ends with 2-4
        if (preLastNum != null && preLastNum == 1L) {
            caseInfo = 1;
        } else if (lastNum == 1L) {
            caseInfo = 2;
        } else if (lastNum > 1L && lastNum < 5L) {
            caseInfo = 3;
        } else {
            // Last digits 0 and 5 through 9 fall through to case 1. So does any negative num,
            // because Java's % keeps the sign.
            caseInfo = 1;
        }
        final int rv;
        // The units values are Calendar constants: MINUTE is 12, HOUR_OF_DAY is 11 and DAY_OF_YEAR
        // is 6. Any other value throws.
        switch (units) {
            case Calendar.MINUTE:
                if (caseInfo == 1) {
                    rv = R.string.minutes_ago;
                } else if (caseInfo == 2) {
                    rv = R.string.minutes_ago2;
                } else {
                    rv = R.string.minutes_ago3;
                }
                break;
            case Calendar.HOUR_OF_DAY:
                if (caseInfo == 1) {
                    rv = R.string.hours_ago;
                } else if (caseInfo == 2) {
                    rv = R.string.hours_ago2;
                } else {
                    rv = R.string.hours_ago3;
                }
                break;
            case Calendar.DAY_OF_YEAR:
                if (caseInfo == 1) {
                    rv = R.string.days_ago;
                } else if (caseInfo == 2) {
                    rv = R.string.days_ago2;
                } else {
                    rv = R.string.days_ago3;
                }
                break;
            default:
                throw new UnsupportedOperationException("Operation is not supported! Units=" + units);

        }
        return rv;
    }

    /**
     * Detect from which direction the wind blows.
     *
     * @param degreesStr wind degree
     * @param res        resources
     * @return string direction
     */
    public static String degreeToText(String degreesStr, Resources res) {
        String result = "?";
        float degrees;
        try {
            // A string that does not parse returns "?" without touching res.
            degrees = Float.valueOf(degreesStr);
        } catch (NumberFormatException e) {
            return result;
        }
        // The eight compass sectors are each 45 degrees wide and centered on multiples of 45. A
        // value exactly on a boundary, such as 22.5, goes to the earlier branch. Values below 0 or
        // above 360 land in north through the first test.
        if (degrees >= 337.5f || degrees <= 22.5f) {
            result = res.getString(R.string.dir_n);
        } else if (degrees >= 22.5f && degrees <= 67.5f) {
            result = res.getString(R.string.dir_en);
        } else if (degrees >= 67.5f && degrees <= 112.5f) {
            result = res.getString(R.string.dir_e);
        } else if (degrees >= 112.5f && degrees <= 157.5f) {
            result = res.getString(R.string.dir_es);
        } else if (degrees >= 157.5f && degrees <= 202.5f) {
            result = res.getString(R.string.dir_s);
        } else if (degrees >= 202.5f && degrees <= 247.5f) {
            result = res.getString(R.string.dir_ws);
        } else if (degrees >= 247.5f && degrees <= 292.5f) {
            result = res.getString(R.string.dir_w);
        } else if (degrees >= 292.5f && degrees <= 337.5f) {
            result = res.getString(R.string.dir_wn);
        } else {
            // Every finite float is caught by the first test or one of the sectors, so only NaN,
            // which fails every comparison, reaches this throw.
            throw new IllegalArgumentException("Argument is not degree!");
        }
        return result;
    }

    /**
     * Returns a drawable resource id written as a decimal string: "0" gives the steady mark, "1"
     * up, "2" down. Any other value, null included, gives null.
     */
    public static String pressureChangesToText(String pressureChanges){
        final String rv;
        if("0".equals(pressureChanges)){
            rv = String.valueOf(R.drawable.check);
        } else if("1".equals(pressureChanges)){
            rv = String.valueOf(R.drawable.up);
        } else if("2".equals(pressureChanges)){
            rv = String.valueOf(R.drawable.down);
        } else {
            rv = null;
        }
        return rv;
    }

    /**
     * Expects "h:mm am" or "h:mm pm" with exactly one character between the minutes and the
     * suffix, since the minutes end at suffixIdx - 1. Input with no colon or no suffix is returned
     * unchanged. The am test runs first.
     */
    public static String amPmTo24(String humanTime) {
        int amIdx = humanTime.indexOf("am");
        int pmIdx = humanTime.indexOf("pm");
        int colonIdx = humanTime.indexOf(":");

        String rv = humanTime;

        if (amIdx != -1 && colonIdx != -1) {
            // The % 12 maps 12 am to hour 0. For example, "12:30 am" becomes "00:30".
            Integer oldHours = Integer.valueOf(humanTime.substring(0, colonIdx)) % 12;
            Integer oldMinutes = Integer.valueOf(humanTime.substring(colonIdx + 1, amIdx - 1));
            rv = (oldHours > 9 ? "" : "0") + oldHours.toString() + ":" + (oldMinutes > 9 ? "" : "0") + oldMinutes.toString();

        } else if (pmIdx != -1 && colonIdx != -1) {
            // Adding 12 after % 12 gives 12 for "12:15 pm" and 19 for "7:05 pm", so the results
            // are "12:15" and "19:05".
            Integer oldHours = Integer.valueOf(humanTime.substring(0, colonIdx)) % 12 + 12;
            if(oldHours>23){
                oldHours = oldHours - 24;
            }
            Integer oldMinutes = Integer.valueOf(humanTime.substring(colonIdx + 1, pmIdx - 1));
            rv = (oldHours > 9 ? "" : "0") + oldHours.toString() + ":" + (oldMinutes > 9 ? "" : "0") + oldMinutes.toString();
        }

        return rv;
    }

    /**
     * Builds the full map of codes to localized strings on every call and returns null for any
     * code not listed. Several codes share a string: 11 and 12, 38 and 39, and 41 and 43.
     */
    public static String contitionCodeToText(String code, Resources res) {
        // weather condition code -> localized description
        Map<String, String> codes = new HashMap<String, String>();
        codes.put("0", res.getString(R.string.tornado));
        codes.put("1", res.getString(R.string.tropical_storm));
        codes.put("2", res.getString(R.string.hurricane));
        codes.put("3", res.getString(R.string.severe_thunderstorms));
        codes.put("4", res.getString(R.string.thunderstorms));
        codes.put("5", res.getString(R.string.mixed_rain_and_snow));
        codes.put("6", res.getString(R.string.mixed_rain_and_sleet));
        codes.put("7", res.getString(R.string.mixed_snow_and_sleet));
        codes.put("8", res.getString(R.string.freezing_drizzle));
        codes.put("9", res.getString(R.string.drizzle));
        codes.put("10", res.getString(R.string.freezing_rain));
        codes.put("11", res.getString(R.string.showers));
        codes.put("12", res.getString(R.string.showers));
        codes.put("13", res.getString(R.string.snow_flurries));
        codes.put("14", res.getString(R.string.light_snow_showers));
        codes.put("15", res.getString(R.string.blowing_snow));
        codes.put("16", res.getString(R.string.snow));
        codes.put("17", res.getString(R.string.hail));
        codes.put("18", res.getString(R.string.sleet));
        codes.put("19", res.getString(R.string.dust));
        codes.put("20", res.getString(R.string.foggy));
        codes.put("21", res.getString(R.string.haze));
        codes.put("22", res.getString(R.string.smoky));
        codes.put("23", res.getString(R.string.blustery));
        codes.put("24", res.getString(R.string.windy));
        codes.put("25", res.getString(R.string.cold));
        codes.put("26", res.getString(R.string.cloudy));
        codes.put("27", res.getString(R.string.mostly_cloudy_night));
        codes.put("28", res.getString(R.string.mostly_cloudy_day));
        codes.put("29", res.getString(R.string.partly_cloudy_night));
        codes.put("30", res.getString(R.string.partly_cloudy_day));
        codes.put("31", res.getString(R.string.clear_night));
        codes.put("32", res.getString(R.string.sunny));
        codes.put("33", res.getString(R.string.fair_night));
        codes.put("34", res.getString(R.string.fair_day));
        codes.put("35", res.getString(R.string.mixed_rain_and_hail));
        codes.put("36", res.getString(R.string.hot));
        codes.put("37", res.getString(R.string.isolated_thunderstorms));
        codes.put("38", res.getString(R.string.scattered_thunderstorms));
        codes.put("39", res.getString(R.string.scattered_thunderstorms));
        codes.put("40", res.getString(R.string.scattered_showers));
        codes.put("41", res.getString(R.string.heavy_snow));
        codes.put("42", res.getString(R.string.scattered_snow_showers));
        codes.put("43", res.getString(R.string.heavy_snow));
        codes.put("44", res.getString(R.string.partly_cloudy));
        codes.put("45", res.getString(R.string.thundershowers));
        codes.put("46", res.getString(R.string.snow_showers));
        codes.put("47", res.getString(R.string.isolated_thundershowers));
        codes.put("3200", res.getString(R.string.not_available));

        return codes.get(code);
    }

    /**
     * Get content of HTTP request
     */
    public static byte[] httpEntityToBytes(HttpEntity entity, Header encodingHead) throws IOException {
        // The body is unzipped only when the encoding header is exactly "gzip", ignoring case. Any
        // other value, or a missing header, leaves the bytes as sent.
        boolean isGzipped = encodingHead != null && "gzip".equalsIgnoreCase(encodingHead.getValue());
        InputStream is = entity.getContent();
        if (isGzipped) {
            is = new GZIPInputStream(is);
        }
        // Reads the whole body into memory before closing the stream.
        byte[] bytes = IOUtils.toByteArray(is);
        is.close();
        return bytes;
    }

    /**
     * Get content of HTTP request
     *
     * @throws IOException
     */
    public static String httpEntityToString(HttpEntity entity, Header encodingHead, Header contentType) throws IOException {
        // The raw bytes are kept so the text can be decoded again once a charset is found. A
        // meta-tag charset wins, then the XML declaration, then the Content-Type header.
        boolean isGziped = encodingHead != null && "gzip".equalsIgnoreCase(encodingHead.getValue());
        InputStream is = entity.getContent();
        if (isGziped) {
            is = new GZIPInputStream(is);
        }
        final byte[] bytes = IOUtils.toByteArray(is);
        is.close();
        // The first decode is UTF-8, just so the markup can be searched for charset hints. This
        // string is returned if no hint is found or every hinted charset is unsupported.
        String rv = new String(bytes, "UTF-8");

        String htmlCharset = null;
        final int charsetIdx = rv.indexOf("http-equiv=\"Content-Type\"");
        if (charsetIdx != -1) {
            // Looks for "charset=" starting up to 80 characters before the http-equiv attribute,
            // clamped at 0, so a content attribute written just before it is also found.
            final int encStartIdx = rv.indexOf("charset=", charsetIdx - 80 < 0 ? 0 : charsetIdx - 80);
            if (encStartIdx != -1) {
                // Begins the search for the closing quote 10 characters past "charset=", i.e.
                // after two characters of the name. For content="text/html; charset=windows-1251"
                // this finds the quote that closes the content value.
                final int encEndIdx = rv.indexOf("\"", encStartIdx + 10);
                if (encEndIdx != -1) {
                    htmlCharset = rv.substring(encStartIdx + ("charset=").length(), encEndIdx);
                    htmlCharset = SINGLE_QUOTE_PATTERN.matcher(htmlCharset).replaceAll("");
                    htmlCharset = SEMICOLON_PATTERN.matcher(htmlCharset).replaceAll("");
                    htmlCharset = DOUBLE_QUOTE_PATTERN.matcher(htmlCharset).replaceAll("").trim();
                    Log.d("NEWS24", "HTML Charset detected: " + htmlCharset);
                }
            }
        }

        // This is used only when no meta charset was found and the trimmed text opens with an XML
        // declaration. It reads the value of the first encoding="..." attribute.
        if (htmlCharset == null && rv != null && rv.trim().startsWith("<?xml version=")) {
            final int enStartLen = ("encoding=\"").length();
            final int enStart = rv.indexOf("encoding=\"");
            if (enStart != -1) {
                final int enEnd = rv.indexOf("\"", enStart + enStartLen);
                if (enEnd != -1) {
                    final String encoding = rv.substring(enStart + enStartLen, enEnd);
                    try {
                        // An unsupported encoding name is ignored and the current text is kept.
                        rv = new String(bytes, encoding);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }

        }

        if (htmlCharset != null) {
            try {
                rv = new String(bytes, htmlCharset);
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            // Takes the part after the first semicolon of the Content-Type value, then the part
            // after its first equals sign. "text/html; charset=UTF-8" yields "UTF-8", and a value
            // with no parameter yields null.
            String headerEncoding = contentType == null ? null : contentType.getValue().split(";").length > 1 ? contentType.getValue().split(";")[1].trim() : null;
            headerEncoding = headerEncoding == null ? null : headerEncoding.split("=").length > 1 ? headerEncoding.split("=")[1].trim() : null;
            Log.d("NEWS24", "Header charset = " + headerEncoding);
            // The header charset is applied whenever no meta charset was found, so it also
            // replaces text already decoded from an XML encoding attribute.
            if (headerEncoding != null) {
                try {
                    rv = new String(bytes, headerEncoding);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
        return rv;
    }

    /**
     * Replace unicode &#..; with text
     */
    public static String replaceUnicode(String text) {
        // Null becomes an empty string, so callers always get a non-null result.
        if (text == null) {
            return "";
        } else {
            try {
                // Turns XML entities and numeric references such as &amp; or &#1072; into
                // characters; if anything is thrown, the input is returned as it was.
                text = StringEscapeUtils.unescapeXml(text);
            } catch (Throwable th) {
            }
            return text;
        }
    }

    /**
     * Returns the src of the first lowercase "<img " tag, or of the second tag when second is true
     * and one exists; without a second tag it falls back to the first. Descriptions shorter than
     * 10 characters return null.
     */
    public static String extractImgUrlFromDesc(String desc, boolean second) {
        if (desc == null || desc.length() < 10) return null;
        final String strImgUrl;
        final String IMG = "<img ";

        final int firstIdxOfImg = desc.indexOf(IMG);
        if (firstIdxOfImg == -1) {
            strImgUrl = null;
        } else {
            final int secondImgIdx;
            int srcIdx;
            if (second && (secondImgIdx = desc.indexOf(IMG, firstIdxOfImg + 4)) != -1) { //get second img in the list
                srcIdx = secondImgIdx;
            } else {
                srcIdx = firstIdxOfImg;
            }

            srcIdx = srcIdx + IMG.length();
            final String SRC = "src=";
            // The search for "src=" continues past the chosen tag, so a tag without its own src
            // picks up the src of a later tag.
            srcIdx = desc.indexOf(SRC, srcIdx);
            if (srcIdx == -1) {
                strImgUrl = null;
            } else {
                srcIdx += SRC.length();

                // Looks for a closing quote after the first character following "src=", of the
                // opening quote's kind. Either quote style works, and a quote must occur after it.
                int srcEndIdx = desc.indexOf(desc.startsWith("'", srcIdx) ? "'" : "\"", srcIdx + 1);//+1 == " char
                if (srcEndIdx == -1) {
                    // When the opening quote's kind has no match later on, any later single quote
                    // is accepted as the end.
                    srcEndIdx = desc.indexOf("'", srcIdx + 1);//+1 == ' char
                }

                final int nextHtmlTagEnd = desc.indexOf(">", srcIdx + 1); //bad page
                // Returns null when no quote or no ">" follows the src value.
                if (srcEndIdx == -1 || nextHtmlTagEnd == -1) { //bad page
                    strImgUrl = null;
                } else {
                    srcEndIdx = srcEndIdx + 1;
                    final String firstSymbol = desc.substring(srcIdx, srcIdx + 1);
                    final boolean isQuoted = firstSymbol.equals("\"") || firstSymbol.equals("'");  //src="http://img.example/img.png"

                    // When the end quote lies past the tag's closing ">", the value is cut at ">"
                    // instead, and one step earlier if the tag ends with "/>".
                    if (srcEndIdx > nextHtmlTagEnd) {
                        srcEndIdx = nextHtmlTagEnd;
                        if (desc.substring(srcEndIdx - 1, srcEndIdx).equals("/")) {
                            srcEndIdx = srcEndIdx - 1;
                        }
                    }

                    // A quoted value drops its surrounding quotes. Example: for <img src="u" />,
                    // the bounds shrink from the two quotes to just u.
                    if (isQuoted) {
                        srcIdx++;
                        srcEndIdx--;
                    }

                    strImgUrl = desc.substring(srcIdx, srcEndIdx);
                    // Protocol-relative values starting with "//" and longer than 3 characters get
                    // "http:" in front; other values are returned as found.
                    if (!strImgUrl.startsWith("http") && !strImgUrl.startsWith("file") && strImgUrl.length() > 3 && strImgUrl.substring(0, 2).equals("//")) {
                        return "http:" + strImgUrl;
                    }
                }
            }
        }
        return strImgUrl;
    }

    /**
     * True for null or a zero-length string; whitespace-only text counts as not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() < 1;
    }

    public static void parseText(OfflineFeed feed) {
        // Renaming img tags to an unknown tag keeps Html.fromHtml from emitting image placeholder
        // characters into the plain text.
        String fullTxt = IMG_PATERN.matcher(feed.getFeedText()).replaceAll("<ggg ");
        fullTxt = Html.fromHtml(fullTxt).toString().trim();

        // For Google News items the text is cut after the second or third line break. Each next
        // break is searched at least 3 characters on, so short lines right after a break are
        // skipped.
        if (feed.isGoogleNews()) {
            //get google news cleared text
            final int len = fullTxt.length();
            final int firstN = fullTxt.indexOf('\n');
            if (firstN != -1) {
                final int secondN = fullTxt.indexOf('\n', firstN + 3);
                if (secondN != -1) {
                    final int thridN = fullTxt.indexOf('\n', secondN + 3);
                    if (thridN != -1) {
                        // A third break past the middle of the text means the body sits between
                        // the second and third breaks, so the cut starts at the second break.
                        if (thridN > len / 2) { //text between near source description
                            fullTxt = fullTxt.substring(secondN).trim();
                        } else { //text between source description and pub-date
                            fullTxt = fullTxt.substring(thridN).trim();
                        }
                    } else {
                        fullTxt = fullTxt.substring(secondN).trim();
                    }
                }
            }

            //remove ... at the end
            final int dddIdx = fullTxt.lastIndexOf("...");
            if (dddIdx != -1) {
                fullTxt = fullTxt.substring(0, dddIdx + 3);
            }
        }

        // The cap of 512 characters is applied before newlines are replaced, then the result is
        // stored on the feed.
        if (fullTxt.length() > 512) {
            fullTxt = fullTxt.substring(0, 512);
        }
        fullTxt = NCARET_PTERN.matcher(fullTxt).replaceAll(" ").trim();
        feed.setFullOfflineTxt(fullTxt);
    }

    /**
     * Decode URL
     *
     * @param url URL
     * @return decoded URL
     */
    public static String decodeUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // Decodes percent escapes and turns "+" into a space; UTF-8 is always supported, so
            // the catch never changes the result.
            url = URLDecoder.decode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return url;
    }

    /**
     * Passes null through unchanged.
     */
    public static String safeTrim(String text) {
        if (text != null) {
            return text.trim();
        }
        return text;
    }

    public static String parseRoot(String url) {
        String baseUrl = url;

        // When the URL holds "=http" followed by more than 8 further characters, the decoded
        // target after "=" replaces the whole URL.
        final int lastHttp = baseUrl.lastIndexOf("=http");
        if (lastHttp != -1 && lastHttp + 10 < baseUrl.length()) { //detect if link is google redirect
            baseUrl = Strings.decodeUrl(baseUrl.substring(lastHttp + 1));
        }
        final int lastSlash = baseUrl.indexOf("/", 10);
        if (lastSlash != -1) {
            baseUrl = baseUrl.substring(0, lastSlash);
        }

        return baseUrl;
    }

    public static List<String> splitEqually(String text, int size) {
        // Give the list the right capacity to start with.
        int txtLen = text.length();
        // Example: 7 characters with size 3 give capacity 3 and the parts "abc", "def", "g". Empty
        // text gives an empty list, and a size of 0 throws ArithmeticException here.
        List<String> rv = new ArrayList<String>((txtLen + size - 1) / size);

        for (int start = 0; start < txtLen; start += size) {
            rv.add(text.substring(start, Math.min(txtLen, start + size)));
        }
        return rv;
    }
}
