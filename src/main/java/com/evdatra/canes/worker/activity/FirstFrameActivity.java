/*
 * Runs the main tabbed screen, where checking a RadioGroup child replaces R.id.content with the
 * fragment FragmentFactory gives for that child's position. onCreate initializes the push SDK and
 * the shared ImageLoader, asks api_get_version for update data handled by UpdateUtil, and
 * registers a location listener and a time-tick receiver. onDestroy removes the listener, the
 * receiver and UpdateUtil's registration. Each onResume fetches the unread message count, shown as
 * a badge over the tabs. Back must be pressed twice within two seconds to quit.
 */
package com.evdatra.canes.worker.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.broadcast.TimeTickBroadcastReceiver;
import com.evdatra.canes.worker.fragment.FragmentFactory;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.BaiduLocationUtil;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.LocaleUtility;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.util.UpdateUtil;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FirstFrameActivity extends BaseActivity {

    private FragmentManager  fragmentManager;
    private RadioGroup       radioGroup;
    public final static String TAG = "FirstFrameActivity";

    private TextView         messageTipsView;

    public final static String UNREAD_MESSAGE_NUM = "unread_message_num";

    /**
     * Set to each newly created screen; onDestroy leaves it pointing at this one.
     */
    public static FirstFrameActivity    instance    = null;
    private int              unReadMessageNum = 0;

    BaiduLocationUtil baiduLocationUtil;

    UpdateUtil updateUtil;

    /**
     * When true, the next fix received while the client runs is recorded and the client stopped,
     * and WayLocationListener then resets it to false.
     */
    public boolean isStart = false;

    public int timeTickNum = 0;

    /**
     * Registered in onCreate and removed in onDestroy, so a recreated screen leaves none behind.
     */
    private WayLocationListener wayLocationListener;
    private TimeTickBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushManager.getInstance().initialize(this.getApplicationContext());

        instance = this;
        setContentView(R.layout.activity_first_frame);
        fragmentManager = getSupportFragmentManager();

        radioGroup = (RadioGroup) findViewById(R.id.rg_tab);
        messageTipsView = (TextView) findViewById(R.id.message_tips);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Defaults to 0, so if no child has checkedId the first tab's fragment is shown.
                int selectIndex = 0;

                // Any tab change cancels a pending exit: back, then a tab tap, then back shows the
                // toast again instead of quitting.
                isExit = false;

                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getId() == checkedId) {
                        selectIndex = i;
                        break;
                    }
                }
                FragmentTransaction tran = fragmentManager
                        .beginTransaction();
                Fragment fragment = FragmentFactory
                        .getInstanceByIndex(selectIndex);
                // 碎片替换方法
                tran.replace(R.id.content, fragment);

                tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                tran.commit();
            }
        });

        // Defaults for every displayImage call: memory and disk caching and a 200 ms fade-in.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .displayer(new FadeInBitmapDisplayer(200))      
        .build();

        // This configuration tuning is custom. You can tune every option, you
        // may tune some of them,
        // or you can create default configuration by
        // ImageLoaderConfiguration.createDefault(this);
        // method.
        File cacheDir = StorageUtils.getCacheDirectory(this);
        // Uses an LRU memory cache of 5 * 1024 * 1024 = 5,242,880 bytes and a disk cache in the
        // app's cache directory from StorageUtils.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                FirstFrameActivity.this)
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(100 * 1024 * 1024)
                .defaultDisplayImageOptions(options).build();
        // ImageLoader.getInstance() is process-wide, so this setup applies to later displayImage
        // calls on other screens too, such as the bank card preview.
        ImageLoader.getInstance().init(config);

        // Created before getVersionInfo, which hands updateUtil.ddiUpdate to the task; onDestroy
        // calls its unregister.
        updateUtil = new UpdateUtil(this, getSupportFragmentManager());
        getVersionInfo();

        // Checking the first child fires the listener above, which puts fragment 0 in place.
        radioGroup.check(radioGroup.getChildAt(0).getId());

        baiduLocationUtil = BaiduLocationUtil.getInstance(this
                .getApplicationContext());
        baiduLocationUtil.setLocationServiceStatus(true);
        wayLocationListener = new WayLocationListener();
        baiduLocationUtil.mLocationClient
        .registerLocationListener(wayLocationListener);

        // ACTION_TIME_TICK reaches only receivers registered in code, not ones declared in the
        // manifest, hence the registration here and its removal in onDestroy.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        receiver = new TimeTickBroadcastReceiver();
        this.registerReceiver(receiver, filter);

    }

    @Override
    protected void onDestroy() {
        // Undoes each registration from onCreate before the superclass teardown.
        baiduLocationUtil.mLocationClient.unRegisterLocationListener(wayLocationListener);
        unregisterReceiver(receiver);
        updateUtil.unregister();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadUnReadMessageNum();
    }

    /**
     * Posts os 2 and app 2 with the common parameters to api_get_version, with caching, tips and
     * progress all off; the reply goes to updateUtil.ddiUpdate.
     */
    private void getVersionInfo() {
        JSONObject getConnectParamJson = ConnectionUtil.getInstance(
                FirstFrameActivity.this).getGetConnectParamJson();
        try {
            getConnectParamJson.put("os", 2);
            getConnectParamJson.put("app", 2);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        List<NameValuePair> postParam = ConnectionUtil.getInstance(
                FirstFrameActivity.this).getPostConnectParam(
                        getConnectParamJson);

        BaseTask bt = new BaseTask(updateUtil.ddiUpdate, this, getSupportFragmentManager(),
                "api_get_version", null,
                postParam, "api_get_version");
        bt.setDoCache(false);
        bt.setDoTips(false);
        bt.setProgress(false);
        BaseTask.taskExecute(bt);

    }

    /**
     * Returns before sending anything when no user is cached. Otherwise it posts the user's id as
     * userid to api_message_num, with caching, tips and progress off, and ddi handles the reply.
     */
    private void loadUnReadMessageNum() {
        JSONObject getConnectParamJson = ConnectionUtil.getInstance(
                FirstFrameActivity.this).getGetConnectParamJson();
        try {
            MobileUser mobileUser = LoginCacheUtil
                    .getMobileUser(FirstFrameActivity.this);
            if (mobileUser == null) {
                return;
            }
            getConnectParamJson.put("userid", mobileUser.getId());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        List<NameValuePair> postParam = ConnectionUtil.getInstance(
                FirstFrameActivity.this).getPostConnectParam(
                        getConnectParamJson);

        BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(),
                "api_message_num", null,
                postParam, "api_message_num");
        bt.setDoCache(false);
        bt.setDoTips(false);
        bt.setProgress(false);
        BaseTask.taskExecute(bt);

    }

    /**
     * On status 200 it stores num. A count above 0 is shown in the badge, so 3 shows "3". A count
     * of 0 or less hides the badge and cancels notification 0 through clearNotification. Either
     * way the badge margin is recomputed. Any other status hides the badge, and INVISIBLE keeps
     * the badge's space in the layout.
     */
    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache,
                String backparams) throws Exception {

            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.optInt("status") == 200) {
                unReadMessageNum = jsonObject.optInt("num");
                if (unReadMessageNum > 0) {
                    messageTipsView.setVisibility(View.VISIBLE);
                    messageTipsView
                    .setText(String.valueOf(unReadMessageNum));
                } else {
                    messageTipsView.setVisibility(View.INVISIBLE);
                    FirstFrameActivity.this.clearNotification();
                }
                initMessageTips();
            } else {
                messageTipsView.setVisibility(View.INVISIBLE);
            }

        }

    };

    /**
     * Sets the badge's right margin to an eighth of the tab bar's width minus 30 dp in pixels,
     * rounded. For example, a 1080 px bar with dip2px giving 90 px yields 135 - 90 = 45 px. The
     * division is integer, and before the bar is laid out its width is 0, which gives a negative
     * margin.
     */
    @SuppressWarnings("deprecation")
    private void initMessageTips() {
        FrameLayout.LayoutParams gblp = (FrameLayout.LayoutParams) messageTipsView.getLayoutParams();

        float rightMarginPX = (radioGroup.getWidth() / 8)
                - (LocaleUtility.dip2px(
                        FirstFrameActivity.this.getApplicationContext(), 30));
        gblp.rightMargin = (int) Math.round(rightMarginPX);

        Log.v(TAG, "radioGroup.getWidth():" + radioGroup.getWidth());
        Log.v(TAG, "rightMarginPX:" + rightMarginPX);

        messageTipsView.setLayoutParams(gblp); //set it's parameters
    }

    /**
     * True for two seconds after a first back press. It is set on the UI thread and cleared on the
     * Timer's thread or by a tab change.
     */
    private Boolean isExit = false;

    /**
     * Returns false for every key without calling super.onKeyDown, so each key is reported as not
     * handled; back also runs exitBy2Click.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
        }
        return false;
    }

    /**
     * A first press sets isExit, shows a toast and schedules a one-shot Timer that clears the flag
     * after 2000 ms. A second press before then finishes the screen and ends the process with
     * System.exit(0). Each first press makes a new Timer with its own thread.
     */
    private void exitBy2Click() {
        //当isExit = false 此时按返回键是退出操作
        if (!isExit) {
            isExit = true;// 准备退出
            Toast.makeText(this, "再次点击退出程序", Toast.LENGTH_SHORT).show();
            final Timer tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    // Ends the timer's thread, which would otherwise stay for the rest of the run.
                    tExit.cancel();
                }
            }, 2000); // 如果2秒钮内没有按下返回键，则启动定时器取消掉刚才执行的任务
        } else {
            finish();
            System.exit(0);
        }
    }

    /**
     * Each fix is logged with its address. Only while the client is started and isStart is true
     * does it store the longitude and latitude through addWayLocation, stop the client and clear
     * isStart, so one request records one point.
     */
    public class WayLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            if (baiduLocationUtil.mLocationClient.isStarted()) {
                if (isStart) {
                    LoginCacheUtil.addWayLocation(getApplicationContext(), location.getLongitude(), location.getLatitude());
                    baiduLocationUtil.mLocationClient.stop();
                    isStart = false;
                }
            }
            Log.i("WayLocationListener", "address str:" + location.getAddrStr());
        }
    }

}
