/*
 * Holds six strings for one reader comment, all null until set. The two picture accessors look up
 * bitmaps in the LVCache instance for the Comment class, keyed by the decimal hash of the link.
 * The requested size is what separates the avatar (0x0) from the comment's own picture (1x1) under
 * the same key.
 */
package com.blogspot.dordenix.pronews.dto;

import android.graphics.Bitmap;

import com.blogspot.dordenix.pronews.io.cache.LVCache;

/**
 * One reader comment of an article, as CommentsParser fills it and CommentsAdapter shows it.
 */
public final class Comment {
    private String userPicUrl = null;
    private String userName = null;
    private String dateTime = null;
    private String link = null;
    private String commentPicUrl = null;
    private String text = null;

    public String getUserPicUrl() {
        return userPicUrl;
    }

    public void setUserPicUrl(final String userPicUrl) {
        this.userPicUrl = userPicUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public String getLink() {
        return link;
    }

    public void setLink(final String link) {
        this.link = link;
    }

    public String getCommentPicUrl() {
        return commentPicUrl;
    }

    public void setCommentPicUrl(final String commentPicUrl) {
        this.commentPicUrl = commentPicUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    /**
     * The avatar that CommentsAdapter has loaded, keyed by the link's hash at size 0x0, or null.
     */
    public Bitmap getPicInMem() {
        // link must be set first, since a null link throws on hashCode. Two comments whose links
        // share a hash share their cached pictures; a hash of -12 gives the key "-12".
        return LVCache.getInstance(Comment.class, true).getFastPic(String.valueOf(link.hashCode()), 0, 0);
    }

    /**
     * The comment's picture, keyed like the avatar at size 1x1, or null.
     */
    public Bitmap getCommentPicInMem() {
        // Returns null until the 1x1 entry for this key has been loaded into the cache.
        return LVCache.getInstance(Comment.class, true).getFastPic(String.valueOf(link.hashCode()), 1, 1);
    }
}
