/*
 * Binds four switches to UserSettings: each starts at its stored value, and any toggle is written
 * straight back through the matching setter. Back leads to the store screen rather than to the
 * previous activity.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import tv.evtario.movieridefx.R;
import tv.evtario.movieridefx.UserSettings;

/**
 * The four user settings, each shown with its stored value and stored as soon as it changes.
 */
public class SettingsActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	private UserSettings settings;
	private Switch hqVideoSwitch;
	private Switch altCamMethodSwitch;
	private Switch galleryEffectSwitch;
	private Switch posterEffectSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		settings = new UserSettings(this);

		hqVideoSwitch = bind(R.id.switchHqVideo, settings.isHqVideo());
		altCamMethodSwitch = bind(R.id.switchAltCamMethod, settings.isAltCamMethod());
		galleryEffectSwitch = bind(R.id.switchGalleryEffect, settings.isGalleryEffect());
		posterEffectSwitch = bind(R.id.switchPosterEffect, settings.isPosterEffect());
	}

	/**
	 * The value is set before the listener is attached, so filling in the stored value does not
	 * trigger a write.
	 */
	private Switch bind(int id, boolean value) {
		Switch s = (Switch) findViewById(id);
		s.setChecked(value);
		s.setOnCheckedChangeListener(this);
		return s;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Switches are matched by identity against the fields bound in onCreate; a button that is
		// not one of them is ignored.
		if (button == hqVideoSwitch) {
			settings.setHqVideo(checked);
		} else if (button == altCamMethodSwitch) {
			settings.setAltCamMethod(checked);
		} else if (button == galleryEffectSwitch) {
			settings.setGalleryEffect(checked);
		} else if (button == posterEffectSwitch) {
			settings.setPosterEffect(checked);
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, StoreActivity.class);
		// CLEAR_TOP reuses a store activity already in the task and removes the activities above
		// it; finish then drops this screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
