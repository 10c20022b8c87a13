package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A variant of the {@link GalleryFlowZoom} gallery that uses the same sign for all items.
 */
public class GalleryFlowTrain extends GalleryFlowZoom {

	public GalleryFlowTrain(Context context) {
		super(context);
	}

	public GalleryFlowTrain(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryFlowTrain(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns 1 for every value, so items on both sides get the same sign.
	 */
	@Override
	protected int signOf(float value) {
		return 1;
	}

}
