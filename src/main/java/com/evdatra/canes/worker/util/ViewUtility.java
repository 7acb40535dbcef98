/*
 * Scales a bitmap to fit a box while keeping its aspect ratio.
 */
package com.evdatra.canes.worker.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 图片处理
 */
public class ViewUtility {

	/**
	 * 按比例缩放到w×h之内，返回新的图片（调用者随后回收原图）；w或h不大于0时不限该边
	 */
	public static Bitmap decodeBitmap(Bitmap src, int w, int h) {
		float scaleW = w > 0 ? (float) w / src.getWidth() : Float.MAX_VALUE;
		float scaleH = h > 0 ? (float) h / src.getHeight() : Float.MAX_VALUE;
		// The smaller ratio keeps both sides inside the box. Example: 400×200 into 100×100 gives
		// ratios 0.25 and 0.5, so 0.25 and a 100×50 result.
		float scale = Math.min(scaleW, scaleH);
		if (scale == Float.MAX_VALUE) {
			// With neither side limited, both ratios stay MAX_VALUE, and the result is a same-size
			// copy.
			scale = 1f;
		}
		// At least one pixel per side, so a tiny scale still gives a valid bitmap.
		int dw = Math.max(1, Math.round(src.getWidth() * scale));
		int dh = Math.max(1, Math.round(src.getHeight() * scale));
		// Bitmaps without a known config fall back to ARGB_8888.
		Bitmap.Config config = src.getConfig() != null ? src.getConfig() : Bitmap.Config.ARGB_8888;
		Bitmap dst = Bitmap.createBitmap(dw, dh, config);
		Canvas canvas = new Canvas(dst);
		// The filter flag smooths the picture while it is scaled into the destination rectangle.
		canvas.drawBitmap(src, null, new Rect(0, 0, dw, dh), new Paint(Paint.FILTER_BITMAP_FLAG));
		return dst;
	}
}
