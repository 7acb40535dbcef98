/*
 * Shows the splash layout, sets up the image loader, the map SDK and the push manager, then after
 * three seconds opens FirstFrameActivity and closes itself. The timer that does this is cancelled
 * when the activity is destroyed. The two guide methods keep a version code and a done flag in a
 * private preferences file: setGuideInfor writes them, and isNeedGuide compares them with the
 * installed version.
 */
package com.evdatra.canes.worker.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.baidu.mapapi.SDKInitializer;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.util.AppUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends BaseActivity {
	/**
	 * Preference file name and keys under which setGuideInfor stores the guide state and
	 * isNeedGuide reads it.
	 */
	public static final String GUIDE_FILE_KEY = "GuideFile";
	public static final String GUIDE_VERSION_KEY = "GuideVersion";
	public static final String GUIDE_STATUS_KEY = "GuideStatus";

	/**
	 * Opens the tabs; cancelled in onDestroy, so a splash that is gone opens nothing and leaves no
	 * thread behind.
	 */
	private Timer timer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_splash);

		// Create global configuration and initialize ImageLoader with this
		// configuration
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new FadeInBitmapDisplayer(200)).build();

		// The disk cache sits in the app's cache directory, the memory cache is a 5 MB LRU, and
		// the options built above, with memory and disk caching and a 200 ms fade-in, become the
		// default for display calls.
		File cacheDir = StorageUtils.getCacheDirectory(this);

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).memoryCache(new LruMemoryCache(5 * 1024 * 1024))
				.diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheSize(100 * 1024 * 1024) // 100 Mb

				.defaultDisplayImageOptions(options).build();

		// ImageLoader is a singleton, so this configuration serves later image loads across the
		// app.
		ImageLoader.getInstance().init(config);

		// Both SDKs get the application context, which outlives this splash screen.
		SDKInitializer.initialize(getApplicationContext());
		PushManager.getInstance().initialize(
				this.getApplicationContext());

		// Runs on the Timer's own thread, not the main thread; it starts the next screen and
		// finishes the splash.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
					Intent intent = new Intent(SplashActivity.this,
							FirstFrameActivity.class);
					
					startActivity(intent);
					SplashActivity.this.finish();
			}
		};

		timer = new Timer();
		// The next screen opens after a 3000 ms delay.
		timer.schedule(task, 3000);
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Returns true unless the stored version equals the installed one and the stored status is
	 * true. For example, with nothing stored the status reads false and the result is true; after
	 * setGuideInfor(context, current version, true) it is false until the version code changes.
	 */
	public boolean isNeedGuide() {

		SharedPreferences guidePrefs = getSharedPreferences(
				GUIDE_FILE_KEY, MODE_PRIVATE);

		boolean bGuideStatus = guidePrefs.getBoolean(
				GUIDE_STATUS_KEY, false);

		int nVersionCode = guidePrefs.getInt(GUIDE_VERSION_KEY, 0);

		return !(AppUtil.getVersionCode(this) == nVersionCode && bGuideStatus == true);
	}

	public static void setGuideInfor(Context context, int versionCode,
			boolean status) {
		SharedPreferences guidePrefs = context.getSharedPreferences(
				GUIDE_FILE_KEY, MODE_PRIVATE);

		SharedPreferences.Editor editorPrefs = guidePrefs.edit();
		editorPrefs.putInt(GUIDE_VERSION_KEY, versionCode);
		editorPrefs.putBoolean(GUIDE_STATUS_KEY, status);

		// commit writes synchronously, and its boolean result is not checked.
		editorPrefs.commit();
	}
}
