/*
 * Pulls an image URL out of an RSS item's HTML description, downloads that image into a local
 * cache through OfflineLoader, and keeps the cached path in img. Once a path has been cached,
 * later getParsedImage calls return it at once and ignore their arguments. A failed download
 * leaves img null, so the next call tries again. The item also holds Media RSS thumbnails, which
 * are added only from within the package and are handed out read-only.
 */
package com.blogspot.dordenix.pronews.rss;

import android.content.Context;

import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RSSItem extends RSSBase {

    // cached path of the parsed image
    private String img = null;

    // RSS 2.0 - Media RSS
    private final List<MediaThumbnail> thumbnails;

    /* package */RSSItem(byte categoryCapacity, byte thumbnailCapacity) {
        super(categoryCapacity);
        thumbnails = new ArrayList<MediaThumbnail>(thumbnailCapacity);
    }

    // RSS 2.0 - Media RSS
    /* package */void addThumbnail(MediaThumbnail thumbnail) {
        thumbnails.add(thumbnail);
    }

    // RSS 2.0 - Media RSS
    public List<MediaThumbnail> getThumbnails() {
        return Collections.unmodifiableList(thumbnails);
    }

    /**
     * Walks the description by index: it finds the img tag, then src=, then the end of the value.
     * It returns the cached file path, or null if there is no description, no tag, no src, no tag
     * end, or the download fails.
     */
    public String getParsedImage(boolean bw, boolean loadFromNet, boolean parseSecondImg, Context ctx, boolean squareImages) {
        if (this.img != null) {
            return this.img;
        }
        String imgUrl = null;
        final String desc = this.getDescription();
        if (desc == null) {
            return null;
        }
        int firstIdxOfImg = desc.indexOf("<img ");
        if (firstIdxOfImg == -1) {
            return null;
        }
        if (parseSecondImg) {
            // The search starts four characters past the first match, so the same tag is not found
            // again; if there is no second tag, the first one is used.
            int secondImgIdx = desc.indexOf("<img ", firstIdxOfImg + 4);
            if (secondImgIdx != -1) {
                firstIdxOfImg = secondImgIdx;
            }
        }
        firstIdxOfImg += "<img ".length();
        firstIdxOfImg = desc.indexOf("src=", firstIdxOfImg);
        if (firstIdxOfImg == -1) {
            return null;
        }
        firstIdxOfImg += "src=".length();
        // The search starts one past src= so an opening quote is not taken as the end; a single
        // quote ends a value it opens, otherwise a double quote is preferred over a single one.
        int firstIdxOfImgEnd = desc.indexOf(desc.startsWith("'", firstIdxOfImg) ? "'" : "\"", firstIdxOfImg + 1);
        if (firstIdxOfImgEnd == -1) {
            firstIdxOfImgEnd = desc.indexOf("'", firstIdxOfImg + 1);
        }
        final int idxOfTagEnd = desc.indexOf(">", firstIdxOfImg + 1);
        if (firstIdxOfImgEnd != -1 && idxOfTagEnd != -1) {
            // Makes the end exclusive of the closing quote; the removeQuotes step below steps back
            // again when the value is quoted.
            ++firstIdxOfImgEnd;
        } else {
            return null;
        }
        final String firstSymbol = desc.substring(firstIdxOfImg, firstIdxOfImg + 1);
        boolean removeQuotes = false;
        if (firstSymbol.equals("\"") || firstSymbol.equals("'")) {
            removeQuotes = true;
        }
        // If the closing quote lies beyond the tag's '>', the value is cut at '>', and a '/' just
        // before it, as in a self-closing tag, is dropped as well.
        if (firstIdxOfImgEnd > idxOfTagEnd) {
            firstIdxOfImgEnd = idxOfTagEnd;
            final String lastSymbol = desc.substring(firstIdxOfImgEnd - 1, firstIdxOfImgEnd);
            if (lastSymbol.equals("/")) {
                --firstIdxOfImgEnd;
            }
        }
        // Trace for src="a.jpg" with the quote at index p: the end is found at p+6 and raised to
        // p+7, then the value is narrowed to p+1..p+6, which gives a.jpg.
        if (removeQuotes) {
            ++firstIdxOfImg;
            --firstIdxOfImgEnd;
        }
        imgUrl = desc.substring(firstIdxOfImg, firstIdxOfImgEnd);
        if (!imgUrl.startsWith("http") && !imgUrl.startsWith("file") && imgUrl.length() > 3 && imgUrl.substring(0, 2).equals("//")) {
            imgUrl = "http:" + imgUrl;
        }
        try {
            final URL imgUrlT = new URL(imgUrl);
            final byte[] pathToPic = OfflineLoader.downloadImgToCache(imgUrlT, !squareImages, bw, loadFromNet, ctx, false);
            // A null result means nothing was cached, so img stays null and a later call tries the
            // download again.
            if (pathToPic == null) {
                this.img = null;
                return null;
            }
            this.img = OfflineLoader.getImgPath(imgUrlT);
            return this.img;
        } catch (final URISyntaxException urie) {
            return null;
        } catch (final IOException ioe) {
            return null;
        }
    }
}
