/*
 * Handles broadcasts from the push SDK, branching on the integer "action" extra. For a
 * pass-through message, the receiver acknowledges it to the SDK and, when the payload parses as a
 * CanesMessage, shows it as a status-bar notification. A new client id is cached through
 * LoginCacheUtil and then uploaded by uploadDeviceToken, and a third action is only logged.
 * mContext is set at the start of each onReceive so that showNotification can use it.
 */
package com.evdatra.canes.worker.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.activity.FirstFrameActivity;
import com.evdatra.canes.worker.model.CanesMessage;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUIBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Set on every onReceive call. showNotification reads it, so it only works after onReceive has
     * stored the current context.
     */
    Context mContext;

    @Override
    public void onReceive(Context ctx, Intent intent)
    {
        mContext = ctx;
        Bundle bundle = intent.getExtras();
        Log.d("==== GetUIBroadcastReceiver ====", "onReceive() action=" + bundle.getInt("action"));

        // A missing "action" extra reads as 0, falls to the default branch and does nothing.
        switch (bundle.getInt("action"))
        {
        case 10001:
        {
            // 获取透传数据
            byte[] payload = bundle.getByteArray("payload");

            String taskid = bundle.getString("taskid");
            String messageid = bundle.getString("messageid");

            // 第三方回执调用接口
            boolean result = PushManager.getInstance().sendFeedbackMessage(ctx, taskid, messageid, 90824);
            Log.d("==== GetUIBroadcastReceiver ====", "第三方回执接口调用" + (result ? "成功" : "失败"));

            // The feedback call is made before the payload is checked, and its result is only
            // logged, so a failed acknowledgement does not stop the notification. The bytes are
            // turned into text with the platform default charset.
            if (payload != null)
            {
                CanesMessage message = CanesMessage.getInstanceFromJSON(new String(payload));
                // isHandleMessage returns true for every message, so each payload that parses to a
                // non-null CanesMessage produces a notification.
                if (message != null && isHandleMessage(message))
                {
                    showNotification(message.getTitle());
                }

            }

            break;
        }
        case 10002:
        {
            // 获取ClientID
            String cid = bundle.getString("clientid");

            // The client id is stored locally before the upload task is started.
            LoginCacheUtil.setGetuiDeviceToken(mContext, cid);
            uploadDeviceToken(mContext, cid);
            Log.d("==== GetUIBroadcastReceiver ====", "cid = " + cid);

            break;
        }
        case 10006:
        {
            String appid = bundle.getString("appid");
            String taskid = bundle.getString("taskid");
            String actionid = bundle.getString("actionid");
            String retstr = bundle.getString("result");
            long timestamp = bundle.getLong("timestamp");

            Log.d("==== GetUIBroadcastReceiver ====", "appid = " + appid);
            Log.d("==== GetUIBroadcastReceiver ====", "taskid = " + taskid);
            Log.d("==== GetUIBroadcastReceiver ====", "actionid = " + actionid);
            Log.d("==== GetUIBroadcastReceiver ====", "result = " + retstr);
            Log.d("==== GetUIBroadcastReceiver ====", "timestamp = " + timestamp);

            break;
        }
        default:
            break;
        }
    }

    private boolean isHandleMessage(CanesMessage message)
    {
        return true;
    }

    private void showNotification(String message)
    {
        NotificationManager notificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // 创建一个Notification
        Notification notification = new Notification(R.drawable.worker_icon, message, System.currentTimeMillis());
        // 点击后自动取消
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // 显示闪灯
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // 使用默认的闪灯
        notification.defaults = Notification.DEFAULT_LIGHTS;
        // 使用默认的声音和闪灯
        notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        // 设置闪灯颜色
        notification.ledARGB = 0xff0000ff;
        // LED亮起的时长(ms为单位)
        notification.ledOnMS = 3000;

        Intent notificationIntent = new Intent(mContext, FirstFrameActivity.class);
        // With request code 0 and no flags, repeated calls reuse the same PendingIntent.
        PendingIntent contentItent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
        notification.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.app_name), message,
                contentItent);
        // The fixed id 0 means each new notification replaces the previous one instead of
        // stacking. Tapping it opens FirstFrameActivity and clears it.
        notificationManager.notify(0, notification);
    }

    /**
     * Posts the push device token through a BaseTask named "interface_user_devicetoken", with the
     * task's cache, tips and progress flags turned off. The user id is added only when
     * LoginCacheUtil has a cached user, so a token received before login is sent without one. If a
     * put throws JSONException, the remaining puts are skipped, and the request still goes out
     * with the fields added so far.
     */
    public static void uploadDeviceToken(final Context context, String deviceToken)
    {
        JSONObject json = ConnectionUtil.getInstance(context).getGetConnectParamJson();
        MobileUser mobileUser = LoginCacheUtil.getMobileUser(context);
        try
        {
            if (mobileUser != null)
            {
                json.put("userid", mobileUser.getId());
            }
            json.put("devicetoken", deviceToken);
            json.put("deviceType", Constants.DEVICE_TYPE);
            json.put("clientType", Constants.CLIENT_TYPE);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        List<NameValuePair> postParam = ConnectionUtil.getInstance(context).getPostConnectParam(json);
        BaseTask bt = new BaseTask(null, context, null, "interface_user_devicetoken", null, postParam,
                "interface_user_devicetoken");
        bt.setDoCache(false);
        bt.setDoTips(false);
        bt.setProgress(false);
        BaseTask.taskExecute(bt);
    }
}
