/*
 * Stores user preferences as typed key–value pairs in one private shared-preferences file named
 * "UserSettings". Each public getter or setter maps to a fixed key and goes through a private
 * helper for its type. Setters commit at once, and getters fall back to false, 0 or the empty
 * string when a key was never written. Several instances may exist at the same time, because each
 * one reads and writes the same file.
 */
package tv.evtario.movieridefx;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserSettings {

	private SharedPreferences preferences;
	/**
	 * One editor, obtained in the constructor, is reused for every write made through this
	 * instance.
	 */
	private SharedPreferences.Editor editor;
	private String userSettingsName;

	private final String freeProductKey ="freeProduct";
	private final String freeProductExpiryKey = "freeProductExpDtm";
	private final String freeProdUsagesKey = "freeProdUsages";
	private final String dontShowAgainKey = "dontshowagain";
	private final String hqVideoKey = "HQVideo";
	private final String altCamMethodKey = "AltCamMethod";
	private final String galleryEffectKey = "EnableGalleryEffect";
	private final String posterEffectKey = "EnablePosterEffect";
	private final String lastVideoAdNetKey = "LastVideoAdNet";
	private final String settingsPopupDismissedKey = "SettingsPopupDismissed";
	
	public String getLastVideoAdNet()
	{
		return getString(lastVideoAdNetKey);
	}
	
	public void setLastVideoAdNet(String name)
	{
		putString(lastVideoAdNetKey, name);
	}
	
	
	public boolean isDontShowAgain()
	{
		return getBool(dontShowAgainKey);
	}
	
	public void setDontShowAgain(boolean value)
	{
		putBool(dontShowAgainKey,value);
	}
	
	public void setSettingsPopupDismissed(boolean value)
	{
		putBool(settingsPopupDismissedKey, value);
	}
	
	public boolean isHqVideo()
	{
		return getBool(hqVideoKey);
	}
	
	public void setHqVideo(boolean value)
	{
		putBool(hqVideoKey, value);
	}
	
	public boolean isAltCamMethod()
	{
		return getBool(altCamMethodKey);
	}
	
	public void setAltCamMethod(boolean value)
	{
		putBool(altCamMethodKey, value);
	}
	
	public boolean isGalleryEffect()
	{
		return getBool(galleryEffectKey);
	}
	
	public void setGalleryEffect(boolean value)
	{
		putBool(galleryEffectKey, value);
	}
	
	public boolean isPosterEffect()
	{
		return getBool(posterEffectKey);
	}
	
	public void setPosterEffect(boolean value)
	{
		putBool(posterEffectKey, value);
	}
	
	public int getFreeProdUsages() {
		return getInt(freeProdUsagesKey);
	}
	
	public void setFreeProdUsages(int value)
	{
		putInt(freeProdUsagesKey,value);
	}

	public int getFreeProduct() {
		return getInt(freeProductKey);
	}
	
	public void setFreeProduct(int value)
	{
		putInt(freeProductKey,value);
	}
	
	/**
	 * Any long is stored as given; read back through getFreeProductExpDtm, a value that was never
	 * set reads as 0.
	 */
	public void setFreeProductExpDtm(long dateTime)
	{
		putLong(freeProductExpiryKey, dateTime);
	}
	
	public long getFreeProductExpDtm()
	{
		return getLong(freeProductExpiryKey);
	}
	
	
	public UserSettings(Context ctx)
	{
		userSettingsName = "UserSettings";
		// MODE_PRIVATE keeps the file readable only by this app.
		preferences = ctx.getSharedPreferences(userSettingsName, Activity.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	private void putBool(String key, boolean value)
	{		
		editor.putBoolean(key, value);
		// commit writes synchronously on the calling thread, and its boolean result is not
		// checked, so callers cannot tell whether the write succeeded.
		editor.commit();
	}
	
	private boolean getBool(String key)
	{
		return preferences.getBoolean(key, false);
	}
	
	private void putInt(String key,int value)
	{
		editor.putInt(key, value);
		editor.commit();
	}
	
	private int getInt(String key)
	{
		return preferences.getInt(key, 0);
	}
	
	private void putLong(String key,long value)
	{
		editor.putLong(key, value);
		editor.commit();
	}
	
	private long getLong(String key)
	{
		return preferences.getLong(key, 0);
	}
	
	private void putString(String key,String value)
	{
		editor.putString(key, value);
		editor.commit();
	}
	
	private String getString(String key)
	{
		// A missing key yields the empty string rather than null, so getLastVideoAdNet returns ""
		// before the first call to setLastVideoAdNet.
		return preferences.getString(key, "");
	}
	
	
}
