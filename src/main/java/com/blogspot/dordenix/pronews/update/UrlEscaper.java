/*
 * Makes one pass over the trimmed URL, copying legal characters and complete %XX escapes unchanged
 * and percent-encoding every other character by its UTF-8 bytes.
 */
package com.blogspot.dordenix.pronews.update;

import java.nio.charset.StandardCharsets;

/**
 * Turns a URL as feeds and pages write it into one that java.net.URI, and so HttpGet, accepts.
 */
public final class UrlEscaper {

	private static final String HEX = "0123456789ABCDEF";

	/** Characters that a URI holds as they are; '%' only when two hex digits follow. */
	private static final String LEGAL = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
			+ "-._~:/?#@!$&'()*+,;=";

	private UrlEscaper() {
	}

	/**
	 * Percent-encodes, as UTF-8, every character that a URI may not hold (spaces, quotes, |, ^, [ ],
	 * non-ASCII letters, a stray %); escapes already in place stay as they are.
	 */
	public static String url(final String url) {
		// A null url throws here; the capacity is only a hint for the expected growth.
		final StringBuilder rv = new StringBuilder(url.length() + 16);
		final String trimmed = url.trim();
		for (int i = 0; i < trimmed.length(); i++) {
			final char c = trimmed.charAt(i);
			// A '%' is kept only with two hex digits after it: "%2F" passes unchanged, while a
			// trailing "100%" becomes "100%25".
			if (LEGAL.indexOf(c) >= 0 || (c == '%' && i + 2 < trimmed.length() && isHex(trimmed.charAt(i + 1)) && isHex(trimmed.charAt(i + 2)))) {
				rv.append(c);
			} else {
				// A surrogate pair is encoded as one code point, so an emoji becomes four escapes
				// rather than two broken halves.
				final int end = Character.isHighSurrogate(c) && i + 1 < trimmed.length() ? i + 2 : i + 1;
				for (final byte b : trimmed.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
					// b is signed, so the shift is masked to keep the high nibble right: 'é' gives
					// bytes C3 A9, written as "%C3%A9".
					rv.append('%').append(HEX.charAt((b >> 4) & 0xF)).append(HEX.charAt(b & 0xF));
				}
				// Moves to the last char consumed; the loop's own ++i then steps past it.
				i = end - 1;
			}
		}
		return rv.toString();
	}

	private static boolean isHex(final char c) {
		// Character.digit also accepts non-ASCII digits such as full-width ones, so c < 128 keeps
		// only ASCII hex digits.
		return Character.digit(c, 16) >= 0 && c < 128;
	}
}
