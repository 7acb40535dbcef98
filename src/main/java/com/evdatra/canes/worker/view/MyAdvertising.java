/*
 * Shows a banner of image pages in a ViewPager, with a row of dot indicators and optional
 * automatic paging. init wires up the adapter, page listener and, when there is more than one page
 * and auto-change is on, an AdvertisingPageChangeTask. dataChange later refills the same lists in
 * place, or calls init if that has not happened yet. When the view is detached, the task is told
 * to stop running.
 */
package com.evdatra.canes.worker.view;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.adapter.AdvertisingPagerAdapter;
import com.evdatra.canes.worker.model.AdvertisingModel;
import com.evdatra.canes.worker.task.AdvertisingPageChangeTask;
import com.evdatra.canes.worker.util.LocaleUtility;

import java.util.ArrayList;
import java.util.List;

public class MyAdvertising extends RelativeLayout {
	View parentView;
	LinearLayout ptsContainer;
	AdvertisingPagerAdapter apa;

	/**
	 * These list objects are shared with the adapter and the page listener, so generationView
	 * clears and refills them rather than replacing them.
	 */
	ArrayList<ImageView> viewlist=new ArrayList<ImageView>();
	ArrayList<ImageView> pts=new ArrayList<ImageView>();
	List<AdvertisingModel> datalist=new ArrayList<AdvertisingModel>();
	

	AdvertisingPageChangeTask apct;
	FragmentManager fm;
	/**
	 * Only isInitialization is given an explicit false; dataChange reads it to decide between
	 * refreshing and calling init.
	 */
	boolean isAutoChange,isInitialization=false;

	public MyAdvertising(Context context, AttributeSet attrs) {

		super(context, attrs);

	}
	/**
	 * Must run after the child views are present, because it finds the pager and the dot container
	 * by id.
	 */
	public void init(List<AdvertisingModel> imglist,FragmentManager fm,boolean isAutoChange)
	{
		this.fm=fm;
		datalist.addAll(imglist);
		this.isAutoChange=isAutoChange;
		ptsContainer=(LinearLayout)findViewById(R.id.advertising_pts);		
		ViewPager vp = (ViewPager) findViewById(R.id.pager);
		generationView();

		apa = new AdvertisingPagerAdapter(getContext(),fm, viewlist,datalist);
		AdvertisingPageChangeListener apcl = new AdvertisingPageChangeListener(
				pts);
		vp.setAdapter(apa);
		vp.setOnPageChangeListener(apcl);
		// The auto-paging task is created only when auto-change is on and there is more than one
		// page.
		if (isAutoChange && (viewlist.size()>1)) {
			apct = new AdvertisingPageChangeTask(vp, datalist.size());
			apct.execute();
		}
		isInitialization=true;
	}
	
	/**
	 * On the refresh path, fm is not used. An existing task only receives the new page count; no
	 * task is started or stopped here.
	 */
	public void dataChange(List<AdvertisingModel> imglist,FragmentManager fm,boolean isAutoChange)
	{
		if(isInitialization)
		{
			datalist.clear();
			datalist.addAll(imglist);
			this.isAutoChange=isAutoChange;
			
			generationView();
			apa.notifyDataSetChanged();
			if(apct!=null)
			{
				apct.setMod(datalist.size());
			}
		}else
		{
			init(imglist,fm,isAutoChange);
		}
	}

	/**
	 * Builds one full-size ImageView per item. Dots are added only when there is more than one
	 * item and auto-change is on, with the first dot checked.
	 */
	private void generationView() {
		ptsContainer.removeAllViews();
		viewlist.clear();
		pts.clear();
    	
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
    			LinearLayout.LayoutParams.WRAP_CONTENT,
    			LinearLayout.LayoutParams.WRAP_CONTENT);
    	// Spaces the dots 4dp apart, converted to pixels.
    	lp.leftMargin=LocaleUtility.dip2px(getContext(), 4);
    	ViewGroup.LayoutParams vglp = new ViewGroup.LayoutParams(
    			ViewGroup.LayoutParams.MATCH_PARENT,
    			ViewGroup.LayoutParams.MATCH_PARENT);
		
		for (int i = 0; i < datalist.size(); i++) {
			ImageView advert = new ImageView(getContext());
			
			advert.setLayoutParams(vglp);
			viewlist.add(advert);

			if ((datalist.size()>1)&&isAutoChange) {
				ImageView pt = new ImageView(getContext());
				if (i != 0) {
					pt.setImageResource(R.drawable.advertising_point_uncheck);
					
				} else {
					pt.setImageResource(R.drawable.advertising_point_check);
				}
				pt.setLayoutParams(lp);
				ptsContainer.addView(pt);
				pts.add(pt);
			}
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(apct!=null&&!apct.isCancelled())
		{
			// Asks the task to stop through its running flag when the banner leaves the window.
			apct.setRunning(false);
		}
	};

	/**
	 * Holds the same dot list as the banner. When that list is empty, page changes update nothing.
	 */
	public class AdvertisingPageChangeListener implements ViewPager.OnPageChangeListener {

		List<ImageView> pts;

		public AdvertisingPageChangeListener(List<ImageView> pts) {

			this.pts = pts;
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int idx) {

			// Every dot is reset on each selection, so only the dot at idx ends up checked.
			for (int i = 0; i < pts.size(); i++) {
				if (i != idx) {
					pts.get(i).setImageResource(
							R.drawable.advertising_point_uncheck);
				} else {
					pts.get(i).setImageResource(
							R.drawable.advertising_point_check);
				}
			}
		}

	}

}
