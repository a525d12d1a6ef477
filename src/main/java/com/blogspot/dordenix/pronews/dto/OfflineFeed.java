/*
 * Holds one news item as kept for offline reading, and derives display and filtering values from
 * it. The header, body, URL, dates and flags are serializable state, while the transient fields
 * hold per-screen caches and a freshness stamp set by callers. Title and source come either from
 * the URL host or, for news.google.com links, from a "title - source" header. compareTo,
 * isOutOfDate and the ban-list methods decide ordering and hiding. The static helpers read the ban
 * list from preferences and mark stored items as read on a background thread.
 */
package com.blogspot.dordenix.pronews.dto;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.async.AsyncCallback;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.database.NewsDatabase;
import com.blogspot.dordenix.pronews.enums.Pref;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Data transfer object to hold news feed.
 */
public final class OfflineFeed implements Serializable, Comparable<OfflineFeed> {
    private static final long serialVersionUID = 2542082909430953186L;

    /**
     * isFastOldNews matches these entries as plain substrings of the lowercased URL, so an entry
     * matches anywhere in the URL, not only at the end of the host.
     */
    public final static String[] POPULAR_FAST_OLD_SRC = new String[]{"gazeta.ru", ".rbc", "mk.ru", "lenta.ru"
            , "rosbalt.ru", ".bbc", "fontanka.ru", "echo.msk.ru", "vedomosti.ru", ".ua", ".org"};

    private Long feedId = null;
    private Date lastUpdateTime = null;
    private Date originalFeedTime = null;
    private String feedHeader = null;
    private String feedText = null;
    private String feedPicPath = null;
    private URL feedSourceUrl = null;
    private Long catId = null;
    private String fullOfflineTxt = null;
    private Boolean favorite = null;
    private Boolean readed = null;
    private Long plusOneCouner = null;
    private Boolean userPlusOne = null;

    /**
     * These transient fields are not serialized; callers fill and read them to avoid recomputing
     * display strings.
     */
    private transient String cachedSource = null;
    private transient String cachedFeedTime = null;
    private transient String cachedTitle = null;
    /**
     * It is volatile so that a stamp written by setInited on one thread is seen by isUpToDate on
     * another.
     */
    private transient volatile Long lastInitTimestamp = 0l;
    public transient String plusOneTxtC = null;
    public transient String newsTimeAgoC = null;
    /**
     * isAfs computes this once and then reuses it, so a later setFeedSourceUrl does not change it.
     */
    private transient Boolean afs = null;

    transient boolean justLoadedNews = false;

    /**
     * Non-null defaults matter because isFavorite and isReaded unbox these Boolean fields.
     */
    public OfflineFeed() {
        favorite = false;
        readed = false;
        plusOneCouner = 0l;
        userPlusOne = false;
    }

    /**
     * The header is only trimmed here; setFeedHeader also applies Strings.replaceUnicode. The body
     * is stored as given, without the header derivation or cropping done by setFeedText.
     */
    public OfflineFeed(Long catId, String feedHeader, Long feedId
            , String feedPicPth, URL feedSourceUrl, String feedText
            , Date lastUpdateTime, Date originalFeedTime, String offlineTxt
            , boolean fav, boolean isReaded, long plusOneCouner, boolean userPlusOne) {
        this.catId = catId;
        this.feedHeader = Strings.safeTrim(feedHeader);
        this.feedId = feedId;
        this.feedPicPath = feedPicPth;
        this.feedSourceUrl = feedSourceUrl;
        this.feedText = feedText;
        this.lastUpdateTime = lastUpdateTime;
        this.originalFeedTime = originalFeedTime;
        this.fullOfflineTxt = offlineTxt;
        this.favorite = fav;
        this.readed = isReaded;
        this.plusOneCouner = plusOneCouner;
        this.userPlusOne = userPlusOne;
    }

    public boolean isJustLoadedNews() {
        return justLoadedNews;
    }

    public void setJustLoadedNews(boolean justLoadedNews) {
        this.justLoadedNews = justLoadedNews;
    }

