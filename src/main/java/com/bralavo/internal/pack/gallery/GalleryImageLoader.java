/*
 * Binds adapter views to an ImageRequestManager. On each getView call the adapter names, through a
 * Request, the URLs to fetch for that view, and each one becomes a request tied to the view and
 * its position.
 */
package com.bralavo.internal.pack.gallery;

import android.view.View;
import android.view.ViewGroup;

import com.bralavo.pack.gallery.adapters.GalleryUrlImageAdapter;

import org.apache.http.params.HttpParams;

/**
 * Gets an item view from a GalleryUrlImageAdapter and starts the image downloads the adapter asks
 * for that view.
 */
public class GalleryImageLoader {

    private final ImageRequestManager loader;

    public GalleryImageLoader(ImageRequestManager.ViewListener listener) {
        loader = new ImageRequestManager(listener);
    }

    public ImageRequestManager getLoader() {
        return loader;
    }

    public View getViewWithImages(GalleryUrlImageAdapter adapter, final int position, View convertView, ViewGroup parent) {
        final View view = adapter.getView(position, convertView, parent);
        // The adapter returned a fresh view instead of the recycled one, so the old view's pending
        // URL is dropped; a reused view instead has its pending URL overwritten by its next
        // request.
        if (view != convertView && convertView != null) {
            loader.release(convertView);
        }
        adapter.downloadUrlImages(position, view, new GalleryUrlImageAdapter.Request() {
            // Params set here apply to every later download through this Request and stay null
            // until set.
            private HttpParams params;

            @Override
            public void setHttpParams(HttpParams params) {
                this.params = params;
            }

            @Override
            public void download(String imageUrl) {
                // A download without flags passes 0.
                download(imageUrl, 0);
            }

            @Override
            public void download(String imageUrl, int flags) {
                // The flags reach the listener as its size argument.
                loader.request(position, view, imageUrl, flags, params);
            }
        });
        return view;
    }

    public void releaseView(View view) {
        if (view != null) {
            loader.release(view);
        }
    }

    public void clear() {
        // Pending results are ignored from now on; downloads already running still finish and fill
        // the cache.
        loader.releaseAll();
    }
}
