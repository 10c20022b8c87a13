/*
 * Maps resource names to Android resource ids and memoises each lookup in a static map keyed
 * "package:type/name". The constructor preloads thirteen names by reading static int fields of a
 * class found by reflection. getResourceId later serves names from that map, or falls back to
 * Resources.getIdentifier and stores the answer. One static StringBuilder is reused for every key
 * and class name.
 */
package com.bralavo.internal.pack.gallery;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourceIdCache implements CacheValue {
    private static final boolean DEBUG = DelegateHolder.debugEnabled;
    /**
     * Each obtainBuilder call clears this builder, so whatever is built in it must become a String
     * before the next call.
     */
    private static final StringBuilder sharedBuilder = new StringBuilder();
    private static final HashMap<String, Integer> resourceIdCache = new HashMap<>();
    private static final String keySeparator = StringPacker.decode(new long[]{-3741293218146088434L, 7743622746154433007L});

    /**
     * The key has the form "pkg:type/name" on both the reflection path and the getIdentifier path,
     * so the two paths read and write the same entries.
     */
    private static String buildCacheKey(String type, String name) {
        String packageName = GalleryLibrary.getPackageName2();
        return obtainBuilder().append(packageName).append(":").append(type).append("/").append(name).toString();
    }

    private static StringBuilder obtainBuilder() {
        StringBuilder result = sharedBuilder;
        result.setLength(0);
        return result;
    }

    ResourceIdCache() {
        populateCache();
    }

    private int getId(String type, String name) {
        return lookupId(type, name, true);
    }

    /**
     * When addPrefix is true, the prefix from DisplayUtils.withPrefix is applied to the name before
     * both the cache key and the lookup use it.
     */
    private int lookupId(String type, String name, boolean addPrefix) {
        String packageName = GalleryLibrary.getPackageName2();
        Resources resources = GalleryLibrary.getApplication().getResources();
        if (addPrefix) {
            name = DisplayUtils.withPrefix(name);
        }
        String key = buildCacheKey(type, name);
        Integer cached = resourceIdCache.get(key);
        // On a miss, getIdentifier runs and its result is stored even when it is 0, which Android
        // returns for an unknown name, so that name is never looked up again.
        int value = cached == null ? resources.getIdentifier(name, type, packageName) : cached.intValue();
        if (cached == null) {
            resourceIdCache.put(key, Integer.valueOf(value));
        }
        return value;
    }

    /**
     * These names go in without the prefix, under type StringPoolSmall.entry2.
     */
    private void populateCache() {
        ArrayList<String> strings = new ArrayList<>();
        strings.add(StringConstants.StringPool.entry1);
        strings.add(StringConstants.StringPool.entry2);
        strings.add(StringConstants.StringPool.entry3);
        strings.add(StringConstants.StringPool.entry4);
        strings.add(StringConstants.StringPool.entry5);
        strings.add(StringConstants.StringPool.entry6);
        strings.add(StringConstants.StringPool.entry7);
        strings.add(StringConstants.StringPool.entry8);
        strings.add(StringConstants.StringPool.entry9);
        strings.add(StringConstants.StringPool.entry10);
        strings.add(StringConstants.StringPool.entry11);
        strings.add(StringConstants.StringPool.entry12);
        strings.add(StringConstants.StringPool.entry13);
        cacheFields(StringConstants.StringPoolSmall.entry2, strings, false);
    }

    private void cacheFields(String defType, ArrayList<String> fieldArray, boolean addPrefix) {
        int size = fieldArray.size();
        if (size > 0) {
            String packageName = GalleryLibrary.getPackageName2();
            // The class name is the package name, keySeparator and defType joined in that order.
            String type = obtainBuilder().append(packageName).append(keySeparator).append(defType).toString();
            try {
                // Reads the ids straight from the generated resource class by reflection
                Class<?> clazz = Class.forName(type);
                for (int i = 0; i < size; i++) {
                    String key = fieldArray.get(i);
                    if (addPrefix) {
                        key = DisplayUtils.withPrefix(key);
                    }
                    // getInt(null) reads a static field, so no instance of the class is needed.
                    int resourceId = clazz.getField(key).getInt(null);
                    String cacheKey = buildCacheKey(defType, key);
                    resourceIdCache.put(cacheKey, Integer.valueOf(resourceId));
                }
            } catch (Exception e) {
                if (DEBUG) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Goes through getId, so the name gets the DisplayUtils prefix and is looked up under type
     * StringPoolSmall.entry1.
     */
    public int getResourceId(String name) {
        return getId(StringConstants.StringPoolSmall.entry1, name);
    }
}
