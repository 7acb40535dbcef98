/*
 * Keeps one location client per Context and starts or stops it on request.
 */
package com.evdatra.canes.worker.util;

import android.content.Context;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 共用的定位客户端
 */
public class BaiduLocationUtil {

	private static BaiduLocationUtil instance;

	public LocationClient mLocationClient;

	private final Context ctx;

	private BaiduLocationUtil(Context ctx) {
		this.ctx = ctx;
		mLocationClient = new LocationClient(ctx);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// 1000 ms between fixes while the client runs.
		option.setScanSpan(1000);
		mLocationClient.setLocOption(option);
	}

	// 每个Application一个（测试中每次都是新的Application）
	public static synchronized BaiduLocationUtil getInstance(Context ctx) {
		// The Context is compared by identity, so callers must pass the same Context object, such
		// as the application context, to keep one client.
		if (instance == null || instance.ctx != ctx) {
			instance = new BaiduLocationUtil(ctx);
		}
		return instance;
	}

	/**
	 * 开启或关闭定位
	 */
	public void setLocationServiceStatus(boolean start) {
		if (start) {
			// Start and stop are checked against isStarted, so repeated calls do nothing.
			if (!mLocationClient.isStarted()) {
				mLocationClient.start();
			}
		} else if (mLocationClient.isStarted()) {
			mLocationClient.stop();
		}
	}
}
