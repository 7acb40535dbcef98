/*
 * Runs an Android worker registration form: it collects the form, checks it, and posts it to the
 * server. onCreate wires the views and starts two BaseTask loads in the background, one for cities
 * and one for worker types. Their callbacks fill mCityList and typeList, which the pickers later
 * read. Each of the three skill slots opens SettingSkillActivity under its own request code.
 * onActivityResult hands the choice to onSkillSelected, which stores it in skill_level_map.
 * register_save checks the fields in a fixed order, builds the JSON request, and ddi handles the
 * reply.
 */
package com.evdatra.canes.worker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.fragment.SelectItemPopupWindow;
import com.evdatra.canes.worker.model.Area;
import com.evdatra.canes.worker.model.MobileUser;
import com.evdatra.canes.worker.model.MyLocationInfo;
import com.evdatra.canes.worker.model.Skill;
import com.evdatra.canes.worker.receiver.GetUIBroadcastReceiver;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;
import com.evdatra.canes.worker.util.IDCardUtil;
import com.evdatra.canes.worker.util.LoginCacheUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and onClick routes every wired view by id.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

	
	/**
	 * phone and pwd hold the values from the last submit; loginddi reads pwd when it caches login
	 * info.
	 */
	private String phone = "";
	private String pwd = "";
	private TextView downtown_area, permanent, reg_type, checkTextView;
	private EditText reg_userName, reg_id_no, reg_telPhone,  reg_password, reg_confirm_password;
	private LinearLayout reg_type_btn, downtown_area_btn, permanent_btn, select_skill1, select_skill2, select_skill3;
	
	/**
	 * Stays null until the type picker matches a key, and register_save refuses to submit while it
	 * is null.
	 */
	private String type_value = null;
	/**
	 * Each entry has a "key" and a "value", in the form SelectItemPopupWindow is told to read;
	 * worker_type fills the list.
	 */
	private List<Map<String, String>> typeList = new ArrayList<Map<String,String>>();
	
	

	private MyLocationInfo myLocation;
	// 跳转界面 请求码
	private final int SELECT_LOCATION_REQUEST_CODE = 1;
	/**
	 * The three skill request codes also identify the slots, mapped to keys "0", "1" and "2" of
	 * skill_level_map.
	 */
	private final int SETTING_SKILL_REQUEST_CODE1 = 888;
	private final int SETTING_SKILL_REQUEST_CODE2 = 887;
	private final int SETTING_SKILL_REQUEST_CODE3 = 886;
	
	private LinearLayout addSkillLinearLayout;
	private RadioGroup reg_gender;
	
	/**
	 * Maps a slot index string to a one-entry map of skill id to level id, so slot 2 with skill 5
	 * at level 3 is {"1": {"5": "3"}}.
	 */
	private Map<String, Map<String, String>> skill_level_map = new HashMap<String, Map<String,String>>();
	
	/**
	 * Null until loadCisyddi first runs; selectCity treats null and empty the same way.
	 */
	private List<Area> mCityList;
	/**
	 * One popup reference is shared by the type picker and the city picker, and each item callback
	 * dismisses whichever popup was shown last.
	 */
	private SelectItemPopupWindow confirm;
	/**
	 * The chosen city as its index into mCityList, in string form.
	 */
	private String cityKey = null;
	
	CheckBox cb;
	/**
	 * Shows the check image only when the confirm text is non-empty and equals the password. It
	 * listens only to the confirm field, so editing the password afterwards does not refresh the
	 * image.
	 */
	TextWatcher textwatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			EditText password = (EditText) findViewById(R.id.reg_password);
			if(!"".equals(s.toString()) && s.toString().equals(password.getText().toString())){
				findViewById(R.id.confirm_password_img).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.confirm_password_img).setVisibility(View.GONE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// The layout must be set before any findViewById call below can find its views.
		setContentView(R.layout.activity_register);
		Button btn = (Button)findViewById(R.id.register_btn);
		btn.setOnClickListener(this);
		EditText con_pwd = (EditText) findViewById(R.id.reg_confirm_password);
		con_pwd.addTextChangedListener(textwatcher);
		final Button protocol = (Button)findViewById(R.id.register_protocol);
		
		reg_type_btn = (LinearLayout) findViewById(R.id.reg_type_btn);
		reg_type_btn.setOnClickListener(this);
		reg_type = (TextView) findViewById(R.id.reg_type);
		downtown_area_btn = (LinearLayout) findViewById(R.id.downtown_area_btn);
		downtown_area_btn.setOnClickListener(this);
		downtown_area = (TextView) findViewById(R.id.downtown_area);
		permanent_btn = (LinearLayout) findViewById(R.id.permanent_btn);
		permanent_btn.setOnClickListener(this);
		permanent = (TextView) findViewById(R.id.permanent);
		
		
		reg_telPhone = (EditText) findViewById(R.id.reg_telPhone);
		reg_userName = (EditText) findViewById(R.id.reg_userName);
		reg_password = (EditText) findViewById(R.id.reg_password);
		reg_confirm_password = (EditText) findViewById(R.id.reg_confirm_password);
		reg_gender = (RadioGroup) findViewById(R.id.reg_gender);
		reg_id_no = (EditText) findViewById(R.id.reg_id_no);
		cb = (CheckBox) findViewById(R.id.check);
		checkTextView = (TextView)findViewById(R.id.protocol_textview);
		checkTextView.setOnClickListener(this);

		addSkillLinearLayout = (LinearLayout) findViewById(R.id.add_skill_linearlayout);
		select_skill1 = (LinearLayout) findViewById(R.id.select_skill1);
		select_skill1.setOnClickListener(this);
		select_skill2 = (LinearLayout) findViewById(R.id.select_skill2);
		select_skill2.setOnClickListener(this);
		select_skill3 = (LinearLayout) findViewById(R.id.select_skill3);
		select_skill3.setOnClickListener(this);
		// The protocol dialog cannot be cancelled, so it closes only through its single button.
		protocol.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						RegisterActivity.this);
				builder.setTitle("提示");
				builder.setMessage("这是一个显示用户协议对话框！");
				builder.setIcon(R.drawable.ic_launcher);
				builder.setCancelable(false);
				builder.setPositiveButton("知道了！",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}
		});

		setTitle(getResources().getString(R.string.register_title));
		
		// Both loads run in the background, so a picker can be opened before its data arrives; the
		// two pickers handle that case differently.
		loadCisyList();
		loadWorkerType();
		
		// Tapping the background hides the soft keyboard for whichever view has focus.
		LinearLayout l = (LinearLayout)findViewById(R.id.backgroundLayout);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
				// With no view holding focus there is no keyboard to hide.
				if (getCurrentFocus() != null) {
					imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		};
		l.setOnClickListener(onClickListener);
	}

	/**
	 * Checks the fields in a fixed order: agreement box, phone, user name, password, confirm,
	 * password match, ID number, ID validity, city, address, worker type. The first failed check
	 * shows its toast and stops the method, and the request is sent only when every check passes.
	 */
	public void register_save(){
		if(!cb.isChecked()){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_is_check), Toast.LENGTH_SHORT).show();
		}
		else if("".equals(reg_telPhone.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_telphone), Toast.LENGTH_SHORT).show();
		}
		else if("".equals(reg_userName.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_username), Toast.LENGTH_SHORT).show();
		}
		else if("".equals(reg_password.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_password), Toast.LENGTH_SHORT).show();
		}
		else if("".equals(reg_confirm_password.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_confirm_password), Toast.LENGTH_SHORT).show();
		}
		else if(!reg_password.getText().toString().equals(reg_confirm_password.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_confirm_password_error), Toast.LENGTH_SHORT).show();
		}
		else if(reg_id_no.getText().toString() == null ||"".equals(reg_id_no.getText().toString())){
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_id_no), Toast.LENGTH_SHORT).show();
		}else{
			try {
				String regId = reg_id_no.getText().toString();
				// A lowercase x is made uppercase before validation, and the same is done in the
				// submitted idNO. Only a result of "00" passes, and a ParseException counts as an
				// invalid ID.
				if(!IDCardUtil.validateIDCardV(regId.replace("x", "X")).equals("00")){
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_id_no_error), Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (ParseException e1) {
				e1.printStackTrace();
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_id_no_error), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if("".equals(downtown_area.getText().toString())){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_downtown_area), Toast.LENGTH_SHORT).show();
			}
			else if("".equals(permanent.getText().toString())){
				Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_permanent), Toast.LENGTH_SHORT).show();
			}else{
				if(type_value != null){
					String gender;
					// The label text of the checked radio button becomes the gender. Any other
					// state, including none checked, takes radiobutton2's text.
					if(reg_gender.getCheckedRadioButtonId() == R.id.radiobutton1){
						RadioButton r1 = (RadioButton) findViewById(R.id.radiobutton1);
						gender = r1.getText().toString();
					}else{
						RadioButton r2 = (RadioButton) findViewById(R.id.radiobutton2);
						gender = r2.getText().toString();
					}
					
					// skill and level are filled in step, so index i of one pairs with index i of
					// the other. HashMap key order decides their order, not slot order.
					Set<String> sets = skill_level_map.keySet();
					List<String> skill = new ArrayList<String>();
					List<String> level = new ArrayList<String>();
					//解析技能和等级
					for (String string : sets) {
						Map<String, String> map = skill_level_map.get(string);
						// onSkillSelected always stores exactly one entry per slot, so element 0
						// of the key set is the skill id.
						skill.add(map.keySet().toArray()[0].toString());
						level.add(map.get(map.keySet().toArray()[0].toString()));
					}
					
			
					// Starts from the shared parameter JSON from ConnectionUtil and adds the form
					// fields to it.
					JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
					try {
						// Kept in fields so that a later login callback can reuse them.
						phone = reg_telPhone.getText().toString();
						pwd = reg_password.getText().toString();
						json.put("telphone", reg_telPhone.getText().toString());
						json.put("loginName", reg_userName.getText().toString());
						json.put("pwd", reg_password.getText().toString());
						json.put("address", permanent.getText().toString());
						json.put("gender", gender);
						json.put("idNO", reg_id_no.getText().toString().replace("x", "X"));
						json.put("city", downtown_area.getText().toString());
						json.put("workerType", type_value);
						json.put("skill", new JSONArray(skill));
						json.put("level", new JSONArray(level));
						// Coordinates are sent only when a location came back from
						// SelectLocationActivity.
						if(myLocation != null){
							json.put("lat", myLocation.getLat());
							json.put("lng", myLocation.getLng()); 
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(json);
					// The interface name is passed twice; BaseTask hands the second copy back to
					// the callback as backparams.
					BaseTask bt = new BaseTask(ddi, this, getSupportFragmentManager(), "interface_worker_regist", null, postParam, "interface_worker_regist");
					bt.setDoCache(false);
					bt.setDoTips(true);
					bt.setProgress(true);
					BaseTask.taskExecute(bt);
				}else{
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.register_no_type), Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	/**
	 * Status "200" shows a success toast, opens LoginActivity and finishes this screen. Any other
	 * status shows the server's "reason" text.
	 */
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface(){
		@Override
		public void displayData(String json, boolean isCache, String backparams) throws Exception {
			JSONObject data = new JSONObject(json);
			String status = data.optString("status");
			if("200".equals(status)){
				Toast.makeText(RegisterActivity.this, RegisterActivity.this.getResources().getString(R.string.register_success), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}else{
				Toast.makeText(RegisterActivity.this, data.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * On status "200" it builds the user from the "user" object and saves the token, the user and
	 * pwd with its length. It then uploads the push device token and opens FirstFrameActivity. Any
	 * exception on that path shows the login error toast instead.
	 */
	BaseTask.DisplayDataInterface loginddi = new BaseTask.DisplayDataInterface(){
		@Override
		public void displayData(String json, boolean isCache, String backparams) throws Exception {
			JSONObject data = new JSONObject(json);
			String status = data.optString("status");
			if("200".equals(status)){
				JSONObject u = data.getJSONObject("user");
				MobileUser mobileUser = new MobileUser();
				try {
					mobileUser = MobileUser.getInstanceFromJSON(u.toString());
					LoginCacheUtil.saveLoginInfo(RegisterActivity.this, data.optString("token"), mobileUser,pwd,pwd.length());
					GetUIBroadcastReceiver.uploadDeviceToken(RegisterActivity.this.getApplicationContext(), LoginCacheUtil.getGetuiDevicetoken(RegisterActivity.this.getApplicationContext()));
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this, FirstFrameActivity.class);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				
			}else{
				Toast.makeText(RegisterActivity.this, data.optString("reason"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Replaces typeList on a "200" reply. Failure replies show the "msg" field, not "reason" as
	 * the other callbacks do.
	 */
	BaseTask.DisplayDataInterface worker_type = new BaseTask.DisplayDataInterface() {
		
		@Override
		public void displayData(String json, boolean isCache, String backparams) throws Exception {
			JSONObject data = new JSONObject(json);
			String status = data.optString("status");
			if("200".equals(status)){
				typeList.clear();
				JSONArray list = data.optJSONArray("result");
				for(int i= 0;i<list.length();i++){
					Map<String, String> map = new HashMap<String, String>();
					JSONObject obj = list.getJSONObject(i);
					// Entries whose key is "-1" are never offered as a worker type.
					if(!"-1".equals(obj.optString("key"))){
						map.put("key", obj.optString("key"));
						map.put("value", obj.optString("value"));
						typeList.add(map);
					}
				}
			}else{
				Toast.makeText(RegisterActivity.this, data.optString("msg"), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Looks up the chosen key in typeList, stores it and shows its label. Type "0" reveals the
	 * skill section and any other type hides it.
	 */
	SelectItemPopupWindow.ISelectItem reg_type_item = new SelectItemPopupWindow.ISelectItem() {
		
		@Override
		public void onItemSelected(String key) {
			for(int i= 0;i<typeList.size();i++){
				Map<String, String> map = typeList.get(i);
				if(key.equals(map.get("key"))){
					type_value = key;
					reg_type.setText(map.get("value"));
					if(type_value.equals(String.valueOf(0))){
						addSkillLinearLayout.setVisibility(View.VISIBLE);
					}else{
						addSkillLinearLayout.setVisibility(View.GONE);
					}
				}
			}
			// Dismissed even when no entry matched the key.
			confirm.dismiss();
		}
	};
	
	/**
	 * When the types have not arrived yet it only starts a new load, and the user must tap again
	 * once the data is in.
	 */
	public void selectType(){
		if(typeList.size() != 0){
			confirm = new SelectItemPopupWindow(
					reg_type_item, this, typeList, "key", "value");
			confirm.show();
		}else{
			loadWorkerType();
		}
	}
	/**
	 * The key is the list position that selectCity wrote as a string, so key "3" turns back into
	 * mCityList.get(3).
	 */
	SelectItemPopupWindow.ISelectItem business_area_item = new SelectItemPopupWindow.ISelectItem() {

		@Override
		public void onItemSelected(String key) {
			cityKey = key;
			Area area = mCityList.get(Integer.parseInt(key));
			downtown_area.setText(area.getAreaName());
			confirm.dismiss();
		}
	};
	/**
	 * Builds a picker list keyed by position ("0", "1", ...) and labelled with area names, so the
	 * callback can index mCityList directly.
	 */
	public void selectCity(){
		if(mCityList != null && mCityList.size() != 0){
			List<Map<String,String>> city_list = new ArrayList<>();
			for(int i=0;i<mCityList.size();i++){
				Map<String, String> map = new HashMap<String, String>();
				map.put("key", i+"");
				map.put("value", mCityList.get(i).getAreaName());
				city_list.add(map);
			}
			confirm = new SelectItemPopupWindow(
					business_area_item, this, city_list, "key", "value");
			confirm.show();
		}else{
			Toast.makeText(RegisterActivity.this, getResources().getString(R.string.not_have_city), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The chosen location comes back in onActivityResult under SELECT_LOCATION_REQUEST_CODE.
	 */
	public void selectPermanent(){
		Intent selectLocationActivity = new Intent(this,SelectLocationActivity.class);
		startActivityForResult(selectLocationActivity, SELECT_LOCATION_REQUEST_CODE);
	}
	
	/**
	 * 进入专项服务
	 */
	public void settingSkill(int requestKey) {
		// The request code picks the slot. A filled slot passes its current skill and level ids as
		// ints so the skill screen can start from them; for slot {"5": "3"} that is SKILL_KEY 5
		// and LEVEL_KEY 3. Both ids must parse as ints.
		Map<String, String> map = null;
		switch (requestKey) {
		case SETTING_SKILL_REQUEST_CODE1:
			map = skill_level_map.get("0");
			break;
		case SETTING_SKILL_REQUEST_CODE2:
			map = skill_level_map.get("1");
			break;
		case SETTING_SKILL_REQUEST_CODE3:
			map = skill_level_map.get("2");
			break;
		default:
			break;
		}
		Bundle bundle = new Bundle();
		if(map != null){
			bundle.putInt(SettingSkillActivity.SKILL_KEY, Integer.parseInt(map.keySet().toArray()[0].toString()));
			bundle.putInt(SettingSkillActivity.LEVEL_KEY, Integer.parseInt(map.get(map.keySet().toArray()[0].toString())));
		}
		Intent intent = new Intent(this, SettingSkillActivity.class);
		intent.putExtras(bundle);
		// The same request code comes back in onActivityResult and tells which slot to fill.
		startActivityForResult(intent, requestKey);
	}
	
	/**
	 * Returns at once when no result data came back, for example when the launched screen was
	 * closed without a choice.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(data==null||data.getExtras()==null){
			return;
		}
		switch (requestCode) {
		case SELECT_LOCATION_REQUEST_CODE:
			if(data.getExtras()!=null){
				// The location arrives as a Serializable and also supplies the address text shown
				// in the form.
				myLocation = (MyLocationInfo) data.getExtras().getSerializable(SelectLocationActivity.LOCATION_RESULT_KEY);
				permanent.setText(myLocation.getAddress());
			}
			break;
		case SETTING_SKILL_REQUEST_CODE1:
		case SETTING_SKILL_REQUEST_CODE2:
		case SETTING_SKILL_REQUEST_CODE3:
			// Both the skill and the level come back as Skill objects; for the level, its id and
			// name are used.
			Skill skill = (Skill) data.getExtras().get(SettingSkillActivity.SKILL_RETURN_KEY);
			Skill level = (Skill) data.getExtras().get(SettingSkillActivity.LEVEL_RETURN_KEY);
			if(skill==null||level==null){
				return;
			}
			onSkillSelected(skill, level, requestCode);
			
			break;
		default:
			break;
		}

	}
	/**
	 * Checks every filled slot before storing anything. It first rejects an identical skill and
	 * level pair found in any slot, including the slot being edited. It then rejects the same
	 * skill held by a different slot. Only after both checks does it add a row to the slot and
	 * store the pair.
	 */
	private void onSkillSelected(Skill skill, Skill level, int skillCode) {
		for (int i = 0; i < 3; i++) {
			Map<String, String> map = skill_level_map.get(i+"");
			if(map!=null){
				if(map!=null&&map.get(skill.getId()+"")!=null){
					// With slot "0" holding {"5": "3"}, picking skill 5 at level 3 anywhere gives
					// the repeat toast. Skill 5 at level 4 for the second slot gives the exists
					// toast. Skill 5 at level 4 for the first slot replaces the old pick.
					if((level.getId()+"").equals(map.get(skill.getId()+""))){
						Toast.makeText(this, getResources().getString(R.string.skill_level_repeat), Toast.LENGTH_SHORT).show();
						return;
					}
				}
				
				switch (skillCode) {
				case SETTING_SKILL_REQUEST_CODE1:
					if(i!=0&&(skill.getId()+"").equals(map.keySet().toArray()[0].toString())){
						Toast.makeText(this, getResources().getString(R.string.skill_is_exist), Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				case SETTING_SKILL_REQUEST_CODE2:
					if(i!=1&&(skill.getId()+"").equals(map.keySet().toArray()[0].toString())){
						Toast.makeText(this, getResources().getString(R.string.skill_is_exist), Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				case SETTING_SKILL_REQUEST_CODE3:
					if(i!=2&&(skill.getId()+"").equals(map.keySet().toArray()[0].toString())){
						Toast.makeText(this, getResources().getString(R.string.skill_is_exist), Toast.LENGTH_SHORT).show();
						return;
					}
					break;
				default:
					break;
				}
			}
		}
		
		View v = LayoutInflater.from(this).inflate(R.layout.cv_register_skill, null);
		TextView skillName = (TextView) v.findViewById(R.id.skillName);
		skillName.setText(skill.getSkillName());
		TextView levelName = (TextView) v.findViewById(R.id.levelName); 
		levelName.setText(level.getSkillName());
		Map<String, String> map = new HashMap<String, String>();
		map.put(skill.getId()+"", level.getId()+"");
		switch (skillCode) {
		case SETTING_SKILL_REQUEST_CODE1:
			// Earlier children are hidden rather than removed, so each new pick adds one more view
			// to the slot.
			for (int i = 0; i < select_skill1.getChildCount(); i++) {
				select_skill1.getChildAt(i).setVisibility(View.GONE);
			}
			skillName.setTextColor(getResources().getColor(R.color.login_botton));
			select_skill1.addView(v);
			// put overwrites the slot's previous pair, so each slot keeps at most one skill.
			skill_level_map.put("0", map);
			break;
		case SETTING_SKILL_REQUEST_CODE2:
			for (int i = 0; i < select_skill2.getChildCount(); i++) {
				select_skill2.getChildAt(i).setVisibility(View.GONE);
			}
			skillName.setTextColor(getResources().getColor(R.color.button_press));
			select_skill2.addView(v);
			skill_level_map.put("1", map);
			break;
		case SETTING_SKILL_REQUEST_CODE3:
			for (int i = 0; i < select_skill3.getChildCount(); i++) {
				select_skill3.getChildAt(i).setVisibility(View.GONE);
			}
			skillName.setTextColor(getResources().getColor(R.color.text_blue));
			select_skill3.addView(v);
			skill_level_map.put("2", map);
			break;
		default:
			break;
		}
		
		
	}

	/**
	 * Worker types are fetched without cache or a progress display, and the reply goes to
	 * worker_type.
	 */
	private void loadWorkerType(){
		JSONObject json = ConnectionUtil.getInstance(this).getGetConnectParamJson();
		List<NameValuePair> postParam = ConnectionUtil.getInstance(this).getPostConnectParam(json);
		BaseTask bt = new BaseTask(worker_type, this, getSupportFragmentManager(), "api_home_worker", null, postParam, "api_home_worker");
		bt.setDoCache(false);
		bt.setDoTips(true);
		bt.setProgress(false);
		BaseTask.taskExecute(bt);
	}

	/**
	 * The city list may be served from cache and is built on the application context, so
	 * loadCisyddi can run with cached data.
	 */
	public void loadCisyList() {
		JSONObject json = ConnectionUtil.getInstance(this)
				.getGetConnectParamJson();
		List<NameValuePair> postParam = ConnectionUtil.getInstance(this)
				.getPostConnectParam(json);
		BaseTask bt = new BaseTask(loadCisyddi, this.getApplicationContext(),
				getSupportFragmentManager(), "api_area_all_city", null,
				postParam, "api_area_all_city");
		bt.setDoCache(true);
		bt.setDoTips(true);
		bt.setProgress(false);
		BaseTask.taskExecute(bt);
	}

	BaseTask.DisplayDataInterface loadCisyddi = new BaseTask.DisplayDataInterface() {
		@Override
		public void displayData(final String json, final boolean isCache,
				final String backparams) throws Exception {
			// The reply must be a top-level JSON array, and only replies tagged
			// "api_area_all_city" are handled.
			JSONArray jsonArray = new JSONArray(json);
			if (backparams.equals("api_area_all_city")) {
				// A fresh list is made on every reply, so an empty reply leaves an empty list and
				// selectCity then shows its no-city toast.
				mCityList = new ArrayList<Area>();
				if (null == jsonArray || jsonArray.length() <= 0) {
					Toast.makeText(RegisterActivity.this, "获取地区信息失败", Toast.LENGTH_SHORT).show();
				} else {
					for (int i = 0; i < jsonArray.length(); i++) {
						Area city = Area.getInstanceFromJSON(jsonArray
								.getJSONObject(i).toString(), 0);
						// Cities that Area cannot build are left out of the list.
						if (city != null)
							mCityList.add(city);
					}
				}
			}
		}
	};
	
	/**
	 * Toggles the agreement box, as the protocol_textview branch of onClick also does.
	 */
	public void clickProtocol(View v){
		cb.toggle();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.reg_type_btn:
				selectType();
				break;
			case R.id.downtown_area_btn:
				selectCity();
				break;
			case R.id.permanent_btn:
				selectPermanent();
				break;
			case R.id.select_skill1:
				settingSkill(SETTING_SKILL_REQUEST_CODE1);
				break;
			case R.id.select_skill2:
				settingSkill(SETTING_SKILL_REQUEST_CODE2);
				break;
			case R.id.select_skill3:
				settingSkill(SETTING_SKILL_REQUEST_CODE3);
				break;
			case R.id.protocol_textview:
				cb.toggle();
				break;
			case R.id.register_btn:
				register_save();
				break;
			default:
				break;
		}
	}
	
}
