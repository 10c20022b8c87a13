package tv.evtario.movieridefx;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import tv.evtario.movieridefx.db.dao.ProductStore;
import tv.evtario.movieridefx.model.Availability;
import tv.evtario.movieridefx.model.Product;

/**
 * Shared static paths and settings. The paths are built once, at class load, from the external
 * storage directory.
 */
public class AppConfig {
	
	public final static String appDir = Environment.getExternalStorageDirectory() + "/MovieRideFX/";
	public final static String thumbsDir = Environment.getExternalStorageDirectory() + "/MovieRideFX/thumbs/";
	public final static String noMediaFile = Environment.getExternalStorageDirectory() + "/MovieRideFX/thumbs/.nomedia";
	/**
	 * Fixed at class load. getTempVideoPath ignores its Context, so null is accepted.
	 */
	public final static String tempVideoPath = getTempVideoPath(null);
	public final static String cameraDebugInfoPath = Environment.getExternalStorageDirectory() + "/MRFXCamDebugInfo.txt";
	public final static String recordDebugInfoPath = Environment.getExternalStorageDirectory() + "/MRFXRecDebugInfo.txt";
	public final static int cpuCount = countCpuCores();
	public static int galleryPosition = 0;
	public static int storePosition = 1;
	public static boolean introFinished = false;
	public static Product cachedProduct;
	/** Pick preview sizes that frame exactly what is recorded. */
	public final static boolean WYSIWYG_PREVIEW = true;
	
	/**
	 * Gets the number of cores available in this device, 
	 * across all processors. Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
	 * @return The number of cores, or the runtime's available processor count if that fails
	 */
	
	private static final int countCpuCores() {
	    int retVal=0;
	    try {
	        //Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        
	        //Filter to only list the devices we care about
	        class CpuDirFilter implements FileFilter {
			
				@Override
				public boolean accept(File pathname) {
					 // The whole name must match, so "cpu0" or "cpu12" count but "cpufreq" and
					 // "cpuidle" do not.
					 return Pattern.matches("cpu[0-9]+", pathname.getName());
				}
			}
	        File[] files = dir.listFiles(new CpuDirFilter());
	    
	        // listFiles returns null when the directory cannot be listed; the resulting exception
	        // is caught below and the runtime's processor count is used.
	        retVal=files.length;
	    }
	    catch(Exception e){
	       retVal= Runtime.getRuntime().availableProcessors();
	    }
	    return retVal;
	}
	
	public static String getTempVideoPath(Context ctx) {
		// API level 11 and later record to .mp4, older levels to .3gp.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			return Environment.getExternalStorageDirectory().getPath() + "/MovieRideFXtmp.mp4";
		} else {
			return Environment.getExternalStorageDirectory().getPath() + "/MovieRideFXtmp.3gp";
		}
	}
	
	/**
	 * Each call builds a new UserSettings, so the current stored value is read.
	 */
	public static boolean isAltCamMethod(Context ctx) {
		UserSettings us = new UserSettings(ctx);
		return us.isAltCamMethod();
	}
	
	public static boolean isHqVideo(Context ctx) {
		UserSettings us = new UserSettings(ctx);
		return us.isHqVideo();
	}
	
	public static String getVideoProfile(Context ctx) {
		return isHqVideo(ctx) ? "19" : "23";
	}
	
	/**
	 * Precondition: a "feature.ad_free" row must exist, because getProductBySku returns null when
	 * none matches.
	 */
	public static boolean isAdFree(Context ctx) {
		ProductStore productStore = new ProductStore(ctx);
		Product adFreeFeature = productStore.getProductBySku("feature.ad_free");
		return adFreeFeature.getState() == Availability.Purchased;
	}
}
