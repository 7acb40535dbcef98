/*
 * Shows a dialog at the bottom of the screen with two linked wheels. It fetches a skill list from
 * the "api_skill_list" call, fills the first wheel with skill names and fills the second wheel
 * with the level names of whichever skill is current. While the first wheel is dragged, the second
 * wheel is rebuilt once the scroll stops rather than on every step. Submit hands the chosen skill
 * and level to the ISelectSkill callback and closes the dialog, while cancel only closes it.
 */
package com.evdatra.canes.worker.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.Skill;
import com.evdatra.canes.worker.task.BaseTask;
import com.evdatra.canes.worker.util.ConnectionUtil;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectAddressFragment extends AlertDialog implements View.OnClickListener {
	protected static final int NO_RESOURCE = 0;
	public static final String TAG= "SelectAddressFragment";
	Fragment mFragment;
	FragmentActivity mActivity;
	int mPosition;
	List<Skill> mSkillList;
    private WheelView skillView;
    private WheelView levelView;
    private boolean scrolling = false;
	private Button cancelButton;
	private Button submitButton;
	SkillAdapter skillAdapter;

	ISelectSkill selectSkill;
	
	/**
	 * Both constructors keep a FragmentActivity, whose support fragment manager loadSkillList
	 * passes to BaseTask.
	 */
	public SelectAddressFragment(Fragment fragment){
		super(fragment.getActivity());
		this.mFragment = fragment;
		this.mActivity = fragment.getActivity();
	}
	
	public SelectAddressFragment(FragmentActivity fragmentActivity){
		super(fragmentActivity);
		this.mActivity = fragmentActivity ;
	}
	
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so the title bar is dropped
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_select_skill);		
		
		cancelButton = (Button)findViewById(R.id.cancel_button);
		submitButton = (Button)findViewById(R.id.submit_button);		
		cancelButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.dialog_aniamtion);

		
		// The list is created here, before the request goes out, because both SkillAdapter and the
		// response handler read it.
		mSkillList = new ArrayList<Skill>();
		
        skillView = (WheelView) findViewById(R.id.skill);
        skillView.setVisibleItems(5);
        // SkillAdapter reads names and the count straight from mSkillList, so refilling that list
        // needs no new adapter.
        skillAdapter = new SkillAdapter(mActivity);
        skillView.setViewAdapter(skillAdapter);

        levelView = (WheelView) findViewById(R.id.level);
        levelView.setVisibleItems(5);

        skillView.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag the level wheel is left alone, and onScrollingFinished rebuilds it
                // once for the final skill.
                if (!scrolling) {
                    updateCities(levelView, newValue);
                }
            }
        });

        skillView.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(levelView, skillView.getCurrentItem());
            }
        });
        
		loadSkillList();
	}

	public void setSelectSkillCallback(ISelectSkill selectSkill)
	{
		this.selectSkill = selectSkill;
	}
	
	public void loadSkillList()
	{
		JSONObject json = ConnectionUtil.getInstance(mActivity).getGetConnectParamJson();		
		List<NameValuePair> nvps = ConnectionUtil.getInstance(mActivity).getPostConnectParam(json);
		BaseTask bt = new BaseTask(ddi, mActivity.getApplicationContext(),
				mActivity.getSupportFragmentManager(), "api_skill_list", null,
				nvps, "api_skill_list");
		// With caching on, displayData can run with isCache true as well as for the fresh
		// response. Only a fresh failure closes the dialog.
		bt.setDoCache(true);
		bt.setDoTips(true);
		bt.setProgress(true);
		BaseTask.taskExecute(bt);

	}
	
	BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

		@Override
		public void displayData(String content, boolean isCache,
				String action) throws Exception {
			JSONObject rootobj = new JSONObject(content);
			// Only a reply tagged "api_skill_list" is handled; any other action is ignored.
			if (action.equals("api_skill_list")) {
				String statusCode = rootobj.optString("status");
				if("200".equals(statusCode))
				{
					// Clearing the list first means a fresh response replaces a cached one instead
					// of adding to it.
					mSkillList.clear();
					JSONArray array =rootobj.optJSONArray("result");
					if(array!=null && array.length()>0)
					{
						for(int i=0;i<array.length();i++)
						{
							String skillString = array.getJSONObject(i).toString();
							// Entries for which getInstanceFromJSON returns null are skipped, so a
							// wheel index can differ from the array index. If every entry is
							// skipped, only the empty-list check below reacts.
							Skill skill = Skill.getInstanceFromJSON(skillString);
							if(skill!=null)
							{
								mSkillList.add(skill);
							}
						}
					}else{
						Toast.makeText(mActivity, "获取技能失败", Toast.LENGTH_SHORT).show();
						if(!isCache){
							dismiss();
						}
					}
					// An empty list closes the dialog only for a fresh response, like the branches
					// above.
					if(mSkillList.size()>0)
					{
						skillView.refreshDrawableState();
						int startIndex = 0;
						if(mSkillList.size()>0)
						{
							// The middle item is chosen: 5 skills give index 2, and 4 skills give
							// index 1.
							startIndex = (mSkillList.size()-1)/2;
						}
						// No change event fires when startIndex is already current, so the level
						// wheel is filled here.
						skillView.setCurrentItem(startIndex);
						updateCities(levelView, startIndex);
					}
					else if(!isCache)
					{
						dismiss();
						Toast.makeText(mActivity, "无技能数据", Toast.LENGTH_SHORT).show();
					}
				}else{
					// A status other than "200" shows the server's "reason" text.
					Toast.makeText(mActivity, rootobj.optString("reason"),
							Toast.LENGTH_SHORT).show();
					if(!isCache){
						dismiss();
					}
				}
			}
		}
	};
	
    /**
     * Updates the level wheel
     */
    private void updateCities(WheelView level, int index) {
    	// The index must fall within mSkillList, and callers pass the current skill wheel item. A
    	// null level array becomes an empty one, so the level wheel shows nothing and sits at item
    	// 0.
    	String[] levelNames = mSkillList.get(index).getLevelNames();
    	if(levelNames ==null)
    	{
    		levelNames = new String[0];
    	}
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mActivity, levelNames);
        adapter.setTextSize(18);
        level.setViewAdapter(adapter);
        int startIndex = 0;
		if(levelNames.length>0)
		{
			// The middle level is picked the same way as on the skill wheel; for example, 3 levels
			// give index 1.
			startIndex = (levelNames.length-1)/2;
		}
        level.setCurrentItem(startIndex);
	}
    
    
    

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_button:
			// With no callback set, submit does nothing and the dialog stays open.
			if(selectSkill!=null){
				// The level is taken by the level wheel's index from getLevelList, so that list
				// has to line up with getLevelNames. No skill or no level is handed back as null.
				Skill skill = mSkillList.isEmpty() ? null : mSkillList.get(skillView.getCurrentItem());
				Skill level = null;
				if(skill!=null&&skill.getLevelNames()!=null)
				{
					level = skill.getLevelList().get(levelView.getCurrentItem());
				}
				selectSkill.onSkillSelected(skill, level,true);
				dismiss();
			}
			break;
		case R.id.cancel_button:
			dismiss();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * flag is always true when this dialog calls it.
	 */
	public interface ISelectSkill{
		public void onSkillSelected(Skill skill,Skill level,boolean flag);
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Item views come from country_layout, with the text placed in country_name. Names and the
	 * count are read from mSkillList on each call, not copied.
	 */
	private class SkillAdapter extends AbstractWheelTextAdapter {
	        // Countries names
	        private String countries[] = new String[] {"USA", "Canada", "Ukraine", "France"};
	       
	        protected SkillAdapter(Context context) {
	            super(context, R.layout.country_layout, NO_RESOURCE);
	            setItemTextResource(R.id.country_name);
	        }
	
	        @Override
	        public View getItem(int index, View cachedView, ViewGroup parent) {
	            View view = super.getItem(index, cachedView, parent);
	            return view;
	        }
			
	        @Override
	        public int getItemsCount() {
	            return mSkillList.size();
	        }
	        
	        @Override
	        protected CharSequence getItemText(int index) {
	            return mSkillList.get(index).getSkillName();
	        }
	    }
	
}
