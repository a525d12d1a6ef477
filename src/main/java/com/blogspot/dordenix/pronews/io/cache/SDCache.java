/*
 * Stores bitmaps as PNG files and texts as UTF-8 files in one folder under the app's recommended
 * root, through a lazily created singleton. Every call first maps its key to a path through
 * file(). That gives null when there is no root yet or the folder cannot be made, and then getters
 * return null and putters do nothing. Failed writes delete their file, so a file that exists
 * counts as a complete entry.
 */
package com.blogspot.dordenix.pronews.io.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.blogspot.dordenix.pronews.App;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Disk layer of LVCache: one file per bitmap (PNG) and per text (UTF-8) under the app's root
 * folder. Keys may hold any character; each maps to its own safe file name.
 */
public final class SDCache {
	static final String DIR = ".sdcache";

	/**
	 * Created on first use inside the synchronized getInstance, so two first callers cannot build
	 * two instances.
	 */
	private static SDCache instance = null;

	private SDCache() {
	}

	public static synchronized SDCache getInstance() {
		if (instance == null) {
			instance = new SDCache();
		}
		return instance;
	}

	public boolean hasBitmap(final String cacheId) {
		final File file = file(cacheId, ".png");
		return file != null && file.isFile();
	}

	/**
	 * @return the stored bitmap, or null when there is none or it does not decode
	 */
	public Bitmap getBitmap(final String cacheId) {
		final File file = file(cacheId, ".png");
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			final byte[] data = Files.readAllBytes(file.toPath());
			// decodeByteArray returns null for bytes that are not an image, which getBitmap passes
			// on.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (final IOException e) {
			return null;
		}
	}

	public void putBitmap(final String cacheId, final Bitmap bmp) {
		final File file = file(cacheId, ".png");
		if (file == null || bmp == null) {
			return;
		}
		OutputStream out = null;
		boolean saved = false;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file));
			// compress reports failure through its return value, and PNG ignores the quality
			// argument.
			saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (final IOException e) {
			// saved stays false
		} finally {
			// Closed before any delete, so the file is no longer held open when it is removed.
			close(out);
		}
		// A half-written file would count as cached and never be fetched again.
		if (!saved) {
			file.delete();
		}
	}

	/**
	 * @return the stored text, or null when there is none
	 */
	public String getText(final String cacheId) {
		final File file = file(cacheId, ".txt");
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (final IOException e) {
			return null;
		}
	}

	public void putText(final String cacheId, final String text) {
		final File file = file(cacheId, ".txt");
		if (file == null || text == null) {
			return;
		}
		try {
			// Files.write creates the file or truncates an old one, so a shorter text leaves no
			// trailing bytes.
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		} catch (final IOException e) {
			file.delete();
		}
	}

	/**
	 * Drops the bitmap and the text stored under this key.
	 */
	public void clearItem(final String cacheId) {
		final File bmp = file(cacheId, ".png");
		if (bmp != null) {
			bmp.delete();
			// The text file is removed whether or not a bitmap existed; deleting a missing file
			// only returns false.
			file(cacheId, ".txt").delete();
		}
	}

	/**
	 * Letters, digits, '.' and '-' stay; every other char becomes '_' and its four hex digits, so
	 * "a.B\u2692x_y" gives "a.B_2692x_005fy". Null before the app has its root folder.
	 */
	File file(final String cacheId, final String suffix) {
		final String root = App.getRecommendedSDCardRoot();
		if (root == null) {
			return null;
		}
		final File dir = new File(root, DIR);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		final StringBuilder name = new StringBuilder(cacheId.length() + 8);
		for (int i = 0; i < cacheId.length(); i++) {
			final char c = cacheId.charAt(i);
			// '_' is never kept as it is, so each '_' in a name starts an escape and distinct keys
			// always get distinct file names.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-') {
				name.append(c);
			} else {
				// The char's UTF-16 value in four lower-case hex digits; a space gives "_0020",
				// and each half of a surrogate pair is escaped on its own.
				name.append('_').append(String.format("%04x", (int) c));
			}
		}
		return new File(dir, name.append(suffix).toString());
	}

	private static void close(final OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (final IOException e) {
				// nothing more to save
			}
		}
	}
}
