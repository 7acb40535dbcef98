package com.evdatra.canes.worker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.evdatra.canes.worker.R;

/**
 * An ImageView drawn as a circle, centre-cropped, with an inner and an outer border ring of
 * border_thickness each when that is above 0.
 */
public class RoundImageView extends ImageView {

	private int mBorderThickness;
	private int mInsideColor;
	private int mOutsideColor;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		// Thickness is in px. The default 0 draws no rings.
		mBorderThickness = a.getDimensionPixelSize(
				R.styleable.roundedimageview_border_thickness, 0);
		mInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, Color.WHITE);
		mOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, Color.WHITE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int w = getWidth(), h = getHeight();
		// Before layout or without a drawable nothing is drawn, not even the rings.
		if (drawable == null || w == 0 || h == 0) {
			return;
		}
		// A drawable that is not a BitmapDrawable is redrawn into a new bitmap on every draw.
		Bitmap bitmap = toBitmap(drawable, w, h);
		float cx = w / 2f, cy = h / 2f;
		// Both rings sit outside the picture. For a 100×80 view with thickness 4: 40 − 8 = 32, and
		// the outer ring ends at 40.
		float radius = Math.min(w, h) / 2f - 2 * Math.max(mBorderThickness, 0);

		// The picture is scaled to cover the circle and centred on it; an image without a bitmap
		// (setImageBitmap(null)) leaves only the borders.
		if (bitmap != null) {
			// The shorter side becomes the diameter, so the circle is covered. A 200×100 bitmap at
			// radius 32 scales by 0.64 to 128×64.
			float scale = 2 * radius / Math.min(bitmap.getWidth(), bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			matrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
			BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setShader(shader);
			canvas.drawCircle(cx, cy, radius, mPaint);
			// Cleared so the rings are stroked in plain colour.
			mPaint.setShader(null);
		}

		if (mBorderThickness > 0) {
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(mBorderThickness);
			mPaint.setColor(mInsideColor);
			// The stroke is centred on the radius. The inner ring spans radius to radius+t, the
			// outer one radius+t to radius+2t.
			canvas.drawCircle(cx, cy, radius + mBorderThickness / 2f, mPaint);
			mPaint.setColor(mOutsideColor);
			canvas.drawCircle(cx, cy, radius + mBorderThickness * 1.5f, mPaint);
		}
	}

	/**
	 * The drawable's bitmap; other drawables are drawn into a new one of their own size (or the
	 * view's, when they have none).
	 */
	private Bitmap toBitmap(Drawable drawable, int w, int h) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int bw = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : w;
		int bh = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : h;
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, bw, bh);
		drawable.draw(canvas);
		return bitmap;
	}
}
