package com.bralavo.internal.pack.gallery;

/**
 * Cache value interface
 *
 */
public interface CacheValue {
}
