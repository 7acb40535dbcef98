/*
 * Shows a bottom dialog with two linked wheels, fed from a list of Area objects that the caller
 * supplies. Cities go on the first wheel, and the current city's child area names go on the
 * second. The area wheel is rebuilt when the city changes, and during a drag it is rebuilt only
 * once the drag finishes. Submit hands the chosen city and area to the ISelectCity callback and
 * closes the dialog, while cancel only closes it.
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

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.model.Area;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectCityFragment extends AlertDialog implements View.OnClickListener {
	protected static final int NO_RESOURCE = 0;
	public static final String TAG= "SelectCityFragment";
	Fragment mFragment;
	FragmentActivity mActivity;
	int mPosition;
	List<Area> mCityList;
    private WheelView cityView;
    private WheelView areaView;
    private boolean scrolling = false;
	private Button cancelButton;
	private Button submitButton;
	CityAdapter cityAdapter;

	ISelectCity selectCity;
	
	/**
	 * The list is kept by reference and read on every wheel draw and on submit. onCreate calls
	 * size on it, so it must not be null.
	 */
	public SelectCityFragment(Fragment fragment,List<Area> cityList){
		super(fragment.getActivity());
		this.mFragment = fragment;
		this.mActivity = fragment.getActivity();
		this.mCityList = cityList;
	}
	
	public SelectCityFragment(FragmentActivity fragmentActivity,List<Area> cityList){
		super(fragmentActivity);
		this.mActivity = fragmentActivity ;
		this.mCityList = cityList;
	}
	public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, so the title bar is dropped
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.fragment_select_city);		
		
		cancelButton = (Button)findViewById(R.id.cancel_button);
		submitButton = (Button)findViewById(R.id.submit_button);		
		cancelButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setWindowAnimations(R.style.dialog_aniamtion);

        cityView = (WheelView) findViewById(R.id.city);
        cityView.setVisibleItems(5);
        // CityAdapter reads names and the count directly from mCityList.
        cityAdapter = new CityAdapter(mActivity);
        cityView.setViewAdapter(cityAdapter);
        
        

        areaView = (WheelView) findViewById(R.id.area);
        areaView.setVisibleItems(5);

        cityView.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // During a drag the area wheel waits, and onScrollingFinished rebuilds it once.
                if (!scrolling) {
                    updateCities(areaView, newValue);
                }
            }
        });

        cityView.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                updateCities(areaView, cityView.getCurrentItem());
            }
        });

        
		// An empty list leaves both wheels empty, and submit then hands back a null city.
		if(mCityList.size()>0)
		{
			cityView.refreshDrawableState();
			int startIndex = 0;
			if(mCityList.size()>0)
			{
				// The middle city is chosen: 7 cities give index 3, and 2 cities give index 0.
				startIndex = (mCityList.size()-1)/2;
			}
			// No change event fires when startIndex is already current, so the area wheel is
			// filled here.
			cityView.setCurrentItem(startIndex);
			updateCities(areaView, startIndex);
		}

        
	}
	

	public void setSelectCityCallback(ISelectCity selectcity)
	{
		this.selectCity = selectcity;
	}

	
    /**
     * Updates the area wheel
     */
    private void updateCities(WheelView area, int index) {
    	
    	// An index past the end of the list leaves the area wheel as it is.
    	if(index<mCityList.size()){
	    	// A city with null child names gives an empty area wheel that sits at item 0.
	    	String[] areaNames = mCityList.get(index).getChildNames();
	    	if(areaNames ==null)
	    	{
	    		areaNames = new String[0];
	    	}
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(mActivity, areaNames);
	        adapter.setTextSize(18);
	        area.setViewAdapter(adapter);
	        int startIndex = 0;
			if(areaNames.length>0)
			{
				// For example, 4 areas give a start index of 1.
				startIndex = (areaNames.length-1)/2;
			}
	        area.setCurrentItem(startIndex);
    	}
	}
    
    
    

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_button:
			// Without a callback, submit does nothing and the dialog stays open.
			if(selectCity!=null){
				Area city = mCityList.isEmpty() ? null : mCityList.get(cityView.getCurrentItem());
				Area area = null;
				// With no city or no children the area passed back is null; the area index must
				// match getChildList order.
				if(city!=null&&city.getChildNames()!=null)
				{
					area = city.getChildList().get(areaView.getCurrentItem());
				}
				selectCity.onCitySelected(city, area,true);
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
	
	public interface ISelectCity{
		/**
		 * flag is always true when this dialog calls it.
		 */
		public void onCitySelected(Area city,Area area,boolean flag);
	}
	
	
	/**
	 * Item texts come from getAreaName of each Area in mCityList, which is read on every call.
	 */
	private class CityAdapter extends AbstractWheelTextAdapter {
	        protected CityAdapter(Context context) {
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
	            return mCityList.size();
	        }
	        
	        @Override
	        protected CharSequence getItemText(int index) {
	            return mCityList.get(index).getAreaName();
	        }
	    }
	
}
