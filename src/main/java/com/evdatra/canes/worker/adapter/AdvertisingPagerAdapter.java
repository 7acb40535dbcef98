/*
 * Shows one advert picture per page. Each page is the ImageView at the same index in viewlist, and
 * its picture comes from the datalist entry at that index. The ViewPager calls instantiateItem to
 * attach a view and fetch its image, and destroyItem to detach it. The views are reused, never
 * rebuilt.
 */
package com.evdatra.canes.worker.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdatra.canes.worker.model.AdvertisingModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Pages over the advert image views, each showing its advert's picture.
 */
public class AdvertisingPagerAdapter extends PagerAdapter {

	List<ImageView> viewlist;
	List<AdvertisingModel> datalist;

	public AdvertisingPagerAdapter(Context context, FragmentManager fm,
			List<ImageView> viewlist, List<AdvertisingModel> datalist) {
		this.viewlist = viewlist;
		this.datalist = datalist;
	}

	@Override
	public int getCount() {
		// The page count comes from viewlist alone, so datalist needs at least as many entries;
		// otherwise datalist.get in instantiateItem throws IndexOutOfBoundsException.
		return viewlist.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = viewlist.get(position);
		// The same ImageView object is added here and removed in destroyItem, so a view must be
		// detached before it is added again; the pager's destroy-then-instantiate order keeps that
		// true.
		container.addView(imageView);
		// The image is requested again each time a page is instantiated. Universal Image Loader
		// must already be configured, or displayImage throws.
		ImageLoader.getInstance().displayImage(datalist.get(position).getShowUrl(), imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * MyAdvertising rebuilds its views on a data change, so every page is made anew.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
