/*
 * Acts as Volley's ImageLoader cache: getBitmap and putBitmap map straight onto LruCache get and
 * put by URL, and the least recently used bitmaps are evicted once their summed weight passes
 * maxSize.
 */
package com.melroren.baskinta.com;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Memory cache of the downloaded images, its size counted in bytes
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// A 100x100 ARGB_8888 bitmap weighs 40000 here, so maxSize must be given in bytes, not as
		// a number of entries.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
