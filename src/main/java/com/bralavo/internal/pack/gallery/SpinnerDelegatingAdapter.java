/*
 * Extends the delegating adapter to SpinnerAdapter, forwarding drop-down views to the delegate as
 * well as regular item views.
 */
package com.bralavo.internal.pack.gallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

public class SpinnerDelegatingAdapter extends DelegatingAdapter<SpinnerAdapter> {

	public SpinnerDelegatingAdapter(SpinnerAdapter delegate) {
		super(delegate);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getDelegate().getDropDownView(position, convertView, parent);
	}

}
