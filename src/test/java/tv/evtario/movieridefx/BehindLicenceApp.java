package tv.evtario.movieridefx;

import android.app.Application;

import com.bralavo.internal.pack.gallery.Action;
import com.bralavo.internal.pack.gallery.GalleryLibrary;

import java.lang.reflect.Field;

/**
 * Test application: leaves the gallery library's registration out and puts the library into the
 * state that follows a passed licence check, with a module that does nothing. Tests and tries
 * start behind the check this way; main code never does.
 */
public class BehindLicenceApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        freshInstall();
        setLibraryState(this, true, new Action() {
            @Override
            public void execute() {
            }
        });
    }

    /**
     * Each test runs as a fresh install: the app's statics that outlive a test in this JVM (the
     * shared database helper, which keeps the previous test's data dir, and AppConfig's state)
     * start over.
     */
    public static void freshInstall() {
        try {
            Field db = tv.evtario.movieridefx.db.ProductDatabase.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppConfig.introFinished = false;
        AppConfig.storePosition = 1;
        AppConfig.galleryPosition = 0;
        AppConfig.cachedProduct = null;
    }

    /** Sets the library's application, initialized flag and module by reflection. */
    public static void setLibraryState(Application app, boolean initialized, Action module) {
        try {
            Field instanceField = GalleryLibrary.class.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            Object instance = instanceField.get(null);
            set(instance, "application", app);
            set(instance, "initialized", initialized);
            set(instance, "initializing", false);
            set(instance, "module", module);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Object target, String name, Object value) throws ReflectiveOperationException {
        Field f = GalleryLibrary.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
