/*
 * Prepares pictures for display. It crops to a middle square or band, scales, rounds corners with
 * an SRC_IN mask, removes colour, and decodes at a reduced sample size. It also finds a page's
 * main picture address in its meta tags and sizes the columns of the library grid from the screen
 * width. The rounding methods share middleSquare, roundedCopy and drawRounded, where the crop
 * rectangle chosen in the source is scaled into the full target.
 */
package com.blogspot.dordenix.pronews.commons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bitmap helpers for news pictures, favicons and weather icons. Each bitmap method returns a new
 * bitmap and leaves the input to its caller.
 */
public final class Images {

	/** A grid cell of the library view is at least this wide, in dp. */
	private static final float LIB_COLUMN_MIN_DP = 150f;

	/**
	 * Matches each whole meta or link start tag, in any letter case.
	 */
	private static final Pattern META_TAG = Pattern.compile("<(meta|link)\\s[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 is the attribute name; the value comes from group 2 if double-quoted, group 3 if
	 * single-quoted, or group 4 if unquoted.
	 */
	private static final Pattern ATTR = Pattern.compile(
			"([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	private Images() {
	}

	/**
	 * Rounds the corners of a copy no taller than heightPx; a taller picture keeps its middle part.
	 */
	public static Bitmap getRoundedCornerBitmap(final Bitmap bitmap, final float radiusPx, final int heightPx) {
		final int w = bitmap.getWidth();
		// For example, 200 x 300 with heightPx 200 gives h 200 and top 50, so rows 50 to 249 are
		// kept. A heightPx of at least the height keeps the whole picture.
		final int h = Math.min(bitmap.getHeight(), heightPx);
		final int top = (bitmap.getHeight() - h) / 2;
		return roundedCopy(bitmap, new Rect(0, top, w, top + h), w, h, radiusPx);
	}

	/**
	 * Scales the middle square of the picture to sizePx x sizePx and rounds its corners, e.g.
	 * radius 32 on 64 px gives a circle. Null when there is nothing to draw or no memory.
	 */
	public static Bitmap getRoundedCornerBitmap2(final Bitmap bitmap, final float radius, final int sizePx) {
		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0 || sizePx <= 0) {
			return null;
		}
		try {
			return roundedCopy(bitmap, middleSquare(bitmap), sizePx, sizePx, radius);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * A grey copy: the colours lose all saturation, alpha stays.
	 */
	public static Bitmap greyScaler2(final Bitmap bitmap) {
		// Drawn onto a new ARGB_8888 bitmap of the same size.
		final Bitmap rv = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		final ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0f);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(rv).drawBitmap(bitmap, 0, 0, paint);
		return rv;
	}

	/**
	 * The page's own main picture: og:image, twitter:image or link rel=image_src, as written (it
	 * may be relative). Null when the page names none or there is no page.
	 */
	public static String findGoodImage(final String html) {
		if (html == null) {
			return null;
		}
		final Matcher tags = META_TAG.matcher(html);
		// Tags are read in document order, and the first one that names an image key and has a
		// non-empty value wins.
		while (tags.find()) {
			String key = null;
			String value = null;
			final Matcher attr = ATTR.matcher(tags.group());
			// Within a tag, a later key attribute or value attribute replaces an earlier one.
			while (attr.find()) {
				final String name = attr.group(1).toLowerCase();
				final String val = attr.group(2) != null ? attr.group(2) : attr.group(3) != null ? attr.group(3) : attr.group(4);
				if (name.equals("property") || name.equals("name") || name.equals("rel")) {
					key = val.trim().toLowerCase();
				} else if (name.equals("content") || name.equals("href")) {
					value = val.trim();
				}
			}
			if (value != null && value.length() > 0
					&& ("og:image".equals(key) || "twitter:image".equals(key) || "image_src".equals(key))) {
				// Only &amp; is unescaped; other entities stay as written.
				return value.replace("&amp;", "&");
			}
		}
		return null;
	}

	/**
	 * Columns of the library grid: as many cells of at least 150 dp as the screen width holds, at
	 * least one.
	 */
	public static int calculateLibColumns(final Resources res) {
		final DisplayMetrics dm = res.getDisplayMetrics();
		// For example, 1080 px at density 3 is 360 dp, which divided by 150 gives 2 columns.
		final int cols = (int) (dm.widthPixels / dm.density / LIB_COLUMN_MIN_DP);
		return Math.max(1, cols);
	}

	/**
	 * Width of one library cell: the screen less both outer margins and one spacing per cell,
	 * shared by the columns.
	 */
	public static float calcLibColWidthPx(final int screenWidthPx, final int marginPx, final int spacingPx, final Resources res) {
		final int cols = calculateLibColumns(res);
		// For example, screen 1080, margin 16, spacing 8 and 2 columns give (1080 - 32 - 16) / 2 =
		// 516 px. The result never drops below 1.
		return Math.max(1f, (float) (screenWidthPx - 2 * marginPx - cols * spacingPx) / cols);
	}

	/**
	 * Decodes the picture halved as often as its smaller side stays at least sizePx. Null when the
	 * bytes are no picture or memory runs out.
	 */
	public static Bitmap safeDecode(final byte[] data, final int sizePx) {
		if (data == null) {
			return null;
		}
		try {
			final BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// This first pass reads only the size, without allocating pixels.
			BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// For example, 1000 x 800 with sizePx 200: 800/2 = 400 gives 2, and 800/4 = 200 gives
			// 4. 800/8 = 100 stops the loop, so the result decodes at 250 x 200.
			while (Math.min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= sizePx) {
				sample *= 2;
			}
			final BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			// The pixels stay as sampled, with no density scaling on top.
			opts.inScaled = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * The middle square of the picture scaled to sizeDp, filtered as createScaledBitmap's filter
	 * flag says; corners rounded when round is set.
	 */
	public static Bitmap prepareWellSizedBitmap(final Bitmap bitmap, final Resources res, final float sizeDp, final boolean filter, final boolean round) {
		final float density = res.getDisplayMetrics().density;
		// For example, 48 dp at density 2 gives 96 px, and rounding uses a radius of 11 px.
		final int size = Math.max(1, Math.round(sizeDp * density));
		final Bitmap rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint(filter ? Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG : Paint.ANTI_ALIAS_FLAG);
		drawRounded(new Canvas(rv), bitmap, middleSquare(bitmap), new RectF(0, 0, size, size), round ? 5.5f * density : 0f, paint);
		return rv;
	}

	private static Rect middleSquare(final Bitmap bitmap) {
		// For example, 300 x 200 gives a side of 200, left 50 and top 0.
		final int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		final int left = (bitmap.getWidth() - side) / 2;
		final int top = (bitmap.getHeight() - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	private static Bitmap roundedCopy(final Bitmap bitmap, final Rect src, final int w, final int h, final float radius) {
		final Bitmap rv = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawRounded(new Canvas(rv), bitmap, src, new RectF(0, 0, w, h), radius,
				new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return rv;
	}

	/**
	 * Paints the rounded shape first, then the picture over it with SRC_IN, so only the inside of
	 * the shape keeps pixels.
	 */
	private static void drawRounded(final Canvas canvas, final Bitmap bitmap, final Rect src, final RectF dst, final float radius, final Paint paint) {
		// The mask is opaque, so the picture keeps its own alpha inside the shape. A radius of 0
		// gives a plain square crop.
		paint.setColor(0xFF000000);
		canvas.drawRoundRect(dst, radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
	}
}
