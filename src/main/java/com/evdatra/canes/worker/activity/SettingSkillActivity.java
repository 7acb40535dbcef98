/*
 * Lets the user pick a skill and one of its levels from two horizontal galleries and returns both
 * to the calling activity as result extras. onCreate reads any previous choice from the intent and
 * starts loadSkillList. The response handler ddi then fills mSkillList and prebuilds one TextView
 * per skill in mSkillTextList and one TextView array per skill in mLevelTextList, all three at
 * matching indexes. Selecting a skill fires the skill listener, which restyles the texts and calls
 * setLevelView to load that skill's levels into the second gallery. The two adapters hand out
 * those prebuilt views, and submitOnclick reads mLastSelectSkill and mLastSelectLevel to build the
 * result.
 */
package com.evdatra.canes.worker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.Skill;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingSkillActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * The two *_KEY extras carry a previous skill id and level id in as ints, and the *_RETURN_KEY
	 * extras carry the chosen Skill objects back to the caller.
	 */
	public static final String SKILL_KEY = "SKILL_KEY";
	public static final String LEVEL_KEY = "LEVEL_KEY";
	public static final String SKILL_RETURN_KEY = "SKILL_RETURN_KEY";
	public static final String LEVEL_RETURN_KEY = "LEVEL_RETURN_KEY";
	public static final String TAG = "SettingSkillActivity";
	
	Gallery mSkillGallery;
	ImageAdapter mSkillAdapter;
	List<Skill> mSkillList;
	/**
	 * Prebuilt skill views, one per entry of mSkillList at the same index, which the skill adapter
	 * returns as its item views.
	 */
	List<TextView> mSkillTextList;
	
	Gallery mLevelGallery;
	LevelAdapter mLevelAdapter;
	List<Skill> mLevelList;
	/**
	 * One array of level views per skill, indexed like mSkillList; the level adapter and level
	 * listener read the array at mLastSelectSkill.
	 */
	List<TextView[]> mLevelTextList;
	
	/**
	 * Gallery positions of the current skill and level, -1 until a selection or a loaded list sets
	 * them; submitOnclick range-checks both before use.
	 */
	int mLastSelectSkill = -1;
	int mLastSelectLevel = -1;
	
	/**
	 * Ids of a previous choice from the intent, null when no extras came; mReceivedSkillId is set
	 * back to null once that skill has been shown.
	 */
	Integer mReceivedSkillId;
	Integer mReceivedLevelId;
	
	FragmentActivity mActivity;
	Fragment mFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getIntent() != null){
			//从前一个Activity接收到的值
			if (getIntent().getExtras() != null) {
				// Bundle.getInt yields 0 for a missing key, so extras without these keys still
				// give non-null ids of 0.
				mReceivedSkillId = getIntent().getExtras().getInt(SettingSkillActivity.SKILL_KEY);
				mReceivedLevelId = getIntent().getExtras().getInt(SettingSkillActivity.LEVEL_KEY);
			}
		}		
		setContentView(R.layout.activity_setting_skill);
		mSkillList = new ArrayList<Skill>();
		mSkillTextList = new ArrayList<TextView>();
		mSkillGallery = (Gallery)findViewById(R.id.skill_gallery);
		// The adapter wraps mSkillList itself, so the handler's clear and add calls followed by
		// notifyDataSetChanged refresh this gallery.
		mSkillAdapter = new ImageAdapter(1, mSkillList, this);
		mSkillGallery.setAdapter(mSkillAdapter);
		
		mLevelList = new ArrayList<Skill>();
		mLevelTextList = new ArrayList<TextView[]>();
		mLevelGallery = (Gallery)findViewById(R.id.level_gallery);
		mSkillGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//cancel the last selected TextView
				if(mLastSelectSkill>=0&&mLastSelectSkill<mSkillTextList.size()){
					TextView tv = mSkillTextList.get(mLastSelectSkill);
					tv.setTextSize(20.0f);
					tv.setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.text_gray));
				}
				Log.v(TAG,"skill select:"+mSkillList.get(arg2).getSkillName());
				((TextView)arg1).setTextSize(30.0f);
				((TextView)arg1).setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.login_botton));
				//save the position
				mLastSelectSkill = arg2;
				//get the levels for current skill
				setLevelView(arg2);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});		
		loadSkillList();
	}

	/**
	 * Builds a level adapter over the given skill's level list and installs a fresh level listener
	 * on each call, so the level gallery follows the skill last selected. The skill listener sets
	 * mLastSelectSkill to skillPosition before calling here, and the code below relies on that
	 * when it indexes by mLastSelectSkill.
	 */
	private void setLevelView(int skillPosition) {
		List<Skill> leveList = mSkillList.get(skillPosition).getLevelList();
		mLevelAdapter = new LevelAdapter(skillPosition, 0,leveList,this);
		
		// For a skill with no levels mLastSelectLevel keeps its old value, and submitOnclick then
		// leaves the level out because the level list size is 0.
		if(leveList != null && leveList.size() > 0){
			mLastSelectLevel = leveList.size()/2;
		}
		
		mLevelGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
					//cancel the last selected TextView
				for (int j = 0; j < mLevelTextList.get(mLastSelectSkill).length; j++) {
					if(mLevelTextList.get(mLastSelectSkill)!=null&&mLevelTextList.get(mLastSelectSkill).length!=0){
						TextView tv = mLevelTextList.get(mLastSelectSkill)[j];
						tv.setTextSize(16.0f);
						tv.setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.text_gray));
					}
				}
				//set the select TextView
				if(arg1!= null){
					Log.v(TAG,"Level select:"+mSkillList.get(mLastSelectSkill).getLevelList().get(arg2).getSkillName());
					((TextView)arg1).setTextSize(25.0f);
					((TextView)arg1).setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.text_green));
				}

				//save the position
				mLastSelectLevel = arg2;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		mLevelGallery.setAdapter(mLevelAdapter);
		if(mSkillList.get(mLastSelectSkill).getLevelList().size()>0){
			mLevelGallery.setSelection(mSkillList.get(mLastSelectSkill).getLevelList().size()/2);
			// The middle index the gallery shows, e.g. 2 for 5 levels, until the level listener
			// overwrites it with the selected position.
			mLastSelectLevel = mSkillList.get(mLastSelectSkill).getLevelList().size()/2;
		}
		// A slot opened again starts on its saved choice, once its skill is the selected one.
		if (mReceivedSkillId != null) {
			// For example, with ids 7 and 3 passed in, the skill gallery moves to the skill whose
			// id is 7; when that selection reaches the skill listener, this method runs for that
			// skill, selects the level whose id is 3 on its adapter and clears the ids.
			setSelection(mReceivedSkillId, mReceivedLevelId);
			if (mReceivedSkillId.equals(mSkillList.get(skillPosition).getId())) mReceivedSkillId = null;
		}
	}
	
	/**
	 * Returns the chosen skill and level to the caller. With no skill loaded, or a skill without
	 * levels, that part is left out, and the caller keeps its slot as it was.
	 */
	public void submitOnclick(View view) {
		Intent intent = new Intent();
		if(mLastSelectSkill >= 0 && mLastSelectSkill < mSkillList.size()){
			intent.putExtra(SKILL_RETURN_KEY,mSkillList.get(mLastSelectSkill));
			if(mLastSelectLevel >= 0 && mLastSelectLevel < mSkillList.get(mLastSelectSkill).getLevelList().size()){
				intent.putExtra(LEVEL_RETURN_KEY,mSkillList.get(mLastSelectSkill).getLevelList().get(mLastSelectLevel));
			}
		}
		// RESULT_OK is set even when the intent carries no extras.
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	/**
	 * Searches mSkillList for the skill id and that skill's levels for the level id; ids that are
	 * not found leave the galleries where they are. With repeated ids, the last match's
	 * setSelection is the one that stays. The level index is applied to whatever adapter the level
	 * gallery holds at that moment.
	 */
	private void setSelection(Integer skill,Integer level){
		if(mSkillList.size()>0){
			for (int i = 0; i < mSkillList.size(); i++) {
				if(mSkillList.get(i).getId().equals(skill)){
					mSkillGallery.setSelection(i);
					for (int j = 0; j < mSkillList.get(i).getLevelList().size(); j++) {
						if(mSkillList.get(i).getLevelList().get(j).getId().equals(level)){
							mLevelGallery.setSelection(j);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Requests api_skill_list with the shared connection parameters, with caching, tips and the
	 * progress indicator turned on. The same string passed as the last argument comes back as
	 * backparams, which is how ddi recognises this response.
	 */
	public void loadSkillList() {
		ConnectionUtil cu = ConnectionUtil.getInstance(this);
		JSONObject paramJson = cu.getGetConnectParamJson();
		List<NameValuePair> postParam = cu.getPostConnectParam(paramJson);
		BaseTask bt = new BaseTask(
				ddi,
				this,
				getSupportFragmentManager(),
				"api_skill_list",
				null,
				postParam,
				"api_skill_list");
		bt.setDoCache(true);
		bt.setDoTips(true);
		bt.setProgress(true);
		BaseTask.taskExecute(bt);
	}
	
	/**
	 * isCache is not read here, so a cached response and a fresh one rebuild the lists the same
	 * way.
	 */
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {		
		@Override
		public void displayData(String json, boolean isCache, String backparams) throws Exception {
			JSONObject data = new JSONObject(json);
			
			if (backparams.equals("api_skill_list")) {
				String str = data.optString("status");
				if ("200".equals(str)) {
					// The three lists are cleared together so their indexes stay aligned when they
					// are refilled.
					mSkillList.clear();
					mSkillTextList.clear();
					mLevelTextList.clear();
					JSONArray jsonArray = data.optJSONArray("result");
					
					if(jsonArray!=null){
						// The middle index is chosen before parsing so the loop can style that
						// text as selected, e.g. 5 skills give index 2, the same index the gallery
						// is set to after the loop.
						mLastSelectSkill = jsonArray.length()/2;
					}
					if(jsonArray!=null&&jsonArray.length()>0){						
						for(int i=0;i<jsonArray.length();i++){
							Skill skill = Skill.getInstanceFromJSON(jsonArray
									.getJSONObject(i).toString());
							// Entries for which getInstanceFromJSON returns null are skipped, and
							// no views are built for them.
							if(skill!=null){
								// A skill without levels gets an empty list, so that selecting it
								// shows an empty level gallery.
								if(skill.getLevelList()==null){
									skill.setLevelList(new ArrayList<Skill>());
								}
								mSkillList.add(skill);
								LayoutInflater inflater = LayoutInflater
										.from(getApplicationContext());
								TextView textview = (TextView) inflater.inflate(
										R.layout.skill_text_skill_picker, null);
								textview.setText(skill.getSkillName());
								// Only the text at mLastSelectSkill starts in the highlighted size
								// 30; the others use the gray size 20 that the skill listener also
								// resets to.
								if(i!=mLastSelectSkill){
									textview.setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.text_gray));
									textview.setTextSize(20.0f);
								}else{
									textview.setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.login_botton));
									textview.setTextSize(30.0f);
								}
								mSkillTextList.add(textview);
								if(skill.getLevelList()!=null){
									TextView[] textViewArray = new TextView[skill.getLevelList().size()];
									for(int j=0;j<skill.getLevelList().size();j++){
										Skill level = skill.getLevelList().get(j);
										LayoutInflater levelinflater = LayoutInflater
												.from(getApplicationContext());
										TextView levelText = (TextView) levelinflater.inflate(
												R.layout.skill_text_skill_picker, null);
										levelText.setText(level.getSkillName());
										// Level views all start in the unselected gray size 16,
										// and the level listener enlarges the chosen one.
										levelText.setTextColor(SettingSkillActivity.this.getResources().getColor(R.color.text_gray));
										levelText.setTextSize(16.0f);
										textViewArray[j]=levelText;
									}
									// Appended with its skill, so it stays at that skill's index in
									// mSkillList.
									mLevelTextList.add(textViewArray);
									}
							}
						}
					}else{
						// Shown when the result array is missing or empty; the check below then
						// shows a second toast because mSkillList stayed empty.
						Toast.makeText(getApplicationContext(), "获取技能失败", Toast.LENGTH_SHORT).show();
					}
					
					if(mSkillList.size()<=0){
						Toast.makeText(getApplicationContext(), "无技能数据", Toast.LENGTH_SHORT).show();
					}
					mSkillAdapter.notifyDataSetChanged();
					// Selecting the middle skill fires the skill listener, which loads that
					// skill's levels; with no skills, the level gallery is left without an
					// adapter.
					if(mSkillList.size()>0){
						mSkillGallery.setSelection(mSkillList.size()/2);
					}
				} else {
					// Any status other than "200" shows the server's reason and leaves the current
					// lists as they were.
					Toast.makeText(getApplicationContext(),
							data.optString("reason"), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	
	/**
	 * Serves one skill's levels; mPostion is that skill's index into mLevelTextList.
	 */
	public class LevelAdapter extends ArrayAdapter<Skill> {
		
		private int mType;
		private List<Skill> mLevels;
		private Context mContext;
		private int mPostion;
		
		public LevelAdapter(int position,int pType, List<Skill> pSkills, Context pContext) {
			super(pContext, 0, pSkills);
			mType = pType;
			mLevels = pSkills;
			mContext = pContext;
			mPostion = position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v(TAG,"Level:("+this.mLevels.get(position).getSkillName());
				// convertView is ignored and the prebuilt TextView is returned, so each position
				// always maps to the same view whose style the listeners change.
				return SettingSkillActivity.this.mLevelTextList.get(mPostion)[position];
		}

	}

	/**
	 * Serves the skill gallery from mSkillList, returning the prebuilt view in mSkillTextList at
	 * the same position.
	 */
	public class ImageAdapter extends ArrayAdapter<Skill> {
		
		private int mType;
		private List<Skill> mSkills;
		private Context mContext;

		public ImageAdapter(int pType, List<Skill> pSkills, Context pContext) {
			super(pContext, 0, pSkills);
			mType = pType;
			mSkills = pSkills;
			mContext = pContext;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
						Log.v(TAG,"Skill:("+this.mSkills.get(position).getSkillName());
						return SettingSkillActivity.this.mSkillTextList.get(position);
		}
	}
	
		
	@Override
	public void onClick(View v) {
	}

}
