/*
 * Converts reference-unit coordinates to pixels and applies them to views as sizes and top/left
 * margins. Each instance fixes its scale and widescreen choice from the display when it is built.
 * The newest instance also sets the static fields that decodeScaledBitmap reads, so a scaler must
 * exist before that method is called.
 */
package tv.evtario.movieridefx.setup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Lays screens out from a reference design 1280 units wide: 1280x720 on widescreen displays and
 * 1280x960 on 4:3 ones. Every position and size is multiplied by the scale, the display width over
 * 1280, so at scale 1.5 a 35-unit spacing is 52 px.
 */
public class ScreenScaler {

	public static final int REFERENCE_WIDTH = 1280;

	/** Dashboard button places (x, y, w, h) for slots 1 to 3, widescreen then 4:3. */
	private static final int[][] WIDE_SLOTS = { { 57, 595, 110, 113 }, { 195, 595, 110, 113 }, { 1047, 506, 190, 190 } };
	private static final int[][] NARROW_SLOTS = { { 134, 683, 110, 113 }, { 271, 683, 110, 113 }, { 968, 600, 190, 190 } };

	/**
	 * Static and overwritten by every constructor, so the newest scaler decides what
	 * decodeScaledBitmap uses.
	 */
	private static Context appContext;
	private static float lastScale = 1f;

	private final Context context;
	private final float scale;
	private final boolean widescreen;

	public ScreenScaler(Context context) {
		this.context = context;
		// The application context, so the static field keeps no activity alive.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The screens are landscape, so the longer side is the width.
		int width = Math.max(dm.widthPixels, dm.heightPixels);
		int height = Math.min(dm.widthPixels, dm.heightPixels);
		// A 1920x1080 display gives a scale of 1.5; a 1024x768 one gives 0.8.
		scale = width / (float) REFERENCE_WIDTH;
		// Where the shapes split: 1280x800 (1.6) counts as widescreen and 1024x768 (1.333) does
		// not; the height check avoids dividing by zero.
		widescreen = height > 0 && width / (float) height > 1.5f;
		lastScale = scale;
	}

	public boolean isWidescreen() {
		return widescreen;
	}

	public float getScale() {
		return scale;
	}

	private int px(int units) {
		// Rounds to the nearest pixel: 110 units at scale 1.5 become 165 px.
		return Math.round(units * scale);
	}

	/**
	 * A bitmap resource decoded at its own size and resized by the scale of the last scaler built.
	 */
	public static Bitmap decodeScaledBitmap(int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Turning inScaled off stops density scaling, so lastScale is the only resize; at 1.5, a
		// 200x100 bitmap becomes 300x150.
		options.inScaled = false;
		Bitmap bmp = BitmapFactory.decodeResource(appContext.getResources(), resId, options);
		if (bmp == null || lastScale == 1f) {
			return bmp;
		}
		// At least 1 px, because a dimension that rounds to 0 would make createScaledBitmap fail.
		int w = Math.max(1, Math.round(bmp.getWidth() * lastScale));
		int h = Math.max(1, Math.round(bmp.getHeight() * lastScale));
		return Bitmap.createScaledBitmap(bmp, w, h, true);
	}

	private ViewGroup.MarginLayoutParams params(View view) {
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		// Existing margin params are edited in place; otherwise new ones keep the old width and
		// height, or wrap_content when there were none.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			return (ViewGroup.MarginLayoutParams) lp;
		}
		int w = lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
		int h = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
		// A RelativeLayout parent gets its own params type so it accepts them, and they are set on
		// the view at once so later edits land on the same object.
		ViewGroup.MarginLayoutParams created = view.getParent() instanceof RelativeLayout
				? new RelativeLayout.LayoutParams(w, h) : new ViewGroup.MarginLayoutParams(w, h);
		view.setLayoutParams(created);
		return created;
	}

	/** Places a view at (x, y) with size (w, h), all in reference units. */
	public void layoutView(View view, int x, int y, int w, int h) {
		ViewGroup.MarginLayoutParams lp = params(view);
		lp.width = px(w);
		lp.height = px(h);
		lp.leftMargin = px(x);
		lp.topMargin = px(y);
		// Set again after the edits so the view requests a new layout with them.
		view.setLayoutParams(lp);
	}

	public void setViewPosition(View view, int x, int y) {
		ViewGroup.MarginLayoutParams lp = params(view);
		lp.leftMargin = px(x);
		lp.topMargin = px(y);
		view.setLayoutParams(lp);
	}

	public void setViewMargins(View view, int x, int y) {
		setViewPosition(view, x, y);
	}

	public void setViewSize(View view, int w, int h) {
		ViewGroup.MarginLayoutParams lp = params(view);
		lp.width = px(w);
		lp.height = px(h);
		view.setLayoutParams(lp);
	}

	public void setScaledTextSize(TextView view, int size) {
		// Pixel units, so text scales with the layout and not with the user's font-size setting:
		// 24 at scale 1.5 is 36 px.
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale);
	}

	/** Fills an image view (a screen background) with the resource, stretched to the view. */
	public void setImageResource(ImageView view, int resId) {
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setImageResource(resId);
	}

	public void setImageResourceAt(View view, int resId, int x, int y, int w, int h) {
		if (view instanceof ImageView) {
			ImageView iv = (ImageView) view;
			// Background and padding are cleared so the stretched image alone fills the scaled
			// box; other views carry the image as their background.
			iv.setBackground(null);
			iv.setPadding(0, 0, 0, 0);
			setImageResource(iv, resId);
		} else {
			view.setBackgroundResource(resId);
		}
		layoutView(view, x, y, w, h);
	}

	public void setImageBitmapAt(ImageButton button, Bitmap bitmap, int x, int y, int w, int h) {
		button.setBackground(null);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setImageBitmap(bitmap);
		layoutView(button, x, y, w, h);
	}

	/** Shows the pressed image while the button is pressed and the normal one otherwise. */
	public void setPressableImage(ImageButton button, int normalResId, int pressedResId, int x, int y, int w, int h) {
		StateListDrawable states = new StateListDrawable();
		// The pressed state goes first, because a StateListDrawable uses the first matching entry
		// and the empty state set matches every state.
		states.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(pressedResId));
		states.addState(new int[0], context.getResources().getDrawable(normalResId));
		button.setBackground(null);
		button.setPadding(0, 0, 0, 0);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setImageDrawable(states);
		layoutView(button, x, y, w, h);
	}

	/** Puts a pressable button in one of the dashboard's three places: 1 and 2 small, 3 the big one. */
	public void setPresetButtonImage(ImageButton button, int normalResId, int pressedResId, int slot) {
		// Takes slots 1 to 3 only, and any other slot throws ArrayIndexOutOfBoundsException; slot
		// 3 on widescreen at scale 1.5 becomes x 1571, y 759, 285 px square.
		int[] place = (widescreen ? WIDE_SLOTS : NARROW_SLOTS)[slot - 1];
		setPressableImage(button, normalResId, pressedResId, place[0], place[1], place[2], place[3]);
	}

}
