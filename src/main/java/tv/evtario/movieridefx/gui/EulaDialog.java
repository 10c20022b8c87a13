/*
 * Builds and shows a modal licence agreement dialog over the given activity.
 */
package tv.evtario.movieridefx.gui;

import android.app.Activity;
import android.app.AlertDialog;

import tv.evtario.movieridefx.R;

/**
 * Shows the licence agreement with an accept button.
 */
public class EulaDialog {

	private final Activity activity;

	public EulaDialog(Activity activity) {
		this.activity = activity;
	}

	public void show() {
		// Not cancelable, and the accept button has no listener, so back and outside taps do
		// nothing and accepting only dismisses the dialog.
		new AlertDialog.Builder(activity)
				.setTitle(R.string.eula_title)
				.setMessage(R.string.eula_text)
				.setCancelable(false)
				.setPositiveButton(R.string.eula_accept, null)
				.show();
	}
}
