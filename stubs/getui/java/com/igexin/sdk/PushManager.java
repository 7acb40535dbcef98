// Stand-in for the Getui push SDK's PushManager (a push service): initialize gives the app its client id
// through the broadcast its receiver listens to; feedback receipts are recorded in the SDK's database.
package com.igexin.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.push.core.f;

import java.util.UUID;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	// The client id is made once per app and kept, so every start hands out the same one.
	public void initialize(Context context) {
		Context app = context.getApplicationContext();
		f.a().a(app);
		SharedPreferences prefs = app.getSharedPreferences("push_sdk", Context.MODE_PRIVATE);
		String cid = prefs.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", cid).commit();
		}
		Intent intent = new Intent("com.igexin.sdk.action." + app.getPackageName());
		intent.setPackage(app.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", cid);
		app.sendBroadcast(intent);
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		if (taskid == null || messageid == null)
			return false;
		f.a().a(context.getApplicationContext());
		ContentValues values = new ContentValues();
		values.put("taskid", taskid);
		values.put("messageid", messageid);
		values.put("actionid", actionid);
		f.a().j().getWritableDatabase().insert("feedback", null, values);
		return true;
	}
}
