/*
 * Reads the app's version code and version name and tells whether a given package is installed.
 * Each method asks the package manager and turns a missing package into a default result.
 */
package com.evdatra.canes.worker.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * 应用信息：版本号、版本名、是否安装了某应用
 */
public class AppUtil {

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// 0 stands for an unknown version code.
			return 0;
		}
	}

	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// An empty name stands for an unknown version.
			return "";
		}
	}

	public static boolean isPkgInstalled(Context ctx, String packageName) {
		try {
			return ctx.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (NameNotFoundException e) {
			// A missing package is the expected negative answer here, so nothing is logged.
			return false;
		}
	}
}
