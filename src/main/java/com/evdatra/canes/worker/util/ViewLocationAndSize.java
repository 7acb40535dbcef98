/*
 * Gives a view's width, measuring it first when it has not been laid out yet.
 */
package com.evdatra.canes.worker.util;

import android.view.View;

/**
 * 控件的尺寸，尚未布局时先测量
 */
public class ViewLocationAndSize {

	private View view;

	public ViewLocationAndSize(View view) {
		this.view = view;
	}

	public int getWidth() {
		if (view.getWidth() > 0) {
			return view.getWidth();
		}
		// UNSPECIFIED lets the view report the width it wants, with no parent limit. measure
		// overwrites the view's earlier measured size.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(spec, spec);
		return view.getMeasuredWidth();
	}
}
