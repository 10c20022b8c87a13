/*
 * Registers the gallery library with a license key once, when the application process starts.
 */
package tv.evtario.movieridefx;

import android.app.Application;

import com.bralavo.pack.gallery.BralaVoGalleryLib;

public class MovieRideFXApplication extends Application {
	@Override
	public void onCreate() {
		 super.onCreate();
		 BralaVoGalleryLib.register("YOUR_BRALAVO_LICENSE_KEY", this);
	}
}
