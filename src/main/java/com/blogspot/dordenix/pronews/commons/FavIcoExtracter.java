/*
 * Finds a small image to stand for a news site and returns it as a Bitmap, falling back to a
 * bundled drawable. extractRoundCache is the entry point: it reads a per-site cached PNG through
 * OfflineLoader, and on a miss calls extractFavIco, which derives the site root with
 * getRootPageUrl, downloads the root page and probes image links picked out by getTagParamValue in
 * a fixed order, each fetched by tryDownload, ending with /favicon.ico. The found image is scaled
 * to 32 density-independent pixels high, given rounded corners, PNG-encoded and written back to
 * the cache so later calls can skip the network. Bitmaps that are replaced or rejected are
 * recycled along the way.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Logic for downloaded site favicon extraction
 * (from apple touch icon, logo image and icon links of the root page first,
 * from domain.com/favicon.ico last)
 */
public final class FavIcoExtracter {
   
    /**
     * No instances; every member is static.
     */
    private FavIcoExtracter(){}
    
    /**
     * Returns the cached favicon; if there is none and cachedOnly is false,
     * webloads it, scales, rounds its corners and caches it.
     * null result possible!
     */
    public static Bitmap extractRoundCache(String someUrl, 
                                            Resources res, boolean cachedOnly) {
        URL siteUrl;
        try {
            siteUrl = new URL(someUrl);
        } catch (MalformedURLException e) {
            // An unparsable URL gives the bundled icon, not null.
            return getDefaultFavIco(res);
        }
        
        // check if is cached
        byte[] ficB = OfflineLoader.loadFileAsBytes(OfflineLoader.getImgPath(siteUrl));
        Bitmap rv;
        // The 63-byte threshold mirrors the 64-byte minimum used when saving, so shorter files
        // count as no cache; bytes that fail to decode also fall through to the download path.
        if (ficB != null && ficB.length > 63) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            rv = BitmapFactory.decodeByteArray(ficB, 0, ficB.length, opts);
            if (rv != null) {
                return rv;
            }
        }
        // With cachedOnly, a cache miss returns null instead of the default icon and no network
        // access happens.
        if (cachedOnly) {
            return null;
        }
        Bitmap fi = extractFavIco(someUrl);
        if (fi == null) {
            return getDefaultFavIco(res);
        } else {
            try {
                float scrDen = res.getDisplayMetrics().density;
                // Target height in pixels, e.g. density 2 gives 64.
                float height = 32 * scrDen;
                                
                Bitmap old = null;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int orgnlW = fi.getWidth();
                int orgnlH = fi.getHeight();
                float originalRatio = (float) orgnlW / orgnlH;
                // The favicon.ico fallbacks in extractFavIco skip tryDownload's ratio check, so
                // extreme shapes are rejected again here.
                if (originalRatio > 4f || originalRatio < 0.25f) {
                    fi.recycle();
                    return getDefaultFavIco(res);
                }
                float width = height * originalRatio;
                // With height 64: a 200x100 source (ratio 2) is large enough in both sides, giving
                // 128x64; a 48x24 source takes the else branch, giving 64x32, so small wide icons
                // are capped at height pixels wide.
                if (height >= width || (orgnlW >= height && orgnlH >= height)) {
                    rv = Bitmap.createScaledBitmap(fi, (int) width, (int) height, true);
                } else {
                    rv = Bitmap.createScaledBitmap(fi, (int) height, 
                                                    (int) (height / originalRatio), true);
                }
                // The scaled copy is kept so it can be recycled once rounding has produced a new
                // bitmap.
                old = rv;
                rv = Images.getRoundedCornerBitmap(rv, 4 * scrDen, (int) height);
                rv.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] rvb = baos.toByteArray();
                baos.flush();
                baos.close();
                fi.recycle();
                if (old != null) {
                    old.recycle();
                }
                // A PNG under 64 bytes is treated as a failed encoding, matching the cache read
                // threshold.
                if (rvb == null || rvb.length < 64) {
                    rv.recycle();
                    rv = getDefaultFavIco(res);
                } else {
                    // The icon is cached only when isRecreatedMyDir returns true; otherwise it is
                    // recycled and the default icon returned. The result of isSavedRawImg is not
                    // checked.
                    if (!OfflineLoader.isRecreatedMyDir(siteUrl)) {
                        rv.recycle();
                        rv = getDefaultFavIco(res);
                    } else {
                        OfflineLoader.isSavedRawImg(siteUrl, rvb);
                    }
                }
                return rv;
            } catch (Exception e) {
                fi.recycle();
                return null;
            }
        }
    }
    
    /**
     * ONLY WEBLOAD, no postprocessing.
     * Null result possible!
     */
    public static Bitmap extractFavIco(String someUrl) {
        String siteRoot = getRootPageUrl(someUrl);
        if (siteRoot == null) {
            return null;
        }

        URL siteUrl;
        try {
            siteUrl = new URL(siteRoot);
        } catch (MalformedURLException e) {
            return null;
        }
        
        String rootText = HttpWrapper.getInstance().downloadText(siteUrl, false);
        // Without a root page, /favicon.ico is tried directly and decoded without an aspect-ratio
        // check.
        if (rootText == null) { // no root index page
            String favIco = siteRoot + "/favicon.ico";
            URL fvUrl;
            try {
                fvUrl = new URL(favIco);
            } catch (MalformedURLException e) {
                return null;
            }
            byte[] favBytes = HttpWrapper.getInstance().downloadBytes(fvUrl, 1000 * 128);
            if (favBytes != null && favBytes.length >= 64) {
                Bitmap rv;
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                rv = BitmapFactory.decodeByteArray(favBytes, 0, favBytes.length, opts);
                return rv;
            } else {
                return null;
            }
        }
        
        // Candidates are tried in order: apple touch icon, logo image, shortcut icon, icon,
        // userpic image, then /favicon.ico; the first that downloads and decodes wins. The regex
        // must match the whole rel value, so "apple-touch-icon-precomposed" is accepted too.
        String appleLink = getTagParamValue(rootText, "link", "rel", 
                "apple-touch-icon.*", "href", false);
        if (appleLink != null) {
            // Only root-relative links get the root prefixed; absolute links pass as they are,
            // while a link like "img/a.png" fails URL parsing in tryDownload and the candidate is
            // skipped.
            if (appleLink.startsWith("/")) {
                appleLink = siteRoot + appleLink;
            }
            Bitmap apple = tryDownload(appleLink);
            if (apple != null) {
                return apple;
            }
        }
        
        // The character after "logo" must be a non-word character, underscore or hyphen:
        // "/img/logo.png" and "logo_small.gif" match, "logos.png" does not.
        String logoImgLink = getTagParamValue(rootText, "img", "src", ".*logo[\\W\\_\\-].*", "src", false);
        if (logoImgLink != null) {
            if (logoImgLink.startsWith("/")) {
                logoImgLink = siteRoot + logoImgLink;
            }
            Bitmap parsedLogo = tryDownload(logoImgLink);
            if (parsedLogo != null) {
                return parsedLogo;
            }
        }
        
        // Used as a full-match regex, so the rel value must be exactly "shortcut icon".
        String sciLink = getTagParamValue(rootText, "link", "rel", 
                                            "shortcut icon", "href", false);
        if (sciLink != null) {
            if (sciLink.startsWith("/")) {
                sciLink = siteRoot + sciLink;
            }
            Bitmap sci = tryDownload(sciLink);
            if (sci != null) {
                return sci;
            }
        }
        
        // Matches only a rel value of exactly "icon", not "shortcut icon".
        String stdLink = getTagParamValue(rootText, "link", 
                                            "rel", "icon", "href", false);
        if (stdLink != null) {
            if (stdLink.startsWith("/")) {
                stdLink = siteRoot + stdLink;
            }
            Bitmap stdBm = tryDownload(stdLink);
            if (stdBm != null) {
                return stdBm;
            }
        }
        
        String upLink = getTagParamValue(rootText, "img", "src", ".*userpic.*", "src", false);
        if (upLink != null) {
            if (upLink.startsWith("/")) {
                upLink = siteRoot + upLink;
            }
            Bitmap upBm = tryDownload(upLink);
            if (upBm != null) {
                return upBm;
            }
        }
        
        // Last resort once every link candidate failed; like the no-root-page case, no ratio check
        // is done here.
        String favIco = siteRoot + "/favicon.ico";
        URL fvUrl;
        try {
            fvUrl = new URL(favIco);
        } catch (MalformedURLException e) {
            return null;
        }
        byte[] favBytes = HttpWrapper.getInstance().downloadBytes(fvUrl, 1000 * 128);
        if (favBytes != null && favBytes.length >= 64) {
            Bitmap rv;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            rv = BitmapFactory.decodeByteArray(favBytes, 0, favBytes.length, opts);
            return rv;
        } else {
            return null;
        }
    }

    /**
     * Returns the scheme and host part of the url, or of the url embedded
     * after its last "=http" parameter (URL-decoded).
     * The host has to contain at least one dot.
     * null result possible!
     * @param someUrl - starts with "http"
     */
    public static String getRootPageUrl(String someUrl) {
        if (someUrl == null || !someUrl.startsWith("http")) {
            return null;
        }
        String rv = null;
        
        // For redirect-style links such as "...?u=http%3A%2F%2Fsite.com%2Fx", the decoded URL
        // after the last "=http" is used instead.
        int lastHttp = someUrl.lastIndexOf("=http");
        if (lastHttp == -1) {
            rv = someUrl;
        } else {
            rv = Strings.decodeUrl(someUrl.substring(lastHttp + 1));
        }
        int slashCount = 0;
        int lastSlashIdx = -1;
        for (; slashCount != 3; slashCount++) {
            lastSlashIdx = rv.indexOf('/', lastSlashIdx + 1);
            if (lastSlashIdx == -1) {
                break;
            }
        }
        if (slashCount == 3) {
            rv = rv.substring(0, lastSlashIdx);
        } else if (slashCount < 2) {
            return null;
        }
        int dotCount = 0;
        int lastDotIdx = rv.length();
        for (; dotCount != 2; dotCount++) {
            lastDotIdx = rv.lastIndexOf('.', lastDotIdx - 1);
            if (lastDotIdx == -1) {
                break;
            }
        }
        if (dotCount < 1) {
            return null;
        }
        
        return rv;
    }

    public static Bitmap getDefaultFavIco(Resources res) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        return BitmapFactory.decodeResource(res, R.drawable.ic_list_news_source2, opts);
    }

    /**
     * Needed for retrieving embedded apple touch icon for main favIco and item imgUrl extraction.
     * null result possible!
     * @param conditionRegExp - (if eqNotRegExp true) the condition param value has to contain it as substring;
     * (if eqNotRegExp false): the condition param value has to be matched by this regexp
     * @param eqNotRegExp defines if search and match will be as regexp or as substring
     */
    public static String getTagParamValue(String data, String tagName, 
            String conditionParamName, String conditionRegExp, String paramToGet,
            boolean eqNotRegExp) {
        // Entity decoding lets tags embedded as escaped text in feed items be found; the two quote
        // insertions turn unquoted src=http... and ...jpg values into quoted ones the delimiter
        // logic below can read.
        data = data.replaceAll("&quot;", "\""); // for items
        data = data.replaceAll("&gt;", ">");
        data = data.replaceAll("&lt;", "<");
        data = data.replaceAll("src=http", "src=\"http"); // for items
        data = data.replaceAll("\\.jpg ", ".jpg\" "); // the same
        final int tLen = tagName.length();
        final int cLen = conditionParamName.length();
        final int pLen = paramToGet.length();
        // Starting at -3 makes the first search begin at 0; after a hit the index is moved past
        // "<tagName ", so the next search starts beyond this tag.
        int tagStartIdx = -3;
        for (;;) {
            tagStartIdx = data.indexOf("<" + tagName + " ", tagStartIdx + 3);
            if (tagStartIdx == -1) {
                return null;
            }
            tagStartIdx += tLen + 2;
        
            // Attribute text runs up to the first '>' after the tag name, so a '>' inside an
            // attribute value cuts it short.
            int tagEndIdx = data.indexOf(">", tagStartIdx + 2);
            if (tagEndIdx == -1) {
                return null;
            }
            String tagData = data.substring(tagStartIdx, tagEndIdx);
        
            int paramStartIdx = tagData.indexOf(conditionParamName 
                                                + "=");
            if (paramStartIdx == -1) {
                continue;
            }
            // The value starts two characters after the name: one for '=', one for the quote. For
            // `rel="shortcut icon" href="/f.png"`, rel is at 0, the value starts at 5 and runs to
            // the next '"', giving "shortcut icon".
            int parDataStartIdx = paramStartIdx + cLen + 2;
            if (parDataStartIdx > tagData.length()) {
                continue;
            }
            // Whatever character follows '=' is taken as the delimiter, so single and double
            // quotes both work.
            String parDivSymb = tagData.substring(parDataStartIdx - 1, 
                                                    parDataStartIdx);
            int parDataEndIdx = tagData.indexOf(parDivSymb, parDataStartIdx);
            if (parDataEndIdx == -1) {
                continue;
            }
            String testedData = tagData.substring(parDataStartIdx, parDataEndIdx);
            // eqNotRegExp true means substring containment; false means String.matches, which must
            // cover the whole value.
            if (eqNotRegExp) {
                if (!testedData.contains(conditionRegExp)) {
                    continue;
                }
            } else {
                if (!testedData.matches(conditionRegExp)) {
                    continue;
                }
            }
            
            // The wanted parameter is searched across the whole tag, independent of where the
            // condition parameter sat, with the same delimiter rule.
            int getParamStartIdx = tagData.indexOf(paramToGet + "=");
            if (getParamStartIdx == -1) {
                continue;
            }
            int getParDataStartIdx = getParamStartIdx + pLen + 2;
            if (getParDataStartIdx > tagData.length()) {
                continue;
            }
            String getParDivSymb = tagData.substring(getParDataStartIdx - 1,
                                                        getParDataStartIdx);
            int getParDataEndIdx = tagData.indexOf(getParDivSymb, 
                                                        getParDataStartIdx);
            if (getParDataEndIdx == -1) {
                continue;
            }
            
            String parValRv = tagData.substring(getParDataStartIdx, 
                                                    getParDataEndIdx);
            // The first tag that satisfies every check is returned; running out of tags gives
            // null.
            return parValRv;
        }
    }

    /**
     * Tries to load (up to 128000 bytes) and check image at favIco url
     * (aspect ratio between 1:4 and 4:1).
     * null result possible!
     * ONLY WEBLOAD without post-processing
     */
    public static Bitmap tryDownload(String favIco) {
        Bitmap bmp;
        URL fvUrl;
        try {
            fvUrl = new URL(favIco);
        } catch (MalformedURLException e) {
            return null;
        }
        byte[] favBytes = HttpWrapper.getInstance().downloadBytes(fvUrl, 1000 * 128);
        // Downloads are limited to 128000 bytes, and fewer than 64 bytes is treated as no usable
        // image.
        if (favBytes != null && favBytes.length >= 64) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            bmp = BitmapFactory.decodeByteArray(favBytes, 0, favBytes.length, opts);
            if (bmp == null) {
                return null;
            } else {
                int orgnlW = bmp.getWidth();
                int orgnlH = bmp.getHeight();
                float originalRatio = (float) orgnlW / orgnlH;
                // Images wider or taller than 4:1 are recycled and rejected, e.g. a 400x50 banner
                // (ratio 8).
                if (originalRatio > 4f || originalRatio < 0.25f) {
                    bmp.recycle();
                    return null;
                } else {
                    return bmp;
                }
            }
        } else {
            return null;
        }
    }
    
}
