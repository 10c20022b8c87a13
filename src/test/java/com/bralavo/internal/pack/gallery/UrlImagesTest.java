/*
 * Serves PNG files from a local HTTP server and lets a cover gallery load one image per item
 * through an adapter that records every result. The test then checks the successes, a failure and
 * the gallery's image cache. It also checks that an image put in a separate default cache can
 * still be found after its memory cache is cleared, once the cache's disk folder is named.
 */
package com.bralavo.internal.pack.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ArrayAdapter;

import com.bralavo.pack.gallery.adapters.GalleryUrlImageAdapter;
import com.bralavo.pack.gallery.cache.GalleryUrlImageCache;
import com.bralavo.pack.gallery.widget.GalleryFlowCover;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import tv.evtario.movieridefx.testing.TestFiles;

@RunWith(RobolectricTestRunner.class)
public class UrlImagesTest {

    /**
     * Records each outcome under its URL: the Bitmap on success, or the exception on failure. The
     * map is concurrent because the test thread polls it while the loads finish.
     */
    static class UrlAdapter extends ArrayAdapter<String> implements GalleryUrlImageAdapter {
        final Map<String, Object> results = new ConcurrentHashMap<String, Object>();

        UrlAdapter(Context context, String... urls) {
            super(context, android.R.layout.simple_list_item_1, urls);
        }

        @Override
        public void downloadUrlImages(int position, View view, Request request) {
            // Each item requests exactly one image, its own URL.
            request.download(getItem(position));
        }

        @Override
        public void onWaitingForImage(int position, View view, String imageUrl, int flags) {
        }

        @Override
        public void onImageReady(int position, View view, String imageUrl, int flags, Bitmap image) {
            results.put(imageUrl, image);
        }

        @Override
        public void onImageFail(int position, View view, String imageUrl, int flags, Exception e) {
            results.put(imageUrl, e);
        }
    }

    @Test
    public void urlImagesLoadIntoTheCacheAndAMissingOneFails() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is an empty 8 by 6 image, so the width checked later is 8.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        files.put("/a.png", png.toByteArray());
        files.put("/b.png", png.toByteArray());
        HttpServer server = TestFiles.serve(files);
        try {
            String a = TestFiles.url(server, "/a.png");
            String b = TestFiles.url(server, "/b.png");
            String missing = TestFiles.url(server, "/missing.png");
            final UrlAdapter adapter = new UrlAdapter(RuntimeEnvironment.getApplication(), a, b, missing);
            GalleryFlowCover cover = new GalleryFlowCover(RuntimeEnvironment.getApplication());
            cover.setAdapter(adapter);
            cover.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            // The images are requested only for item views that exist, so the downloads start
            // after this layout.
            cover.layout(0, 0, 900, 300);

            // Waits until all three items have reported, whether they succeeded or failed.
            TestFiles.waitFor(() -> adapter.results.size() == 3);

            assertTrue(adapter.results.get(a) instanceof Bitmap);
            assertEquals(8, ((Bitmap) adapter.results.get(b)).getWidth());
            // The server has no /missing.png, so that load has to end in onImageFail.
            assertTrue(adapter.results.get(missing) instanceof Exception);
            // A hit in the gallery's own cache shows that a loaded image is also stored there.
            assertNotNull(cover.getImageCache().getFast(a));

            // naming the same folder again keeps the cached files
            GalleryUrlImageCache.Default cache = new GalleryUrlImageCache.Default(RuntimeEnvironment.getApplication());
            cache.put(a, (Bitmap) adapter.results.get(a));
            // The disk folder is set after the put; the lookup below still has to find the entry.
            cache.setDiskCacheDirectory(new java.io.File(RuntimeEnvironment.getApplication().getCacheDir().getPath()));
            cache.clearMemCache();
            // With the memory cache cleared, the image can only come back from the disk folder.
            assertNotNull(cache.get(a));
        } finally {
            // Stopping with a delay of 0 frees the server even when an assert above fails.
            server.stop(0);
        }
    }
}
