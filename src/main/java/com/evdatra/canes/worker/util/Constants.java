package com.evdatra.canes.worker.util;

/**
 * 常量：服务器地址、日志标记、设备与客户端类型、客户版应用
 */
public class Constants {
	/**
	 * 接口地址
	 */
	public final static String DEFAULT_URL = "http://127.0.0.1:18080/canes/";
	/**
	 * 上传图片的地址
	 */
	public final static String PIC_URL = "http://127.0.0.1:18080/canes/pic/";
	/**
	 * 日志标记
	 */
	public final static String DEBUG_INFO = "canes_worker";
	/**
	 * 设备类型：安卓，与版本检查的os一致
	 */
	public final static String DEVICE_TYPE = "2";
	/**
	 * 客户端类型：工人版，与版本检查的app一致
	 */
	public final static String CLIENT_TYPE = "2";
	/**
	 * 客户版应用的包名
	 */
	public final static String CANES_CUSTOMER_PACKAGE_NAME = "com.evdatra.canes.customer";
	/**
	 * 客户版应用的启动界面
	 */
	public final static String CANES_CUSTOMER_CLASS_NAME = "com.evdatra.canes.customer.activity.SplashActivity";
}
