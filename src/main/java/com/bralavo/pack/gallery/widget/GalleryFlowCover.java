package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.bralavo.internal.pack.gallery.FlowRotationTransformation;

/**
 * Displays a horizontal cover flow with the camera placed at z 0.
 *
 * @see #setCameraZ(int)
 */
public class GalleryFlowCover extends FlowRotationTransformation {

	public GalleryFlowCover(Context context) {
		this(context, null);
	}

	public GalleryFlowCover(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryFlowCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Runs after the super constructor, so the camera always starts at z 0, whatever the
		// attributes gave.
		setCameraZ(0);
	}

}
