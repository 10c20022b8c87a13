/*
 * Two-level bitmap cache keyed by string: put stores each bitmap in a size-bounded LRU map and in
 * a PNG file named from an MD5 of the key, and bitmaps evicted from the map move to a static
 * soft-reference map and are written to disk again. Lookups go through the LRU map, then the soft
 * references, then disk. Every get or getFast restarts a timer that empties both memory levels
 * once the TTL passes with no further access. Disk files expire by modification age and are
 * deleted when a read finds them stale. The Handler binds to the constructing thread, so Default
 * must be built on a thread with a Looper.
 */
package com.bralavo.pack.gallery.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.bralavo.internal.pack.gallery.GalleryLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface GalleryUrlImageCache {

    public Bitmap get(String key);

    public Bitmap getFast(String key);

    public void put(String key, Bitmap value);

    public void clear();

    public static class Default implements GalleryUrlImageCache {

        /**
         * Static, so every Default instance shares it, and clearing memory on any instance empties
         * it for all of them.
         */
        private static final ConcurrentHashMap<String, SoftReference<Bitmap>> softMemCache =
                new ConcurrentHashMap<String, SoftReference<Bitmap>>(25);

        /**
         * Access-ordered LinkedHashMap (third argument true), so get and put move an entry to the
         * newest end and the eldest entry is the least recently used.
         */
        private final HashMap<String, Bitmap> memCache = new LinkedHashMap<String, Bitmap>(25,
                0.75f, true) {
            private static final long serialVersionUID = -7190697261320178632L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                // With capacity 50, the 51st distinct put makes size 51, so the eldest entry is
                // copied to softMemCache and written to disk before it is dropped. Each put
                // removes at most one entry, so a lowered capacity shrinks the map only gradually.
                if (size() > memCacheCapacity) {
                    String key = eldest.getKey();
                    Bitmap value = eldest.getValue();
                    softMemCache.put(key, new SoftReference<Bitmap>(value));
                    saveToDisk(key, value);
                    return true;
                }

                return false;
            }

        };

        private final Handler timerHandler = new Handler();

        private final Runnable clearMemCacheTask = new Runnable() {
            @Override
            public void run() {
                clearMemCache();
            }
        };

        private File diskCacheDir;

        private boolean memCacheEnabled = true;
        private boolean diskCacheEnabled = true;

        private int memCacheCapacity = 50; // 50 entries
        private int memCacheTtl = 3 * 60 * 1000; // 3 min

        private int diskCacheLifetime = 60 * 60 * 24; // 1 day

        public Default() {
            this(GalleryLibrary.getApplication());
        }

        public Default(Context context) {
            diskCacheDir = context.getCacheDir();
        }

        /**
         * Cancels any pending clear and, when the TTL is positive, posts a new one, so memory is
         * cleared only after memCacheTtl milliseconds with no get, getFast or setMemCacheTtl call;
         * a zero or negative TTL turns the timer off.
         */
        private void scheduleMemCacheClear() {
            timerHandler.removeCallbacks(clearMemCacheTask);
            if (memCacheTtl > 0) {
                timerHandler.postDelayed(clearMemCacheTask, memCacheTtl);
            }
        }

        /**
         * Builds the file name from the MD5 digest as hex. If MD5 is unavailable, it falls back to
         * the key with every non-alphanumeric character replaced by '#'. key.getBytes() uses the
         * platform default charset.
         */
        private String md5Key(String key) {
            String result;

            try {
                MessageDigest mdigest = MessageDigest.getInstance("MD5");
                mdigest.update(key.getBytes());
                byte[] digest = mdigest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < digest.length; i++) {
                    // Hex digits are not zero-padded, so a byte 0x0a adds "a" rather than "0a" and
                    // names can be shorter than 32 characters.
                    sb.append(Integer.toHexString(digest[i] & 0xff));
                }
                result = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                result = key.replaceAll("[^A-Za-z0-9]", "#");
            }

            return result;
        }

        /**
         * Returns null when memory caching is off. Otherwise it checks the LRU map under its lock,
         * then the soft map, which is a ConcurrentHashMap and needs no lock.
         */
        Bitmap loadFromMemory(String key) {
            if (!memCacheEnabled) {
                return null;
            }

            // First - memCache
            Bitmap bitmap;
            synchronized (memCache) {
                bitmap = memCache.get(key);
                // If found put to top of LRU
                if (bitmap != null) {
                    // Remove then put places the hit at the newest end of the LRU order.
                    memCache.remove(key);
                    memCache.put(key, bitmap);
                    return bitmap;
                }
            }

            // Second - softMemCache
            SoftReference<Bitmap> bitmapRef = softMemCache.get(key);
            // A soft hit is returned but not promoted back into memCache; a cleared reference is
            // removed so it is not checked again.
            if (bitmapRef != null) {
                bitmap = bitmapRef.get();
                if (bitmap != null) {
                    return bitmap;
                } else {
                    // Soft reference has been Garbage Collected
                    softMemCache.remove(key);
                }
            }

            return null;
        }

        /**
         * A put that pushes the map past capacity evicts under this lock, so the eviction's disk
         * write runs while the lock is held.
         */
        void putInMemory(String key, Bitmap bitmap) {
            if (memCacheEnabled) {
                synchronized (memCache) {
                    memCache.put(key, bitmap);
                }
            }
        }

        /**
         * Reads the MD5-named file only if it exists, is readable and is no older than the
         * lifetime. A stale file is deleted and null is returned, as it is for a file
         * BitmapFactory cannot decode.
         */
        Bitmap loadFromDisk(String key) {
            if (!diskCacheEnabled || diskCacheDir == null || !diskCacheDir.exists()) {
                return null;
            }

            String keyName = md5Key(key);

            Bitmap bitmap = null;
            File file = new File(diskCacheDir, keyName);

            // Use the cache file only if it is not older than diskCacheLifetime seconds
            if (file.exists() && file.canRead()) {
                long timeAlive = new Date().getTime() - file.lastModified();
                // The long multiplier keeps the seconds-to-milliseconds conversion from
                // overflowing int: the default 86400 s becomes 86,400,000 ms, so a file modified
                // 25 hours ago fails the check and is deleted.
                if (timeAlive <= diskCacheLifetime * 1000L) {
                    // Load the bitmap from disk
                    InputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(file);
                        // decodeStream returns null for data it cannot decode, and callers treat
                        // that as a miss.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (Exception e) {
                        // Do nothing
                    } finally {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }
                } else {
                    file.delete();
                }
            }

            return bitmap;
        }

        /**
         * Creates the directory if needed, replaces any existing file for the key and writes the
         * bitmap as lossless PNG, so the quality of 100 has no effect. Any failure, including a
         * null bitmap, leaves the image uncached and is not reported.
         */
        void saveToDisk(String key, Bitmap bitmap) {
            if (!diskCacheEnabled || diskCacheDir == null) {
                return;
            }

            if (!diskCacheDir.exists()) {
                diskCacheDir.mkdirs();
            }

            OutputStream outputStream = null;
            String keyName = md5Key(key);
            try {
                File file = new File(diskCacheDir, keyName);
                if (file.exists()) {
                    file.delete();
                }
                outputStream = new FileOutputStream(file.getAbsolutePath());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
                // Do nothing - image not be cached
            } finally {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        @Override
        public void clear() {
            clearMemCache();
            clearDiskCache();
        }

        /**
         * Deletes every file in the directory, not only the ones this class wrote, so with the
         * default context cache directory it empties the app's cache files. Non-empty
         * subdirectories remain, because File.delete cannot remove them.
         */
        public void clearDiskCache() {
            if (diskCacheDir != null && diskCacheDir.exists()) {
                File[] files = diskCacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }

        public void clearMemCache() {
            synchronized (memCache) {
                memCache.clear();
            }
            softMemCache.clear();
        }

        @Override
        public Bitmap get(String key) {
            scheduleMemCacheClear();
            Bitmap bitmap = loadFromMemory(key);
            if (bitmap == null) {
                bitmap = loadFromDisk(key);
                if (bitmap != null) {
                    putInMemory(key, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        public Bitmap getFast(String key) {
            scheduleMemCacheClear();
            return loadFromMemory(key);
        }

        @Override
        public void put(String key, Bitmap value) {
            putInMemory(key, value);
            saveToDisk(key, value);
        }

        /**
         * Switching to a different path or to null first deletes the files in the old directory,
         * while setting the same absolute path keeps them. A null directory disables disk reads
         * and writes.
         */
        public void setDiskCacheDirectory(File dir) {
            if (diskCacheDir != null && (dir == null ||
                    !dir.getAbsolutePath().equals(diskCacheDir.getAbsolutePath()))) {
                clearDiskCache();
            }
            diskCacheDir = dir;
        }

        /**
         * Lifetime in seconds, checked against file age on each disk read; existing files are left
         * alone until they are read.
         */
        public void setDiskCacheLifetime(int sec) {
            diskCacheLifetime = sec;
        }

        public void setMemCacheCapacity(int capacity) {
            memCacheCapacity = capacity;
        }

        /**
         * TTL in milliseconds; the clear timer restarts at once with the new value.
         */
        public void setMemCacheTtl(int ttl) {
            memCacheTtl = ttl;
            scheduleMemCacheClear();
        }

        /**
         * Turning disk caching off also deletes the directory's files, so turning it back on
         * starts with an empty disk level.
         */
        public void setUseDiskCache(boolean use) {
            diskCacheEnabled = use;
            if (!diskCacheEnabled) {
                clearDiskCache();
            }
        }

        /**
         * Turning memory caching off empties both memory levels, including the shared soft map.
         */
        public void setUseMemCache(boolean use) {
            memCacheEnabled = use;
            if (!memCacheEnabled) {
                clearMemCache();
            }
        }

        public boolean useDiskCache() {
            return diskCacheEnabled;
        }

        public boolean useMemCache() {
            return memCacheEnabled;
        }

    }

}
