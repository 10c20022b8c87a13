/*
 * Holder for gallery adapter and view contracts. AdapterLooper wraps a SpinnerAdapter and reports
 * Integer.MAX_VALUE items, mapping each position back to the inner adapter by modulo so the list
 * appears endless. It forwards data-set events and, when the inner adapter supports them, URL
 * image callbacks. WallAdapterLooper changes only the start position, computing it from the count
 * divided by a column count. The remaining interfaces describe the gallery view, a view wrapper
 * and a cell-click listener.
 */
package com.bralavo.pack.gallery.interfaces;

import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

import com.bralavo.pack.gallery.adapters.GalleryUrlImageAdapter;
import com.bralavo.pack.gallery.cache.GalleryUrlImageCache;

public class GalleryFlowInterfaces {

    private GalleryFlowInterfaces() {
    }

    public static class Adapters {

        private Adapters() {
        }

        public static class AdapterLooper extends BaseAdapter implements GalleryUrlImageAdapter {

            private SpinnerAdapter innerAdapter;

            /**
             * Registers an observer on the inner adapter so its change and invalidation events
             * reach this adapter's own observers; the adapter passed in must be non-null.
             */
            public AdapterLooper(SpinnerAdapter adapter) {
                this.innerAdapter = adapter;
                // Delegate DataSetObserver events.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        AdapterLooper.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        AdapterLooper.this.notifyDataSetInvalidated();
                    }
                });
            }

            /**
             * Middle of the virtual range, rounded down to a multiple of the inner count so it
             * maps to inner item 0. For example, 2147483647 / 2 = 1073741823, and with 5 inner
             * items 1073741823 % 5 = 3, giving 1073741820. An empty inner adapter makes the modulo
             * divide by zero.
             */
            public int getCenterPosition() {
                int mid = getCount() / 2;
                return mid - mid % getInnerCount();
            }

            @Override
            public int getCount() {
                return Integer.MAX_VALUE;
            }

            public SpinnerAdapter getInnerAdapter() {
                return innerAdapter;
            }

            public int getInnerCount() {
                return innerAdapter.getCount();
            }

            /**
             * Maps positions into 0..innerCount-1: position 7 with 5 inner items is inner item 2.
             * Throws ArithmeticException when the inner adapter is empty.
             */
            public int getInnerPosition(int position) {
                return position % getInnerCount();
            }

            @Override
            public Object getItem(int position) {
                return innerAdapter.getItem(getInnerPosition(position));
            }

            @Override
            public long getItemId(int position) {
                return innerAdapter.getItemId(getInnerPosition(position));
            }

            @Override
            public int getItemViewType(int position) {
                return innerAdapter.getItemViewType(getInnerPosition(position));
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return innerAdapter.getView(getInnerPosition(position), convertView, parent);
            }

            @Override
            public int getViewTypeCount() {
                return innerAdapter.getViewTypeCount();
            }

            @Override
            public boolean isEmpty() {
                return innerAdapter.isEmpty();
            }

            @Override
            public void downloadUrlImages(int position, View view, GalleryUrlImageAdapter.Request request) {
                if (innerAdapter instanceof GalleryUrlImageAdapter) {
                    ((GalleryUrlImageAdapter) innerAdapter).downloadUrlImages(
                            getInnerPosition(position), view, request);
                }
            }

            @Override
            public void onWaitingForImage(int position, View view, String imageUrl, int flags) {
                if (innerAdapter instanceof GalleryUrlImageAdapter) {
                    ((GalleryUrlImageAdapter) innerAdapter).onWaitingForImage(
                            getInnerPosition(position), view, imageUrl, flags);
                }
            }

            @Override
            public void onImageReady(int position, View view, String imageUrl, int flags, Bitmap image) {
                if (innerAdapter instanceof GalleryUrlImageAdapter) {
                    ((GalleryUrlImageAdapter) innerAdapter).onImageReady(
                            getInnerPosition(position), view, imageUrl, flags, image);
                }
            }

            @Override
            public void onImageFail(int position, View view, String imageUrl, int flags, Exception e) {
                if (innerAdapter instanceof GalleryUrlImageAdapter) {
                    ((GalleryUrlImageAdapter) innerAdapter).onImageFail(
                            getInnerPosition(position), view, imageUrl, flags, e);
                }
            }

        }

        public static class WallAdapterLooper extends AdapterLooper {

            private int columnCount;

            public WallAdapterLooper(SpinnerAdapter adapter, int columnCount) {
                super(adapter);
                this.columnCount = columnCount;
            }

            /**
             * Divides the virtual count by the column count before halving, then rounds down to a
             * multiple of the inner count. With 3 columns, 2147483647 / 3 = 715827882, halved to
             * 357913941, and with 4 inner items 357913941 % 4 = 1, giving 357913940. A column
             * count of zero throws ArithmeticException.
             */
            @Override
            public int getCenterPosition() {
                int mid = (getCount() / columnCount) / 2;
                return mid - mid % getInnerCount();
            }

        }

    }

    public interface GalleryFlowViewInterface {

        public View getSelectedWrappedView();

        public GalleryUrlImageCache getImageCache();

        public void setImageCache(GalleryUrlImageCache imageCache);

        public void setMaxFlingVelocity(float maxFlingVelocity);

        public void setScrollingEnabled(boolean enabled);

    }

    public interface WrapperViewInterface {

        public View getWrappedView();

    }

    public static class Wall {

        private Wall() {
        }

        public interface OnCellClickListener {

            public void onCellClick(AdapterView<?> parent, View view, int position, long id);

        }

    }

}
