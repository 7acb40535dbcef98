/*
 * Shows the installed version name on the about screen and asks the server for version
 * information, handing the response to UpdateUtil's ddiUpdate handler. The UpdateUtil is created
 * in onCreate before the request and unregistered in onDestroy.
 */
package com.evdatra.canes.worker.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.AppUtil;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.UpdateUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoActivity extends BaseActivity {
	
	TextView systemVersionTextView;
	UpdateUtil updateUtil;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_info);
		setTitle(this.getResources().getString(R.string.about));
		systemVersionTextView = (TextView)this.findViewById(R.id.version_textview);
		systemVersionTextView.setText(AppUtil.getVersionName(this.getApplicationContext()));
	    // Built before getVersionInfo runs, because that method passes this object's handler to
	    // the task.
	    updateUtil = new UpdateUtil(this.getApplicationContext(),this.getSupportFragmentManager());
		getVersionInfo();
	}
	
	private void getVersionInfo() {
		ConnectionUtil cu = ConnectionUtil.getInstance(SystemInfoActivity.this);
		JSONObject paramJson = cu.getGetConnectParamJson();
		try {
			// os and app are each sent as 2; if put throws, the trace is printed and the request
			// still goes out with the base parameters.
			paramJson.put("os",2);
			paramJson.put("app",2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> postParam = cu.getPostConnectParam(paramJson);
		BaseTask bt = new BaseTask(updateUtil.ddiUpdate,SystemInfoActivity.this, getSupportFragmentManager(), "api_get_version", null,
				postParam,"api_get_version");
		// No cache, tips or progress indicator, so the check runs without visible feedback.
		bt.setDoCache(false);
		bt.setDoTips(false);
		bt.setProgress(false);
		BaseTask.taskExecute(bt);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the UpdateUtil made in onCreate and runs after super.onDestroy.
		updateUtil.unregister();
	}
	
}
