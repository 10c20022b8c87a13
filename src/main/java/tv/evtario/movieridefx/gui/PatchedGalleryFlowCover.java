/*
 * Subclass of GalleryFlowCover whose constructors only pass their arguments to the superclass and
 * add no behaviour.
 */
package tv.evtario.movieridefx.gui;

import android.content.Context;
import android.util.AttributeSet;

import com.bralavo.pack.gallery.widget.GalleryFlowCover;

/**
 * The store's poster cover flow.
 */
public class PatchedGalleryFlowCover extends GalleryFlowCover {

	/**
	 * The three standard view constructors let it be built in code or inflated from a layout, with
	 * or without a default style.
	 */
	public PatchedGalleryFlowCover(Context context) {
		super(context);
	}

	public PatchedGalleryFlowCover(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PatchedGalleryFlowCover(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
