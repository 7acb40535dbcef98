// Stand-in for the Baidu map SDK's MapView: draws a plain grid map around the centre, the centre pin
// and the device's marked position; a drag pans the centre.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

public class MapView extends View {

	private static final float GRID = 128;

	private final BaiduMap map = new BaiduMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean zoomControls = true;
	private float lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showZoomControls(boolean show) {
		zoomControls = show;
		invalidate();
	}

	public BaiduMap getMap() {
		return map;
	}

	/**
	 * Unlike the Baidu SDK, which releases the map here, this stub only drops the status listener.
	 */
	public void onDestroy() {
		map.setOnMapStatusChangeListener(null);
	}

	// Degrees of longitude per pixel (256-pixel world at zoom 0); a degree of latitude is 1/cos(lat)
	// times longer on screen.
	private double degreesPerPixel() {
		return 360 / (256 * Math.pow(2, map.getMapStatus().zoom));
	}

	/**
	 * Only drags are handled, all as pans; unlike the Baidu SDK, a pinch does not zoom.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			map.startChange();
			break;
		case MotionEvent.ACTION_MOVE:
			MapStatus s = map.getMapStatus();
			double d = degreesPerPixel();
			LatLng t = s.target;
			map.change(new MapStatus(new LatLng(t.latitude + (event.getY() - lastY) * d * Math.cos(Math.toRadians(t.latitude)),
					t.longitude - (event.getX() - lastX) * d), s.zoom));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			map.finishChange();
			break;
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}

	private static float gridStart(double offset) {
		return (float) ((offset % GRID + GRID) % GRID);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		LatLng t = map.getMapStatus().target;
		double d = degreesPerPixel(), cos = Math.cos(Math.toRadians(t.latitude));
		canvas.drawColor(Color.rgb(0xF1, 0xEE, 0xE6));
		paint.setColor(Color.rgb(0xD6, 0xD0, 0xC4));
		paint.setStrokeWidth(2);
		// Grid lines sit on fixed meridians and parallels, so they move as the centre moves.
		for (float x = gridStart(w / 2 - t.longitude / d); x < w; x += GRID)
			canvas.drawLine(x, 0, x, h, paint);
		for (float y = gridStart(h / 2 + t.latitude / (d * cos)); y < h; y += GRID)
			canvas.drawLine(0, y, w, y, paint);
		MyLocationData me = map.myLocation;
		if (map.myLocationEnabled && me != null) {
			float x = (float) (w / 2 + (me.longitude - t.longitude) / d);
			float y = (float) (h / 2 - (me.latitude - t.latitude) / (d * cos));
			paint.setColor(0x332E7DFF);
			canvas.drawCircle(x, y, (float) (me.accuracy / (d * 111320 * cos)), paint);
			paint.setColor(0xFF2E7DFF);
			canvas.drawCircle(x, y, 10, paint);
			double a = Math.toRadians(me.direction);
			canvas.drawLine(x, y, x + (float) (24 * Math.sin(a)), y - (float) (24 * Math.cos(a)), paint);
		}
		paint.setColor(Color.RED);
		canvas.drawCircle(w / 2f, h / 2f - 16, 12, paint);
		canvas.drawLine(w / 2f, h / 2f - 16, w / 2f, h / 2f, paint);
		// The + and - are only drawn here; unlike the SDK's zoom buttons, tapping them does not
		// change the zoom.
		if (zoomControls) {
			paint.setColor(Color.DKGRAY);
			paint.setTextSize(40);
			canvas.drawText("+", w - 48, h - 96, paint);
			canvas.drawText("-", w - 44, h - 32, paint);
		}
	}
}
