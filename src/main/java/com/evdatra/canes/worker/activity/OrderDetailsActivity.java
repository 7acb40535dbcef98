/*
 * Shows one order's details and lets the user call the customer or mark the job complete. onCreate
 * posts the order id from the starting intent's "id" extra with a progress indicator and no cache.
 * ddi then fills the detail views and adds one row per worker. The contact button dials the phone
 * number ddi stored. The complete button asks for confirmation in a dialog, then posts the finish
 * request, and complete_a_project_ddi closes the screen when the reply's status is "200".
 */
package com.evdatra.canes.worker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * 
 */
public class OrderDetailsActivity extends BaseActivity {
	private String customer_phone;
	private LinearLayout order_worker_parent;
	private LinearLayout operate_btn;
	private Button complete_a_project;
	/**
	 * Extras of the starting intent, kept because the finish request sends the same "id" again.
	 */
	private Bundle extras;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.activity_order_details);
		setTitle(getResources().getString(R.string.order_details));
		
		extras = getIntent().getExtras();
		order_worker_parent = (LinearLayout) findViewById(R.id.order_worker_parent);
		operate_btn = (LinearLayout) findViewById(R.id.operate_btn);
		LinearLayout contact_customer = (LinearLayout) findViewById(R.id.order_contact_customer);
		contact_customer.setOnClickListener(contact_customer_click);
		
		complete_a_project = (Button) findViewById(R.id.complete_a_project);
		complete_a_project.setOnClickListener(complete_a_project_click);
		
		JSONObject getConnectParamJson = ConnectionUtil.getInstance(this)
				.getGetConnectParamJson();
		// A failed put is only printed; the request still goes out.
		try {
			getConnectParamJson.put("orderId", extras.get("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		List<NameValuePair> postParam = ConnectionUtil.getInstance(this)
				.getPostConnectParam(getConnectParamJson);
		BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(),
				"api_order_detail", null, postParam, "api_order_detail");
		bt.setDoCache(false);
		bt.setDoTips(true);
		bt.setProgress(true);
		BaseTask.taskExecute(bt);
	}

	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String backparams)
				throws Exception {
			JSONObject data= new JSONObject(json);
			String status = data.optString("status");
			// Status is compared as a string; optString turns a numeric 200 into "200", so both
			// forms match.
			if ("200".equals(status)) {
				// getJSONObject throws if "order" is missing, and that exception leaves
				// displayData, unlike the ones caught by the try below.
				JSONObject u = data.getJSONObject("order");
				// A failure inside stops filling at that point; the views after it keep their
				// layout defaults and the trace is printed.
				try {
					String ustatus = u.optString("status");

					TextView complete_time = (TextView) findViewById(R.id.complete_time);
					
					// Statuses "2" and "3" show the completion time; any other status hides that
					// view.
					if ("2".equals(ustatus) || "3".equals(ustatus)) {						
						complete_time.setText(getResources().getString(R.string.complete_time)+u.optString("showfinishTime"));
	
					}else{
						complete_time.setVisibility(View.GONE);
					}

					// The operate buttons are hidden once a 200 reply arrives.
					operate_btn.setVisibility(View.GONE);
					TextView order_status = (TextView) findViewById(R.id.order_statusName);
					order_status.setText(u.optString("statusName"));

					TextView order_name = (TextView) findViewById(R.id.order_name);
					order_name.setText(getResources().getString(R.string.order_name)
							+ u.optString("userName"));

					TextView order_telphone = (TextView) findViewById(R.id.order_telphone);
					order_telphone.setText(u.optString("telphone"));
					// Kept for the contact click, which dials whatever was last loaded; before a
					// successful load it is null and nothing is dialled.
					customer_phone = u.optString("telphone");

					TextView order_address = (TextView) findViewById(R.id.order_address);
					order_address.setText(getResources()
							.getString(R.string.order_address)
							+ u.optString("address"));

					TextView order_appointment_time = (TextView) findViewById(R.id.order_appointment_time);
					// Only the part of showworkTime before its first space is shown: "A B" shows
					// "A", and a value with no space shows whole.
					order_appointment_time.setText(getResources().getString(R.string.order_appointment_time) + u.optString("showworkTime").split(" ")[0]);

					TextView order_construction_requirements = (TextView) findViewById(R.id.order_construction_requirements);
					order_construction_requirements.setText(u.optString("mark"));

					// optJSONArray returns null when "workers" is missing; then no worker is listed
					// and the fields below are still filled.
					JSONArray workers = u.optJSONArray("workers");
					for (int i = 0; workers != null && i < workers.length(); i++) {
						JSONObject obj = workers.getJSONObject(i);
						LayoutInflater in = LayoutInflater
								.from(OrderDetailsActivity.this);
						View v = in.inflate(R.layout.item_order_show_worker,
								null);

						TextView worker_name = (TextView) v
								.findViewById(R.id.order_worker_name);

						String name = obj.optString("workerName");
						String gender = obj.optString("gender");
						String age = obj.optString("age");

						// Gender and age are appended in brackets only when at least one is
						// present: gender "G" with age "30" gives "W (G，30岁)", gender alone gives
						// "W (G)", age alone gives "W (30岁)", and neither leaves just "W".
						if (!TextUtils.isEmpty(gender) || !TextUtils.isEmpty(age)) {
							name += " (";
							if (!TextUtils.isEmpty(gender)) {
								name += gender;
								if (!TextUtils.isEmpty(age)) {
									name += "，" + age + "岁";
								}
							} else {
								if (!TextUtils.isEmpty(age)) {
									name += age + "岁";
								}
							}

							name += ")";
						}
						worker_name.setText(name);

						TextView worker_skill = (TextView) v
								.findViewById(R.id.order_worker_skill);
						// An empty skill or level hides its view with INVISIBLE rather than GONE,
						// so the row keeps its spacing.
						if ("".equals(obj.optString("skillstring"))) {
							worker_skill.setVisibility(View.INVISIBLE);
						} else {
							worker_skill.setText(obj.optString("skillstring"));
						}

						TextView worker_level = (TextView) v
								.findViewById(R.id.order_worker_level);
						if ("".equals(obj.optString("levelstring"))) {
							worker_level.setVisibility(View.INVISIBLE);
						} else {
							worker_level.setText(obj.optString("levelstring"));
						}

						// Each worker view is appended under order_worker_parent in array order.
						order_worker_parent.addView(v);
					}

					TextView order_no = (TextView) findViewById(R.id.order_no);
					order_no.setText(getResources().getString(R.string.order_no)
							+ u.optString("orderNo"));

					TextView order_time = (TextView) findViewById(R.id.order_time);
					order_time.setText(getResources().getString(R.string.order_time)
							+ u.optString("showorderTime"));

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(OrderDetailsActivity.this,
						data.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	View.OnClickListener contact_customer_click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// ACTION_CALL dials directly without a dialer confirmation and needs the phone-call
			// permission. Before the details have loaded there is no number to dial.
			if (customer_phone == null) {
				return;
			}
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ customer_phone));
			startActivity(intent);
		}
	};
	
	BaseTask.DisplayDataInterface cancle_order_ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String backparams)
				throws Exception {
			JSONObject data= new JSONObject(json);
			Toast.makeText(OrderDetailsActivity.this,
					data.optString("msg"), Toast.LENGTH_SHORT).show();
			
			if ("200".equals(data.optString("status"))) {	
				OrderDetailsActivity.this.finish();
			}
		}
	};
	
	View.OnClickListener complete_a_project_click = new View.OnClickListener() {

		// Nothing is sent until the positive button is pressed; the negative button only closes
		// the dialog.
		@Override
		public void onClick(View arg0) {
			// 对话框事件处理
			new AlertDialog.Builder(OrderDetailsActivity.this).setTitle(getResources().getString(R.string.confirm_completion))
					.setMessage(getResources().getString(R.string.confirm_operation))
					.setPositiveButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

									// Without a cached user the request is still sent, with an
									// empty uid.
									MobileUser mobileUser = LoginCacheUtil
											.getMobileUser(OrderDetailsActivity.this);
									
									JSONObject getConnectParamJson = ConnectionUtil
											.getInstance(
													OrderDetailsActivity.this)
											.getGetConnectParamJson();
									// optype "2" and rule "1" are fixed values sent with every
									// finish request, along with the order id taken from the
									// intent.
									try {
										getConnectParamJson
												.put("optype", "2");
										getConnectParamJson.put("uid",
												mobileUser == null ? ""
														: mobileUser.getId());
										getConnectParamJson.put("orderId",
												extras.get("id"));
										getConnectParamJson.put("rule", "1");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									List<NameValuePair> postParam = ConnectionUtil
											.getInstance(
													OrderDetailsActivity.this)
											.getPostConnectParam(
													getConnectParamJson);
									BaseTask bt = new BaseTask(
											complete_a_project_ddi,
											OrderDetailsActivity.this,
											getSupportFragmentManager(),
											"api_order_finish", null, postParam, 
											"api_order_finish");
									bt.setDoCache(false);
									bt.setDoTips(true);
									bt.setProgress(true);
									BaseTask.taskExecute(bt);
									// The dialog closes right after the request starts, without
									// waiting for the reply.
									dialog.dismiss();
								}
							})
					.setNegativeButton(getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	};
	
	BaseTask.DisplayDataInterface complete_a_project_ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String json, boolean isCache, String backparams)
				throws Exception {
			JSONObject data= new JSONObject(json);
			// Success closes this screen; a failure keeps it open and toasts the reply's "msg".
			if ("200".equals(data.optString("status"))) {	
				OrderDetailsActivity.this.finish();
			}else{
				Toast.makeText(OrderDetailsActivity.this,
						data.optString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	};
}
