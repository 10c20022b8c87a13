/*
 * Adapter contract for views that show images loaded by URL: downloadUrlImages gives each position
 * and view a Request for queuing URLs, with optional flags and HTTP params, and the other
 * callbacks report each URL as pending, ready or failed.
 */
package com.bralavo.pack.gallery.adapters;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Adapter;

import org.apache.http.params.HttpParams;

public interface GalleryUrlImageAdapter extends Adapter {

    public interface Request {
        void setHttpParams(HttpParams params);

        void download(String imageUrl);

        void download(String imageUrl, int flags);
    }

    void downloadUrlImages(int position, View view, Request request);

    void onWaitingForImage(int position, View view, String imageUrl, int flags);

    void onImageReady(int position, View view, String imageUrl, int flags, Bitmap image);

    void onImageFail(int position, View view, String imageUrl, int flags, Exception e);

}
