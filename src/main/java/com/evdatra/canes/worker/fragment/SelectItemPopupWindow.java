/*
 * Shows a dialog pinned to the bottom of the screen with one row for each map in the supplied
 * list. Each row's visible label is read from the map under the name key, and its id text under
 * the key key. Tapping a row reads that id back from the row's item_id view and passes it to the
 * ISelectItem callback. Only the cancel button dismisses the dialog here. Rendering uses the
 * fragment's activity when a fragment was given and the activity otherwise, so each constructor
 * sets just one of mFragment and mActivity.
 */
package com.evdatra.canes.worker.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatra.canes.worker.R;

import java.util.List;
import java.util.Map;

/**
 * select one item
 */
public class SelectItemPopupWindow extends AlertDialog implements View.OnClickListener{

    public static final String TAG = SelectItemPopupWindow.class.getSimpleName();

	Activity mActivity;
	Fragment mFragment;
	
	/**
	 * Each map becomes one row, so an empty list leaves only the cancel button showing.
	 */
	private List<Map<String , String>> itemlist;
	
	/**
	 * Map key whose value is written into item_id and later handed to onItemSelected.
	 */
	private String key;
	
	/**
	 * Map key whose value becomes the row's visible button text.
	 */
	private String name;
	
	private ISelectItem item;
	
	public SelectItemPopupWindow(ISelectItem item, Activity activity, List<Map<String , String>> itemlist, String key, String name)
	{
		super(activity);
		this.mActivity = activity;
		this.itemlist = itemlist;
		this.key = key;
		this.name = name;
		this.item = item;
	}

	public SelectItemPopupWindow(ISelectItem item, Fragment fragment, List<Map<String , String>> itemlist, String key, String name)
	{
		super(fragment.getActivity());
		this.mFragment = fragment;
		this.itemlist = itemlist;
		this.key = key;
		this.name = name;
		this.item = item;
	}

    private Button btn_cancel;

    @Override
    public void onCreate(Bundle savedInstanceState){
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_item_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setWindowAnimations(R.style.dialog_aniamtion);
        LinearLayout parent = (LinearLayout) findViewById(R.id.alert_item_parent);
        btn_cancel = (Button) findViewById(R.id.btn_item_cancel);
        btn_cancel.setOnClickListener(this);
        Drawable top_drawable;
        Drawable bottom_drawable;
        Drawable middle_drawable;
        // The fragment takes priority, and the activity branch relies on the activity constructor
        // having been used, since mActivity is otherwise null.
        if(mFragment != null) {
            top_drawable = mFragment.getActivity().getResources().getDrawable(R.drawable.selector_bottom_menu_top);
            bottom_drawable = mFragment.getActivity().getResources().getDrawable(R.drawable.selector_bottom_menu_bottom);
            middle_drawable = mFragment.getActivity().getResources().getDrawable(R.drawable.selector_bottom_menu_middle);
        }else{
            top_drawable = mActivity.getResources().getDrawable(R.drawable.selector_bottom_menu_top);
            bottom_drawable = mActivity.getResources().getDrawable(R.drawable.selector_bottom_menu_bottom);
            middle_drawable = mActivity.getResources().getDrawable(R.drawable.selector_bottom_menu_middle);
        }
        for(int i = 0 ; i < itemlist.size() ; i++){
            Map<String , String> map = itemlist.get(i);
            LayoutInflater inflater;
            if(mFragment != null){
                inflater = LayoutInflater.from(mFragment.getActivity());
            }else{
                inflater = LayoutInflater.from(mActivity);
            }
            View v = inflater.inflate(R.layout.item_alert_dialog, null);
            TextView item_id = (TextView)v.findViewById(R.id.item_id);
            item_id.setText(map.get(key));
            TextView item_btn = (TextView)v.findViewById(R.id.item_btn);
            item_btn.setText(map.get(name));

            // The background is chosen by overwriting: middle first, then bottom for the last row,
            // then top for the first. Three rows get top, middle, bottom; a single row gets the
            // top drawable because it is applied last.
            item_btn.setBackgroundDrawable(middle_drawable);
            if( i == itemlist.size() -1 ){
                item_btn.setBackgroundDrawable(bottom_drawable);
            }
            if( i == 0 ){
                item_btn.setBackgroundDrawable(top_drawable);
            }
            // The listener sits on the whole inflated row, so onClick receives the row and looks
            // up item_id inside it.
            v.setOnClickListener(this);
            parent.addView(v);
        }
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the cancel button is treated as a row.
        if( v.getId() == R.id.btn_item_cancel){

            dismiss();

        }else{
            TextView key = (TextView)v.findViewById(R.id.item_id);
            item.onItemSelected(key.getText().toString());
        }
    }

    /**
     * Receives the key value of the tapped row as text.
     */
    public interface ISelectItem{
		public void onItemSelected(String id);
	}





}
