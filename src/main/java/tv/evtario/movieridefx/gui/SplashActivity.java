/*
 * Runs one-time startup work, then hands over to the store screen and finishes, so it never stays
 * in the back stack.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import tv.evtario.movieridefx.AppConfig;
import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.SoundPlayer;

/**
 * The launcher: sets up analytics, the click sound and the app's folders, then opens the store.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both get the application context, so neither holds a reference to this short-lived
		// activity.
		Analytics.getInstance().init(getApplicationContext());
		SoundPlayer.init(getApplicationContext());
		createAppFolders();

		Intent intent = new Intent(this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * The folders rendered videos and their thumbnails go to, with the file that keeps the
	 * thumbnails out of the media scan.
	 */
	private void createAppFolders() {
		// mkdirs creates missing parents and just returns false when the folder already exists, so
		// a repeat launch changes nothing.
		new File(AppConfig.thumbsDir).mkdirs();
		try {
			// Returns false without error when the file already exists; an IOException is only
			// logged, and startup goes on.
			new File(AppConfig.noMediaFile).createNewFile();
		} catch (IOException e) {
			Log.w(SplashActivity.class.getName(), "Could not create " + AppConfig.noMediaFile, e);
		}
	}
}
