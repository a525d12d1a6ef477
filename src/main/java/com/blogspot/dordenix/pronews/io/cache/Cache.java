package com.blogspot.dordenix.pronews.io.cache;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text, byte and bitmap entries each have their own has, put, get and clear methods, all keyed by
 * a cache id string.
 */
public interface Cache {
	/**
	 * Pass an http url and it's cache id
	 * 
	 * @param url
	 *            The http url
	 * @param cacheId
	 *            The cache id
	 * @return Bitmap if succeeds
	 */
	Bitmap downloadBitmap(String url, String cacheId);

	Bitmap getBitmap(String cacheId);

	void putBitmap(String cacheId, Bitmap bmp);

	void putText(String cacheId, String text);

	String getText(String cacheId);

	boolean hasBitmap(String cacheId);

	boolean hasText(String cacheId);

	/**
	 * @return Byte Array if succeeds
	 */
	byte[] downloadBytes(String url, String cacheId);

	boolean hasBytes(String cacheId);

	void putBytes(String cacheId, byte[] data);

	/**
	 * Stores a bitmap given as raw byte data rather than as a Bitmap object.
	 */
	void putBitmap(String cacheId, byte[] data);

	/**
	 * Get byte array
	 * 
	 * @param cacheId
	 *            cache id
	 * @return byte array if exists, null otherwise
	 */
	byte[] getBytes(String cacheId);

	String getCacheRoot();

	void clearItem(String cacheId);

	void clearItemText(String cacheId);

	void clearItemBytes(String cacheId);

	void clearItemBitmap(String cacheId);

	boolean clearCache();

	OutputStream getStreamToPutBytes(String cacheID);

	InputStream getStreamBytes(String cacheId);
}
