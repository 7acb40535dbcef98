/*
 * Shows the logged-in worker's profile page: name, home address, verification and upload states, a
 * busy/idle toggle, the avatar, and entries to other screens. All displayed values come from the
 * MobileUser cached by LoginCacheUtil, which onResume reads on every return and pushes into the
 * views through initView(MobileUser), or else opens LoginActivity. Server calls go through
 * BaseTask with a DisplayDataInterface callback, and the backparams string tells the callback
 * which request answered. The busy toggle and the home address save share ddi, and on success each
 * writes the new value back into the cache. Choosing an address takes two steps: selectLocation
 * starts the picker for a result, then onActivityResult stores the pick in mSelectedLocation and
 * posts it, and the api_user_latlng reply uses and clears it.
 */
package com.evdatra.canes.worker.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.activity.BankCardUploadActivity;
import com.evdatra.canes.worker.activity.IdCardUploadActivity;
import com.evdatra.canes.worker.activity.LoginActivity;
import com.evdatra.canes.worker.activity.SelectLocationActivity;
import com.evdatra.canes.worker.activity.MessageActivity;
import com.evdatra.canes.worker.activity.SystemInfoActivity;
import com.evdatra.canes.worker.activity.UserInfoActivity;
import com.evdatra.canes.worker.model.Area;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.model.MyLocationInfo;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.AppUtil;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.LoginCacheUtil;
import com.evdatra.canes.worker.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHomeFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "MyHomeFragment";
    /**
     * Request code that selectLocation passes to startActivityForResult and that onActivityResult
     * matches; results with any other code are ignored there.
     */
    public static final int SELECT_LOCATION_REQUEST_CODE = 112;
    private Button go_user_info;
    private TextView show_name,login_out,user_authen,home_user_address;
    private LinearLayout system_info,home_address_linearlayout,layout_id_card_upload,layout_bank_card_upload,goto_cutomer_linearlayout;
    private ImageView imgIdCardState,imgBankState;
    private TextView textIdCardState,textBankState;
    /**
     * Filled by loadCisyddi from the api_area_all_city reply and replaced by a new list on each
     * reply, so it holds only the latest result.
     */
    private List<Area> mCityList;
    private RoundImageView show_head_photo;
    /**
     * Bound from the inflated root in onCreateView, then reassigned in initView(MobileUser) from
     * the activity's view tree.
     */
    private RadioGroup group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without attaching to the container; every field below is bound from this root
        // before initView and loadCisyList run, since both use those fields or the activity.
        View root = inflater.inflate(R.layout.activity_myhome, container, false);

        go_user_info = (Button)root.findViewById(R.id.go_user_info);
        go_user_info.setOnClickListener(this);

        show_name = (TextView)root.findViewById(R.id.show_name);
        login_out = (TextView)root.findViewById(R.id.login_out);
        login_out.setOnClickListener(this);
        show_head_photo = (RoundImageView)root.findViewById(R.id.show_head_photo);
        show_head_photo.setOnClickListener(this);
        user_authen = (TextView)root.findViewById(R.id.user_authen);
        home_user_address = (TextView)root.findViewById(R.id.home_user_address);

        home_address_linearlayout = (LinearLayout)root.findViewById(R.id.home_address_linearlayout);
        system_info = (LinearLayout)root.findViewById(R.id.system_info_linearlaout);

        home_address_linearlayout.setOnClickListener(this);

        imgIdCardState = (ImageView)root.findViewById(R.id.img_id_card_state);
        textIdCardState = (TextView)root.findViewById(R.id.text_id_card_state);
        imgBankState = (ImageView)root.findViewById(R.id.img_bank_state);
        textBankState = (TextView)root.findViewById(R.id.text_bank_state);

        group = (RadioGroup)root.findViewById(R.id.type_radiogroup_orders);
        group.setOnCheckedChangeListener(group_click);

        layout_id_card_upload = (LinearLayout)root.findViewById(R.id.layout_id_card_upload);
        layout_id_card_upload.setOnClickListener(this);

        layout_bank_card_upload = (LinearLayout)root.findViewById(R.id.layout_bank_card_upload);
        layout_bank_card_upload.setOnClickListener(this);

        goto_cutomer_linearlayout = (LinearLayout)root.findViewById(R.id.goto_cutomer_linearlayout);
        goto_cutomer_linearlayout.setOnClickListener(this);

        system_info.setOnClickListener(this);
        root.findViewById(R.id.messages_list).setOnClickListener(this);

        // Only reveals the customer entry; the rest of the view content is filled in onResume,
        // which runs after view creation and again on every return to the fragment.
        initView();
        // Starts the city fetch each time the view is created; the result arrives later through
        // loadCisyddi.
        loadCisyList();

        return root;
    }

    private void initView() {
         MobileUser mobileUser = LoginCacheUtil.getMobileUser(getActivity());
        /**
         * workerType 为 1 时显示跳转客户端的入口
         */
         if(mobileUser!=null && mobileUser.getWorkerType()==1){
             // The entry is only ever made visible here, never hidden, so the layout's own
             // visibility applies for any other workerType or when no user is cached.
             goto_cutomer_linearlayout.setVisibility(View.VISIBLE);
         }
    }

    /**
     * Passes the checked button's label text as the state; checkBusyState matches the labels 忙 and
     * 闲, so changing the button text in the layout changes what gets sent.
     */
    RadioGroup.OnCheckedChangeListener group_click=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int radioButtonId = group.getCheckedRadioButtonId();
            // Looked up through the activity's view tree by the checked id rather than taken from
            // the group argument.
            RadioButton rb = (RadioButton)getActivity().findViewById(radioButtonId);
            checkBusyState(rb.getText().toString());
        }
    };


    private void checkBusyState(String state){
        // An empty or missing label means there is nothing to send.
        if(state==null ||"".equals(state)){
            return;
        }
        JSONObject json = ConnectionUtil.getInstance(getActivity()).getGetConnectParamJson();
        MobileUser mobileUser = LoginCacheUtil.getMobileUser(getActivity());
        // If the picked label already equals the cached busystate (1 for 忙, 0 for 闲), no request
        // is sent; this also stops checks that only mirror the cache, such as the one
        // initView(MobileUser) makes on each resume.
        if(("忙".equals(state) && mobileUser.getBusystate()==1) || ("闲".equals(state) &&mobileUser.getBusystate()==0)){
            return;
        }
        try {
            json.put("uid",mobileUser.getId());
            // 忙 maps to state 1 and 闲 to state 0; any other label sends uid with no state key.
            if("忙".equals(state)){
                json.put("state",1);
            }else if("闲".equals(state)){
                json.put("state",0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        List<NameValuePair> postParam = ConnectionUtil.getInstance(
                getActivity()).getPostConnectParam(
                json);

        // The reply comes back to ddi tagged "api_user_checkorders"; caching is off so each toggle
        // reaches the server, and no progress indicator is shown.
        BaseTask bt = new BaseTask(ddi,getActivity(), getFragmentManager(),
                "api_user_checkorders", null, postParam,"api_user_checkorders");
        bt.setDoCache(false);
        bt.setDoTips(true);
        bt.setProgress(false);
        BaseTask.taskExecute(bt);
    }

    /**
     * Shared callback for the busy toggle and the home address save; backparams picks the branch,
     * and any other tag is ignored.
     */
    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface(){
        @Override
        public void displayData(String json, boolean isCache, String backparams)
                throws Exception {
            JSONObject data = new JSONObject(json);
            String status = data.optString("status");
            if(backparams.equals("api_user_checkorders")){
                if("200".equals(status)){
                    MobileUser mobileUser = LoginCacheUtil.getMobileUser(getActivity());
                    // Flips the cached value instead of reading the one that was sent: for
                    // example, with cache 0 the user picks 忙, the request carries state 1, and a
                    // 200 reply turns the cache to 1. This lines up with the request only because
                    // checkBusyState sent nothing when the pick already equalled the cache.
                    if(mobileUser.getBusystate()==0){
                        mobileUser.setBusystate(1);
                    }else{
                        mobileUser.setBusystate(0);
                    }
                    LoginCacheUtil.saveLoginInfo(getActivity(), null, mobileUser, null, 0);
                }else{
                    // On any status other than 200, the reply's reason text is shown and the
                    // cached busystate stays as it was.
                    Toast.makeText(getActivity(),
                            data.optString("reason"), Toast.LENGTH_SHORT).show();
                }
            }else if(backparams.equals("api_user_latlng")){
                // Relies on mSelectedLocation having been set by onActivityResult before
                // saveHomeAddress posted; it is cleared in both branches so that a later reply
                // never reuses an old pick.
                if("200".equals(status)){
                    MobileUser user = LoginCacheUtil.getMobileUser(getActivity());
                    user.setAddress(mSelectedLocation.getAddress());
                    user.setLat(mSelectedLocation.getLat());
                    user.setLng(mSelectedLocation.getLng());
                    //更新地址
                    LoginCacheUtil.saveLoginInfo(getActivity(), null, user, null, 0);
                    // 更新控件
                    home_user_address.setText(mSelectedLocation.getAddress());
                    mSelectedLocation = null;
                    // 显示已成功设置地址
                    Toast.makeText(getActivity(), R.string.success_setting_address, Toast.LENGTH_SHORT).show();

                }else{
                    mSelectedLocation = null;
                    Toast.makeText(getActivity(),
                            data.optString("reason"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    /**
     * Posts the location held in mSelectedLocation for the cached user, so it must only run after
     * onActivityResult has set that field. The reply goes to ddi under "api_user_latlng", with a
     * progress indicator shown.
     */
    private void saveHomeAddress(){
        JSONObject json = ConnectionUtil.getInstance(getActivity()).getGetConnectParamJson();
        MobileUser mobileUser = LoginCacheUtil.getMobileUser(getActivity());
        try {
            json.put("userid",mobileUser.getId());
            json.put("lat",mSelectedLocation.getLat());
            json.put("lng",mSelectedLocation.getLng());
            json.put("address",mSelectedLocation.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<NameValuePair> postParam = ConnectionUtil.getInstance(
                getActivity()).getPostConnectParam(
                json);

        BaseTask bt = new BaseTask(ddi,getActivity(), getFragmentManager(),
                "api_user_latlng", null, postParam,"api_user_latlng");
        bt.setDoCache(false);
        bt.setDoTips(true);
        bt.setProgress(true);
        BaseTask.taskExecute(bt);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the cached user on every resume, so values saved to the login cache while
        // another screen was on top show up here; with no cached user it opens LoginActivity
        // instead of filling the views.
        MobileUser mobileUser = LoginCacheUtil.getMobileUser(getActivity());
        if(mobileUser!=null){
            initView(mobileUser);
        }else{
            Intent intent = new Intent();
            intent.setClass(getActivity(),LoginActivity.class);
            startActivity(intent);
        }

    }

    /**
     * Copies the cached user's name, address, upload states, busy state, verification status and
     * avatar into the views; it is called only from onResume with a non-null user.
     */
    private void initView(MobileUser mobileUser){

        show_name.setText(mobileUser.getUserName());
        home_user_address.setText(mobileUser.getAddress());
        login_out.setVisibility(View.VISIBLE);

        Integer idCardState = mobileUser.getIdCardState();
        // 0 means not uploaded; any other value shows the uploaded drawable and text. The bank
        // card state below follows the same rule.
        if(idCardState.intValue() == 0){
            imgIdCardState.setImageDrawable(getResources().getDrawable(R.drawable.not_upload));
            textIdCardState.setText(getResources().getString(R.string.not_upload));
        }else{
            imgIdCardState.setImageDrawable(getResources().getDrawable(R.drawable.has_the_audit));
            textIdCardState.setText(getResources().getString(R.string.has_been_uploaded));
        }
        Integer bankCardState = mobileUser.getBankCardState();
        if(bankCardState.intValue() == 0){
            imgBankState.setImageDrawable(getResources().getDrawable(R.drawable.not_upload));
            textBankState.setText(getResources().getString(R.string.not_upload));
        }else{
            imgBankState.setImageDrawable(getResources().getDrawable(R.drawable.has_the_audit));
            textBankState.setText(getResources().getString(R.string.has_been_uploaded));
        }

        Integer busystate = mobileUser.getBusystate();
        group = (RadioGroup) getActivity().findViewById(R.id.type_radiogroup_orders);
        // Checks the button that matches the cache: 0 selects idle and any other value selects
        // busy. If this check reaches group_click, checkBusyState finds that the label already
        // matches the cache and sends nothing.
        if(busystate.intValue() == 0){
            group.check(R.id.rb_state_idle);
        }
        else{
            group.check(R.id.rb_state_busy);
        }

        //认证状态 0 未认证 1 已认证
        Integer status = mobileUser.getStatus();
        // A null status, or any value other than 0 and 1, leaves the label's existing text
        // unchanged.
        if(status!=null){
            if(status.equals(0) || status.intValue() == 0){
                user_authen.setText(getResources().getString(R.string.no_authen));
            }else if(status.equals(1) || status.intValue()==1){
                user_authen.setText(getResources().getString(R.string.authen));
            }
        }


        String imgHeadUrl = mobileUser.getIcon();

        // Requests a square bitmap that is head_pic_height on both sides. The placeholder set when
        // loading starts stays if loading fails or is cancelled, and the loaded bitmap replaces it
        // on completion.
        ImageLoader.getInstance().loadImage(imgHeadUrl,new ImageSize(getResources().getDimensionPixelSize(R.dimen.head_pic_height),
                getResources().getDimensionPixelSize(R.dimen.head_pic_height)), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                    show_head_photo.setImageResource(R.drawable.myhome_head);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        show_head_photo.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
        });
    }

     /**
      * Pending home location between the picker's result and the api_user_latlng reply; null when
      * no save is in flight.
      */
     MyLocationInfo mSelectedLocation;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SELECT_LOCATION_REQUEST_CODE:
                // Only an OK result that carries extras is used.
                if (resultCode == Activity.RESULT_OK && data.getExtras() != null) {
                    // A result without a MyLocationInfo under LOCATION_RESULT_KEY leaves nothing
                    // pending and sends no request.
                    mSelectedLocation = (MyLocationInfo) data.getExtras().getSerializable(SelectLocationActivity.LOCATION_RESULT_KEY);
                    if (mSelectedLocation != null) {
                        saveHomeAddress();
                    }
                }
                break;
        }
    }

    public void selectLocation() {
        // Seeds the picker with the cached address and coordinates as its default location; the
        // cached address is also passed a second time under CITY_KEY.
        Intent selectLocationActivity = new Intent(getActivity(), SelectLocationActivity.class);
        MobileUser  user = LoginCacheUtil.getMobileUser(getActivity());
        MyLocationInfo location = new MyLocationInfo();
        location.setAddress(user.getAddress());
        location.setLat(user.getLat());
        location.setLng(user.getLng());
        selectLocationActivity.putExtra(SelectLocationActivity.DEFAULT_LOCATION, location);
        selectLocationActivity.putExtra(SelectLocationActivity.CITY_KEY, LoginCacheUtil.getMobileUser(getActivity()).getAddress());
        startActivityForResult(selectLocationActivity, SELECT_LOCATION_REQUEST_CODE);
    }


    public void to_userInfo(){
        Intent intent=new Intent();
        intent.setClass(getActivity(),UserInfoActivity.class);
        startActivity(intent);
    }

    private void login_out(){
        // Asks for confirmation first; only the positive button clears the cached login and opens
        // LoginActivity, while the negative one just closes the dialog.
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.confirm_login_out))
                .setMessage(getResources()
                        .getString(R.string.confirm_operation))
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The cache is cleared before LoginActivity starts, so the next
                                // onResume here finds no user.
                                LoginCacheUtil.clearLoginInfo(getActivity());
                                Intent intent = new Intent();
                                intent.setClass(getActivity(),LoginActivity.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    public void id_card_upload(){
        Intent  intent = new Intent();
        intent.setClass(getActivity(), IdCardUploadActivity.class);
        startActivity(intent);
    }

    public void bank_card_upload(){
        Intent  intent = new Intent();
        intent.setClass(getActivity(), BankCardUploadActivity.class);
        startActivity(intent);
    }

    public void loadCisyList(){
        JSONObject json = ConnectionUtil.getInstance(getActivity()).getGetConnectParamJson();
        List<NameValuePair> postParam = ConnectionUtil.getInstance(
                getActivity()).getPostConnectParam(
                json);

        // Uses the application context and the activity's support fragment manager; the reply goes
        // to loadCisyddi tagged "api_area_all_city".
        BaseTask bt = new BaseTask(loadCisyddi, getActivity().getApplicationContext(),
                getActivity().getSupportFragmentManager(), "api_area_all_city",
                null, postParam, "api_area_all_city");

        // Caching is on for this call, so the isCache flag can report a stored reply; loadCisyddi
        // handles cached and fresh replies the same way.
        bt.setDoCache(true);
        bt.setDoTips(true);
        bt.setProgress(false);
        BaseTask.taskExecute(bt);
    }

    BaseTask.DisplayDataInterface edit_area = new BaseTask.DisplayDataInterface() {
        @Override
        public void displayData(String json, boolean isCache, String backparams) throws Exception {

            JSONObject obj = new JSONObject(json);
            if (backparams.equals("api_user_updateArea")) {
                Toast.makeText(getActivity(), obj.optString("reason"), Toast.LENGTH_SHORT).show();
                MobileUser mobileUser =LoginCacheUtil.getMobileUser(getActivity());
                LoginCacheUtil.saveLoginInfo(getActivity(), null, mobileUser, null, 0);
            }
        }
    };

    /**
     * Parses the reply as a JSON array of cities. Entries that Area.getInstanceFromJSON turns into
     * null are skipped, and an empty array leaves mCityList empty and shows a failure toast.
     */
    BaseTask.DisplayDataInterface loadCisyddi = new BaseTask.DisplayDataInterface() {
        @Override
        public void displayData(String json, boolean isCache, String backparams) throws Exception {

            // The reply is parsed before the tag is checked, so a reply that is not a JSON array
            // throws out of displayData whatever its tag.
            JSONArray jsonArray = new JSONArray(json);
            if (backparams.equals("api_area_all_city")) {
                mCityList = new ArrayList<>();
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        Area city = Area.getInstanceFromJSON(jsonArray.getJSONObject(i).toString(), 0);
                        if (city != null) {
                            mCityList.add(city);
                        }
                    }
                }else{
                    Toast.makeText(getActivity(),"获取地区信息失败",Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; go_user_info and show_head_photo both open the user
        // info screen.
        switch(v.getId()){
            case R.id.go_user_info :
                to_userInfo();
            break;

            case R.id.show_head_photo :
                to_userInfo();
            break;

            case R.id.login_out :
                login_out();
            break;

            case R.id.home_address_linearlayout:
                selectLocation();
            break;

            case R.id.layout_id_card_upload:
                id_card_upload();
            break;

            case R.id.layout_bank_card_upload:
                bank_card_upload();
            break;
            case R.id.goto_cutomer_linearlayout :

                //客户
                if(AppUtil.isPkgInstalled(getActivity(),Constants.CANES_CUSTOMER_PACKAGE_NAME)){
                    Intent intent=new Intent(Intent.ACTION_MAIN);
                    //category
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName cn=new ComponentName(Constants.CANES_CUSTOMER_PACKAGE_NAME, Constants.CANES_CUSTOMER_CLASS_NAME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cn);
                    getActivity().startActivity(intent);
                }else{
                    Toast.makeText(getActivity(), R.string.please_insall_customer, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.system_info_linearlaout :
                Intent intent = new Intent(getActivity(),SystemInfoActivity.class);
                startActivity(intent);
                break;
            // messages_list has no field; its listener was set directly on the view found from the
            // root in onCreateView.
            case R.id.messages_list :
                startActivity(new Intent(getActivity(), MessageActivity.class));
                break;
        }
    }
}
