package tv.evtario.movieridefx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import tv.evtario.movieridefx.gui.SplashActivity;
import tv.evtario.movieridefx.gui.StoreActivity;
import tv.evtario.movieridefx.testing.TestFiles;

/**
 * Starts the app under Robolectric from its launcher, as a user would, and writes a PNG of each
 * screen it reaches to target/screens. Not a test (its name keeps it out of "mvn test"); the
 * README gives the command. It runs behind the gallery library's licence check, as the tests do.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private static void screenshot(Activity activity, String name) throws Exception {
        // let the next frame lay the screen out
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        View root = activity.getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screen " + name + ": " + activity.getClass().getSimpleName() + " -> target/screens/" + name + ".png");
    }

    @Test
    public void start() throws Exception {
        SplashActivity launcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        screenshot(launcher, "1-launcher");
        Intent opened = shadowOf(launcher).getNextStartedActivity();

        final StoreActivity store = (StoreActivity) Robolectric.buildActivity(StoreActivity.class, opened).setup().get();
        screenshot(store, "2-store-intro");
        // the intro video ends
        store.onCompletion(null);
        final View cover = store.findViewById(R.id.coverflow);
        TestFiles.waitFor(() -> ((android.widget.AdapterView<?>) cover).getAdapter().getCount() > 0);
        shadowOf(Looper.getMainLooper()).idle();
        screenshot(store, "3-store");
    }
}
