/*
 * Static helpers for long toasts and for decoding bitmaps from resources or files.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

/**
 * Toasts and bitmap loading shared by the screens.
 */
public class ToastHelper {

	public static void show(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, String message) {
		// Same as show: a long toast.
		show(context, message);
	}

	/**
	 * Null for resource id 0, which marks "no image".
	 */
	public static Bitmap loadBitmap(Context context, int resId) {
		if (resId == 0) {
			return null;
		}
		// Density scaling applies here by default, unlike the inScaled-off decodes elsewhere.
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}

	public static Bitmap loadBitmap(Context context, String path) {
		// BitmapFactory returns null for a missing or unreadable file.
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * A poster file decoded at its own pixel size in ARGB_8888, ready to have an overlay drawn on
	 * it.
	 */
	public static Bitmap loadPoster(Context context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// ARGB_8888 keeps an alpha channel and full colour depth for drawing over the poster.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(path, options);
	}
}
