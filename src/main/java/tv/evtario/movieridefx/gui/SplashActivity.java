package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import tv.evtario.movieridefx.setup.Analytics;
import tv.evtario.movieridefx.setup.SoundPlayer;

/**
 * The launcher: sets up analytics and the click sound, then opens the store.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.getInstance().init(getApplicationContext());
		SoundPlayer.init(getApplicationContext());

		Intent intent = new Intent(this, StoreActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
