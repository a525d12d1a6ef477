/*
 * Holds one news feed category with its id, names, URL, flags, sort index and feed type, and can
 * be serialized. Equality and hash code depend only on catId, so two instances with the same id
 * are equal whatever their other fields hold. Two transient volatile fields carry a cached bitmap
 * and a loading flag. These are not serialized, and writes to them are visible across threads.
 */
package com.blogspot.dordenix.pronews.dto;

import android.graphics.Bitmap;

import com.blogspot.dordenix.pronews.enums.FeedType;

import java.io.Serializable;
import java.net.URL;

public final class NewsSource implements Serializable {
    /**
     * Keeping this value lets earlier serialized forms still deserialize.
     */
    private static final long serialVersionUID = 1546956209703303609L;
    private Long catId = null;
    private Boolean isEnabled = null;
    private String catName = null;
    private URL catUrl = null;
    private Boolean isSystem = null;
    private Integer sortIdx = null;
    private FeedType feedType = null;
    private String pureCatName = null;
    /**
     * Serialization skips transient fields. After deserialization cachedPic and loading are null,
     * since the false initializer is not rerun.
     */
    public transient volatile Bitmap cachedPic = null;
    public transient volatile Boolean loading = false;

    public NewsSource() {
    }

    public NewsSource(final Long catId,
                      final String catName,
                      final URL catUrl,
                      final Boolean enabled,
                      final Boolean system,
                      final Integer sortIndex,
                      final FeedType type,
                      final String pureCatNm) {
        this.catId = catId;
        this.catName = catName;
        this.catUrl = catUrl;
        this.isEnabled = enabled;
        this.isSystem = system;
        this.sortIdx = sortIndex;
        this.feedType = type;
        // pureCatName is kept only when it differs from catName: ("World (BBC)", "World") stores
        // "World", while ("World", "World") or a null catName stores null.
        this.pureCatName = catName == null || catName.equals(pureCatNm) ? null : pureCatNm;
    }

    public boolean isGoogleNews() {
        // This is a plain string prefix test, so an http URL or another host gives false.
        return this.catUrl != null && this.catUrl.toString().startsWith("https://news.google.com");
    }

    public Long getCatId() {
        return catId;
    }

    public void setCatId(final Long catId) {
        this.catId = catId;
    }

    public String getTxtCatName() {
        return catName;
    }

    public void setTxtCatName(final String catName) {
        this.catName = catName;
        // Renaming clears pureCatName until setPureCatName sets it again.
        this.pureCatName = null;
    }

    public URL getCatUrl() {
        return catUrl;
    }

    public void setCatUrl(final URL catUrl) {
        this.catUrl = catUrl;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    public void setEnabled(final Boolean enabled) {
        isEnabled = enabled;
    }

    public Boolean getSystem() {
        return isSystem;
    }

    public void setSystem(final Boolean system) {
        isSystem = system;
    }

    public Integer getSortIdx() {
        return sortIdx;
    }

    public void setSortIdx(final Integer sortIdx) {
        this.sortIdx = sortIdx;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public void setFeedType(final FeedType feedType) {
        this.feedType = feedType;
    }

    public String getPureCatName() {
        return pureCatName;
    }

    public void setPureCatName(final String pureCatName) {
        this.pureCatName = pureCatName;
    }

    @SuppressWarnings({"SimplifiableIfStatement", "SimplifiableIfStatement"})
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final NewsSource that = (NewsSource) o;
        // Two null ids compare equal; a null and a non-null id do not.
        return !(catId != null ? !catId.equals(that.catId) : that.catId != null);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, with 0 for a null id.
        return catId != null ? catId.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Leaves out sortIdx, feedType, pureCatName and the transient fields.
        final StringBuilder sb = new StringBuilder();
        sb.append("NewsSource");
        sb.append("{catId=").append(this.catId);
        sb.append(", isEnabled=").append(this.isEnabled);
        sb.append(", catName='").append(this.catName).append('\'');
        sb.append(", catUrl=").append(this.catUrl);
        sb.append(", isSystem=").append(this.isSystem);
        sb.append('}');
        return sb.toString();
    }
}
