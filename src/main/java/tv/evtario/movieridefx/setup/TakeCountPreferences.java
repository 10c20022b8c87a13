/*
 * Stores one integer per string key in a private preferences file and writes synchronously with
 * commit. A key never saved reads as 1, not 0.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.content.SharedPreferences;

public class TakeCountPreferences {
	private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    final String prefsName = "TemplateTakeCountPreference";
    
	public TakeCountPreferences(Context context) {
		prefs =  context.getSharedPreferences(
		      prefsName,
		      Context.MODE_PRIVATE);
			editor = prefs.edit();
	}
	
	public void saveCount (String prefCode, int count) {
		editor.putInt(prefCode, count);
		editor.commit();
	}
	
	public int getCount (String prefCode) {
		return prefs.getInt(prefCode, 1);
	}
}
