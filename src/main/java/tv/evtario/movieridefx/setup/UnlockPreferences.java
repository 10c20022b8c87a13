/*
 * Keeps an unlock counter under one SKU key in private preferences and maps it to a status:
 * missing or 0 is locked, 1 is partial, and 2 or more is unlocked. Each incrementUnlockCount reads
 * the counter, adds one and commits, so two calls move from locked to unlocked.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.content.SharedPreferences;

public class UnlockPreferences{

	public enum UnlockStatus {
		UNLOCK_LOCKED (0),
		UNLOCK_PARTIAL (1),
		UNLOCK_UNLOCKED (2);
		private final int value;
		private UnlockStatus(int unlockStatus) {
			value = unlockStatus;
		}
	}

	final String prefsName = "TemplateUnlocks";
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private String unlockSku;

	public UnlockPreferences(Context context, String unlockSKU) {
		unlockSku = unlockSKU;
		prefs = context.getSharedPreferences(
				prefsName,
				Context.MODE_PRIVATE);
	}

	public void incrementUnlockCount() {
		int cnt = prefs.getInt(unlockSku, 0);
		editor = prefs.edit();
		editor.putInt(unlockSku, ++cnt); 	//cnt=2 => full unlocked i.e. unlocked all
		editor.commit();
	}

	/**
	 * Negative stored values fall through both checks and stay locked.
	 */
	public UnlockStatus getUnlockStatus() {
		UnlockStatus us = UnlockStatus.UNLOCK_LOCKED;
		int prefVal = prefs.getInt(unlockSku, 0);
		if (prefVal == 1)
			us = UnlockStatus.UNLOCK_PARTIAL;
		else if (prefVal >= 2)
			us = UnlockStatus.UNLOCK_UNLOCKED;
		return us;
	}
}
