/*
 * Puts the advert banner layout into a bare FragmentActivity, runs AdvertisingLoadTask against it,
 * and polls with Host.until until the pager, the dot row and the pictures catch up. setUp starts
 * the server through Host.server and creates SplashActivity before anything is loaded, so
 * ImageLoader is ready when pages fetch pictures. One test follows the banner from its first load,
 * through paging on by itself, to being detached. The other stores a cached answer for the list
 * address first, so that copy shows before the server's answer replaces it.
 */
package com.evdatra.canes.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.evdatra.canes.worker.activity.SplashActivity;
import com.evdatra.canes.worker.task.AdvertisingLoadTask;
import com.evdatra.canes.worker.util.Constants;
import com.evdatra.canes.worker.util.WebCacheData;
import com.evdatra.canes.worker.util.WebCacheORMHelper;
import com.evdatra.canes.worker.view.MyAdvertising;

/** The advert banner, put on a plain screen and loaded as a real one would. */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingTest {

	private FragmentActivity activity;
	/**
	 * The banner under test; pager and dots are looked up inside it after setContentView, so they
	 * are its own children.
	 */
	private MyAdvertising adverts;
	private ViewPager pager;
	private LinearLayout dots;

	@Before
	public void setUp() throws Exception {
		Host.server();
		// The splash screen sets ImageLoader up, as the program does before any picture is shown.
		Robolectric.buildActivity(SplashActivity.class).create();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		adverts = (MyAdvertising) activity.getLayoutInflater().inflate(R.layout.cv_advertising, null);
		activity.setContentView(adverts);
		pager = (ViewPager) adverts.findViewById(R.id.pager);
		dots = (LinearLayout) adverts.findViewById(R.id.advertising_pts);
	}

	private void load() {
		// The task fills adverts by itself, so callers poll pages() rather than waiting on the
		// task.
		AdvertisingLoadTask.taskExecute(new AdvertisingLoadTask(Constants.DEVICE_TYPE, adverts, activity,
				activity.getSupportFragmentManager()));
	}

	private int pages() {
		// Gives 0 until the task has set an adapter, so polling before the first answer does not
		// throw.
		return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	private boolean checked(int dot) {
		// A dot counts as checked when its drawable was created from advertising_point_check, the
		// resource id that shadowOf reports.
		return shadowOf(((ImageView) dots.getChildAt(dot)).getDrawable()).getCreatedFromResId() == R.drawable.advertising_point_check;
	}

	@Test
	public void advertsShowTheirPicturesAndPageOnByThemselvesUntilDetached() throws Exception {
		load();
		Host.until(() -> pages() == 2);
		assertEquals(2, dots.getChildCount());
		assertTrue(checked(0));
		// Each page shows its advert's picture, fetched from PIC_URL.
		ImageView first = (ImageView) pager.getChildAt(0);
		Host.until(() -> first.getDrawable() != null);
		// The width 160 shows that the decoded picture is the one served for the first advert.
		assertEquals(160, first.getDrawable().getIntrinsicWidth());
		// A disk cache entry under PIC_URL plus the file name shows that ImageLoader fetched and
		// stored the picture.
		assertTrue(ImageLoader.getInstance().getDiskCache().get(Constants.PIC_URL + "ad1.png").exists());

		// About 5 s on, the banner turns to the next advert and the dots follow.
		Host.until(() -> pager.getCurrentItem() == 1);
		assertTrue(checked(1) && !checked(0));

		// The paging task is read through reflection because the test has no other handle on it.
		Field task = MyAdvertising.class.getDeclaredField("apct");
		task.setAccessible(true);
		AsyncTask<?, ?, ?> paging = (AsyncTask<?, ?, ?>) task.get(adverts);
		((ViewGroup) adverts.getParent()).removeView(adverts);
		// Removing the banner from its parent must bring the paging task to FINISHED, and this
		// waits for that.
		Host.until(() -> paging.getStatus() == AsyncTask.Status.FINISHED);
	}

	@Test
	public void theCachedCopyIsShownFirstThenTheServersAnswer() {
		WebCacheData cached = new WebCacheData();
		cached.setUrl(Constants.DEFAULT_URL + "api_advertise_list");
		// The cached list holds one advert while the server answers with two, so the page count
		// tells which copy is showing.
		cached.setContent("{\"data\":[{\"id\":7,\"adName\":\"旧广告\",\"imageUrl\":\"ad2.png\"}]}");
		cached.setReflashTime(new Date());
		WebCacheORMHelper.saveWebContent(activity, cached);
		load();
		Host.until(() -> pages() == 1);
		// A single advert neither pages on nor shows dots.
		assertEquals(0, dots.getChildCount());
		Host.until(() -> pages() == 2);
		assertEquals(2, dots.getChildCount());
		// After the fresh answer, the cache row for the same address holds the server's content,
		// which names ad1.png.
		assertTrue(WebCacheORMHelper.getWebContent(activity, cached.getUrl()).getContent().contains("ad1.png"));
	}
}