    public void setInited() {
        lastInitTimestamp = System.currentTimeMillis();
    }

    public void setNotInited() {
        lastInitTimestamp = 0l;
    }

    /**
     * DOES NOT TAKE IN ACCOUNT FEED AGE!!!
     */
    public boolean isUpToDate() {
        // The stamp stays fresh for 300000 ms, which is five minutes. If setInited ran at time T,
        // the result is true until T+300000. After setNotInited the stamp is 0, so the result is
        // false.
        return (lastInitTimestamp + 300000L) > System.currentTimeMillis();
    }

    public String getCachedSource() {
        return cachedSource;
    }

    public void setCachedSource(String cachedSource) {
        this.cachedSource = cachedSource;
    }

    public String getCachedFeedTime() {
        return cachedFeedTime;
    }

    public void setCachedFeedTime(String cachedFeedTime) {
        this.cachedFeedTime = cachedFeedTime;
    }

    public String getCachedTitle() {
        return cachedTitle;
    }

    public void setCachedTitle(String cachedTitle) {
        this.cachedTitle = cachedTitle;
    }

    public Long getCatId() {
        return catId;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public String getFullOfflineTxt() {
        return fullOfflineTxt;
    }

    public void setFullOfflineTxt(String fullOfflineTxt) {
        this.fullOfflineTxt = fullOfflineTxt;
    }

    public String getFeedHeader() {
        return feedHeader;
    }

    public void setFeedHeader(String feedHeader) {
        this.feedHeader = Strings.safeTrim(Strings.replaceUnicode(feedHeader));
    }

    /**
     * For a non-news.google.com URL, the whole header is the title. For a news.google.com URL, or
     * a null URL, the text before the last '-' is used: "Storm hits coast - Daily Post" gives
     * "Storm hits coast".
     */
    public String getParsedTitle() {
        String rv;

        if (feedHeader == null) {
            rv = null;
        } else {
            boolean cn = feedSourceUrl != null
                    && !feedSourceUrl.toString().startsWith("https://news.google.com");
            if (cn) {
                rv = feedHeader;
            } else {
                int lstIdx = feedHeader.lastIndexOf('-');
                if (lstIdx == -1) {
                    rv = feedHeader;
                } else {
                    rv = feedHeader.substring(0, lstIdx).trim();
                }
            }
        }

        return rv;
    }

    /**
     * For a direct URL, the source is the URL host. Otherwise it is the trimmed text after the
     * last '-': "Storm hits coast - Daily Post" gives "Daily Post". The result is null when there
     * is no dash, when the dash is the last character, or when the header is null, even if a URL
     * is set.
     */
    public String getParsedSource() {
        String rv = null;
        if (feedHeader != null) {
            boolean cn = feedSourceUrl != null
                    && !feedSourceUrl.toString().startsWith("https://news.google.com");
            if (cn) {
                rv = feedSourceUrl.getHost();
            } else {
                int lstIdx = feedHeader.lastIndexOf('-');
                if (lstIdx == -1 || (lstIdx + 1) == feedHeader.length()) {
                    rv = null;
                } else {
                    rv = feedHeader.substring(lstIdx + 1).trim();
                }
            }
        }

        return rv;
    }

    public Long getFeedId() {
        return feedId;
    }

    public void setFeedId(Long feedId) {
        this.feedId = feedId;
    }

    /**
     * A null path never replaces an existing one, and nothing is changed
     * while cachedSource holds the two-space marker.
     */
    public void setFeedPic(String feedPicPath) {
        if (this.feedPicPath == null || feedPicPath != null) {
            if (!"  ".equals(cachedSource)) {
                this.feedPicPath = feedPicPath;
            }
        }
    }

    public void clearFeedPicPath() {
        feedPicPath = null;
    }

    public String getFeedPicPath() {
        return feedPicPath;
    }

    public URL getFeedSourceUrl() {
        return feedSourceUrl;
    }

    public void setFeedSourceUrl(URL feedSourceUrl) {
        this.feedSourceUrl = feedSourceUrl;
    }

    public String getFeedText() {
        return feedText;
    }

    /**
     * A header is derived from the body only when the header is null or shorter than 3 characters
     * after trimming. Html.fromHtml strips the markup first.
     */
    public void setFeedText(String fdText) {
        this.feedText = fdText;
        if (fdText != null) {
            if (feedHeader == null || feedHeader.trim().length() < 3) {
                Spanned spanTxt = Html.fromHtml(fdText);
                if (spanTxt != null) {
                    String justText = spanTxt.toString().trim();
                    int slahNIdx = justText.indexOf("\n");
                    int justLen = justText.length();
                    // The body is cut at the first newline when it falls within 72 characters,
                    // with no ellipsis. Otherwise it is cut at 72 when there is a later newline,
                    // or at 71 when there is none, with "..." appended. For example, 100
                    // characters with no newline gives the first 71 plus "...". A 50-character
                    // body with no newline is kept whole but still gets "...".
                    String postFix = (slahNIdx == -1 || (slahNIdx > 72)) ? "..." : "";
                    int trimIdx = (slahNIdx == -1) ? 71 : ((slahNIdx > 72) ? 72 : slahNIdx);

                    StringBuilder builder = new StringBuilder();
                    if (justLen >= (trimIdx + 2)) {
                        justText = justText.substring(0, trimIdx);
                    }
                    builder.append(justText).append(postFix);

                    // The header is set directly here, so Strings.replaceUnicode is not applied as
                    // it is in setFeedHeader.
                    feedHeader = Strings.safeTrim(builder.toString());
                }
            }
        }

        // For these sources, the body is cut down to start at the marker div and to end just
        // before the last "</article>", or to run to the end of the text if there is none. Without
        // the marker, the body is left unchanged.
        if (fdText != null && isAfs()) {
            String stopper = "<div class=\"field field-name-body field-type-text-with-summary field-label-hidden\">";
            int ctxStartIdx = fdText.indexOf(stopper);
            if (ctxStartIdx != -1) {
                int ctxEndIdx = fdText.lastIndexOf("</article>");
                feedText = (ctxEndIdx == -1) ? feedText.substring(ctxStartIdx) : feedText.substring(ctxStartIdx, ctxEndIdx);
            }
        }
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    /**
     * A time in the future is reported as the current moment, so age checks never see a negative
     * age.
     */
    public Date getOriginalFeedTime() {
        return originalFeedTime == null
                ? null : (originalFeedTime.after(new Date()) ? new Date()  : originalFeedTime);
    }

    public void setOriginalFeedTime(Date originalFeedTime) {
        this.originalFeedTime = originalFeedTime;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public Long getPlusOneCouner() {
        return plusOneCouner;
    }

    /**
     * This passes 2 days with isRu false, so any item older than 48 hours ranks as if it had no
     * plus-ones.
     */
    public Long getPlusOneCounerForComparator() {
        return isOutOfDate(2, false) ? Long.valueOf(0l) : plusOneCouner;
    }

    public void setPlusOneCouner(Long plusOneCouner) {
        this.plusOneCouner = plusOneCouner;
    }

    public Boolean isUserPlusOne() {
        return userPlusOne;
    }

    public void setUserPlusOne(Boolean userPlusOne) {
        this.userPlusOne = userPlusOne;
    }

    public boolean isSameUrl(OfflineFeed otherFeed) {
        boolean rv = true;

        URL otherUrl = otherFeed.feedSourceUrl;
        if (feedSourceUrl == null || otherUrl == null) {
            rv = false;
        } else {
            String ourUrlStr = feedSourceUrl.toString();
            String theirUrlStr = otherUrl.toString();

            if (!ourUrlStr.equals(theirUrlStr)) {
                boolean isOurGoogleNews = ourUrlStr.startsWith("https://news.google.com");
                boolean isTheirGoogleNews = theirUrlStr.startsWith("https://news.google.com");

                if (isOurGoogleNews && isTheirGoogleNews) {
                    //If this is our feed, we fetch the original URL and use it:
                    //(google url contains original url following after "=http")
                    int lastOurHttpIdx = ourUrlStr.lastIndexOf("=http");

                    if (lastOurHttpIdx == -1) {
                        rv = false;
                    } else {
                        String ourRealUrlStr = ourUrlStr.substring(lastOurHttpIdx + 1);
                        if (!theirUrlStr.contains(ourRealUrlStr)) {
                            rv = false;
                        }
                    }
                } else if (!isOurGoogleNews && !isTheirGoogleNews) {
                    // Two different direct URLs never match.
                    rv = false;
                } else if (isOurGoogleNews && !isTheirGoogleNews) {
                    int lastOurHttpIdx = ourUrlStr.lastIndexOf("=http");

                    if (lastOurHttpIdx == -1) {
                        rv = false;
                    } else {
                        String ourRealUrlStr = ourUrlStr.substring(lastOurHttpIdx + 1);
                        rv = ourRealUrlStr.equals(theirUrlStr);
                    }
                } else if (!isOurGoogleNews && isTheirGoogleNews) {
                    int lastTheirHttpIdx = theirUrlStr.lastIndexOf("=http");

                    if (lastTheirHttpIdx == -1) {
                        rv = false;
                    } else {
                        String theirRealUrlStr = theirUrlStr.substring(lastTheirHttpIdx + 1);
                        rv = theirRealUrlStr.equals(ourUrlStr);
                    }
                } else {
                    rv = false; //never happens, but set it to be safe
                }
            }
        }

        return rv;
    }

    /**
     * Identity rests on feedId alone, so two feeds with null ids are equal. hashCode follows the
     * same rule, which keeps them consistent in hash-based collections.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfflineFeed that = (OfflineFeed) o;

        return !(feedId != null ? !feedId.equals(that.feedId) : that.feedId != null);
    }

    @Override
    public int hashCode() {
        return feedId != null ? feedId.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("OfflineFeed");
        sb.append("{catId=").append(catId);
        sb.append(", feedId=").append(feedId);
        sb.append(", lastUpdateTime=").append(lastUpdateTime);
        sb.append(", originalFeedTime=").append(originalFeedTime);
        sb.append(", feedHeader='").append(feedHeader).append('\'');
        sb.append(", feedText='").append(feedText).append('\'');
        sb.append(", feedSourceUrl=").append(feedSourceUrl);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A read item is treated as published one year earlier than it was, so in sorting it falls
     * below unread items from the past year.
     */
    public Date getFeedTimeForCompare() {
        Date rv = originalFeedTime;

        if (readed && originalFeedTime != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(originalFeedTime);
            cal.add(Calendar.YEAR, -1);
            rv = cal.getTime();
        }

        return rv;
    }

    /**
     * The sign is inverted so that the newest compare time sorts first.
     */
    @Override
    public int compareTo(OfflineFeed another) {
        return -getFeedTimeForCompare().compareTo(another.getFeedTimeForCompare());
    }

    /**
     * The age limit is outOfDateDays × 24 hours. Example: 3 days gives 72 hours. When isRu is true
     * and the item is a news.google.com link from a fast-old source, the limit is a fixed 8 hours
     * whatever outOfDateDays is. A null publication time is never out of date. The 1000l factor
     * keeps the product in long arithmetic.
     */
    public boolean isOutOfDate(final long outOfDateDays, boolean isRu) {
        boolean rv = false;

        Date orgnlTime = getOriginalFeedTime();
        if (orgnlTime != null) {
            long diffTime = System.currentTimeMillis() - orgnlTime.getTime();
            boolean isFastOld = isRu && feedSourceUrl != null
                    && feedSourceUrl.toString().startsWith("https://news.google.com")
                    && isFastOldNews();
            rv =  diffTime <= ((isFastOld ? 8 : 24) * (isFastOld ? 1 : outOfDateDays) * 60 * 60 * 1000l) ? false : true;
        }

        return rv;
    }

    /**
     * Each entry is tested as a substring of the full URL, and the loop stops at the first hit. It
     * expects feedSourceUrl to be set.
     */
    public boolean isFromBannedSource(List<String> banLst) {
        boolean rv = false;

        String ourSrc = getFeedSourceUrl().toString();
        for (String banned : banLst) {
            if (ourSrc.contains(banned)) {
                rv = true;
                break;
            }
        }

        return rv;
    }

    public static List<String> getBanLst(Context ctx) {
        // A stored "0" is treated as an empty list. Splitting an empty string yields one empty
        // element, which is mapped to an empty list rather than a list containing "".
        String banLst = Prefs.readString(Pref.BAN_LIST, ctx);
        if ("0".equals(banLst)) {
            banLst = "";
        }
        String[] banArrOld = banLst.split("xJOPPAx");
        List<String> lst = banArrOld.length == 1 && "".equals(banArrOld[0])
                ? new ArrayList<String>() :  Arrays.asList(banArrOld);

        List<String> rv = new ArrayList<>();
        for (String banned : lst) {
            int dsIdx = banned.indexOf("://");
            if (dsIdx != -1 && (dsIdx + 5) < banned.length()) {
                banned = banned.substring(dsIdx + 3);
            }
            rv.add(banned);
        }

        return rv;
    }

    public boolean isFastOldNews() {
        boolean rv = false;

        if (feedSourceUrl != null) {
            String myUrl = feedSourceUrl.toString().toLowerCase();

            for (String comp : POPULAR_FAST_OLD_SRC) {
                if (myUrl.contains(comp)) {
                    rv = true;
                    break;
                }
            }
        }

        return rv;
    }

    public boolean isAfs() {
        if(afs == null){
            afs = (feedSourceUrl != null) && (feedSourceUrl.toString().contains("aftershock"));
        }

        return afs;
    }

    public boolean isGoogleNews() {
        return feedSourceUrl != null
                && feedSourceUrl.toString().startsWith("https://news.google.com");
    }

    /**
     * The database work runs on the AsyncTask background thread, and the empty completion callback
     * also runs there. Holding the NewsDatabase class lock keeps this update from overlapping
     * other code that locks the same class.
     */
    public static void asyncMarkAsRead(final App app, final String fullPageUrl) {
        new AsyncTask<AsyncCallback, Void, Void>() {
            @Override
            protected Void doInBackground(AsyncCallback... pars) {
                pars[0].executeBackgroundTask();
                pars[0].onBackgroundTaskComlete();
                return null;
            }
        }.execute(new AsyncCallback() {
            @Override
            public void executeBackgroundTask() {
                synchronized (NewsDatabase.class) {
                    NewsDatabase db = app.getNewsDatabase();
                    List<OfflineFeed> feeds = db.getOfflineFeedsListByUrl(fullPageUrl);

                    // With no stored items for the URL, nothing is written and the database is
                    // only closed.
                    if (feeds != null && !feeds.isEmpty()) {
                        SQLiteDatabase rawDb = db.getDatabase();
                        rawDb.beginTransaction();
                        try {
                            for (OfflineFeed feed : feeds) {
                                // Only unread items are rewritten; each one is marked read and
                                // given the user's plus-one. All the writes share one transaction,
                                // and endTransaction in finally rolls them back if an exception
                                // comes before setTransactionSuccessful.
                                if (!feed.isReaded()) {
                                    feed.setReaded(true);
                                    feed.setUserPlusOne(true);
                                    db.putOfflineFeed(feed);
                                }
                            }
                            rawDb.setTransactionSuccessful();
                        } finally {
                            rawDb.endTransaction();
                            db.close();
                        }
                    }

                    db.close();
                }
            }

            @Override
            public void onBackgroundTaskComlete() {
            }
        });
    }

    /**
     * The in-memory cache is only consulted when a picture path is set. It is keyed by the feedId
     * string, so feedId must be non-null in that case.
     */
    public Bitmap getPicInMem() {
        return feedPicPath == null ? null
                : App.lvCache.getFastPic(feedId.toString(), 0, 0);
    }
}
