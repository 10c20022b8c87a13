package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.animation.Transformation;

import com.bralavo.internal.pack.gallery.AttributeMapCache;
import com.bralavo.internal.pack.gallery.MathUtils;
import com.bralavo.internal.pack.gallery.ReflectionFlowGallery;
import com.bralavo.internal.pack.gallery.ReflectiveFlowFrame;
import com.bralavo.internal.pack.gallery.CarouselAttributes;
import com.bralavo.internal.pack.gallery.ViewUtils;

/**
 * Displays the items on a carousel that is rotated around the vertical axis.
 * <p>
 * <i>Edge Angle</i>: the angle of the carousel at the edges of the view, in degrees.
 * <p>
 * <i>View Point</i>: whether the carousel is seen from the inside ({@link #VIEW_POINT_INSIDE})
 * or from the outside ({@link #VIEW_POINT_OUTSIDE}).
 */
public class GalleryFlowCarousel extends ReflectionFlowGallery {

	/** View point: viewing a carousel from the inside. */
	static public final int VIEW_POINT_INSIDE = 0;
	/** View point: viewing a carousel from the outside. */
	static public final int VIEW_POINT_OUTSIDE = 1;
	
	private int edgeAngle;
	private int viewPoint;
	private float radius;
	private float depthScale;

	public GalleryFlowCarousel(Context context) {
		this(context, null);
	}

	public GalleryFlowCarousel(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public GalleryFlowCarousel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Fits the view's width to a chord of the carousel whose ends sit edgeAngle from the center:
	 * radius = width / (2·sin(edgeAngle)). For example, width 600 and 30° give radius 600 and
	 * depthScale 600·(1 − cos 30°) ≈ 80.4, the depth reached at that angle.
	 */
	private void updateGeometry() {
		double angle = Math.toRadians(edgeAngle);
		radius = (float) Math.abs((getWidth() / (2.0 * Math.sin(angle))));
		depthScale = (float) (radius * (1.0 - Math.cos(angle)));
	}

	@Override
	public void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		super.readAttributes(context, attrs, defStyle);

		CarouselAttributes at = AttributeMapCache.getInstance(CarouselAttributes.class);
		// Both values go through the setters, so the same clamping applies.
		TypedArray a = context.obtainStyledAttributes(attrs, at.getSortedValues(), defStyle, 0);
		setEdgeAngle(at.readEdgeAngle(a));
		setViewPoint(at.readViewPoint(a));
		a.recycle();
	}

	protected void applyChildTransform(ReflectiveFlowFrame child, Transformation t) {
		int dx = ViewUtils.getCenterX(child) - centerX;
		Matrix matrix = t.getMatrix();

		int height = child.getHeight();
		int width = child.getWidth();

		// Calculate the distance, angle, retraction, etc..
		float z, x, theta, halfWidth, halfHeight;
		int sign = (viewPoint == VIEW_POINT_OUTSIDE) ? 1 : -1;
		// Treats the horizontal offset as arc length, so theta is in radians: dx = radius gives 1
		// rad.
		theta = dx / radius;
		x = (float) Math.sin(theta);
		// Depth is 0 at the center and grows with |theta|. The sign pushes items one way for
		// outside and the other for inside.
		z = radius * sign * (1 - (float) Math.cos(theta));
		// Side shift proportional to depth, so the center item (z = 0) is never shifted.
		x = z * 0.25f * x;

		theta = (float) sign * (float) Math.toDegrees(theta);
		halfWidth = width * 0.5f;
		halfHeight = height * 0.5f;

		// save/restore keeps each child's translations and rotation from piling up on the shared
		// camera.
		camera.save();

		camera.translate(0, 0, z);
		camera.rotateY(theta);
		camera.translate(-x, 0, 0);

		// copy camera contents to matrix
		camera.getMatrix(matrix);
		camera.restore();

		// Rotate around the center of the child
		matrix.preTranslate(-halfWidth, -halfHeight);
		matrix.postTranslate(halfWidth, halfHeight);

		// Roughly 0 at the center and near 1 toward the edges; its absolute value is clamped to
		// 0..1 below.
		float reflectionStrength = z / depthScale;
		int effectType = getEffectType();
		// Set even when it is 0, so a recycled child drops a previous effect.
		child.setEffectType(effectType);
		if (effectType != 0) {
			float strength = getEffectStrength();
			float reflectionAlpha = Math.abs(reflectionStrength);
			reflectionAlpha = MathUtils.clampFloat(reflectionAlpha, 0, 1);
			child.setEffectStrength(strength * reflectionAlpha);
		}
	}

	/**
	 * Gets the edge angle value (in degrees).
	 * @return The edge angle, between 1 and 60
	 */
	public int getEdgeAngle() {
		return edgeAngle;
	}

	/**
	 * Gets the view point (inside or outside).
	 * @return Either {@link #VIEW_POINT_INSIDE} or {@link #VIEW_POINT_OUTSIDE}
	 */
	public int getViewPoint() {
		return viewPoint;
	}

	/** {@inheritDoc} */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Radius and depthScale depend on getWidth(), so they are recomputed after every layout,
		// before children are transformed.
		updateGeometry();
	}

	/**
	 * Sets the edge angle of the carousel, in degrees.
	 * <p>
	 * The absolute value is used and constrained to 1..60 degrees; the carousel's geometry is
	 * recomputed at once.
	 * @param edgeAngle The edge angle in degrees.
	 */
	public void setEdgeAngle(int edgeAngle) {
		// Negative angles are mirrored, and the result is held to 1..60 degrees: at 0 the radius
		// would be infinite.
		this.edgeAngle = MathUtils.clampInt(Math.abs(edgeAngle), 1, 60);
		updateGeometry();
		invalidate();
	}

	/**
	 * Sets the view point for the carousel.
	 * @param viewPoint Either inside or outside: {@link #VIEW_POINT_INSIDE} or {@link #VIEW_POINT_OUTSIDE}.
	 */
	public void setViewPoint(int viewPoint) {
		// Not validated; any value other than VIEW_POINT_OUTSIDE bends the carousel the inside
		// way.
		this.viewPoint = viewPoint;
	}

}
