/*
 * Puts GlideTitlePageView into a bare FragmentActivity, loads three titled pages with distinct
 * addresses, and checks that the tabs, the pager and the block under the tabs keep in step. Each
 * step idles the main looper so that posted clicks, page changes and layout have run before the
 * checks. Pages are checked through the WebViews' last loaded URLs. Their WebViewClient callbacks
 * are called by hand to open and close the waiting dialog.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.evdatra.canes.worker.model.CommonDataModel;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.view.GlideTitlePageView;

/** The tabbed web pages, put on a plain screen as a real one would. */
@RunWith(RobolectricTestRunner.class)
public class GlideTitlePageTest {

	private ViewPager pager;
	private RadioGroup tabs;
	/**
	 * The bar moved under the checked tab; its left margin and width are compared with the tab
	 * button's.
	 */
	private View block;

	/** Whether a page of the pager has loaded the address. */
	private boolean loaded(String url) {
		// Only the WebViews the pager currently holds as children are searched.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (url.equals(shadowOf((WebView) pager.getChildAt(i)).getLastLoadedUrl())) {
				return true;
			}
		}
		return false;
	}

	private void assertBlockUnder(int tab) {
		RadioButton button = (RadioButton) tabs.getChildAt(tab);
		assertTrue(button.isChecked());
		// The block's position comes from its LinearLayout margin, so under the third tab
		// leftMargin must equal that button's left.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) block.getLayoutParams();
		assertEquals(button.getLeft(), params.leftMargin);
		assertEquals(button.getWidth(), params.width);
	}

	@Test
	public void aTabPerPageAndTabsAndPagesFollowEachOther() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		GlideTitlePageView view = (GlideTitlePageView) activity.getLayoutInflater().inflate(R.layout.view_glide_title_page, null);
		activity.setContentView(view);
		List<CommonDataModel> models = new ArrayList<CommonDataModel>();
		for (String title : new String[] {"服务须知", "收费标准", "常见问题"}) {
			CommonDataModel model = new CommonDataModel();
			model.setTitle(title);
			// The addresses page0, page1 and page2 follow the list index, so each tab's page has
			// its own address to look for.
			model.setUrl(Constants.DEFAULT_URL + "page" + models.size());
			models.add(model);
		}
		view.loadData(models, activity.getSupportFragmentManager());
		// Idling lets the pager and the radio buttons lay out and the first page load.
		shadowOf(Looper.getMainLooper()).idle();
		pager = (ViewPager) view.findViewById(R.id.pager_content);
		tabs = (RadioGroup) view.findViewById(R.id.tab_radio_group);
		block = view.findViewById(R.id.glide_block);

		assertEquals("RadioButton: 服务须知\nRadioButton: 收费标准\nRadioButton: 常见问题\n", Host.screen(tabs));
		assertTrue(((RadioButton) tabs.getChildAt(0)).isChecked());
		assertEquals(0, pager.getCurrentItem());
		assertTrue(loaded(Constants.DEFAULT_URL + "page0"));

		// Tapping the third tab turns the pager to its page, which loads its address, and moves the block.
		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, pager.getCurrentItem());
		assertTrue(loaded(Constants.DEFAULT_URL + "page2"));
		// A left edge above 0 shows that layout has run, so the block check is not just 0 against
		// 0.
		assertTrue(tabs.getChildAt(2).getLeft() > 0);
		assertBlockUnder(2);

		// Paging back checks the page's tab.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertBlockUnder(1);
		assertTrue(loaded(Constants.DEFAULT_URL + "page1"));

		// While the pages load, the waiting dialog shows.
		WebView first = (WebView) pager.getChildAt(0), second = (WebView) pager.getChildAt(1);
		// The first page's client is called for both WebViews, and the dialog is checked only
		// after both have started and after both have finished.
		WebViewClient client = shadowOf(first).getWebViewClient();
		client.onPageStarted(first, shadowOf(first).getLastLoadedUrl(), null);
		client.onPageStarted(second, shadowOf(second).getLastLoadedUrl(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		client.onPageFinished(first, shadowOf(first).getLastLoadedUrl());
		client.onPageFinished(second, shadowOf(second).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
