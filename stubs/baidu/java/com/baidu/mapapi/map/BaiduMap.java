// Stand-in for the Baidu map SDK's BaiduMap: the state of a MapView (centre, zoom, the device's marked
// position) and its status listener, told start, change and finish of every move.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView view;
	private MapStatus status = new MapStatus(new LatLng(39.9042, 116.4074), 12);
	private OnMapStatusChangeListener listener;
	boolean myLocationEnabled;
	MyLocationData myLocation;

	BaiduMap(MapView view) {
		this.view = view;
	}

	// The stand-in draws one kind of map and no heat map.
	public void setMapType(int type) {
	}

	public void setBaiduHeatMapEnabled(boolean enabled) {
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		this.listener = listener;
	}

	public void setMapStatus(MapStatusUpdate update) {
		startChange();
		change(update.applyTo(status));
		finishChange();
	}

	// No animation frames: the map jumps, with the same listener calls as setMapStatus.
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	public void setMyLocationData(MyLocationData data) {
		myLocation = data;
		view.invalidate();
	}

	void startChange() {
		if (listener != null)
			listener.onMapStatusChangeStart(status);
	}

	void change(MapStatus next) {
		status = next;
		view.invalidate();
		if (listener != null)
			listener.onMapStatusChange(status);
	}

	void finishChange() {
		if (listener != null)
			listener.onMapStatusChangeFinish(status);
	}
}
