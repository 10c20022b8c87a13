/*
 * Shows the adapter's items in groups: each gallery item is a WallRow that stacks wallHeight cells
 * vertically, and the rows are laid out on the inherited carousel. WallAdapter wraps the caller's
 * adapter, reports the number of rows and fills each row's cells from consecutive items, keeping
 * cell content views in a separate recycle bin. When rows are detached, their cell views go back
 * to that bin. onDown marks the touched cell as pressed, scrolling or lifting clears the look, and
 * a single tap reports the cell to the click listener. With a GalleryUrlImageAdapter, cell views
 * are built through cellImageLoader, and its callbacks forward image events to that adapter.
 */
package com.bralavo.pack.gallery.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;

import com.bralavo.internal.pack.gallery.AttributeMapCache;
import com.bralavo.internal.pack.gallery.GalleryImageLoader;
import com.bralavo.internal.pack.gallery.ImageRequestManager;
import com.bralavo.internal.pack.gallery.SpinnerDelegatingAdapter;
import com.bralavo.internal.pack.gallery.StringPacker;
import com.bralavo.internal.pack.gallery.ThumbnailAttributes;
import com.bralavo.pack.gallery.adapters.GalleryUrlImageAdapter;
import com.bralavo.pack.gallery.interfaces.GalleryFlowInterfaces;

public class GalleryFlowWall extends GalleryFlowCarousel {

	/**
	 * Message of the exception thrown by WallCell.addView when the cell already holds more than
	 * one child.
	 */
	private static final String overflowMessage = StringPacker.decode(new long[] {
		-449359045273914046L, 758868790593718795L, -725442862150460430L, -2309820019851926367L,
		8494152604137012649L, -1376278518461907594L
	});

	/**
	 * Full gap between cells. Half of it becomes the gallery's item spacing, and the whole of it
	 * becomes the top margin of every cell after the first in a WallRow.
	 */
	private int cellSpacing;
	/**
	 * Cell marked by the last onDown, or null. clearPressedCell only removes its pressed look and
	 * leaves the field set, so onSingleTapUp can still report it.
	 */
	private WallCell pressedCell;
	private GalleryFlowInterfaces.Wall.OnCellClickListener cellClickListener;
	/**
	 * Created by the first setAdapter call; later calls only swap its delegate.
	 */
	private WallAdapter wallAdapter;
	/**
	 * Scrap pool for the cell content views, apart from the gallery's recycling of whole rows. It
	 * is created lazily and dropped in onDetachedFromWindow.
	 */
	private RecycleBin cellRecycleBin;
	/**
	 * Buffers reused by findTouchedCell so that a touch allocates nothing.
	 */
	private final Rect hitRect = new Rect();
	private final int[] location = new int[2];
	/**
	 * Nothing in this class sets it to true, so removeDetachedView here passes nothing to the
	 * superclass.
	 */
	private boolean allowRemoveDetached = false;
	/**
	 * Built during field initialisation, which runs before the constructor body.
	 */
	private GalleryImageLoader cellImageLoader = new GalleryImageLoader(createImageCallback());
	/**
	 * Number of adapter items grouped into each WallRow, read from the count attribute.
	 */
	private int wallHeight;
	private int cellBackground;

	public GalleryFlowWall(Context context) {
		this(context, null);
	}

	public GalleryFlowWall(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalleryFlowWall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The superclass constructor has already read the carousel attributes; these three values
		// come from the thumbnail attribute set.
		ThumbnailAttributes at = AttributeMapCache.getInstance(ThumbnailAttributes.class);
		TypedArray a = context.obtainStyledAttributes(attrs, at.getSortedValues(), defStyle, 0);

		wallHeight = at.readCount(a);
		setCellSpacing(at.readBorderWidth(a));
		cellBackground = at.readDrawableId(a);

		a.recycle();
	}

