/*
 * Adapter that forwards item data and views to a replaceable delegate Adapter and relays the
 * delegate's change and invalidation notices to its own observers through one cached
 * DataSetObserver. The same observer instance is unregistered from the old delegate and registered
 * on each new one.
 */
package com.bralavo.internal.pack.gallery;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

public class DelegatingAdapter<T extends Adapter> extends BaseAdapter {

	private DataSetObserver observer;
	protected T delegate;

	/**
	 * The delegate is registered at once, so it must not be null here; only setDelegate accepts
	 * null.
	 */
	public DelegatingAdapter(T delegate) {
		super();
		this.delegate = delegate;
		this.delegate.registerDataSetObserver(getObserver());
	}

	/** Cached observer to prevent multiple registrations */
	private DataSetObserver getObserver() {
		if (observer == null) {
			observer = createObserver();
		}
		return observer;
	}

	public T getDelegate() {
		return delegate;
	}

	public void setDelegate(T delegate) {
		// Unregisters from the old delegate first so it no longer notifies this adapter. A null
		// delegate clears the adapter: it then has no items.
		this.unregisterObserver();
		this.delegate = delegate;
		if (delegate != null) {
			this.delegate.registerDataSetObserver(getObserver());
		}
	}

	/**
	 * The cached observer is kept, so a later setDelegate registers the same instance again.
	 */
	public void unregisterObserver() {
		if (this.delegate != null && this.observer != null) {
			this.delegate.unregisterDataSetObserver(observer);
		}
	}

	protected DataSetObserver createObserver() {
		return new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}

		};
	}

	@Override
	public int getCount() {
		// getCount alone tolerates a null delegate; the other forwarding methods below call it
		// directly and need one set.
		return delegate == null ? 0 : delegate.getCount();
	}

	@Override
	public Object getItem(int position) {
		return delegate.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return delegate.getItemId(position);
	}

	@Override
	public int getItemViewType(int position) {
		return delegate.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return delegate.getView(position, convertView, parent);
	}

	@Override
	public int getViewTypeCount() {
		return delegate.getViewTypeCount();
	}

}
