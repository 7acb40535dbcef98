/*
 * Checks a server response for a newer version, asks the user to confirm, downloads the package
 * with the system DownloadManager into the public Downloads directory and starts the installer
 * once the download succeeds. ddiUpdate sets newVersion, and updateApp, downloadApp and getAppName
 * all read it, so nothing may be downloaded before a response has been handled. The receiver
 * registered in the constructor reacts to download completion and to connectivity changes, using
 * the downloadManager and downloadId that downloadApp stores. Before installation, the package
 * name and signing certificates of the file must match the running app.
 */
package com.evdatra.canes.worker.util;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.fragment.AlertDialogFragment;
import com.evdatra.canes.worker.model.Version;
import com.evdatra.canes.worker.task.BaseTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * 升级更新工具类
 *
 */
public class UpdateUtil {
	
	public final static String APP_STORAGE_DIR = Environment.DIRECTORY_DOWNLOADS;
	Context context;
	FragmentManager fragmentManager;
	DownloadManager downloadManager;
	Version newVersion;
	/**
	 * Holds the field default 0 until downloadApp enqueues a request. removeDownload sets it to
	 * -1.
	 */
	long downloadId;
	IntentFilter intentFilter;
	

	/**
	 * 构造函数
	 * @param ctx               Context上下文
	 * @param fm                fragmentManager
	 */
	public UpdateUtil(Context ctx,FragmentManager fm) {
		context = ctx;
		fragmentManager = fm;
		intentFilter=new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		
		// 注册下载结果广播接收对象
		context.registerReceiver(br, intentFilter);
	}

	/**
	 * Unregisters the receiver, when the screen that created this is destroyed; after a download
	 * has started it stays, so the new version is still installed when the download completes.
	 */
	public void unregister() {
		// downloadManager is set only by downloadApp, so this unregisters only if no download was
		// ever started.
		if (downloadManager == null) {
			context.unregisterReceiver(br);
		}
	}