	/**
	 * Compares raw screen coordinates: each visible child's hit rect is moved to the child's
	 * location on screen before the test. The search runs from the last child backwards, so on
	 * overlap the later child wins. Returns the child index, or -1 when no visible child contains
	 * the point.
	 */
	private int findTouchedCell(WallRow wrappedView, final MotionEvent ev) {
		Rect hitRect = this.hitRect;
		int numChildren = wrappedView.getChildCount();
		float eventX = ev.getRawX();
		float eventY = ev.getRawY();
		int[] location = this.location;
		View curView;
		for (int i = numChildren - 1; i >= 0; i--) {
			curView = wrappedView.getChildAt(i);
			if (curView.getVisibility() == View.VISIBLE) {
				curView.getHitRect(hitRect);
				curView.getLocationOnScreen(location);
				// Move the hit rect to screen coordinates
				hitRect.offsetTo(location[0], location[1]);
				if (hitRect.contains((int) eventX, (int) eventY)) {
					return wrappedView.indexOfChild(curView);
				}
			}
		}
		return -1;
	}

	/**
	 * Called from WallAdapter.setDelegate and from getView, which rebuilds the bin after
	 * onDetachedFromWindow has dropped it.
	 */
	private void initRecycleBin(int viewTypeCount) {
		if (cellRecycleBin == null) {
			cellRecycleBin = new WallRecycleBin(viewTypeCount);
		} else {
			cellRecycleBin.setViewTypeCount(viewTypeCount);
		}
		// Points the bin's listener at this view, which implements onMovedToScrapHeap.
		cellRecycleBin.listener = this;
	}

	/**
	 * Each of the three callbacks ignores a null view and forwards only while the current delegate
	 * is a GalleryUrlImageAdapter. It then invalidates, so the cell redraws in its new loading
	 * state.
	 */
	private ImageRequestManager.ViewListener createImageCallback() {
		return new ImageRequestManager.ViewListener() {

			/** {@inheritDoc} */
			@Override
			public void onStart(int index, View view, String url, int size) {
				if (view == null) {
					return;
				}
				WallAdapter a = wallAdapter;
				if (a != null && a.isUrlImageAdapter()) {
					GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) a.getDelegate();
					if (adapter != null) {
						adapter.onWaitingForImage(index, view, url, size);
						invalidate();
					}
				}
			}

			/** {@inheritDoc} */
			@Override
			public void onSuccess(int index, View view, String url, int size, Bitmap bitmap) {
				if (view == null) {
					return;
				}
				WallAdapter a = wallAdapter;
				if (a != null && a.isUrlImageAdapter()) {
					GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) a.getDelegate();
					if (adapter != null) {
						adapter.onImageReady(index, view, url, size, bitmap);
						invalidate();
					}
				}
			}

