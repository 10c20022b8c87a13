/*
 * Robolectric tests for the gallery library's registration gate. The library state is set through
 * BehindLicenceApp. A refused registration leaves a module that shows the library's notice and
 * then ends the app from the main looper. Before any registration, both getModule and the widget
 * constructors throw IllegalStateException. Once the library is registered, the module it was
 * given runs once on each draw.
 */
package com.bralavo.internal.pack.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;

import com.bralavo.pack.gallery.widget.GalleryFlowCover;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import tv.evtario.movieridefx.BehindLicenceApp;
import tv.evtario.movieridefx.MovieRideFXApplication;

@RunWith(RobolectricTestRunner.class)
public class GalleryLibraryTest {

    @Test
    @Config(application = MovieRideFXApplication.class)
    public void registrationWithThePlaceholderKeyIsRefused() {
        MovieRideFXApplication app = (MovieRideFXApplication) RuntimeEnvironment.getApplication();
        // The library is reset to unregistered, so the registration done by the app's onCreate is
        // what the test exercises.
        BehindLicenceApp.setLibraryState(app, false, null);

        app.onCreate();

        // The module it leaves reports and shows the library's notice instead of doing nothing.
        GalleryLibrary.getModule().execute();
        // The notice is posted to the main looper, so the looper is idled before the toast is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BaseInvoker.PAYLOAD_KEY, ShadowToast.getTextOfLatestToast());
        // and the refused token stops the app shortly after.
        assertThrows(IllegalAccessError.class,
                () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)));
    }

    @Test
    public void moduleIsRefusedBeforeAnyRegistration() {
        BehindLicenceApp.setLibraryState(RuntimeEnvironment.getApplication(), false, null);
        assertThrows(IllegalStateException.class, GalleryLibrary::getModule);
        assertThrows(IllegalStateException.class, () -> new GalleryFlowCover(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void widgetBehindTheCheckRunsTheModuleOnEveryDraw() {
        final AtomicInteger runs = new AtomicInteger();
        // The library is marked as registered with a counter as its module, so every run of the
        // module is counted.
        BehindLicenceApp.setLibraryState(RuntimeEnvironment.getApplication(), true, runs::incrementAndGet);
        GalleryFlowCover cover = new GalleryFlowCover(RuntimeEnvironment.getApplication());
        cover.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
                android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
        cover.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        cover.layout(0, 0, 600, 300);
        cover.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));
        cover.draw(new Canvas(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)));

        // Two draws produce two runs, so the module runs on each draw and not once per widget.
        assertEquals(2, runs.get());
        assertTrue(cover.getChildCount() > 0);
    }
}
