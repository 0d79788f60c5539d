/*
 * Converts density-independent sizes to whole pixels, rounding the value scaled by the display's
 * metrics.
 */
package com.torrenor.hk.helper.utils;

import android.content.Context;
import android.util.TypedValue;

public class DP {

	public static int dpToPixel(int dp, Context ctx) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics()));
	}
}
