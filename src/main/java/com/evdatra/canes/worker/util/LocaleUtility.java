/*
 * Converts dp to pixels for the current screen density.
 */
package com.evdatra.canes.worker.util;

import android.content.Context;

/**
 * 屏幕单位换算
 */
public class LocaleUtility {

	/**
	 * dp转为px
	 */
	public static int dip2px(Context ctx, float dp) {
		float density = ctx.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest for non-negative values. Example: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dp * density + 0.5f);
	}
}
