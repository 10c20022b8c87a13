/*
 * request first tries the cache's fast path; otherwise it records the URL the view now waits for,
 * calls onStart and hands the fetch to a shared pool. The worker checks the cache, downloads on a
 * miss, stores the bitmap and posts back to the main thread. There the result is delivered only if
 * pending still maps that view to that URL. pending is the state shared by callers, workers and
 * the main thread, and it is touched only under the instance lock.
 */
package com.bralavo.internal.pack.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.bralavo.pack.gallery.cache.GalleryUrlImageCache;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches images by URL into a GalleryUrlImageCache on worker threads and reports each request to
 * its listener on the main thread. A request is dropped when its view is released or bound to
 * another URL before the image arrives.
 */
public class ImageRequestManager {

    public interface ViewListener {
        void onStart(int position, View view, String url, int size);

        void onSuccess(int position, View view, String url, int size, Bitmap bitmap);

        void onFailure(int position, View view, String url, int size, Exception e);
    }

    /**
     * One pool of three threads serves every manager, so at most three fetches run at once and the
     * rest wait in the queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final ViewListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The URL each view is waiting for. */
    private final Map<View, String> pending = new WeakHashMap<View, String>();
    private GalleryUrlImageCache cache;

    public ImageRequestManager(ViewListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized because workers call it too, and the default cache is made on first use. A
     * setCache during a fetch can send that fetch's get and put to different caches.
     */
    public synchronized GalleryUrlImageCache getCache() {
        if (cache == null) {
            cache = new GalleryUrlImageCache.Default();
        }
        return cache;
    }

    public synchronized void setCache(GalleryUrlImageCache cache) {
        this.cache = cache;
    }

    private synchronized boolean isWaiting(View view, String url) {
        return url.equals(pending.get(view));
    }

    public synchronized void release(View view) {
        pending.remove(view);
    }

    public synchronized void releaseAll() {
        pending.clear();
    }

    public void request(final int position, final View view, final String url, final int size, final HttpParams params) {
        // A hit completes synchronously on the caller's thread with no onStart call, and it drops
        // any earlier pending request for the view.
        Bitmap cached = getCache().getFast(url);
        if (cached != null) {
            release(view);
            listener.onSuccess(position, view, url, size, cached);
            return;
        }
        synchronized (this) {
            // Replaces the view's previous URL, so that earlier request's result is later dropped.
            pending.put(view, url);
        }
        listener.onStart(position, view, url, size);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Exception error = null;
                try {
                    bitmap = getCache().get(url);
                    if (bitmap == null) {
                        bitmap = download(url, params);
                        // Reached only when the download returned; a failed download stores
                        // nothing.
                        getCache().put(url, bitmap);
                    }
                } catch (Exception e) {
                    // Any exception, runtime ones included, is reported as onFailure.
                    error = e;
                }
                final Bitmap result = bitmap;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // This runs on the main thread, so it cannot interleave with release or
                        // request calls made there. A dropped result still stays in the cache.
                        if (!isWaiting(view, url)) {
                            return;
                        }
                        // Released before the callback, so a new request the listener makes for
                        // the same view is not removed afterwards.
                        release(view);
                        if (failure == null) {
                            listener.onSuccess(position, view, url, size, result);
                        } else {
                            listener.onFailure(position, view, url, size, failure);
                        }
                    }
                });
            }
        });
    }

    private Bitmap download(String url, HttpParams params) throws IOException {
        // A new client is made for each image; only a lowercase "https:" prefix selects the secure
        // setup.
        HttpClient client = HttpClientFactory.createDefaultClient(url.startsWith("https:"), params);
        try {
            HttpResponse response = client.execute(new HttpGet(url));
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A missing body becomes empty data, which decodes to null and so fails as "Not an
            // image".
            byte[] data = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
            if (status != 200) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null) {
                throw new IOException("Not an image: " + url);
            }
            return bitmap;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
