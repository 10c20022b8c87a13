package com.bralavo.internal.pack.gallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Small-scale cache registry, mostly for recycling of canvi
 *
 */
@SuppressWarnings("unused")
public class CacheRegistry {

	/** Singleton implementation for the registry */
	private static final CacheRegistry instance = new CacheRegistry();

	/** HashMap that stores singleton instances of cache. */
	private static final HashMap<Integer, SoftReference<CacheValue>> cache = new HashMap<Integer, SoftReference<CacheValue>>();

	/** Shared ResourceIdCache instance */
	private static final ResourceIdCache imageCache = new ResourceIdCache();

	/** No instances allowed */
	private CacheRegistry() {
	}

	/** Request cached item from registry, creating if necessary */
	private CacheValue getCached(int type) {
		// Values are soft references, so a value the collector has cleared is recreated and stored
		// again. Unknown types return null and are not stored.
		SoftReference<CacheValue> ref = cache.get(type);
		CacheValue cached = ref != null ? ref.get() : null;
		if (cached == null) {
			cached = createCached(type);
			if (cached != null) {
				cache.put(type, new SoftReference<CacheValue>(cached));
			}
		}
		return cached;
	}

	/** Convenience method to direclty access Canvas Cache */
	public static CanvasCache getCanvasCache() {
		// Type 0 is the only type createCached builds.
		return (CanvasCache) instance.getCached(0);
	}

	/** Create cached instance; type 0 is the canvas cache */
	private CacheValue createCached(int type) {
		switch (type) {
		case 0:
			return new CanvasCache();
		}
		return null;
	}

	/** @return the imageCache */
	public static ResourceIdCache getImageCache() {
		return imageCache;
	}
	
}
