/*
 * Shows a dialog pinned to the bottom of the screen with two linked wheels: one lists skills
 * fetched from the server, the other lists the levels of whichever skill is selected. onCreate
 * wires the views and listeners, then calls loadSkillList, whose BaseTask reply arrives in ddi.
 * ddi fills mSkillList, centers the skill wheel and fills the level wheel through updateCities.
 * The changing and scrolling listeners share the scrolling flag to keep the level wheel in step
 * with the skill wheel. Submit returns the chosen skill and level to the ISelectSkill callback and
 * closes the dialog; cancel just closes it.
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

public class SelectSkillFragment extends AlertDialog implements View.OnClickListener{

    public static final String TAG = SelectSkillFragment.class.getSimpleName();
    protected static final int NO_RESOURCE = 0;

    //button
    private Button submitButton;
    private Button cancelButton;

    //data
    private boolean scrolling = false;
    FragmentActivity mActivity;
    Fragment mFragment;
    /**
     * Filled only by ddi, and read live by SkillAdapter and updateCities, so its order defines the
     * wheel indices used at submit.
     */
    List<Skill> mSkillList;
    SkillAdapter skillAdapter;

    //view
    private WheelView skillView;
    private WheelView levelView;

    /**
     * Stores both the fragment and its activity; the activity is what BaseTask and the wheel
     * adapters are given.
     */
    public SelectSkillFragment(Fragment fragment){
        super(fragment.getActivity());
        mFragment = fragment;
        mActivity = fragment.getActivity();
    }

    public SelectSkillFragment(FragmentActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_select_skill);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        submitButton = (Button) findViewById(R.id.submit_button);
        cancelButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.dialog_aniamtion);
        mSkillList = new ArrayList<Skill>();
        skillView = (WheelView) findViewById(R.id.skill);
        skillView.setVisibleItems(5);
        skillAdapter = new SkillAdapter(mActivity);
        skillView.setViewAdapter(skillAdapter);
        levelView = (WheelView) findViewById(R.id.level);
        levelView.setVisibleItems(5);
        // While a drag is in progress the scrolling flag suppresses per-step updates. Outside a
        // drag, for example on a setCurrentItem call, each change rebuilds the level wheel right
        // away.
        skillView.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!scrolling) {
                    updateCities(levelView, newValue);
                }
            }
        });

        skillView.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // After a drag ends, the level wheel is rebuilt once for the position where the
                // skill wheel came to rest.
                scrolling = false;
                updateCities(levelView, skillView.getCurrentItem());
            }
        });
        // The request is sent only after mSkillList and both wheels exist, because the reply
        // writes into them.
        loadSkillList();
    }

    ISelectSkill selectSkill;

    // 接口回调 - 发出选择技能状态
    public interface ISelectSkill{
        public void onSkillSelected(Skill skill ,Skill level, boolean hasSelected);
    }

    public void setSelectSkillCallback(ISelectSkill selectSkill)
    {
        this.selectSkill = selectSkill;
    }

    /**
     * Receives the reply for loadSkillList. With caching turned on it may be called with a cached
     * reply as well as a fresh one, and the isCache checks make failures dismiss the dialog only
     * on a fresh reply.
     */
    BaseTask.DisplayDataInterface ddi = new BaseTask.DisplayDataInterface() {

        @Override
        public void displayData(String json, boolean isCache,
                String backparams) throws Exception {
            JSONObject data = new JSONObject(json);
            // Matches the tag passed as the last BaseTask argument in loadSkillList.
            if (backparams.equals("api_skill_list")) {
                String status = data.optString("status");
                if ("200".equals(status)) {
                    // Cleared before parsing so a later reply replaces the earlier list instead of
                    // appending to it.
                    mSkillList.clear();
                    JSONArray jsonArray = data.optJSONArray("result");
                    // A 200 status with a missing or empty result counts as failure; the toast is
                    // shown and the empty-list branch below then dismisses only a fresh reply.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            Skill skill = Skill.getInstanceFromJSON(jsonArray.getJSONObject(i).toString());
                            // Entries that Skill.getInstanceFromJSON cannot turn into a skill are
                            // skipped, so wheel indices count only parsed skills.
                            if (skill != null) {
                                mSkillList.add(skill);
                            }
                        }
                    } else {
                        Toast.makeText(mActivity, "获取技能失败", Toast.LENGTH_SHORT).show();
                        if (!isCache) {
                           dismiss();
                        }
                    }
                    if (mSkillList.size() > 0) {
                        skillView.refreshDrawableState();
                        // Starts the wheel near the middle: (size - 1) / 2 gives index 2 for five
                        // skills and 1 for four.
                        int selectIndex = 0;
                        if(mSkillList.size() > 0 ){
                            selectIndex = (mSkillList.size() - 1)/2;
                        }
                        // setCurrentItem fires the changing listener only when the index moves, so
                        // the level wheel is filled here for the selected skill.
                        skillView.setCurrentItem(selectIndex);
                        updateCities(levelView, selectIndex);
                    } else if (!isCache) {
                        dismiss();
                        Toast.makeText(mActivity, "无技能数据", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any status other than "200" shows the server's reason text.
                    Toast.makeText(mActivity, data.optString("reason"), Toast.LENGTH_SHORT).show();
                    if (!isCache) {
                        dismiss();
                    }
                }
            }
        }
    };

    public void loadSkillList(){
        // Only the shared connection parameters from ConnectionUtil are sent, with no
        // skill-specific fields.
        JSONObject json = ConnectionUtil.getInstance(mActivity).getGetConnectParamJson();
        List<NameValuePair> postParam = ConnectionUtil.getInstance(mActivity).getPostConnectParam(json);
        // The trailing "api_skill_list" comes back as backparams, which is how ddi recognises this
        // reply.
        BaseTask bt = new BaseTask(ddi, mActivity
                .getApplicationContext(), mActivity
                .getSupportFragmentManager(),
                "api_skill_list", null, postParam,
                "api_skill_list");
        bt.setDoCache(true);
        bt.setDoTips(true);
        bt.setProgress(true);
        BaseTask.taskExecute(bt);
    }

    /**
     * Updates the level wheel
     */
    private void updateCities(WheelView level, int index) {
        // The index must be valid for mSkillList; a skill whose level names are null gets an empty
        // level wheel.
        String levelName[] = mSkillList.get(index).getLevelNames();
        if (levelName == null) {
            levelName = new String[]{};
        }
        ArrayWheelAdapter<String> adapter =
            new ArrayWheelAdapter<String>(mActivity, levelName);
        adapter.setTextSize(18);
        level.setViewAdapter(adapter);
        int selectIndex = 0;
        // Same middle rule as the skill wheel: seven levels select index 3, two select 0, and an
        // empty array stays at 0.
        if(levelName.length > 0 ){
            selectIndex = (levelName.length - 1)/2;
        }
        level.setCurrentItem(selectIndex);
    }

    /**
     * Adapter for skills
     */
    private class SkillAdapter extends AbstractWheelTextAdapter {
        // Countries names
        private String countries[] = new String[] {"USA", "Canada", "Ukraine", "France"};

        /**
         * Rows are inflated from country_layout. NO_RESOURCE is passed for the text view, and
         * country_name is set as the text view right after.
         */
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
            // Counts mSkillList directly, so the wheel reflects the list after ddi refills it
            // without needing a new adapter.
            return mSkillList.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            // Each row's text is the skill name at the same index in mSkillList.
            return mSkillList.get(index).getSkillName();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:{
                // Without a registered callback, submit does nothing and the dialog stays open.
                if( selectSkill != null ){
                    // An empty list hands back no skill, a skill without levels no level. The level
                    // comes from getLevelList indexed by the level wheel position, so it must line
                    // up with getLevelNames.
                    Skill skill = mSkillList.isEmpty() ? null : mSkillList.get(skillView.getCurrentItem());
                    Skill level = null;
                    if(skill != null && skill.getLevelNames() != null){
                        level = skill.getLevelList().get(levelView.getCurrentItem());
                    }
                    // hasSelected is always true on this path; cancel closes the dialog without
                    // calling back.
                    selectSkill.onSkillSelected(skill , level, true);
                    dismiss();
                }
                break;
            }
            case R.id.cancel_button:{
                this.dismiss();
                break;
            }
        }
    }

}
