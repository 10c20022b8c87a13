/*
 * Adds no behaviour to FlowRotationTransformation: each constructor only passes its arguments up.
 * GalleryFlowTrain builds on it by overriding signOf.
 */
package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bralavo.internal.pack.gallery.FlowRotationTransformation;

/**
 * A flow gallery based on {@link FlowRotationTransformation}.
 */
public class GalleryFlowZoom extends FlowRotationTransformation {

	public GalleryFlowZoom(Context context) {
		super(context);
	}

	public GalleryFlowZoom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryFlowZoom(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


}
