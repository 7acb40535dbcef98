/*
 * Pages over prebuilt WebViews, one per CommonDataModel at the same index. Each page loads its url
 * once and keeps its content when the pager detaches and later reattaches it.
 */
package com.evdatra.canes.worker.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evdatra.canes.worker.model.CommonDataModel;

import java.util.List;

/**
 * Pages over the given WebViews, each loading its model's url the first time it is shown.
 */
public class CommonPagerAdapter extends PagerAdapter {

	List<View> viewlist;
	List<CommonDataModel> datalist;

	public CommonPagerAdapter(List<View> viewlist, List<CommonDataModel> datalist) {
		this.viewlist = viewlist;
		this.datalist = datalist;
	}

	@Override
	public int getCount() {
		return viewlist.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Every view in viewlist must be a WebView, or this cast throws ClassCastException.
		WebView web = (WebView) viewlist.get(position);
		container.addView(web);
		// getUrl is null only before the first load, so a page scrolled away and back keeps its
		// content and history instead of reloading.
		if (web.getUrl() == null) {
			web.loadUrl(datalist.get(position).getUrl());
		}
		return web;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Only detaches the view; it stays in viewlist with its loaded page for the next
		// instantiateItem.
		container.removeView((View) object);
	}
}
