/*
 * Shows one message's content and time. onCreate posts the message id from the starting intent's
 * extras together with the cached user's id. ddi fills the two text views when the reply's status
 * is 200 and otherwise shows its reason in a toast. Without a cached user the login screen opens
 * and no request is sent.
 */
package com.evdatra.canes.worker.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详情
 *
 */
public class MessageInfoActivity extends BaseActivity {
	private TextView content;
	/**
	 * Time view, filled from the reply's "ctime".
	 */
	private TextView itme;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_message_info);
		setTitle(getResources().getString(R.string.messages_info));
		
		content = (TextView) findViewById(R.id.message_info_content);
		itme = (TextView) findViewById(R.id.message_info_time);
		JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
		MobileUser mobileUser = LoginCacheUtil.getMobileUser(getApplicationContext());
		if (mobileUser == null) {
			Intent intent = new Intent();
			intent.setClass(MessageInfoActivity.this, LoginActivity.class);
			startActivity(intent);
		}else{
			Bundle extras = getIntent().getExtras();
			// A failed put is only printed; the request is still sent.
			try {
				json.put("uid", mobileUser.getId());
				json.put("id", extras.getString("id"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(json);
			BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(), "api_message_info", null,
					postParam, "api_message_info");
			bt.setDoTips(true);
			bt.setDoCache(true);
			bt.setProgress(false);
			BaseTask.taskExecute(bt);
		}
	}
	
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {
		
		@Override
		public void displayData(String json, boolean isCache, String backparams)
				throws Exception {
			JSONObject jsonObject = new JSONObject(json);
			System.out.println(jsonObject.toString());
			// Status is read as an int here; a missing status becomes 0 and takes the toast
			// branch.
			if (jsonObject.optInt("status") == 200) {
				JSONObject object = jsonObject.optJSONObject("obj");
				// Missing fields show as empty text through optString.
				content.setText(object.optString("content"));
				itme.setText(object.optString("ctime"));
			}else{
				Toast.makeText(MessageInfoActivity.this, jsonObject.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
}
