/*
 * Login screen that posts the phone and password. On status 200 it caches the token, user and
 * password, uploads the push device token and opens FirstFrameActivity. onCreate takes one of
 * three paths. Extras holding both credentials fill the fields and log in at once. Otherwise a
 * cached user skips straight to FirstFrameActivity. Failing both, any running FirstFrameActivity
 * instance is finished. The back key must be pressed twice within 2000 ms to end the process.
 */
package com.evdatra.canes.worker.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.receiver.GetUIBroadcastReceiver;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.util.TextUtility;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	
	private TextView login_telPhone;
	private TextView login_password;
	private Button btn_register;
	private Button btn_login;
	/**
	 * Extra keys that let another screen start this one with credentials for an immediate login.
	 */
	public static final String INTENT_LOGIN_NAME = "login_name";
	public static final String INTENT_LOGIN_PASSWORD = "login_password";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		login_telPhone = (TextView) findViewById(R.id.login_telPhone);
		login_password = (TextView) findViewById(R.id.login_password);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(register_button);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(login_button);
		MobileUser mobileUser = LoginCacheUtil.getMobileUser(this);
		// Supplied credentials take priority, so they log in again even when a user is already
		// cached.
		if(hasLoginInfo()){
			Bundle extra = getIntent().getExtras();
			login_telPhone.setText(extra.getString(INTENT_LOGIN_NAME));
			login_password.setText(extra.getString(INTENT_LOGIN_PASSWORD));
			gotoLogin();
		} else if (mobileUser != null) {
			Intent intent = new Intent();
			intent.setClass(this, FirstFrameActivity.class);
			startActivity(intent);
			finish();
		} else {
			// With no cached user, a main screen still open behind this one is closed.
			if (FirstFrameActivity.instance != null) {
				FirstFrameActivity.instance.finish();
			}
		}
	}
	
	/**
	 * True only when both keys are present and neither value is empty by TextUtility.isEmpty.
	 */
	private boolean hasLoginInfo(){
		Bundle extra = getIntent().getExtras();
		if(extra!= null && extra.containsKey(INTENT_LOGIN_NAME) && !TextUtility.isEmpty(extra.getString(INTENT_LOGIN_NAME)) &&
				extra.containsKey(INTENT_LOGIN_PASSWORD) && !TextUtility.isEmpty(extra.getString(INTENT_LOGIN_PASSWORD))){
			return true;
		}
		return false;
	}
	
	View.OnClickListener register_button = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this,RegisterActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener login_button = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			gotoLogin();
		}
	};
	
	/**
	 * Checks the phone first and then the password; only an exactly empty string is rejected.
	 * workerType "0" and lastLoginDevice "android" are fixed. The request runs with a progress
	 * dialog and no cache.
	 */
	private void gotoLogin(){
		if("".equals(login_telPhone.getText().toString())){
			Toast.makeText(this, getResources().getString(R.string.login_no_telphone), Toast.LENGTH_SHORT).show();
		}else if("".equals(login_password.getText().toString())){
			Toast.makeText(this, getResources().getString(R.string.login_no_password), Toast.LENGTH_SHORT).show();
		}else{
			JSONObject getConnectParamJson = ConnectionUtil.getInstance(this).getGetConnectParamJson();
			try {
				getConnectParamJson.put("loginName", login_telPhone.getText().toString());
				getConnectParamJson.put("password", login_password.getText().toString());
				getConnectParamJson.put("workerType", "0");
				getConnectParamJson.put("devicetoken", LoginCacheUtil.getDevicetoken(this));
				getConnectParamJson.put("lastLoginDevice", "android");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(getConnectParamJson);
			BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(),"interface_user_login", null, postParam,"interface_user_login");
			bt.setDoCache(false);
			bt.setDoTips(true);
			bt.setProgress(true);
			BaseTask.taskExecute(bt);
		}
	}
	
	/**
	 * 登陆接口返回参数处理
	 */
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {
		public void displayData(String json, boolean isLocalCache,String backparams) throws Exception {
			// The status is compared as text, so a numeric 200 read by optString still matches
			// "200". A missing "user" object makes getJSONObject throw out of displayData. A
			// failure inside the try block shows login_error and stays on this screen.
			JSONObject data = new JSONObject(json);
			String status = data.optString("status");
			if("200".equals(status)){
				JSONObject u = data.getJSONObject("user");
				MobileUser user = new MobileUser();
				try {
					user = MobileUser.getInstanceFromJSON(u.toString());
					String pwd = login_password.getText().toString();
					LoginCacheUtil.saveLoginInfo(LoginActivity.this,// 保存信息到缓存
							data.optString("token"), user, pwd, pwd.length());
					//把个推获取到的devicetoken传给服务器
					GetUIBroadcastReceiver.uploadDeviceToken(getApplicationContext(), LoginCacheUtil.getGetuiDevicetoken(getApplicationContext()));
					Intent intent = new Intent();
					intent.setClass(LoginActivity.this,
							FirstFrameActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}else{
				Toast.makeText(LoginActivity.this, data.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * 捕获返回键
	 */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is not called for back, so the default finish does not run; exit decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	exit();
            return false;
        } else
            return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Static, so every instance shares it; mHandler clears it 2000 ms after the first press.
     */
    private static boolean isExit = false;
	
    @SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    /**
     * 退出系统
     */
    private void exit(){
    	// Example: a first press at 0 ms sets the flag and schedules the clear. A second press at
    	// 1500 ms finishes and calls System.exit(0). A press at 2500 ms starts the cycle over.
    	if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            finish();
            System.exit(0);
        }
    }
}