			/** {@inheritDoc} */
			@Override
			public void onFailure(int index, View view, String url, int size, Exception exception) {
				if (view == null) {
					return;
				}
				WallAdapter a = wallAdapter;
				if (a != null && a.isUrlImageAdapter()) {
					GalleryUrlImageAdapter adapter = (GalleryUrlImageAdapter) a.getDelegate();
					if (adapter != null) {
						adapter.onImageFail(index, view, url, size, exception);
						invalidate();
					}
				}
			}
		};
	}

	/**
	 * Unpresses both the cell frame and its content view.
	 */
	private void clearPressedCell() {
		if (pressedCell != null) {
			pressedCell.setPressed(false);
			View v = pressedCell.getCellView();
			if (v != null) {
				v.setPressed(false);
			}
		}
	}

	/**
	 * Only the constructor calls this. Example: a border width of 10 gives 5 as the gallery
	 * spacing and 10 as the cell margin.
	 */
	private void setCellSpacing(int newCellSpacing) {
		this.cellSpacing = newCellSpacing;
		setSpacing(newCellSpacing / 2);
	}

	@Override
	protected void detachViewsFromParent(int start, int count) {
		// The rows are collected before super detaches them because getChildAt no longer returns
		// them afterwards. Each cell's content view is then taken out of its cell and scrapped, so
		// it can be reused in any row.
		int numChildren = getChildCount();
		if (numChildren == 0 || cellRecycleBin == null) {
			super.detachViewsFromParent(start, count);
			return;
		}

		// Keeps the copy inside the child list. Example: with 5 children, start 3 and count 4 give
		// an end of 5.
		int end = Math.min(numChildren, start + count);
		// Collect children to detach
		pendingDetachViews.clear();
		for (int i = start; i < end; i++) {
			pendingDetachViews.add(getChildAt(i));
		}
		// Detach all
		super.detachViewsFromParent(start, count);

		if (cellRecycleBin != null) {
			// Move the cell views of the detached rows to the scrap heap
			int size = pendingDetachViews.size();
			for (int i = 0; i < size; i++) {
				View v = pendingDetachViews.get(i);
				if (v instanceof WallRow) {
					WallRow wrapper = (WallRow) v;
					int wrapperCellCount = wrapper.cellCount;
					for (int j = 0; j < wrapperCellCount; j++) {
						WallCell cell = wrapper.getCell(j);
						if (cell != null) {
							View cellView = cell.getCellView();
							cell.removeView(cellView);
							cellRecycleBin.addToScrap(cellView);
						}
					}
				}
			}
		}
	}

	public GalleryFlowInterfaces.Wall.OnCellClickListener getOnCellClickListener() {
		return cellClickListener;
	}

	public int getWallHeight() {
		return wallHeight;
	}

	/**
	 * Empties the cell scrap; getView rebuilds the bin on its next call.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (cellRecycleBin != null) {
			cellRecycleBin.clearAll();
			cellRecycleBin = null;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		WallRow wrappedView = null;
		WallCell cell = null;
		GalleryFlowInterfaces.WrapperViewInterface pressedView;
		int cellNum;

		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into a child index.
		int position = pointToPosition((int) e.getX(), (int) e.getY());
		if (position >= 0) {
			View child = getChildAt(position - getFirstVisiblePosition());
			if (child instanceof GalleryFlowInterfaces.WrapperViewInterface) {
				pressedView = (GalleryFlowInterfaces.WrapperViewInterface) child;
				wrappedView = (WallRow) pressedView.getWrappedView();
			} else if (child instanceof WallRow) {
				wrappedView = (WallRow) child;
			}
		}

		if (wrappedView != null) {
			cellNum = findTouchedCell(wrappedView, e);
			if (cellNum >= 0) {
				cell = wrappedView.getCell(cellNum);
				if (cell != null) {
					View v = cell.getCellView();
					if (v != null) {
						v.setPressed(true);
					}
					cell.setPressed(true);
				}
			}
		}
		// Set to null when no cell was hit, so a later tap outside every cell reports no click.
		pressedCell = cell;
		return super.onDown(e);
	}

	/** {@inheritDoc} */
	@Override
	public void onMovedToScrapHeap(View view) {
		// Releases the loader's hold on the view only in URL-image mode.
		if (wallAdapter != null && wallAdapter.isUrlImageAdapter()) {
			cellImageLoader.releaseView(view);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Dragging cancels the pressed look; pressedCell itself stays set.
		clearPressedCell();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		WallCell pc = pressedCell;
		GalleryFlowInterfaces.Wall.OnCellClickListener l = cellClickListener;
		// The click is skipped for an empty cell, whose position clearItem set to -1.
		if (pc != null && l != null) {
			int pos = pc.getItemPosition();
			long id = pc.getItemId();
			if (pos >= 0) {
				l.onCellClick(GalleryFlowWall.this, pc, pos, id);
			}
		}
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only UP and CANCEL clear the pressed look here; every action still reaches the
		// superclass.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				clearPressedCell();
				break;
		}
		return super.onTouchEvent(ev);
	}

	/** {@inheritDoc} */
	@Override
	protected void removeDetachedView(View child, boolean animate) {
		if (allowRemoveDetached) {
			super.removeDetachedView(child, animate);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// The same wrapper is passed to the gallery every time. On later calls
		// WallAdapter.setDelegate also updates the bin's view type count.
		WallAdapter wrapper;
		wrapper = wallAdapter;
		if (wrapper == null) {
			wrapper = new WallAdapter(adapter);
			wallAdapter = wrapper;
		} else {
			wrapper.setDelegate(adapter);
		}
		super.setAdapter(wrapper);
	}

	public void setOnCellClickListener(GalleryFlowInterfaces.Wall.OnCellClickListener cellClickListener) {
		this.cellClickListener = cellClickListener;
	}

	/**
	 * Sets no refresh of its own; getView replaces any recycled row whose cell count differs the
	 * next time that row is bound.
	 */
	public void setWallHeight(int wallHeight) {
		this.wallHeight = wallHeight;
	}

	/**
	 * A frame that holds at most one content view, centred, plus a tag with the position and id of
	 * the item it shows.
	 */
	static class WallCell extends FrameLayout {

		private static final LayoutParams cellParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);

		private final WallCellTag tag;


		public WallCell(Context context, int background) {
			super(context);
			setBackgroundResource(background);
			tag = new WallCellTag();
		}

		/**
		 * Null when the cell is empty.
		 */
		View getCellView() {
			return getChildAt(0);
		}

		void bindItem(int position, long itemId) {
			tag.position = position;
			tag.itemId = itemId;
		}

		/**
		 * Passing null leaves the cell empty, as getView does for slots past the end of the data.
		 */
		void setCellView(View view) {
			if (getChildCount() > 0) {
				removeAllViews();
			}
			if (view != null) {
				addView(view, -1, cellParams);
			}
		}

		/**
		 * Removes the view from its former parent and always adds it with the cell's layout params.
		 *
		 * @see android.view.ViewGroup#addView(android.view.View, int, android.view.ViewGroup.LayoutParams)
		 */
		@Override
		public void addView(View child, int index, ViewGroup.LayoutParams params) {
			// The given params are ignored and cellParams is always used. The child is first
			// removed from its old parent, so a view scrapped from another cell can be added
			// without error.
			if (getChildCount() > 1) {
				throw new IllegalStateException(overflowMessage);
			}
			if (child.getParent() != null) {
				ViewParent parent = child.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(child);
				}
			}
			super.addView(child, index, cellParams);
		}

		/**
		 * -1 and Long.MIN_VALUE mark "no item"; onSingleTapUp checks the position.
		 */
		void clearItem() {
			tag.position = -1;
			tag.itemId = Long.MIN_VALUE;
		}

		int getItemPosition() {
			return tag.position;
		}

		long getItemId() {
			return tag.itemId;
		}

		/** {@inheritDoc} */
		@Override
		public void invalidateDrawable(Drawable d) {
			// For a stateful drawable, such as a pressed background, walks up the parents to the
			// enclosing GalleryFlowWall and invalidates the whole gallery. The walk stops at the
			// first parent that is not a View.
			if (d != null && d.isStateful()) {
				ViewParent parent = getParent();
				while (parent != null) {
					if (parent instanceof GalleryFlowWall) {
						((GalleryFlowWall) parent).invalidate();
						break;
					} else if (parent instanceof View) {
						parent = parent.getParent();
					} else {
						break;
					}
				}
			}
			super.invalidateDrawable(d);
		}

		/**
		 * Container for position and ID of view item provided by an adapter.
		 */
		class WallCellTag {
			int position;
			long itemId;
		}

	}

	/**
	 * A vertical LinearLayout holding cellCount WallCells, all created once in the constructor.
	 */
	static class WallRow extends LinearLayout {

		private static final LayoutParams cellParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);

		private int cellCount;
		private int cellSpacing;
		private int cellBackground;

		public WallRow(Context context, int cellCount, int cellSpacing, int cellBackground) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			int pt = getPaddingTop();
			int pb = getPaddingBottom();
			// Keeps the top and bottom padding but zeroes the left and right padding.
			setPadding(0, pt, 0, pb);
			this.cellCount = cellCount;
			this.cellSpacing = cellSpacing;
			this.cellBackground = cellBackground;
			populateCells();
		}

		/**
		 * Adds the cell views to the row.
		 */
		private void populateCells() {
			int spacing = cellSpacing;
			int count = cellCount;
			for (int i = 0; i < count; i++) {
				WallCell cell = createCell();
				// Each cell gets its own copy, so only cells after the first take the top margin.
				LayoutParams params = new LayoutParams(cellParams);
				// Example: with cellCount 3 and spacing 8, the top margins are 0, 8 and 8.
				params.topMargin = (i > 0) ? spacing : 0;
				addView(cell, params);
			}
		}

		private WallCell createCell() {
			return new WallCell(getContext(), cellBackground);
		}

		public WallCell getCell(int index) {
			return (WallCell) getChildAt(index);
		}
	}

	/**
	 * An inner class, so it reads the current wallHeight. It turns the row range into a range of
	 * item indices. Example: with wallHeight 3, rows 2 to 4 become items 6 to 14.
	 */
	class WallRecycleBin extends RecycleBin {

		WallRecycleBin(int typeCount) {
			super(typeCount);
		}

		@Override
		public void trimOffscreen(int type, int position, int first, int last) {
			super.trimOffscreen(
					type, position,
					wallHeight * first, (last + 1) * wallHeight - 1);
		}

	}

	class WallAdapter extends SpinnerDelegatingAdapter {

		public WallAdapter(SpinnerAdapter adapter) {
			super(adapter);
		}

		@Override
		public void setDelegate(SpinnerAdapter adapter) {
			super.setDelegate(adapter);
			// A null delegate counts as a single view type.
			int viewTypeCount = getDelegate() == null ? 1 : getDelegate().getViewTypeCount();
			initRecycleBin(viewTypeCount);
		}

		@Override
		protected DataSetObserver createObserver() {
			// Forwards data changes to this wrapper's observers. On invalidation it also empties
			// the cell scrap, whose views were built for the old data.
			return new DataSetObserver() {
				/** {@inheritDoc} */
				@Override
				public void onChanged() {
					// Notify all registered observers that the data set has changed.
					notifyDataSetChanged();
				}

				/** {@inheritDoc} */
				@Override
				public void onInvalidated() {
					// Notify all registered observers that the data set is no longer valid.
					notifyDataSetInvalidated();
					if (cellRecycleBin != null) {
						cellRecycleBin.clearAll();
					}
				}
			};
		}

		/**
		 * When true, cell views are built through cellImageLoader rather than directly by the
		 * delegate.
		 */
		boolean isUrlImageAdapter() {
			return getDelegate() instanceof GalleryUrlImageAdapter;
		}

		@Override
		public int getCount() {
			int count = getDelegate() == null ? 0 : getDelegate().getCount();
			int wallHeight = GalleryFlowWall.this.wallHeight;
			// Rounds up. Example: 10 items with wallHeight 3 give ceil(3.33) = 4 rows, and the
			// last row has one item and two empty cells.
			return (int) ((wallHeight > 0) ? Math.ceil((float) count / wallHeight) : count);
		}

		@Override
		public int getItemViewType(int position) {
			// Every row has type 0, matching getViewTypeCount; the types of the cell views are
			// handled by the cell bin instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Fills row position p from items p * wallHeight onward. For each item it takes a
			// scrap of that type from the bin and builds the cell view through the loader or the
			// delegate. It then places the view in the cell, binds the position and id, and stores
			// the view back in the bin. The delegate must not be null here.
			SpinnerAdapter delegate = getDelegate();
			if (cellRecycleBin == null) {
				initRecycleBin(delegate.getViewTypeCount());
			}
			final RecycleBin recycleBin = cellRecycleBin;

			final int wallHeight = GalleryFlowWall.this.wallHeight;
			WallRow row;
			// A row built for another wall height is not reused.
			if (convertView == null || ((WallRow) convertView).cellCount != wallHeight) {
				row = new WallRow(GalleryFlowWall.this.getContext(), wallHeight, cellSpacing, cellBackground);
			} else {
				row = (WallRow) convertView;
			}

			int delegateCount = delegate.getCount();
			// Example: position 2 with wallHeight 3 covers items 6, 7 and 8.
			int indexOffset = position * wallHeight;
			for (int i = 0; i < wallHeight; i++) {
				int index = indexOffset + i;
				WallCell cell = row.getCell(i);
				if (index >= delegateCount) {
					cell.setCellView(null);
					cell.clearItem();
					continue;
				}

				int viewType = delegate.getItemViewType(index);
				View scrap = recycleBin.obtainView(viewType, index);
				View cellView;
				if (isUrlImageAdapter()) {
					GalleryUrlImageAdapter thumbAdapter = (GalleryUrlImageAdapter) getDelegate();
					cellView = cellImageLoader.getViewWithImages(thumbAdapter, index, scrap, null);
				} else {
					cellView = delegate.getView(index, scrap, null);
				}

				cell.setCellView(cellView);
				cell.bindItem(index, delegate.getItemId(index));
				recycleBin.store(cellView, viewType, index);
			}
			return row;
		}

		/**
		 * All rows share a single view type.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
}
