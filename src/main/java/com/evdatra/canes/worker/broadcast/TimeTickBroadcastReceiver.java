/*
 * Receives the per-minute tick and counts it on the running FirstFrameActivity. On every fifth
 * tick, for a logged-in user, it posts the cached track points with the user id in one request and
 * clears the cache only when the server answers 200. It then starts one location fix. The activity
 * instance is the shared state, and nothing happens while it is absent.
 */
package com.evdatra.canes.worker.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.UploadLocationTask;
import com.evdatra.canes.worker.util.BaiduLocationUtil;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 每分钟一次（TIME_TICK）：每隔几分钟为登录用户上传已记下的轨迹点（服务器返回200后清除），
 * 然后定位一次（WayLocationListener记下一个点）
 */
public class TimeTickBroadcastReceiver extends BroadcastReceiver {

	//相隔的分钟数
	private static final int TICKS_PER_LOCATION = 5;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The tick counter lives on the activity, so ticks received while no activity exists are
		// not counted.
		final FirstFrameActivity activity = FirstFrameActivity.instance;
		if (activity == null) {
			return;
		}
		activity.timeTickNum++;
		// Example: ticks 1 to 4 return here; tick 5 reaches 5, resets the counter to 0 and goes
		// on.
		if (activity.timeTickNum < TICKS_PER_LOCATION) {
			return;
		}
		activity.timeTickNum = 0;

		final Context ctx = context.getApplicationContext();
		MobileUser mobileUser = LoginCacheUtil.getMobileUser(ctx);
		// With no cached user the counter has already been reset, so nothing is uploaded or
		// located until five more ticks pass.
		if (mobileUser == null) {
			return;
		}
		JSONArray locations = LoginCacheUtil.getWayLocation(ctx);
		// With no cached points there is nothing to post, so a fix is started right away.
		if (locations.length() == 0) {
			locateOnce(activity, ctx);
			return;
		}
		// The shared params carry the login token and the current page; userid and the points
		// array are added to them.
		JSONObject json = ConnectionUtil.getInstance(ctx).getGetConnectParamJson();
		try {
			json.put("userid", mobileUser.getId());
			json.put("locations", locations);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> postParam = ConnectionUtil.getInstance(ctx).getPostConnectParam(json);
		UploadLocationTask task = new UploadLocationTask(new UploadLocationTask.DisplayDataInterface() {

			@Override
			public void displayData(String json, boolean isCache, String witchRequest) throws Exception {
				// Any status other than 200, or a reply without one, keeps the points for the next
				// upload. The fix below starts in every case that reaches this line.
				if (new JSONObject(json).optInt("status") == 200) {
					LoginCacheUtil.cleanWayLoation(ctx);
				}
				locateOnce(activity, ctx);
			}
		}, "api_worker_location", postParam, "api_worker_location");
		UploadLocationTask.taskExecute(task);
	}

	// 定位一次，WayLocationListener记下该点后停止定位；在上传结束后才开始，清除时不会丢掉新点
	private static void locateOnce(FirstFrameActivity activity, Context ctx) {
		activity.isStart = true;
		BaiduLocationUtil.getInstance(ctx).setLocationServiceStatus(true);
	}
}
