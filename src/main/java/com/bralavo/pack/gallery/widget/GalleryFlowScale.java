package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Transformation;

import com.bralavo.internal.pack.gallery.AttributeMapCache;
import com.bralavo.internal.pack.gallery.MathUtils;
import com.bralavo.internal.pack.gallery.RatioAttributes;
import com.bralavo.internal.pack.gallery.ReflectiveFlowFrame;
import com.bralavo.internal.pack.gallery.ViewUtils;

/**
 * A {@link GalleryFlowCover} that also scales the items that are off center.
 */
public class GalleryFlowScale extends GalleryFlowCover {

	private float scale;
	private final Matrix scaleMatrix = new Matrix();

	public GalleryFlowScale(Context context) {
		this(context, null);
	}

	public GalleryFlowScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryFlowScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		RatioAttributes at = AttributeMapCache.getInstance(RatioAttributes.class);
		TypedArray a = context.obtainStyledAttributes(attrs, at.getSortedValues(), defStyle, 0);
		// The ratio attribute is passed through setScale, so its absolute value is stored.
		setScale(at.getRatio(a));
		a.recycle();
	}

	@Override
	protected void applyChildTransform(ReflectiveFlowFrame child, Transformation t) {
		super.applyChildTransform(child, t);
		int cx = ViewUtils.getCenterX(child);
		// The value is clamped to −1..1 below. At ±1 the factor equals getScale(); at 0 it is 1.
		// The distance from the centre in item widths, negative on the left.
		float dx = (cx - centerX) / (float) Math.max(1, child.getWidth());

		Matrix m = t.getMatrix();
		float halfWidth = child.getWidth() * 0.5f;
		float internalPivot = child.getReflectionTop();

		dx = MathUtils.clampFloat(dx, -1, 1);
		// Example: scale 0.7 and dx 0.5 give 1 − 0.5·0.3 = 0.85.
		float scaleFactor = 1f - (Math.abs(dx) * (1f - getScale()));

		// One reused matrix avoids allocating per child per frame.
		Matrix scaleMatrix = this.scaleMatrix;
		scaleMatrix.reset();
		scaleMatrix.setScale(scaleFactor, scaleFactor);
		// Scales around the horizontal center and the reflection's top, so that line keeps its
		// place.
		scaleMatrix.preTranslate(-halfWidth, -internalPivot);
		scaleMatrix.postTranslate(halfWidth, internalPivot);

		// postConcat applies the scaling after the superclass's rotation.
		m.postConcat(scaleMatrix);
	}

	/**
	 * Gets the applied scaling value.
	 * @return The scale of the off center items
	 * @see #setScale(float)
	 */
	public float getScale() {
		return scale;
	}

	/**
	 * Sets the amount of scaling the off center items are to undergo.
	 * @param scale The scale value; its absolute value is used
	 * @see #getScale()
	 */
	public void setScale(float scale) {
		// Redraws at once so the new scale shows.
		this.scale = Math.abs(scale);
		invalidate();
	}
}
