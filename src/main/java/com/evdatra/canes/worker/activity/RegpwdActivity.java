/*
 * Lets a logged-in user change their password. The confirm button's listener reads the old
 * password, the new password and the repeated new password, and checks them in order. Each must be
 * non-empty and 6 to 16 characters long, and the repeat must match the new password. The first
 * failed check shows a toast and stops. Valid input becomes a POST carrying the session id, the
 * old password and the new password, run by a BaseTask. The ddi callback handles the reply,
 * toasting the server's reason and closing the screen only on status "200".
 */
package com.evdatra.canes.worker.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码的页面
 */
public class RegpwdActivity extends BaseActivity {
    /**
     * Looked up and given its click listener in onCreate.
     */
    private Button confirmBtn;

    /**
     * 响应点击确认按钮事件，修改密码
     */
    View.OnClickListener pwd_confirm_btn = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The fields are looked up on every tap, and only the first failing check shows a
            // toast, so a tap never stacks messages.
            EditText oldpwd = (EditText) findViewById(R.id.pwd_oldpwd);
            // The empty check runs before the length check so a blank field gets its own message
            // instead of the length message.
            if ("".equals(oldpwd.getText().toString())) {
                Toast.makeText(RegpwdActivity.this,
                        getResources().getString(R.string.reg_no_oldpwd), Toast.LENGTH_SHORT)
                        .show();
            } else if (oldpwd.getText().toString().length() < 6
                    || oldpwd.getText().toString().length() > 16) {

                // Bounds are inclusive. A 5-character "abc12" lands here, while 6 and 16
                // characters pass.
                Toast.makeText(RegpwdActivity.this,
                        getResources().getString(R.string.reg_no_oldpwdlen), Toast.LENGTH_SHORT)
                        .show();
            } else {

                EditText newpwd = (EditText) findViewById(R.id.pwd_newpwd);
                if ("".equals(newpwd.getText().toString())) {
                    Toast.makeText(RegpwdActivity.this,
                            getResources().getString(R.string.reg_no_newpwd), Toast.LENGTH_SHORT)
                            .show();
                } else if (newpwd.getText().toString().length() < 6
                        || newpwd.getText().toString().length() > 16) {

                    Toast.makeText(RegpwdActivity.this,
                            getResources().getString(R.string.reg_no_oldpwdlen), Toast.LENGTH_SHORT)
                            .show();
                } else {

                    EditText againpwd = (EditText) findViewById(R.id.pwd_againpwd);
                    if ("".equals(againpwd.getText().toString())) {
                        Toast.makeText(RegpwdActivity.this,
                                getResources().getString(R.string.reg_no_againpwd), Toast.LENGTH_SHORT)
                                .show();
                    } else if (againpwd.getText().toString().length() < 6
                            || againpwd.getText().toString().length() > 16) {

                        Toast.makeText(RegpwdActivity.this,
                                getResources().getString(R.string.reg_no_oldpwdlen), Toast.LENGTH_SHORT)
                                .show();
                    } else {

                        // Exact, case-sensitive comparison, reached only once both fields are 6–16
                        // characters. "Abc123" against "abc123" is rejected.
                        if (!againpwd.getText().toString().equals(newpwd.getText().toString())) {
                            Toast.makeText(RegpwdActivity.this,
                                    getResources().getString(R.string.reg_no_Inconsistent), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // 拼参数传递信息
                            JSONObject json = ConnectionUtil.getInstance(
                                    RegpwdActivity.this).getGetConnectParamJson();
                            // The three keys are added to ConnectionUtil's base parameters. A
                            // JSONException is only printed, and the request still goes out with
                            // the keys already put.
                            try {
                                // The session id comes from the cached login user.
                                json.put("ssid", LoginCacheUtil.getMobileUser(getApplicationContext()).getSsid());
                                json.put("oldpwd", oldpwd.getText().toString());
                                json.put("newpwd", newpwd.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // ConnectionUtil turns the JSON into form name-value pairs for the
                            // POST body.
                            List<NameValuePair> postParam = ConnectionUtil.getInstance(
                                    RegpwdActivity.this).getPostConnectParam(json);
                            // 执行后台请求
                            BaseTask bt = new BaseTask(ddi, RegpwdActivity.this,
                                    getSupportFragmentManager(), "api_user_regpwd", null,
                                    postParam, "api_user_regpwd");
                            // The three flags are set before taskExecute starts the task. ddi,
                            // passed into the constructor, is the callback that handles the reply.
                            bt.setDoCache(false);
                            bt.setDoTips(true);
                            bt.setProgress(true);
                            BaseTask.taskExecute(bt);
                        }
                    }

                }

            }
        }

    };

    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache,
                String backparams) throws Exception {
            // Invalid JSON throws out of displayData. optString gives "" for a missing status,
            // which takes the failure branch, and turns a numeric 200 into "200", which still
            // matches.
            JSONObject data = new JSONObject(json);
            String status = data.optString("status");
            if ("200".equals(status)) {
                Toast.makeText(RegpwdActivity.this,
                        data.optString("reason"), Toast.LENGTH_SHORT).show();
                // The screen closes only on success, so after a failure the fields keep their text
                // and the user can try again.
                RegpwdActivity.this.finish();
            } else {
                Toast.makeText(RegpwdActivity.this,
                        data.optString("reason"), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the button lookup returns null.
        setContentView(R.layout.activity_regpwd);
        setTitle(getResources().getString(R.string.regpwd_title));
        confirmBtn = (Button) findViewById(R.id.pwd_confirm);
        confirmBtn.setOnClickListener(pwd_confirm_btn);
    }

}