	/**
	 * 广播接收对象
	 */
	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Losing the network cancels the queued download through removeDownload. That call
			// does nothing before any download exists.
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				if (!isNetworkAvailable()) {
					Toast.makeText(context, "网络不可用", Toast.LENGTH_LONG).show();
					removeDownload();
				}
			} else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
					.equals(action)) {
				// Completion broadcasts can arrive before this instance has started a download;
				// the null check skips them.
				if (downloadManager != null) {
					queryDownloadStatus();
				}
			}
		}

	};

	/**
	 * 处理更新结果
	 */
	public BaseTask.DisplayDataInterface ddiUpdate = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String backparams)
				throws Exception {
			if (!TextUtility.isEmpty(json)) {
				JSONObject data = new JSONObject(json);
				// optInt gives 0 when "status" is missing, so such responses are ignored.
				if (data.optInt("status") == 200) {
					// 升级信息
					JSONObject versionJson = data.optJSONObject("version");
					if (versionJson != null) {
						newVersion = Version.getInstanceFromJSON(versionJson
								.toString());
						// Only a strictly higher sequence number than the installed version code
						// prompts the user.
						if (newVersion.getVersionSequ() > AppUtil
								.getVersionCode(context)) {
							updateApp();
						}
					}
				}
			}
		}
	};

	/**
	 * 销毁下载线程
	 */
	private void removeDownload() {
		// The -1 mark makes a second call a no-op after the entry has been removed.
		if ((downloadId != -1) && (downloadManager != null)) {
			downloadManager.remove(downloadId);
			downloadId = -1;
		}
	}

	/**
	 * 查询下载
	 */
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		// Filtering by downloadId picks out this instance's download even when the broadcast was
		// for another one. If no row matches, moveToFirst is false and nothing happens.
		query.setFilterById(downloadId);
		Cursor c = downloadManager.query(query);
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// Paused and pending fall through to the running case, so all three only log and wait
			// for a later broadcast.
			case DownloadManager.STATUS_PAUSED:
			    Log.v("down", "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
			    Log.v("down", "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
			    //正在下载，不做任何事情 
				Log.v("down", "STATUS_RUNNING");
                break;
			case DownloadManager.STATUS_SUCCESSFUL:
			    //完成 
				Log.v("down", "下载完成，开始安装");
				installApp();
				break;
			case DownloadManager.STATUS_FAILED:
			    //清除已下载的内容 
				Log.v("down", "STATUS_FAILED");
				Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
				removeDownload();
				break;
			}
		}
		c.close();
	}

	/**
	 * 安装新版本
	 */
	public void installApp() {

		String appFilePath = getNewAppFilePath();
		// A file that is missing, is not a readable package, or whose name or signatures differ is
		// discarded with the same failure message as a failed download.
		if (!isSignedLikeThisApp(appFilePath)) {
			Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
			removeDownload();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + appFilePath),
				"application/vnd.android.package-archive");
		// The context may be the application's (SystemInfoActivity), which needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 检查安装包的包名和签名是否与当前程序一致
	 * @param path 安装包路径
	 * @return
	 */
	private boolean isSignedLikeThisApp(String path) {
		try {
			PackageManager pm = context.getPackageManager();
			// getPackageArchiveInfo returns null for a file it cannot parse, and that counts as a
			// mismatch.
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Comparing sets makes the check ignore the order of the signatures. It passes only
			// when both apps have exactly the same certificates.
			return installed.signatures != null
					&& new HashSet<android.content.pm.Signature>(Arrays.asList(installed.signatures))
							.equals(new HashSet<android.content.pm.Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 提示客户更新
	 */
	private void updateApp() {
		AlertDialogFragment adf = AlertDialogFragment.newInstance("程序更新提示",
				"程序有新版本:" + newVersion.getVersionName() + "，确认更新？", "确认", "取消");
		adf.positiveClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				downloadApp();
			}
		};
		// The download starts only from the positive button; cancelling just closes the dialog.
		adf.show(fragmentManager, "程序更新");
	}

	/**
	 * 判断网络是否可用
	 * @return
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, this reports unavailable.
		return connManager.getActiveNetworkInfo() != null ? connManager.getActiveNetworkInfo().isAvailable() : false;
	}

	/**
	 * 删除已经存在的旧版本（删除保存在sd卡上的该文件）
	 */
	private void removeOldAppPackage(){
		File oldApp = new File(getNewAppFilePath());
		if(oldApp.exists()){
			oldApp.delete();
		}
	}
	
	/**
	 * 获取新版本新文件在sd卡上的完整路径
	 * @return
	 */
	public String getNewAppFilePath(){
		// Must build the same path as the destination set in downloadApp, because installApp and
		// removeOldAppPackage find the file only through this path.
		return Environment.getExternalStorageDirectory() + File.separator
				+ APP_STORAGE_DIR + File.separator + getAppName();
	}
	
	/**
	 * 从服务端下载新版本
	 */
	@SuppressLint("NewApi")
	private void downloadApp() {
		
		// Clears any earlier file at the target path before the new request is queued.
		removeOldAppPackage();
		
		// This is assigned before the request is built. From here on, unregister keeps the
		// receiver, even if enqueuing then fails.
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		try {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(newVersion.getDownloadURL()));

			request.setDestinationInExternalPublicDir(APP_STORAGE_DIR,
					getAppName());
			request.setTitle(context.getResources().getString(R.string.app_name));
			request.setDescription(context.getResources().getString(R.string.update_online));
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
					| DownloadManager.Request.NETWORK_WIFI);
			request.setShowRunningNotification(true);
			request.setVisibleInDownloadsUi(true);
			request.setMimeType("application/cn.trinea.download.file");
			downloadId = downloadManager.enqueue(request);
		} catch (Exception e) {
			Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 获得新版本程序的文件名称
	 * @return
	 */
	private String getAppName() {
		// The name includes the version sequence, so each version downloads to its own file name.
		return "CanesWorker_android" + newVersion.getVersionSequ() + ".apk";
	}

	
}
