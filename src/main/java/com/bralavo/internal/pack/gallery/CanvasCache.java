/*
 * Hands out one shared offscreen Canvas and its backing Bitmap, held through a SoftReference under
 * a single fixed key, to any number of callers identified by CacheKey. acquire creates or resets
 * the holder and records the caller; release drops that caller's record and, once no record
 * remains, recycles the bitmap and forgets the holder. Every caller gets the same holder, so a
 * later acquire erases whatever an earlier caller drew.
 */
package com.bralavo.internal.pack.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class CanvasCache implements CacheValue {

    public static interface CacheKey {
    }

    /**
     * Owns a Canvas drawing into its bitmap. Across resets the bitmap only grows, unless an
     * allocation runs out of memory, so one allocation serves every request up to the largest size
     * asked for so far.
     */
    public static class CanvasHolder {

		private static final Rect tmpRect = new Rect();

		public Canvas canvas;
		public Bitmap bitmap;

		/** Private constructor */
		private CanvasHolder(Rect size) {
			reset(size);
		}

		/**
		 * Keeps the larger of the old and requested sizes, at least 1x1. Example: old bitmap
		 * 200x100 and request 150x300 give a new 200x300 bitmap.
		 */
		private void allocate(int width, int height) {
			final DisplayMetrics dm = DisplayUtils.getMetrics();
			
			// make sure bitmap is cleared
			if (bitmap != null) {
				width = Math.max(bitmap.getWidth(), width);
				height = Math.max(bitmap.getHeight(), height);
				bitmap.recycle();
				bitmap = null;
			}

			width = Math.max(1, width);
			height = Math.max(1, height);

			boolean success = false;

			// try up to three times, degrading to the display size if necessary
			for (int i = 0; i < 3 && !success; i++) {
				try {
					bitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					success = true;
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
						bitmap = null;
					}
					width = Math.min(dm.widthPixels, width);
					height = Math.min(dm.heightPixels, height);
				}
			}
			// Last resort is RGB_565, which has no alpha channel and uses half the memory of
			// ARGB_8888. An OutOfMemoryError here is an Error, not an Exception, so createHolder
			// does not catch it.
			if (bitmap == null || !success) {
				bitmap = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
			}
			bitmap.setDensity(dm.densityDpi);
		}

		// clear params, recycle on new size
		public void reset(Rect size) {
			final int width = size.width();
			final int height = size.height();
			if (canvas == null) {
				allocate(width, height);
				canvas = new Canvas(bitmap);
			}
			// Drops any saves left by the previous user so the matrix and clip set below start
			// from the base state.
			if (canvas.getSaveCount() > 1) {
				canvas.restoreToCount(1);
			}
			final int bmWidth = bitmap.getWidth();
			final int bmHeight = bitmap.getHeight();
			// Reallocates only when the bitmap is too small in either dimension. Example: bitmap
			// 200x300 and request 250x100 give 250x300.
			if (bmWidth < width || bmHeight < height) {
				allocate(size.width(), size.height());
				canvas.setBitmap(bitmap);
			}
			bitmap.eraseColor(Color.TRANSPARENT);
			canvas.setMatrix(null);
			// The clip covers only the requested size, though the bitmap may be larger. Example:
			// bitmap 200x300 and request 150x100 clip drawing to 150x100.
			tmpRect.set(0, 0, width, height);
			canvas.clipRect(0, 0, tmpRect.width(), tmpRect.height(),
					Region.Op.REPLACE);
		}
	}

	/* Not thread safe per threads, but fine for use with a single thread */
	private static final SparseIntArray usageCounts = new SparseIntArray();
	/**
	 * Only the "key.canvas" entry is ever used, so all keys share one holder.
	 */
	private final HashMap<String, SoftReference<CanvasHolder>> entries = new HashMap<String, SoftReference<CanvasHolder>>();

	/** package constructor */
	CanvasCache() {
		// nothing
	}

    /** Current usage count */
	private int count() {
		// Counts distinct keys, not the sum of their acquires.
		return usageCounts.size();
	}

    /** Create a CanvasHolder instance */
	private CanvasHolder createHolder(Rect size) {
		CanvasHolder holder = null;
		try {
			holder = new CanvasHolder(size);
		} catch (Exception e) {
			e.printStackTrace();
			holder = null;
		}
		return holder;
	}

    /** Clear current usages **/
	private void clearUsage() {
		usageCounts.clear();
	}

    /** Mark key as being used */
	private void markUsed(CacheKey key) {
		final SparseIntArray counts = usageCounts;
		// Counts are keyed by hashCode, so two keys with equal hash codes share one count.
		final int keyCode = key.hashCode();
		final int count = counts.get(keyCode);
		counts.put(keyCode, count + 1);
	}

    /** Remove usage for key */
	private void removeUsage(CacheKey key) {
		final SparseIntArray counts = usageCounts;
		final int keyCode = key.hashCode();
		// Removes the whole count, however many times the key was acquired.
		counts.delete(keyCode);
	}

    /** Acquire CanvasHolder instance for the given CacheKey and object */
	public CanvasHolder acquire(CacheKey key, Rect size) {
		SoftReference<CanvasHolder> ref = entries.get("key.canvas");
		CanvasHolder holder = ref != null ? ref.get() : null;

		// No holder means none was created yet, the soft reference was cleared, or release stored
		// null. The old usage counts belonged to that holder, so they are cleared.
		if (holder == null) {
			clearUsage();
			holder = createHolder(size);
			if (holder != null) {
				entries.put("key.canvas",
						new SoftReference<CanvasHolder>(holder));
			}
		} else {
			holder.reset(size);
		}
		// The key is marked even when createHolder returned null.
		markUsed(key);
		return holder;
	}

    /** Release CanvasHolder instance for the given CacheKey */
	public void release(CacheKey key) {
		SoftReference<CanvasHolder> ref = entries.get("key.canvas");
		CanvasHolder holder = ref != null ? ref.get() : null;
		if (holder != null) {
			removeUsage(key);
			// Only when the last key is gone is the bitmap recycled; the null entry makes the next
			// acquire build a new holder.
			if (count() <= 0) {
				Bitmap bitmap = holder.bitmap;
				if (bitmap != null) {
					bitmap.recycle();
				}

				entries.put("key.canvas", null);
			}
		}
	}
}
