/*
 * Keeps at most one live instance per AttributeMap subclass, keyed by class name. Instances are
 * held through soft references, so the garbage collector may drop them under memory pressure.
 * getInstance returns the cached object while its reference still holds one; otherwise it creates
 * a new one reflectively and stores that.
 */
package com.bralavo.internal.pack.gallery;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public final class AttributeMapCache {

    /**
     * An entry can remain here after its referent has been cleared, which getInstance treats the
     * same as a missing entry.
     */
    private static final HashMap<String, SoftReference<AttributeMap>> instanceCache = new HashMap<String, SoftReference<AttributeMap>>();

    @SuppressWarnings("unchecked")
    public static <T extends AttributeMap> T getInstance(Class<T> clazz) {
        T instance = null;
        String className = clazz.getName();
        SoftReference<AttributeMap> instanceRef = AttributeMapCache.instanceCache
                .get(className);
        if (instanceRef != null) {
            // get() returns null once the collector has cleared the reference, which sends control
            // into the rebuild branch.
            instance = (T) instanceRef.get();
        }
        if (instance == null) {
            try {
                // Needs an accessible no-argument constructor. Any failure, including the
                // IllegalStateException from an empty AttributeMap, is printed, and the method
                // returns null.
                instance = clazz.newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Only successful instances are cached, so a class whose creation fails is tried again
            // on every call.
            if (instance != null) {
                AttributeMapCache.instanceCache.put(className,
                        new SoftReference<AttributeMap>(instance));
            }
        }
        return instance;
    }
}
