/*
 * Robolectric test that launching SplashActivity prepares the sound pool, the no-media marker file
 * and the analytics singleton, then opens the store and finishes the splash.
 */
package tv.evtario.movieridefx.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.SoundPlayer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launcherSetsUpAnalyticsAndSoundThenOpensTheStore() {
        // setup() drives create, start and resume, so all launch work has run before the asserts.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(StoreActivity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself, so it is not left on the back stack behind the store.
        assertTrue(splash.isFinishing());
        // A non-null pool shows SoundPlayer was initialised during launch.
        assertNotNull(SoundPlayer.soundPool);
        // The marker must be a regular file, not a directory.
        assertTrue(new File(AppConfig.noMediaFile).isFile());
        // trackScreen fails with a NullPointerException until init has run
        Analytics.getInstance().trackScreen("Clips");
    }
}
