/*
 * Gallery that wraps every item of the user's adapter in a ReflectiveFlowFrame, recycles those
 * frames itself and leaves each child's drawing transform to subclasses. setAdapter installs a
 * FlowSpinnerAdapter whose getView takes a frame from the RecycleBin by the delegate's view type
 * and position, fills it with the delegate's view or an image-loading view, and stores it as
 * active. Detaching children moves them to scrap, and the bin's listener releases their image
 * requests. Item listeners and getSelectedWrappedView unwrap frames, and scrolling can be disabled
 * or its fling speed capped.
 */
package com.bralavo.internal.pack.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import com.bralavo.pack.gallery.adapters.GalleryUrlImageAdapter;
import com.bralavo.pack.gallery.cache.GalleryUrlImageCache;
import com.bralavo.pack.gallery.interfaces.GalleryFlowInterfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Base Gallery implementation that produces reflections. It wraps every item
 * view in a ReflectiveFlowFrame and maps all item events to the wrapped views.
 *
 */
public abstract class ReflectionFlowGallery extends Gallery implements
		AbsListView.RecyclerListener, GalleryFlowInterfaces.GalleryFlowViewInterface {

	/**
	 * Recycler class used to manage views belonging to the flow adapter
	 */
	public class RecycleBin {
		/**
		 * Per view type, maps adapter position to the frame currently shown for it.
		 */
		private SparseArray<View>[] activeViews;
		public AbsListView.RecyclerListener listener;
		/**
		 * Per view type, maps position to detached frames; lookups are by exact position, so a
		 * scrap frame is reused only for the same item.
		 */
		private SparseArray<View>[] scrapViews;

		public RecycleBin(int viewTypeCount) {
			super();
			if (viewTypeCount < 1) {
				throw new IllegalArgumentException(
						"Can't have a viewTypeCount < 1");
			}
			setViewTypeCount(viewTypeCount);
		}

		/**
		 * Finds the view among the active arrays and moves it to scrap under the same type and
		 * position. The listener is told whenever the view has no parent, even if it was not found
		 * among the active views.
		 */
		public void addToScrap(View view) {
			if (view == null) {
				return;
			}

			int type = -1;
			int id = -1;

			for (int i = 0, count = activeViews.length; i < count; i++) {
				SparseArray<View> a = activeViews[i]; // types
				int index = a.indexOfValue(view);
				if (index >= 0) {
					type = i;
					id = a.keyAt(index);
					break;
				}
			}
			if (type >= 0 && id >= 0) {
				scrapViews[type].put(id, view);
				activeViews[type].remove(id);
			}
			if (listener != null && view.getParent() == null) {
				listener.onMovedToScrapHeap(view);
			}
		}

		/**
		 * Removes every active and scrap frame from the gallery for good, notifies the listener
		 * for each, and empties all arrays.
		 */
		public void clearAll() {
			moveToScrap(activeViews);
			moveToScrap(scrapViews);
		}

		/**
		 * Returns null when neither array holds this position, in which case the caller builds a
		 * new frame. Trimming runs only when there was no active hit.
		 */
		public View obtainView(int type, int position) {
			View v = activeViews[type].get(position);
			if (v != null) {
				activeViews[type].delete(position);
			} else {
				v = scrapViews[type].get(position);
				if (v != null) {
					scrapViews[type].remove(position);
				}
				trimOffscreen(type, position, getFirstVisiblePosition(),
						getLastVisiblePosition());
			}
			return v;
		}

		/**
		 * Changing the type count discards all existing frames, since their arrays are rebuilt by
		 * type.
		 */
		public void setViewTypeCount(int viewTypeCount) {
			if (activeViews != null || scrapViews != null) {
				// Something changed, reset everything to scrap
				clearAll();
			}
			// noinspection unchecked
			@SuppressWarnings("unchecked")
			SparseArray<View>[] views = new SparseArray[viewTypeCount];
			@SuppressWarnings("unchecked")
			SparseArray<View>[] scraps = new SparseArray[viewTypeCount];
			for (int i = 0; i < viewTypeCount; i++) {
				views[i] = new SparseArray<View>();
				scraps[i] = new SparseArray<View>();
			}
			activeViews = views;
			scrapViews = scraps;
		}

		// move active views far outside the visible range to scrap
		public void trimOffscreen(int type, int position, int first, int last) {
			SparseArray<View> a = activeViews[type];
			// Backwards, because addToScrap removes the entry from this array.
			for (int i = a.size() - 1; i >= 0; i--) {
				int pos = a.keyAt(i);
				boolean remove = false;
				if (position > last) {
					if (pos < first - 1) {
						remove = true;
					}
				} else if (position < first) {
					if (pos > last + 1) {
						remove = true;
					}
				}
				if (remove) {
					addToScrap(a.valueAt(i));
				}
			}
		}

		/**
		 * Overwrites any frame already stored for this type and position.
		 */
		public void store(View view, int type, int position) {
			activeViews[type].put(position, view);
		}

		/**
		 * Detached views are removed from the gallery rather than kept for reuse.
		 */
		private void moveToScrap(final SparseArray<View>[] views) {
			if (views == null || views.length == 0) {
				return;
			}
			for (SparseArray<View> viewsOfType : views) {
				for (int j = 0, size = viewsOfType.size(); j < size; j++) {
					View v = viewsOfType.valueAt(j);
					if (v != null) {
						// Goes through removeDetachedViewNow because the removeDetachedView
						// override ignores other calls.
						removeDetachedViewNow(v, true);
						if (listener != null) {
							listener.onMovedToScrapHeap(v);
						}
					}
				}
				viewsOfType.clear();
			}
		}

	}

	/**
	 * Flow Spinner adapter wraps app's adapter, handling the recycling of views and the reflections created around those views
	 */
	class FlowSpinnerAdapter extends SpinnerDelegatingAdapter {

		public FlowSpinnerAdapter(SpinnerAdapter adapter) {
			super(adapter);
		}

		@Override
		public void setDelegate(SpinnerAdapter base) {
			super.setDelegate(base);
			final SpinnerAdapter a = getDelegate();
			// A null delegate counts as one view type. Rebuilding the bin drops frames built for
			// the previous delegate.
			initRecycleBin(a == null ? 1 : a.getViewTypeCount());
		}

		@Override
		protected DataSetObserver createObserver() {
			return new DataSetObserver() {

				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					// Clearing the bin keeps frames built from invalidated data from being reused.
					notifyDataSetInvalidated();
					if (recycleBin != null) {
						recycleBin.clearAll();
					}
				}

			};
		}

		boolean isUrlImageAdapter() {
			return getDelegate() instanceof GalleryUrlImageAdapter;
		}

		/**
		 * The framework does not recycle these frames itself, as their type is ignored.
		 * The delegate's own types drive this class's RecycleBin instead.
		 */
		@Override
		public int getItemViewType(int position) {
			return IGNORE_ITEM_VIEW_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The delegate's own type, not this adapter's, picks the RecycleBin array.
			final int type = getDelegate().getItemViewType(position);
			View v = convertView;
			ReflectiveFlowFrame frame;
			if (v == null) {
				// The bin is created lazily here because onDetachedFromWindow sets it to null.
				if (recycleBin == null) {
					initRecycleBin(getDelegate().getViewTypeCount());
				}
				v = recycleBin.obtainView(type, position);
			}
			if (v == null) {
				// New frames copy the reflection settings current at creation; later setter calls
				// do not reach existing frames.
				frame = new ReflectiveFlowFrame(getContext());
				frame.setReflected(reflected);
				frame.setReflectionStrength(reflectionStrength);
				frame.setReflectionHeightFactor(reflectionHeightFactor);
				frame.setFloorGap(floorGap);
			} else {
				frame = (ReflectiveFlowFrame) v;
			}
			// The frame's current child is passed as the delegate's convertView, so the delegate
			// can reuse it.
			final View previous = frame.getChildAt(0);
			// URL image adapters go through the image loader, whose load listener reports start,
			// success and failure back to the adapter.
			final View view = isUrlImageAdapter() ? imageLoader.getViewWithImages(
					(GalleryUrlImageAdapter) getDelegate(), position,
					previous, null) : getDelegate().getView(position,
					previous, null);
			ViewUtils.swapView(frame, previous, view);
			// Stored as active under the delegate's type and position so a later getView for the
			// same item can find it.
			recycleBin.store(frame, type, position);
			return frame;
		}

		@Override
		public int getViewTypeCount() {
			// One type, matching IGNORE_ITEM_VIEW_TYPE above.
			return 1;
		}

	}

	/**
	 * Loading listener for the ImageRequestManager
	 */
	private ImageRequestManager.ViewListener createLoadListener() {
		// Each callback acts only when the view is set and the delegate is a URL image adapter,
		// forwards to that adapter and then redraws the gallery.
		return new ImageRequestManager.ViewListener() {

			@Override
			public void onStart(int position, View view, String url, int size) {
				if (view != null && flowAdapter != null
						&& flowAdapter.isUrlImageAdapter()) {
					final GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) flowAdapter
							.getDelegate();
					if (adapter != null) {
						adapter.onWaitingForImage(position, view, url, size);
						invalidate();
					}
				}
			}

			@Override
			public void onSuccess(int position, View view, String url,
					int size, Bitmap bitmap) {
				if (view != null && flowAdapter != null
						&& flowAdapter.isUrlImageAdapter()) {
					final GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) flowAdapter
							.getDelegate();
					if (adapter != null) {
						adapter.onImageReady(position, view, url, size, bitmap);
						invalidate();
					}
				}
			}

			@Override
			public void onFailure(int position, View view, String url,
					int size, Exception e) {
				if (view != null && flowAdapter != null
						&& flowAdapter.isUrlImageAdapter()) {
					final GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) flowAdapter
							.getDelegate();
					if (adapter != null) {
						adapter.onImageFail(position, view, url, size, e);
						invalidate();
					}
				}
			}

		};
	}

	/**
	 * Null until getView or a delegate change creates it, and reset to null on detach.
	 */
	private RecycleBin recycleBin;

	private boolean reflected;
	/**
	 * Kept within 0 to 1 by its setter.
	 */
	private float reflectionStrength;
	/**
	 * Kept within 0 to 1 by its setter.
	 */
	private float reflectionHeightFactor;

	private int floorGap;

	/**
	 * Read from attributes and exposed by getters; this class does not use it itself.
	 */
	private int effectType;
	private float effectStrength;

	/** Gallery Item click listener */
	private OnItemClickListener onItemClickListener;

	/** Gallery Item selection listener */
	private OnItemSelectedListener onItemSelectedListener;
	/** Gallery Item long click listener */
	private OnItemLongClickListener onItemLongClickListener;

	/** True if scrolling is not allowed */
	private boolean scrollingDisabled;

	/** Adapter wrapper */
	private FlowSpinnerAdapter flowAdapter;

	/** Camera used for transforming the views in the gallery */
	protected Camera camera = new Camera();

	/** The center x coordinate for the gallery */
	protected int centerX;

	/** Action executed before every draw pass */
	private final Action requestQueue = GalleryLibrary.getModule();

	/** Image loader that reports to the load listener */
	private final GalleryImageLoader imageLoader;

	/** Flag that enables view detachment from parent */
	private boolean removingDetached = false;

	/** Views being detached, collected to be moved to scrap */
	protected final List<View> pendingDetachViews = new ArrayList<View>();

	/** Max fling velocity */
	private float maxFlingVelocity;

	public ReflectionFlowGallery(Context context) {
		this(context, null);
	}

	public ReflectionFlowGallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	/**
	 * Static transformations make the framework call getChildStaticTransformation for each child.
	 * The image loader is built before readAttributes, and a max fling velocity of 0 leaves flings
	 * unclamped.
	 */
	public ReflectionFlowGallery(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
		maxFlingVelocity = 0f;
		imageLoader = new GalleryImageLoader(createLoadListener());
		readAttributes(context, attrs, defStyle);
	}

	/**
	 * Receives a cleared, matrix-type transformation for each child on every draw.
	 */
	protected abstract void applyChildTransform(ReflectiveFlowFrame child,
			Transformation t);

	@Override
	protected void detachViewFromParent(View child) {
		super.detachViewFromParent(child);
		if (recycleBin != null) {
			recycleBin.addToScrap(child);
		}
	}

	/**
	 * Children are captured before super detaches them because they can't be fetched by index
	 * afterwards. Example: four children, start 2, count 3 give end 4, so children 2 and 3 go to
	 * scrap.
	 */
	@Override
	protected void detachViewsFromParent(int start, int count) {
		if (getChildCount() == 0 || recycleBin == null) {
			super.detachViewsFromParent(start, count);
			return;
		}

		final int childCount = getChildCount();
		final int end = Math.min(childCount, start + count);

		pendingDetachViews.clear();

		for (int i = start; i < end; i++) {
			pendingDetachViews.add(getChildAt(i));
		}

		super.detachViewsFromParent(start, count);

		if (recycleBin != null) {
			for (int i = 0, size = pendingDetachViews.size(); i < size; i++) {
				recycleBin.addToScrap(pendingDetachViews.get(i));
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Runs the module's queued action before every draw pass.
		requestQueue.execute();
		super.dispatchDraw(canvas);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		// Returns the caller's adapter, not the wrapper given to super.
		return flowAdapter != null ? flowAdapter.getDelegate() : super
				.getAdapter();
	}

	@Override
	public View getChildAt(int index) {
		// Out-of-range indexes yield null.
		return index < 0 || index >= getChildCount() ? null : super
				.getChildAt(index);
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int index) {
		// With no selected child, children draw in index order.
		int selectedPos = indexOfChild(getSelectedView());
		if (selectedPos < 0) {
			return index;
		}

		final int lastIndex = childCount - 1;
		// Draws the selected child last and children after it in reverse. Example: five children,
		// selected index 2: index 2 maps to 4, 3 to 3, 4 to 2; indexes 0 and 1 are left to super.
		if (index >= selectedPos) {
			return lastIndex - (index - selectedPos);
		}
		return super.getChildDrawingOrder(childCount, index);
	}

	// get the static transformation for the child
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// Assumes every child is a ReflectiveFlowFrame, as getView produces.
		ReflectiveFlowFrame frame = (ReflectiveFlowFrame) child;
		applyChildTransform(frame, t);
		return true;
	}

	public float getEffectStrength() {
		return effectStrength;
	}

	public int getEffectType() {
		return effectType;
	}

	public int getFloorGap() {
		return floorGap;
	}

	@Override
	public GalleryUrlImageCache getImageCache() {
		return imageLoader.getLoader().getCache();
	}

	public float getReflectionHeightFactor() {
		return reflectionHeightFactor;
	}

	public float getReflectionStrength() {
		return reflectionStrength;
	}

	@Override
	public View getSelectedWrappedView() {
		// Returns the frame's wrapped view so callers see their own view; other views are returned
		// as they are.
		View view = getSelectedView();
		if (view instanceof GalleryFlowInterfaces.WrapperViewInterface) {
			return ((GalleryFlowInterfaces.WrapperViewInterface) view).getWrappedView();
		}
		return view;
	}

	public boolean isReflected() {
		return reflected;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The bin is dropped here and rebuilt lazily by the next getView.
		if (recycleBin != null) {
			recycleBin.clearAll();
			recycleBin = null;
		}
		if (flowAdapter != null) {
			flowAdapter.unregisterObserver();
		}
		if (imageLoader != null) {
			imageLoader.clear();
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// With scrolling disabled, a touch that does not land on the selected item is refused;
		// otherwise super handles it.
		return scrollingDisabled && pointToPosition((int) e.getX(),
				(int) e.getY()) != getSelectedItemPosition() ? false : super
				.onDown(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Disabled scrolling consumes the fling without moving.
		if (scrollingDisabled) {
			return true;
		}
		// limit velocity
		if (maxFlingVelocity > 0) {
			// Only horizontal velocity is clamped. Example: max 2000 turns -3500 into -2000.
			velocityX = MathUtils.clampFloat(velocityX, -maxFlingVelocity,
					maxFlingVelocity);
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		// Only URL image adapters have image requests to release.
		if (flowAdapter == null || !flowAdapter.isUrlImageAdapter()) {
			return;
		}
		if (view instanceof ReflectiveFlowFrame) {
			// The image loader tracks the wrapped view, not the frame.
			view = ((ReflectiveFlowFrame) view).getChildAt(0);
		}
		imageLoader.releaseView(view);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		if (scrollingDisabled) {
			return true;
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Computed from the current width and padding before super sees the new size.
		centerX = getCenterOfGalleryFlow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void removeDetachedView(View child, boolean animate) {
		// Calls from anywhere but removeDetachedViewNow, including the framework's, do nothing, so
		// detached frames stay with the RecycleBin.
		if (!removingDetached) {
			return;
		}
		super.removeDetachedView(child, animate);
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The wrapper is built once and reused; its constructor registers on the adapter, so the
		// first call needs a non-null adapter.
		if (flowAdapter == null) {
			flowAdapter = new FlowSpinnerAdapter(adapter);
		} else {
			flowAdapter.setDelegate(adapter);
		}
		super.setAdapter(flowAdapter);
	}

	public void setEffectStrength(float effectStrength) {
		this.effectStrength = effectStrength;
	}

	public void setEffectType(int effectType) {
		this.effectType = effectType;
	}

	public void setFloorGap(int floorGap) {
		this.floorGap = floorGap;
	}

	@Override
	public void setImageCache(GalleryUrlImageCache cache) {
		imageLoader.getLoader().setCache(cache);
	}

	@Override
	public void setMaxFlingVelocity(float maxFlingVelocity) {
		this.maxFlingVelocity = maxFlingVelocity;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
		// The caller's listener gets the wrapped view instead of the frame; a null listener clears
		// the wrapper too.
		super.setOnItemClickListener(listener != null ? new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view instanceof GalleryFlowInterfaces.WrapperViewInterface) {
					view = ((GalleryFlowInterfaces.WrapperViewInterface) view).getWrappedView();
				}
				onItemClickListener
						.onItemClick(parent, view, position, id);
			}

		} : null);
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		onItemLongClickListener = listener;
		// Unwraps frames like the click listener does.
		super.setOnItemLongClickListener(listener != null ? new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (view instanceof GalleryFlowInterfaces.WrapperViewInterface) {
					view = ((GalleryFlowInterfaces.WrapperViewInterface) view).getWrappedView();
				}
				return onItemLongClickListener
						.onItemLongClick(parent, view, position, id);
			}

		} : null);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
		// Unwraps frames like the click listener does; nothing-selected events pass straight
		// through.
		super.setOnItemSelectedListener(listener != null ? new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (view instanceof GalleryFlowInterfaces.WrapperViewInterface) {
					view = ((GalleryFlowInterfaces.WrapperViewInterface) view).getWrappedView();
				}
				onItemSelectedListener
						.onItemSelected(parent, view, position, id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				onItemSelectedListener.onNothingSelected(parent);
			}

		} : null);
	}

	public void setReflected(boolean reflected) {
		this.reflected = reflected;
	}

	public void setReflectionHeightFactor(float reflectionHeightFactor) {
		// Example: 1.5 is stored as 1.
		this.reflectionHeightFactor = MathUtils.clampFloat(
				reflectionHeightFactor, 0f, 1f);
	}

	public void setReflectionStrength(float reflectionStrength) {
		this.reflectionStrength = MathUtils
				.clampFloat(reflectionStrength, 0f, 1f);
	}

	@Override
	public void setScrollingEnabled(boolean enable) {
		scrollingDisabled = !enable;
	}

	/** Attribute reader */
	public void readAttributes(final Context context, AttributeSet attrs,
			int defStyle) {
		final ListAttributes values = AttributeMapCache
				.getInstance(ListAttributes.class);
		TypedArray a = context.obtainStyledAttributes(attrs,
				values.getAttributeIds(), defStyle, 0);

		setEffectType(values.readEffectType(a));
		setEffectStrength(values.readEffectStrength(a));
		setReflected(values.readReflected(a));
		setFloorGap(values.readFloorGap(a));
		setReflectionStrength(values.readReflectionStrength(a));
		setReflectionHeightFactor(values.readReflectionHeightFactor(a));

		a.recycle();
	}

	/**
	 * Find the center of the gallery
	 * 
	 * @return the center x coordinate for the gallery
	 */
	private int getCenterOfGalleryFlow() {
		// Horizontal middle of the area inside the padding. Example: width 500, left padding 20,
		// right padding 40 give 440 / 2 + 20 = 240.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2
				+ getPaddingLeft();
	}

	/**
	 * Initialize the recycle bin
	 * 
	 * @param typeCount
	 *            the number of types of views
	 */
	private void initRecycleBin(int typeCount) {
		if (recycleBin == null) {
			recycleBin = new RecycleBin(typeCount);
		} else {
			recycleBin.setViewTypeCount(typeCount);
		}
		// The gallery becomes the listener each time, so onMovedToScrapHeap sees every frame the
		// bin scraps.
		recycleBin.listener = this;
	}

	/**
	 * Remove a detached view, bypassing the guard in removeDetachedView
	 * 
	 * @param view
	 *            the view to be removed
	 * @param animate
	 *            true if view should animate its removal form the parent
	 */
	private void removeDetachedViewNow(View view, boolean animate) {
		// The flag lets the removeDetachedView override pass this one call to super.
		removingDetached = true;
		removeDetachedView(view, animate);
		removingDetached = false;
	}

}
