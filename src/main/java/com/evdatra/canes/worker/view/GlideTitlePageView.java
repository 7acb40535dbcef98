/*
 * Shows a horizontally scrollable row of radio-button tabs above a ViewPager of WebViews, with an
 * indicator block sized and placed under the checked tab. loadData must run after the child views
 * exist, because it looks them up by id, builds one tab and one WebView per model, and then checks
 * the first tab. The two listeners keep tab and page in step: checking a tab moves the pager and
 * the block, and selecting a page checks its tab and scrolls the tab strip toward it. viewlist,
 * lastPage and screenWidth are shared across these callbacks.
 */
package com.evdatra.canes.worker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evdatra.canes.worker.R;
import com.evdatra.canes.worker.adapter.CommonPagerAdapter;
import com.evdatra.canes.worker.fragment.ProgressDialogFragment;
import com.evdatra.canes.worker.model.CommonDataModel;
import com.evdatra.canes.worker.util.LocaleUtility;
import com.evdatra.canes.worker.util.ViewLocationAndSize;

import java.util.ArrayList;
import java.util.List;

public class GlideTitlePageView extends LinearLayout implements
		ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	RadioGroup radioGroup;
	ViewPager contentPager;
	List<View> viewlist;
	View glideBlock;
	CommonPagerAdapter adapter;
	HorizontalScrollView scrollView;
	/**
	 * Index of the previously selected page. onPageSelected compares against it to tell the swipe
	 * direction.
	 */
	int lastPage = 0;
	/**
	 * Display width in pixels, read once when the view is constructed.
	 */
	int screenWidth;
	/**
	 * Base for tab ids: tab i gets id RadioButton_Index + i, and the listeners map ids back to
	 * indexes by that rule.
	 */
	private final static int RadioButton_Index = 8521764;

	public GlideTitlePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
	}

	public GlideTitlePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
	}

	public GlideTitlePageView(Context context) {
		super(context);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
	}

	/**
	 * Can be called again with a new list, because the old tabs and pages are removed first.
	 */
	public void loadData(List<CommonDataModel> list,final FragmentManager fm) {
		contentPager = (ViewPager) findViewById(R.id.pager_content);
		radioGroup = (RadioGroup) findViewById(R.id.tab_radio_group);
		glideBlock = (View) findViewById(R.id.glide_block);
		scrollView = (HorizontalScrollView) findViewById(R.id.glide_horizontalscroll);
		// Clear the checked tab, so that the first tab can be checked again below, and remove all tab
		// button and content views
		radioGroup.clearCheck();
		radioGroup.removeAllViews();
		contentPager.removeAllViews();

		viewlist = new ArrayList<View>();

		// The adapter receives viewlist while it is still empty. The loop below fills it, and
		// notifyDataSetChanged then tells the pager the new count.
		adapter = new CommonPagerAdapter(viewlist, list);
		contentPager.setAdapter(adapter);

		LayoutInflater inflater = LayoutInflater.from(getContext());

		FrameLayout.LayoutParams layoutparam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// One progress dialog serves every WebView: it is shown when any page starts loading and
		// dismissed when a page finishes.
		final ProgressDialogFragment pdf = new ProgressDialogFragment();
		WebViewClient wvc=new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				pdf.dismiss();
			}
			
			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				pdf.show(fm, null);
				
			}
		};
		for (int i = 0; i < list.size(); i++) {
			CommonDataModel cdm = list.get(i);

			RadioButton rb = (RadioButton) inflater.inflate(
					R.layout.view_tab_radio_button, null);

			rb.setText(cdm.getTitle());
			rb.setId(RadioButton_Index + i);

			radioGroup.addView(rb);

			// The cast holds because RadioGroup is a LinearLayout and addView gave the inflated
			// button, which had no root, the group's default layout params.
			LayoutParams rblp = (LayoutParams) rb.getLayoutParams();
			// Adds a 10dp gap, converted to pixels, after each tab.
			rblp.rightMargin = LocaleUtility.dip2px(getContext(), 10);
			rb.setLayoutParams(rblp);

			final WebView web = new WebView(getContext());
			web.setLayoutParams(layoutparam);
			
			viewlist.add(web);
			web.setWebViewClient(wvc);
		}
		// Listeners are attached only after every tab and page exists, so the check below reaches
		// onCheckedChanged with viewlist filled.
		radioGroup.setOnCheckedChangeListener(this);
		contentPager.setOnPageChangeListener(this);

		adapter.notifyDataSetChanged();
		// Checks tab 0, which through onCheckedChanged shows page 0 and places the block under the
		// first tab.
		radioGroup.check(RadioButton_Index);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Scans every tab for the one whose id matches. Only that tab moves the pager and the
		// block.
		for (int i = 0; i < viewlist.size(); i++) {
			RadioButton rb = (RadioButton) radioGroup.getChildAt(i);
			if (checkedId == RadioButton_Index + i) {

				// This fires onPageSelected, which checks the same id again; RadioGroup ignores a
				// check of the id already checked, so the two listeners do not loop.
				contentPager.setCurrentItem(i, true);
				ViewLocationAndSize vlas = new ViewLocationAndSize(rb);

				LinearLayout.LayoutParams gblp = (LinearLayout.LayoutParams) glideBlock
						.getLayoutParams();
				// The block takes the tab's width, and its left margin equals the tab's left edge
				// inside the group.
				gblp.width = vlas.getWidth();
				gblp.leftMargin = rb.getLeft();

				glideBlock.setLayoutParams(gblp);
			}
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		radioGroup.check(RadioButton_Index + position);
		Log.v("test", position + ".getLeft="
				+ radioGroup.getChildAt(position).getLeft());
		Log.v("test", screenWidth + "=" + screenWidth);
		Log.v("test",
				"radioGroup.getChildAt(0).getRight :"
						+ radioGroup.getChildAt(0).getRight());
		// Example: with screenWidth 1080, moving forward to a tab whose left edge is 600 (greater
		// than 540) scrolls the strip right by the first tab's right edge, say 200px. Moving
		// backward scrolls left by the same amount when more than half a screen of the group lies
		// right of the tab.
		if (this.lastPage < position) {
			if (radioGroup.getChildAt(position).getLeft() > screenWidth / 2) {
				scrollView.smoothScrollBy(radioGroup.getChildAt(0).getRight(), 0);
			}
		} else if (this.lastPage > position) {
			if ((radioGroup.getRight() - radioGroup.getChildAt(position).getLeft() > screenWidth / 2)) {
				scrollView.smoothScrollBy(-radioGroup.getChildAt(0).getRight(),
						0);
			}
		}
		this.lastPage = position;

	}

}
